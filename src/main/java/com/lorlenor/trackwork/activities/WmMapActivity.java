/*
 * Adds a map-download button to the inherited map screen, lets the user pick a target file, then
 * hands that file, the map type and format, the current view centre and the zoom to
 * WmDownloadMapActivity. The format preference is reread on every resume, so the button's file
 * filter and the format passed on follow the latest setting. onCreate prompts for a map choice
 * while an offline map still points at the default file, and leaving the screen takes two back
 * presses.
 */
package com.lorlenor.trackwork.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.utils.TrackUtils;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.Projection;

public class WmMapActivity extends MapActivity {

    /**
     * These values are compared with mMapFormat, which comes from the shared preferences; any
     * value other than MAPFORMAT_MBTILES gets the sqlitedb filter.
     */
    public static final String MAPFORMAT_RMAPS = "MAPFORMAT_RMAPS";
    public static final String MAPFORMAT_MBTILES = "MAPFORMAT_MBTILES";

    private SharedPreferences mSharedPrefs;
    /**
     * Request code that onActivityResult matches to tell the file-selector result apart from
     * results the superclass handles.
     */
    private final int REQUEST_MAPFILE = 101;
    private String mMapFormat;
    /**
     * Time in milliseconds of the last back press that only showed the toast; it starts at 0, so
     * the first press always warns.
     */
    private long mPrevBackKeyTime;

    /**
     * Fills the sixth toolbar slot with the download button; on click it opens a notice page in a
     * restricted build, refuses on offline maps, and otherwise opens a file selector.
     */
    @Override
    protected void setToolbarButton6(LinearLayout lytToolbar, LinearLayout.LayoutParams layoutParams) {

        //Download map
        ImageButton btnDownloadMap = new ImageButton(this);
        btnDownloadMap.setLayoutParams(layoutParams);
        btnDownloadMap.setPadding(0, 0, 0, 0);
        btnDownloadMap.setImageResource(R.drawable.btn_download_map);
        btnDownloadMap.setBackgroundResource(R.drawable.selector_button);
        btnDownloadMap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The flag is a string resource compared with "TRUE" exactly, so any other value,
                // "true" included, takes the normal path.
                if (getResources().getString(R.string.is_restricted).equals("TRUE")) {
                    Intent intent = new Intent(WmMapActivity.this, WebViewActivity.class);
                    intent.putExtra("EXTRA_TITLE",
                            getResources().getString(R.string.label_download_map));
                    intent.putExtra("EXTRA_URL", getResources().getString(R.string.url_unsupported));
                    startActivity(intent);

                    return;
                }

                if (mMapType.equals("OFFLINE_MAP")) {

                    Toast.makeText(WmMapActivity.this, R.string.message_select_online, Toast.LENGTH_LONG).show();
                }
                else {

                    // Being offline only warns; the file selector still opens below.
                    if (!TrackUtils.isOnline()) {
                        Toast.makeText(WmMapActivity.this, R.string.message_offline, Toast.LENGTH_LONG).show();
                    }

                    // The selector starts in the folder of the current map file, e.g.
                    // "/sdcard/maps/a.sqlitedb" gives "/sdcard/maps"; with no file set, an empty
                    // path is passed.
                    String startPath = "";
                    if (!mMapFile.isEmpty()) {
                        startPath = mMapFile.substring(0, mMapFile.lastIndexOf("/"));
                    }

                    Intent intent = new Intent(WmMapActivity.this, FileSelectActivity.class);
                    intent.putExtra("EXTRA_TITLE", getResources().getString(R.string.label_download_map));
                    intent.putExtra("EXTRA_HINT_ID", R.string.hint_wm_download_map);
                    intent.putExtra("EXTRA_START_PATH", startPath);

                    // The filter offers the format's own tile container extension plus jpg.
                    if (mMapFormat.equals(MAPFORMAT_MBTILES)) {
                        intent.putExtra("EXTRA_FILE_FILTER", new String[]{"mbtiles", "jpg"});
                    }
                    else {
                        intent.putExtra("EXTRA_FILE_FILTER", new String[]{"sqlitedb", "jpg"});
                    }

                    // The selector runs in its new-file mode with directory selection off, and its
                    // answer comes back to onActivityResult under REQUEST_MAPFILE.
                    intent.putExtra("EXTRA_SELECTION_MODE", FileSelectActivity.MODE_NEW);
                    intent.putExtra("EXTRA_SELECT_DIR", false);
                    startActivityForResult(intent, REQUEST_MAPFILE);

                }
            }
        });
        lytToolbar.addView(btnDownloadMap);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onResume runs after onCreate and reads the map format from these preferences, so they
        // must be set here first.
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        //Ask the user to choose a map, when only the default map file is set
        String mapFileDefault = getResources().getString(R.string.prefer_mapfile_default);
        // Only the default file name's suffix is checked, so a default-named file in any folder
        // also triggers the prompt.
        if (mMapType.equals("OFFLINE_MAP") && mMapFile.endsWith(mapFileDefault)) {
            new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.label_app)
                .setMessage(R.string.message_choose_map)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    // OK only closes the dialog; choosing the map is left to the user.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
        }
    }

    @Override
    public void onBackPressed() {
        // Two presses within 2000 ms leave the screen: a press at 10000 ms stores 10000 and
        // toasts, a press at 11500 ms gives 1500, not over 2000, so super.onBackPressed runs; at
        // 12500 ms the gap would be 2500 and it warns again.
        if (System.currentTimeMillis() - mPrevBackKeyTime > 2000) {
            mPrevBackKeyTime = System.currentTimeMillis();
            String message = getResources().getString(R.string.message_click_again);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        // A cancelled selection or another request code leaves mMapFile unchanged.
        if (resultCode == RESULT_OK && requestCode == REQUEST_MAPFILE) {

            // The chosen name replaces mMapFile, so the next selector opens in this file's folder.
            mMapFile = resultIntent.getStringExtra("EXTRA_FILE_NAME");

            Intent intent = new Intent(this, WmDownloadMapActivity.class);
            intent.putExtra("EXTRA_MAP_FILE", mMapFile);
            intent.putExtra("EXTRA_MAP_TYPE", mMapType);
            intent.putExtra("EXTRA_MAP_FORMAT", mMapFormat);

            Projection proj = mMapView.getProjection();
            // The view's centre pixel is converted to coordinates so the download screen starts
            // where the user was looking.
            IGeoPoint center = proj.fromPixels(mMapView.getWidth() / 2, mMapView.getHeight() / 2);
            intent.putExtra("EXTRA_CENTER_LAT", center.getLatitude());
            intent.putExtra("EXTRA_CENTER_LON", center.getLongitude());
            intent.putExtra("EXTRA_ZOOM", proj.getZoomLevel());

            // A track file is passed only when exactly one GPX file is imported; with none or
            // several, no track is sent.
            if (mImpGpxFiles.size() == 1) {
                intent.putExtra("EXTRA_GPX_FILE", (String) mImpGpxFiles.toArray()[0]);
            }

            startActivity(intent);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Reread on each resume so a format changed in settings applies on return; this also sets
        // mMapFormat before the button can be tapped.
        String mapFormatPrefer = getResources().getString(R.string.prefer_mapformat);
        String mapFormatDefault = getResources().getString(R.string.prefer_mapformat_default);
        mMapFormat = mSharedPrefs.getString(mapFormatPrefer, mapFormatDefault);

    }
}
