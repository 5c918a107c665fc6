/*
 * Lets the user choose an area and a zoom range of an online tile source and pack those tiles into
 * an offline map file, or into one JPG image. onCreate builds a map view that draws tiles only
 * from a file archive, with its data connection turned off. It can also load a GPX track. It then
 * starts a 500 ms timer whose UI-thread runnable recomputes the area borders, the size estimate,
 * the zoom options and the menu. The OK item passes the same borders and zoom range to MapCreator.
 * For a map file, a completion runnable then points the preferences at the new offline map. The
 * fields mLatFrom..mLonTo, mSize and mMaxSize are written by the timer runnable and read by the
 * menu and the OK handler.
 */
package com.lorlenor.trackwork.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.tools.GpxViewer;
import com.lorlenor.trackwork.tools.MapCreator;
import com.lorlenor.trackwork.utils.BaseTileSource;
import com.lorlenor.trackwork.utils.OnlineTileSourceFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

public class WmDownloadMapActivity extends AppCompatActivity
{
    public static final String EXTRA_MAP_TYPE = "EXTRA_MAP_TYPE";
    public static final String EXTRA_MAP_FILE = "EXTRA_MAP_FILE";
    public static final String EXTRA_MAP_FORMAT = "EXTRA_MAP_FORMAT";
    public static final String EXTRA_CENTER_LAT = "EXTRA_CENTER_LAT";
    public static final String EXTRA_CENTER_LON = "EXTRA_CENTER_LON";
    public static final String EXTRA_ZOOM = "EXTRA_ZOOM";
    public static final String EXTRA_GPX_FILE = "EXTRA_GPX_FILE"; // null if not exists
    /**
     * Format value given to MapCreator in place of the caller's EXTRA_MAP_FORMAT when the JPG
     * checkbox is checked.
     */
    public static final String MAPFORMAT_JPG = "MAPFORMAT_JPG";

    /**
     * Limits are in MB because mSize is a tile count times TILE_SIZE: 2500 MB allows 250000 tiles
     * and the 50 MB JPG limit allows 5000 tiles.
     */
    private static final float MAX_SIZE = 2500.0f;  // 2500MB
    private static final float MAX_SIZE_JPG = 50f;  // 50MB
    private static final float TILE_SIZE = 0.01f;  // 10kB

    private Timer mUiTimer;

    private String mMapType;
    private String mMapFile;
    private String mMapFormat;
    private String mGpxFile;
    /**
     * Bounding box of the area to pack, written only by setMapBorders: either the first track
     * segment's extremes or the visible screen's corners.
     */
    private double mLatFrom, mLatTo, mLonFrom, mLonTo;
    /**
     * mSize is the estimated size in MB and mMaxSize the active limit; both stay 0 until the first
     * timer tick.
     */
    private float mSize, mMaxSize;
    private MapCreator mMapCreator;
    private SharedPreferences mSharedPrefs;

    private BaseTileSource mBaseTileSource;
    private MapTileProviderArray mProviderArray;
    private MapTileModuleProviderBase mModuleProviderBase;
    private MapView mMapView;
    private IMapController mMapController;
    private GpxViewer mGpxViewer;

    private RadioButton mZoom10RadioButton;
    private RadioButton mZoom11RadioButton;
    private RadioButton mZoom12RadioButton;
    private RadioButton mZoom13RadioButton;
    private RadioButton mZoom14RadioButton;
    private RadioButton mZoom15RadioButton;
    private RadioButton mZoom16RadioButton;
    private CheckBox mImportedGpxCheckBox;
    private CheckBox mJpgCheckBox;
    private TextView mSizeTextView;
    private TextView mMaxZoomTextView;
    private TextView mZoomTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wm_download_map);

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mMapType = getIntent().getStringExtra(EXTRA_MAP_TYPE);
        mMapFile = getIntent().getStringExtra(EXTRA_MAP_FILE);
        mMapFormat = getIntent().getStringExtra(EXTRA_MAP_FORMAT);
        double centerLat = getIntent().getDoubleExtra(EXTRA_CENTER_LAT, 0);
        double centerLon = getIntent().getDoubleExtra(EXTRA_CENTER_LON, 0);
        // Missing extras fall back to latitude 0, longitude 0 and zoom 0.
        int zoom = getIntent().getIntExtra(EXTRA_ZOOM, 0);
        mGpxFile = getIntent().getStringExtra(EXTRA_GPX_FILE);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setIcon(R.drawable.ic_launcher);
        getSupportActionBar().setTitle(R.string.label_download_map);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        SimpleRegisterReceiver registerReceiver = new SimpleRegisterReceiver(this);
        // The tiles directory is the external cache path joined directly to a resource string,
        // with no separator added.
        String tilesDirName = getExternalCacheDir() + getResources().getString(R.string.directory_tiles);
        mBaseTileSource = new OnlineTileSourceFactory().getOnlineTileSource(mMapType, tilesDirName);
        mModuleProviderBase = new MapTileFileArchiveProvider(registerReceiver, mBaseTileSource,
                new BaseTileSource[]{mBaseTileSource});
        mProviderArray = new MapTileProviderArray(mBaseTileSource, null,
                new MapTileModuleProviderBase[]{mModuleProviderBase});
        mMapView = (MapView) findViewById(R.id.mapView);
        mMapView.setTileProvider(mProviderArray);
        // With the data connection off, the view shows only tiles the archive provider already
        // holds, so the preview matches what can be packed.
        mMapView.setUseDataConnection(false);
        mMapView.setMultiTouchControls(true);
        mMapController = mMapView.getController();
        mMapController.setCenter(new GeoPoint(centerLat, centerLon));
        mMapController.setZoom(zoom);

        mZoom10RadioButton = (RadioButton) findViewById(R.id.zoom10RadioButton);
        mZoom11RadioButton = (RadioButton) findViewById(R.id.zoom11RadioButton);
        mZoom12RadioButton = (RadioButton) findViewById(R.id.zoom12RadioButton);
        mZoom13RadioButton = (RadioButton) findViewById(R.id.zoom13RadioButton);
        mZoom14RadioButton = (RadioButton) findViewById(R.id.zoom14RadioButton);
        mZoom15RadioButton = (RadioButton) findViewById(R.id.zoom15RadioButton);
        mZoom16RadioButton = (RadioButton) findViewById(R.id.zoom16RadioButton);
        mImportedGpxCheckBox = (CheckBox) findViewById(R.id.importedGpxCheckBox);
        mJpgCheckBox = (CheckBox) findViewById(R.id.jpgCheckBox);
        mMaxZoomTextView = (TextView) findViewById(R.id.maxZoomTextView);
        mZoomTextView = (TextView) findViewById(R.id.zoomTextView);
        mSizeTextView = (TextView) findViewById(R.id.sizeTextView);

        if (mGpxFile != null)
        {
            InputStream in = null;

            try
            {
                in = new FileInputStream(mGpxFile);
            }
            catch (IOException ex)
            {
                Log.e("WmDownloadMapActivity", mGpxFile + ": " + getResources().getString(R.string.message_gpx_error), ex);

                Toast.makeText(this, mGpxFile + ": " + getResources().getString(R.string.message_gpx_error),
                        Toast.LENGTH_LONG).show();
            }

            // in stays null when opening failed, so mGpxViewer is then never created and the track
            // checkbox is not enabled by this code.
            if (in != null)
            {
                mGpxViewer = new GpxViewer(this, mMapView, null, null);
                // The checkbox is enabled only here, once the track has loaded, and only when its
                // first segment has points. setMapBorders dereferences mGpxViewer and that segment
                // whenever the box is checked.
                mGpxViewer.setPostRunnable(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // enable imported gpx checkbox
                                if (!mGpxViewer.getTrkGeoPoints().isEmpty()
                                        && !mGpxViewer.getTrkGeoPoints().get(0).isEmpty())
                                    mImportedGpxCheckBox.setEnabled(true);
                            }
                        });

                mGpxViewer.execute(in);
            }
        }

        // updates views
        final Runnable zoomSizeUpdateRunnable = new Runnable()
        {
            // Borders must be refreshed before the tiles are counted, because the exact count
            // reads mLatFrom..mLonTo.
            public void run()
            {
                mMaxZoomTextView.setText(getMaxZoom() + "");
                mZoomTextView.setText("zoom " + mMapView.getZoomLevel());

                // actualize map borders and size
                setMapBorders();
                int numTiles = getNumberOfTiles();

                // The exact count through MapCreator runs only for small estimates (under 1000)
                // and only with the track box checked; otherwise the screen-based estimate is
                // used.
                if (numTiles < 1000 && mImportedGpxCheckBox.isChecked())
                {
                    // exact computation of number of tiles can take longer
                    numTiles = getExactNumberOfTiles();
                }

                // Example: 1134 tiles give 11.34 MB, shown as "cca 11 MB"; 54 tiles give 0.54 MB,
                // shown with one decimal as "cca 0.5 MB".
                mSize = numTiles * TILE_SIZE;
                mMaxSize = mJpgCheckBox.isChecked() ? MAX_SIZE_JPG : MAX_SIZE;

                if (mSize <= mMaxSize)
                {
                    if (mSize < 1.0f)
                        mSizeTextView.setText(String.format("cca %.1f MB", mSize));
                    else
                        mSizeTextView.setText(String.format("cca %.0f MB", mSize));
                }
                else
                    mSizeTextView.setText(R.string.textview_too_big);

                // disable levels > maxNatZoom
                enableViews();
            }
        };

        // updates views every 500ms
        TimerTask zoomSizeUpdateTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // TimerTask runs on the Timer's own thread, so view access is posted to the UI
                // thread.
                WmDownloadMapActivity.this.runOnUiThread(zoomSizeUpdateRunnable);
            }
        };

        mUiTimer = new Timer();
        // First run is immediate, then every 500 ms until onDestroy cancels the timer.
        mUiTimer.schedule(zoomSizeUpdateTask, 0, 500);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_common, menu);
        return true;
    }

    /**
     * The strict comparison hides OK before the first tick (0 < 0 is false) and also when the
     * estimate exactly equals the limit.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // hide OK button if sizeLabel shows 'too big'
        menu.findItem(R.id.action_ok).setVisible(mSize < mMaxSize);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Help toggles the hint text between visible and gone.
        if (item.getItemId() == R.id.action_help) // Help
        {
            TextView hintTextView = (TextView) findViewById(R.id.hintTextView);
            hintTextView.setVisibility(hintTextView.getVisibility() == android.view.View.GONE
                    ? android.view.View.VISIBLE : android.view.View.GONE);
        }
        else if (item.getItemId() == R.id.action_ok) // Ok
        {
            // Recomputes the borders now so the packed area matches the current view even if the
            // map moved since the last tick.
            setMapBorders();

            // Handed to MapCreator via setPostRunnable. For a map file it stores the file path,
            // switches the map type to "OFFLINE_MAP" and clears keep-location. The commit is
            // synchronous.
            Runnable postRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    if (!mJpgCheckBox.isChecked())  // change offline map settings
                    {
                        String prefer_mapFile =
                                WmDownloadMapActivity.this.getResources().getString(R.string.prefer_mapfile);
                        String prefer_mapType =
                                WmDownloadMapActivity.this.getResources().getString(R.string.prefer_maptype);
                        String prefer_keepLocation =
                                WmDownloadMapActivity.this.getResources().getString(R.string.prefer_keep_location);

                        SharedPreferences.Editor editor = mSharedPrefs.edit();
                        editor.putString(prefer_mapFile, mMapFile);
                        editor.putString(prefer_mapType, "OFFLINE_MAP");
                        editor.putBoolean(prefer_keepLocation, false);
                        editor.commit();
                    }
                }
            };

            String tempMapFile = mMapFile;
            String tempMapFormat = mMapFormat;
            int zoomFrom = mMapView.getZoomLevel();

            if (mJpgCheckBox.isChecked())   // create jpg with image
            {
                // Swaps the extension, e.g. "/m/area.sqlite" becomes "/m/area.jpg"; mMapFile must
                // contain a dot, or substring gets -1 and throws.
                tempMapFile = mMapFile.substring(0, mMapFile.lastIndexOf(".")) + ".jpg";
                tempMapFormat = WmDownloadMapActivity.MAPFORMAT_JPG;
                // A JPG uses only the top zoom level, the same rule getNumberOfTiles applies in
                // its JPG case.
                zoomFrom = getMaxZoom();
            }

            // compress tiles into map file or .jpg
            mMapCreator = new MapCreator(this, tempMapFile, tempMapFormat, mBaseTileSource,
                    zoomFrom, getMaxZoom(), mLatFrom, mLatTo, mLonFrom, mLonTo, !mImportedGpxCheckBox.isChecked());

            // The last constructor argument is the negated track checkbox, as in
            // getExactNumberOfTiles, so the estimate and the real run use the same settings.
            mMapCreator.setPostRunnable(postRunnable).execute();
        }
        else if (item.getItemId() == android.R.id.home)
        {
            finish(); // back
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * The timer is cancelled so no more UI runnables are posted; any running MapCreator is
     * cancelled, and the overlays and tile providers are released.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (mUiTimer != null)
            mUiTimer.cancel();

        if (mMapCreator != null)
            mMapCreator.cancel(true);

        if (mMapView != null)
            mMapView.getOverlays().clear();

        if (mBaseTileSource != null)
            mBaseTileSource.close();

        if (mProviderArray != null)
            mProviderArray.detach();

        if (mModuleProviderBase != null)
            mModuleProviderBase.detach();
    }

    /**
     * Only ever disables buttons, for zoom 14 to 16 above the source's native maximum; buttons 10
     * to 13 are never touched and nothing is re-enabled.
     */
    private void enableViews() // disable levels > maxNatZoom
    {
        int maxNatZoom = mBaseTileSource.getMaxNatZoom();
        if (maxNatZoom < 14) mZoom14RadioButton.setEnabled(false);
        if (maxNatZoom < 15) mZoom15RadioButton.setEnabled(false);
        if (maxNatZoom < 16) mZoom16RadioButton.setEnabled(false);

        // refresh menu
        supportInvalidateOptionsMenu();
    }

    /**
     * Screen-based estimate: tiles covering the view plus a margin, multiplied by 4 for each
     * deeper level. Example: a 1080x1920 view gives (4+2)*(7+2)=54 tiles at zoom 12. With max zoom
     * 14 that becomes 54+216+864=1134.
     */
    private int getNumberOfTiles()
    {
        int numTiles;
        // Integer division drops partial tiles; the +2 per axis covers them and the edges.
        int screenTiles = (mMapView.getWidth() / 256 + 2) * (mMapView.getHeight() / 256 + 2);   // +2 = overhang

        // screen tiles
        numTiles = screenTiles;

        // higher levels
        for (int i = mMapView.getZoomLevel() + 1; i <= getMaxZoom(); i++)
        {
            screenTiles *= 4;
            numTiles += screenTiles;
        }

        // only final tiles if jpg
        if (mJpgCheckBox.isChecked())
            numTiles = screenTiles;

        return numTiles;
    }

    /**
     * Builds a MapCreator with null context, file and format only to count the tiles inside the
     * current borders. In JPG mode it counts from the top level alone.
     */
    private int getExactNumberOfTiles()
    {
        int zoomFrom = mJpgCheckBox.isChecked() ? getMaxZoom() : mMapView.getZoomLevel();
        // check number of tiles with MapCreator
        MapCreator mapCreator = new MapCreator(null, null, null, mBaseTileSource,
                zoomFrom, getMaxZoom(), mLatFrom, mLatTo, mLonFrom, mLonTo, !mImportedGpxCheckBox.isChecked());

        return mapCreator.getNumberOfTiles();
    }

    /**
     * Returns the larger of the current zoom and the checked level. E.g. zoom 15 with 13 checked
     * gives 15, so the estimate loop adds no levels.
     */
    private int getMaxZoom()
    {
        return mMapView.getZoomLevel() <= getCheckedMaxZoom() ? getCheckedMaxZoom() : mMapView.getZoomLevel();
    }

    private int getCheckedMaxZoom()
    {
        // The first checked button from 10 upward wins; if none is checked the result is 16.
        return mZoom10RadioButton.isChecked() ? 10 : mZoom11RadioButton.isChecked() ? 11 :
                mZoom12RadioButton.isChecked() ? 12 : mZoom13RadioButton.isChecked() ? 13 :
                        mZoom14RadioButton.isChecked() ? 14 : mZoom15RadioButton.isChecked()
                                ? 15 : 16;
    }

    /**
     * Track mode takes the min and max over the first segment only. Collections.min throws on an
     * empty list, which the checkbox enabling rule avoids. Screen mode maps the top-left pixel to
     * mLatTo/mLonFrom and the bottom-right pixel to mLatFrom/mLonTo.
     */
    private void setMapBorders()
    {
        if (mImportedGpxCheckBox.isChecked())
        {
            List<Double> latList = new ArrayList<>();
            List<Double> lonList = new ArrayList<>();

            for (GeoPoint geoPoint : mGpxViewer.getTrkGeoPoints().get(0))   // first segment
            {
                latList.add(geoPoint.getLatitude());
                lonList.add(geoPoint.getLongitude());
            }

            mLatFrom = Collections.min(latList);
            mLonFrom = Collections.min(lonList);
            mLatTo = Collections.max(latList);
            mLonTo = Collections.max(lonList);
        }
        else // current screen
        {
            Projection proj = mMapView.getProjection();
            IGeoPoint geoPoint = proj.fromPixels(0, 0); // left top
            mLatTo = geoPoint.getLatitude();
            mLonFrom = geoPoint.getLongitude();

            geoPoint = proj.fromPixels(mMapView.getWidth(), mMapView.getHeight());  // right bottom
            mLatFrom = geoPoint.getLatitude();
            mLonTo = geoPoint.getLongitude();
        }
    }
}
