/*
 * Shows a chosen GPX file either through the parent class's own handling or as a summary panel
 * built by parsing the file off the UI thread. When the track radio button is checked, processFile
 * passes the path to FileSelectActivity. Otherwise a GpxViewer parses the file in an AsyncTask,
 * and onPostExecute fills the date, distance, elevation, time and speed fields from it. It then
 * draws speed and elevation bitmaps with GpxDrawer from the first track and shows the profile
 * layout. processFile and onBackPressed rely on the view fields that setViews assigns.
 */
package com.lorlenor.trackwork.activities;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.tools.GpxDrawer;
import com.lorlenor.trackwork.tools.GpxViewer;
import com.lorlenor.trackwork.utils.GpsUtils;
import com.lorlenor.trackwork.utils.TrackUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ImportGpxActivity extends FileSelectActivity {
    private ImageView mSpeedImageView;
    private ImageView mEleImageView;
    private ViewGroup mProfileLayout;

    private TextView mDateTextView;
    private TextView mDistTextView;
    private TextView mEleTextView;
    private TextView mTimeTextView;
    private TextView mSpeedTextView;
    private TextView mFileTextView;

    private RadioButton mTrackRadioButton;
    private ProgressBar mProgressBar;

    @Override
    protected void setViews() {
        setContentView(R.layout.activity_import_gpx);
        mSpeedImageView = (ImageView) findViewById(R.id.speedImageView);
        mEleImageView = (ImageView) findViewById(R.id.eleImageView);
        mProfileLayout = (ViewGroup) findViewById(R.id.profileLayout);
        mFileTextView = (TextView) findViewById(R.id.fileTextView);
        mDateTextView = (TextView) findViewById(R.id.dateTextView);
        mDistTextView = (TextView) findViewById(R.id.distTextView);
        mEleTextView = (TextView) findViewById(R.id.eleTextView);
        mTimeTextView = (TextView) findViewById(R.id.timeTextView);
        mSpeedTextView = (TextView) findViewById(R.id.speedTextView);
        mTrackRadioButton = (RadioButton) findViewById(R.id.trackRadioButton);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
    }

    @Override
    protected void processFile(final String gpxPath) {
        // The radio button picks the mode: checked hands the path to the parent class, unchecked
        // opens the profile preview below.
        if (mTrackRadioButton.isChecked()) {
            super.processFile(gpxPath);
        } else {
            // Created on the UI thread and final so the anonymous task can reach it;
            // doInBackground fills it and onPostExecute reads it after parsing ends.
            final GpxViewer gpxViewer = new GpxViewer(this);

            new AsyncTask<Void, Void, Exception>() {
                @Override
                protected void onPreExecute() {
                    mProgressBar.setVisibility(View.VISIBLE);
                }

                @Override
                protected Exception doInBackground(Void... params) {
                    // The exception is returned rather than handled here because doInBackground
                    // must not touch views; null means success. Only the three listed checked
                    // types are caught.
                    Exception exception;
                    try {
                        gpxViewer.parseGpx(new FileInputStream(gpxPath));
                        exception = null;
                    } catch (IOException | ParserConfigurationException | SAXException e) {
                        exception = e;
                    }
                    return exception;
                }

                @Override
                protected void onPostExecute(Exception exception) {
                    super.onPostExecute(exception);
                    // The progress bar is hidden on both the success and the error path.
                    mProgressBar.setVisibility(View.GONE);

                    final String gpxFile = TrackUtils.extractFilenameWithExt(gpxPath);
                    if (exception != null) {
                        // The log gets the full path, while the toast shows only the file name
                        // with its extension.
                        Log.e("ImportGpxActivity", gpxPath + ": " + getResources().getString(R.string.message_gpx_error), exception);
                        Toast.makeText(ImportGpxActivity.this, gpxFile + ": " + getResources().getString(R.string.message_gpx_error), Toast.LENGTH_LONG).show();
                    } else {
                        mFileTextView.setText(TrackUtils.extractFilenameWoExt(gpxPath));

                        // date
                        if (gpxViewer.getTrkGeoPoints().size() > 0 && gpxViewer.getTrkGeoPoints().get(0).size() > 0) {
                            final long time = gpxViewer.getTrkGeoPoints().get(0).get(0).getTime();
                            if (time > 0) {
                                Date date = new Date(time);
                                DateFormat dtFormat = android.text.format.DateFormat.getDateFormat(ImportGpxActivity.this);
                                DateFormat tmFormat = android.text.format.DateFormat.getTimeFormat(ImportGpxActivity.this);
                                mDateTextView.setText(dtFormat.format(date) + " " + tmFormat.format(date));
                            }
                        }

                        final String prefUnits = getResources().getString(R.string.prefer_units);
                        final String prefUnitsDef = getResources().getString(R.string.prefer_units_default);
                        // Only the exact value "UNITS_METRIC" selects metric output below; any
                        // other stored value falls through to miles and feet.
                        final String units = mSharedPrefs.getString(prefUnits, prefUnitsDef);

                        // distance
                        Integer dist = gpxViewer.getDistance();

                        if (dist == null) {
                            mDistTextView.setText("");
                        } else {
                            if (units.equals("UNITS_METRIC")) {
                                String format = getResources().getString(R.string.format_km1);
                                // Distance is in meters, so 12345 m becomes 12.345 and goes into
                                // the kilometer format.
                                mDistTextView.setText(String.format(format, 0.001 * dist));
                            } else {
                                String format = getResources().getString(R.string.format_mile1);
                                mDistTextView.setText(String.format(format, GpsUtils.mToMi(dist)));
                            }
                        }

                        // elevation
                        if (gpxViewer.getElevation() == null) {
                            mEleTextView.setText("");
                        } else {
                            double eleDbl = gpxViewer.getElevation();
                            if (units.equals("UNITS_METRIC")) {
                                String format = getResources().getString(R.string.format_meter);
                                // The cast truncates toward zero, so 123.9 m is shown as 123.
                                mEleTextView.setText(String.format(format, (int) eleDbl));
                            } else {
                                String format = getResources().getString(R.string.format_feet);
                                mEleTextView.setText(String.format(format, GpsUtils.mToFt(eleDbl)));
                            }
                        }

                        // time
                        Long timeLong = gpxViewer.getTotalTime();
                        if (timeLong == null) {
                            mTimeTextView.setText("");
                        } else {
                            // Total time is in milliseconds: 9,000,000 ms gives 2 hours, and the
                            // remainder of 1,800,000 ms gives 30 minutes. Seconds are dropped.
                            long elapsedHours = timeLong / (3600 * 1000);
                            long elapsedMinutes = (timeLong % (3600 * 1000)) / (60 * 1000);
                            String format = getResources().getString(R.string.format_time);
                            mTimeTextView.setText(String.format(format, elapsedHours, elapsedMinutes));
                        }

                        // speed
                        if ((dist == null) || (timeLong == null) || (timeLong == 0)) {
                            mSpeedTextView.setText("");
                        } else {
                            if (units.equals("UNITS_METRIC")) {
                                // Kilometers divided by hours: 12000 m over 3,600,000 ms is 12 /
                                // 1.0, giving 12.0 km/h.
                                double speed = (0.001 * dist) / (0.001 * timeLong / 3600);
                                mSpeedTextView.setText(String.format("%.1f km/h", speed));
                            } else {
                                // Same division as the metric case, with the distance converted to
                                // miles and the time still in hours.
                                double speed = GpsUtils.mToMi(dist) / (0.001 * timeLong / 3600);
                                mSpeedTextView.setText(String.format("%.1f mi/h", speed));
                            }
                        }

                        // Only the first track is handed to the drawer, together with the unit
                        // setting so it can scale its axes.
                        if (gpxViewer.getTrkGeoPoints().size() > 0) {
                            GpxDrawer lineDrawer = new GpxDrawer();
                            lineDrawer.setData(gpxViewer.getTrkGeoPoints().get(0), units);

                            Bitmap speedBitmap = lineDrawer.drawSpeedProfile(ImportGpxActivity.this);
                            // A null bitmap leaves whatever image the view already held.
                            if (speedBitmap != null) {
                                mSpeedImageView.setImageBitmap(speedBitmap);
                            }
                            Bitmap eleBitmap = lineDrawer.drawElevationProfile(ImportGpxActivity.this);
                            if (eleBitmap != null) {
                                mEleImageView.setImageBitmap(eleBitmap);
                            }
                        }

                        // The panel is shown once parsing succeeds, even if no track was found to
                        // draw.
                        mProfileLayout.setVisibility(View.VISIBLE);
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onBackPressed() {
        // While the profile panel is up, Back clears both images and hides the panel instead of
        // leaving the activity, so a second Back is needed to exit.
        if (mProfileLayout.getVisibility() == View.VISIBLE) {
            mSpeedImageView.setImageResource(0);
            mEleImageView.setImageResource(0);
            mProfileLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }
}
