/*
 * Handles each intent on the IntentService worker thread: it reads a GPX file path and an altitude
 * correction from the extras and has GpxRecorder add the current location to that file. It then
 * broadcasts the recorder's current figures (altitude, speed, distance, elevation, times, deltas
 * and maximum speed) under TRACKING_ACTION, using the EXTRA_ keys declared here as both the input
 * and output extra names. Receivers register for TRACKING_ACTION and read the same keys.
 */
package com.lorlenor.trackwork.tools;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.lorlenor.trackwork.R;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public class TrackingService extends IntentService
{
    public static final String TRACKING_ACTION = "com.lorlenor.trackwork.TRACKING_ACTION";

    public static final String EXTRA_GPX_FILE = "EXTRA_GPX_FILE";
    public static final String EXTRA_ALT_CORRECT = "EXTRA_ALT_CORRECT";

    public static final String EXTRA_ALTITUDE = "EXTRA_ALTITUDE";
    public static final String EXTRA_SPEED = "EXTRA_SPEED";

    public static final String EXTRA_DISTANCE = "EXTRA_DISTANCE";
    public static final String EXTRA_ELEVATION = "EXTRA_ELEVATION";
    public static final String EXTRA_TOTAL_TIME = "EXTRA_TOTAL_TIME";
    public static final String EXTRA_DELTA_TIME = "EXTRA_DELTA_TIME";
    public static final String EXTRA_DELTA_DISTANCE = "EXTRA_DELTA_DISTANCE";
    public static final String EXTRA_DELTA_ALTITUDE = "EXTRA_DELTA_ALTITUDE";
    public static final String EXTRA_MAX_SPEED = "EXTRA_MAX_SPEED";

    public TrackingService()
    {
        super("TrackingService");
    }

    public TrackingService(String name)
    {
        super(name);
    }

    @Override protected void onHandleIntent(Intent intent)
    {
        String gpxFile = intent.getStringExtra(EXTRA_GPX_FILE);
        // The correction defaults to 0 when the extra is absent.
        double altCorrect = intent.getDoubleExtra(EXTRA_ALT_CORRECT, 0);
        GpxRecorder gpxRecorder = new GpxRecorder(this);

        try
        {
            gpxRecorder.addCurrentLocation(gpxFile, altCorrect);
            Log.d("TrackingService", "onHandleIntent() Location added. gpxFile: " + gpxFile + " altCorrect: " + altCorrect);
        }
        catch (IOException | SAXException | ParserConfigurationException | TransformerException e)
        {
            // Recording errors are only logged, and processing continues to the broadcast.
            Log.e("TrackingService", gpxFile + ": " + getResources().getString(R.string.message_gpx_error), e);
        }

        // The broadcast is sent even when recording failed, and it carries whatever values the
        // recorder holds at that point.
        Intent broadcast = new Intent(TRACKING_ACTION);
        broadcast.putExtra(EXTRA_ALTITUDE, gpxRecorder.getAltitude());
        broadcast.putExtra(EXTRA_SPEED, gpxRecorder.getSpeed());

        broadcast.putExtra(EXTRA_DISTANCE, gpxRecorder.getDistance());
        broadcast.putExtra(EXTRA_ELEVATION, gpxRecorder.getElevation());
        broadcast.putExtra(EXTRA_TOTAL_TIME, gpxRecorder.getTotalTime());
        broadcast.putExtra(EXTRA_DELTA_TIME, gpxRecorder.getDeltaTime());
        broadcast.putExtra(EXTRA_DELTA_DISTANCE, gpxRecorder.getDeltaDistance());
        broadcast.putExtra(EXTRA_DELTA_ALTITUDE, gpxRecorder.getDeltaAltitude());
        broadcast.putExtra(EXTRA_MAX_SPEED, gpxRecorder.getMaxSpeed());

        sendBroadcast(broadcast);
    }
}
