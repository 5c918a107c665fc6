/*
 * Shows live statistics for a track being recorded: altitude, distance, elevation, duration, and
 * average, current and maximum speed and slope. On creation it parses the GPX file named in the
 * intent on a background thread to seed the totals. It then listens for tracking broadcasts that
 * replace them with fresh values. Each source writes the m-prefixed fields and calls showValues,
 * which formats them in metric or imperial units. A timer acts as a watchdog that blanks the
 * current speed when broadcasts stop arriving; the receiver and timer start in onCreate and stop
 * in onDestroy.
 */
package com.lorlenor.trackwork.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.tools.GpxViewer;
import com.lorlenor.trackwork.utils.GpsUtils;
import com.lorlenor.trackwork.utils.TrackUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DashboardActivity extends AppCompatActivity {
    public static final String EXTRA_TRACKFILE = "EXTRA_TRACKFILE";
    public static final String EXTRA_ALTITUDE = "EXTRA_ALTITUDE";

    private BroadcastReceiver mTrackingReceiver;

    private Timer mUiTimer;
    /**
     * Counts timer ticks since the last tracking broadcast; onReceive resets it to 0 and the
     * timer's runnable increments it, both on the main thread.
     */
    private int mWatchDog;

    /**
     * Unit system from MapActivity.getUnits(); the show methods treat exactly "UNITS_METRIC" as
     * metric and any other value as imperial.
     */
    private String mUnits;

    private double mAltitude;
    private int mDistance;
    private double mElevation;
    private long mTotalTime;
    private float mMaxSpeed;
    /**
     * The delta fields are set only by broadcasts, never by the GPX load, so current speed and
     * slope stay blank until the first broadcast arrives.
     */
    private long mDeltaTime;
    private int mDeltaDistance;
    private double mDeltaAltitude;

    private SharedPreferences mSharedPrefs;

    private TextView mAltitudeTextView;
    private TextView mDistanceTextView;
    private TextView mElevationTextView;
    private TextView mTotalTimeTextView;
    private TextView mAvgSpeedTextView;
    private TextView mSpeedTextView;
    private TextView mMaxSpeedTextView;
    private TextView mSlopeTextView;

    private TextView mAvgSpeedLabelTextView;
    private TextView mSpeedLabelTextView;
    private TextView mMaxSpeedLabelTextView;

    /**
     * Metric truncates toward zero, so 123.9 shows as "123 m"; imperial shows whatever
     * GpsUtils.mToFt returns, with an "ft" suffix.
     */
    private void showAltitude(double altitude) {
        if (mUnits.equals("UNITS_METRIC")) {
            mAltitudeTextView.setText((int) altitude + " m");
        }
        else {
            mAltitudeTextView.setText(GpsUtils.mToFt(altitude) + " ft");
        }
    }

    /**
     * Distance is in meters: 12345 times 0.001 gives 12.345, shown as "12.3 km". String.format
     * uses the default locale, so the decimal separator may be a comma.
     */
    private void showDistance(int distance) {
        if (mUnits.equals("UNITS_METRIC")) {
            mDistanceTextView
                    .setText(String.format("%.1f", distance * 0.001) + " km");
        } else {
            mDistanceTextView
                    .setText(String.format("%.1f", GpsUtils.mToMi(distance)) + " mi");
        }
    }

    private void showElevation(double elevation) {
        if (mUnits.equals("UNITS_METRIC")) {
            mElevationTextView.setText((int) elevation + " m");
        }
        else {
            mElevationTextView.setText(GpsUtils.mToFt(elevation) + " ft");
        }
    }

    /**
     * Total time is in milliseconds, so times .001 gives seconds and distance over that gives m/s;
     * metric multiplies by 3.6, e.g. 1000 m over 300000 ms is 3.33 m/s, shown as "12.0". Imperial
     * turns m/s into meters per hour, truncates to int and passes that to GpsUtils.mToMi.
     */
    private void showAvgSpeed(int distance, long totalTime) {
        float speed;

        // A zero duration blanks the field; float division by zero would not throw but would yield
        // Infinity or NaN.
        if (totalTime == 0) {
            mAvgSpeedTextView.setText("");
        } else {
            speed = (float) distance / (totalTime * .001f);

            if (mUnits.equals("UNITS_METRIC")) {
                speed = speed * 3.6f;
                mAvgSpeedTextView
                        .setText(String.format("%.1f", speed));
            } else {
                speed = GpsUtils.mToMi((int) (speed * 3600));
                mAvgSpeedTextView
                        .setText(String.format("%.1f", speed));
            }
        }
    }

    /**
     * Same formula as showAvgSpeed, applied to the interval since the previous fix. A zero
     * deltaTime blanks the field; it comes from the watchdog or from a broadcast lacking that
     * extra.
     */
    private void showSpeed(int deltaDistance, long deltaTime) {
        float speed;

        if (deltaTime == 0) {
            mSpeedTextView.setText("");
        } else {
            speed = (float) deltaDistance / (deltaTime * .001f);

            if (mUnits.equals("UNITS_METRIC")) {
                speed = speed * 3.6f;
                mSpeedTextView
                        .setText(String.format("%.1f", speed));
            } else {
                speed = GpsUtils.mToMi((int) (speed * 3600));
                mSpeedTextView
                        .setText(String.format("%.1f", speed));
            }
        }
    }

    /**
     * Max speed is taken as m/s and nothing is divided, so 0 needs no guard and shows as "0.0".
     */
    private void showMaxSpeed(float maxSpeed) {
        float speed;

        if (mUnits.equals("UNITS_METRIC")) {
            speed = maxSpeed * 3.6f;
            mMaxSpeedTextView.setText(String.format("%.1f", speed));
        } else {
            speed = GpsUtils.mToMi((int) (maxSpeed * 3600));
            mMaxSpeedTextView.setText(String.format("%.1f", speed));
        }
    }

    private void showTotalTime(long totalTime) {
        mTotalTimeTextView.setText(TrackUtils.getDurationBreakdown(totalTime));
    }

    /**
     * Percent grade of the last interval: a 5 m rise over 100 m gives "5.0 %", and a descent gives
     * a negative value. The int distance is promoted to double by the division.
     */
    private void showSlope(double deltaAltitude, int deltaDistance) {
        double slope;

        if (deltaDistance == 0) {
            mSlopeTextView.setText("");
        } else {
            slope = (deltaAltitude / deltaDistance) * 100;
            mSlopeTextView.setText(String.format("%.1f", slope) + " %");
        }
    }

    /**
     * Redraws every field from the member values. It runs after the file load, after each
     * broadcast and on resume, always on the main thread.
     */
    private void showValues() {
        showAltitude(mAltitude);
        showDistance(mDistance);
        showElevation(mElevation);
        showTotalTime(mTotalTime);
        showAvgSpeed(mDistance, mTotalTime);
        showSpeed(mDeltaDistance, mDeltaTime);
        showMaxSpeed(mMaxSpeed);
        showSlope(mDeltaAltitude, mDeltaDistance);
    }

    private void startUiUpdate() {
        Runnable uiUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                // Posted through runOnUiThread, since views may only be touched there. Once the
                // count exceeds 5 (the sixth tick after the last broadcast), the speed is blanked.
                // mDeltaTime is zeroed as well, so later showValues calls keep it blank until a
                // broadcast resets the count.
                mWatchDog++;
                if (mWatchDog > 5) {
                    //Stop
                    mSpeedTextView.setText("");
                    mDeltaTime = 0;
                }
            }
        };

        TimerTask uiUpdateTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(uiUpdateRunnable);
            }
        };

        // The interval preference is a string of seconds. A missing value reads as "" and, like
        // any non-number, throws NumberFormatException, leaving the resource default. The period
        // is seconds times 1000 in milliseconds, e.g. 5 gives 5000.
        String trackIntervalPrefer = getResources().getString(R.string.prefer_tracking_interval);
        Long trackInterval = Long.valueOf(getResources().getString(R.string.prefer_tracking_interval_default));
        try {
            trackInterval = Long.valueOf(mSharedPrefs.getString(trackIntervalPrefer, ""));
        } catch (NumberFormatException e) {
            // keep the default interval
        }

        // A cancelled Timer cannot be rescheduled, so each start builds a new one; the first tick
        // runs at once on the Timer's own thread.
        mUiTimer = new Timer();
        mUiTimer.schedule(uiUpdateTask, 0, 1000 * trackInterval);
    }

    private void stopUiUpdate() {
        if (mUiTimer != null) {
            mUiTimer.cancel();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dashboard);

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.drawable.ic_launcher);
        getSupportActionBar().setTitle(R.string.label_app);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        mAltitudeTextView = (TextView) findViewById(R.id.altitudeTextView);
        mDistanceTextView = (TextView) findViewById(R.id.distanceTextView);
        mElevationTextView = (TextView) findViewById(R.id.elevationTextView);
        mTotalTimeTextView = (TextView) findViewById(R.id.totalTimeTextView);
        mAvgSpeedTextView = (TextView) findViewById(R.id.avgSpeedTextView);
        mSpeedTextView = (TextView) findViewById(R.id.speedTextView);
        mMaxSpeedTextView = (TextView) findViewById(R.id.maxSpeedTextView);
        mSlopeTextView = (TextView) findViewById(R.id.slopeTextView);

        mAvgSpeedLabelTextView  = (TextView) findViewById(R.id.avgSpeedLabelTextView);
        mSpeedLabelTextView     = (TextView) findViewById(R.id.speedLabelTextView);
        mMaxSpeedLabelTextView  = (TextView) findViewById(R.id.maxSpeedLabelTextView);

        mUnits = MapActivity.getUnits();

        // Only exactly "UNITS_IMPER" switches the speed labels to mph; any other value keeps the
        // layout's labels.
        if (mUnits.equals("UNITS_IMPER")) {
            mAvgSpeedLabelTextView.setText("mph");
            mSpeedLabelTextView.setText("mph");
            mMaxSpeedLabelTextView.setText("mph");
        }

        final String trackFile = getIntent().getStringExtra(EXTRA_TRACKFILE);

        // Parses the GPX file off the main thread; IO, parser and SAX errors are returned rather
        // than thrown so onPostExecute can report them on the main thread.
        new AsyncTask<Void, Void, Exception>() {
            GpxViewer mGpxViewer;

            @Override
            protected Exception doInBackground(Void... params) {
                Exception error = null;

                try {
                    mGpxViewer = new GpxViewer(DashboardActivity.this);
                    mGpxViewer.parseGpx(new FileInputStream(trackFile));
                } catch (IOException | ParserConfigurationException | SAXException e) {
                    error = e;
                }
                return error;
            }

            @Override
            protected void onPostExecute(Exception e) {
                super.onPostExecute(e);

                // On error the fields keep their previous values, and the toast shows the file
                // path with the error message.
                if (e != null) {
                    Log.e("DashboardActivity", trackFile + ": " + getResources().getString(R.string.message_gpx_error), e);
                    Toast.makeText(DashboardActivity.this, trackFile + ": " + getResources().getString(R.string.message_gpx_error), Toast.LENGTH_LONG).show();
                }
                else {
                    // When the activity is re-created, the last point of the first track segment
                    // supplies the altitude, and the size checks keep both get calls in range. On
                    // a first start, or with no points, EXTRA_ALTITUDE is used, defaulting to 0.
                    if (savedInstanceState != null
                            && mGpxViewer.getTrkGeoPoints().size() > 0
                            && mGpxViewer.getTrkGeoPoints().get(0).size() > 0) {
                        List<GpxViewer.TrkGeoPoint> trkpoints = mGpxViewer.getTrkGeoPoints().get(0);
                        mAltitude = trkpoints.get(trkpoints.size()-1).getAltitude();
                    } else {
                        mAltitude = getIntent().getDoubleExtra(EXTRA_ALTITUDE, 0);
                    }

                    mDistance = mGpxViewer.getDistance();
                    mElevation = mGpxViewer.getElevation();
                    mTotalTime = mGpxViewer.getTotalTime();
                    mMaxSpeed = mGpxViewer.getTrkProperties().get(0).speedmax;

                    showValues();
                }
            }

        }.execute();

        mTrackingReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast resets the watchdog and overwrites every total and delta; a
                // missing extra reads as 0. The extra keys are plain strings that must match the
                // sender's.
                mWatchDog = 0;

                mAltitude = intent.getDoubleExtra("EXTRA_ALTITUDE", 0);
                mDistance = intent.getIntExtra("EXTRA_DISTANCE", 0);
                mElevation = intent.getDoubleExtra("EXTRA_ELEVATION", 0);
                mTotalTime = intent.getLongExtra("EXTRA_TOTAL_TIME", 0);
                mDeltaTime = intent.getLongExtra("EXTRA_DELTA_TIME", 0);
                mDeltaDistance = intent.getIntExtra("EXTRA_DELTA_DISTANCE", 0);
                mDeltaAltitude = intent.getDoubleExtra("EXTRA_DELTA_ALTITUDE", 0);
                mMaxSpeed = intent.getFloatExtra("EXTRA_MAX_SPEED", 0);

                showValues();
            }
        };

        // Registered without a handler, so onReceive runs on the main thread alongside the timer
        // runnable; onDestroy unregisters it.
        registerReceiver(mTrackingReceiver, new IntentFilter("com.lorlenor.trackwork.TRACKING_ACTION"));

        startUiUpdate();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Until the file load or a broadcast completes, the fields still hold 0, so zeros are
        // shown.
        showValues();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // The toolbar's up arrow closes the dashboard.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the timer ends its thread; otherwise the watchdog would keep ticking after
        // the activity is destroyed.
        unregisterReceiver(mTrackingReceiver);

        stopUiUpdate();
    }
}
