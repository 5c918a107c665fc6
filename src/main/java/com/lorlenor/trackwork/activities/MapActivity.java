/*
 * Shows an osmdroid map from either an SQLite tile file or an online tile source and draws GPX
 * overlays on it: files from the launching intent, imported or routed files, chosen POI files, the
 * track being recorded, and whatever GpxProvider tasks fetched. onCreate and onNewIntent run
 * readIntent, loadMap and drawOverlays in that order, because loadMap needs mMapType and mMapFile
 * and drawOverlays needs the tile provider and location overlay in place. Child screens started
 * for a result hand back choices that onActivityResult turns into a reloaded map or a redraw.
 * Whether a track is being recorded is kept only as a file name in shared preferences, so the
 * track button, the menu and every redraw read it afresh. A broadcast from TrackingService updates
 * the altitude and redraws, and onPause stores the centre and zoom that the next loadMap reopens
 * at.
 */
package com.lorlenor.trackwork.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.tools.GpxProvider;
import com.lorlenor.trackwork.tools.GpxRecorder;
import com.lorlenor.trackwork.tools.GpxViewer;
import com.lorlenor.trackwork.tools.TrackingService;
import com.lorlenor.trackwork.utils.BaseTileSource;
import com.lorlenor.trackwork.utils.CyclingProgressBar;
import com.lorlenor.trackwork.utils.GpsUtils;
import com.lorlenor.trackwork.utils.OnlineTileSourceFactory;
import com.lorlenor.trackwork.utils.SQLiteTileSource;
import com.lorlenor.trackwork.utils.TrackUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * The map screen of both apps: an offline map file or an online map type, the GPX files handed
 * in, and a bar of six buttons. Further tools are in the options menu.
 */
public class MapActivity extends AppCompatActivity implements TrackPointFragment.Listener {
    /**
     * Intent extras read by readIntent; a missing map type falls back to the preference, a missing
     * file to "", a missing title to the app label and a missing GPX list to an empty one.
     */
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_MAP_TYPE = "EXTRA_MAP_TYPE";
    public static final String EXTRA_MAP_FILE = "EXTRA_MAP_FILE";
    public static final String EXTRA_GPX_FILES = "EXTRA_GPX_FILES";
    public static final String EXTRA_SCROLL_NAME = "EXTRA_SCROLL_NAME";

    /**
     * Request codes that onActivityResult dispatches on; only REQUEST_SETTINGS is acted on when
     * the result is not RESULT_OK.
     */
    private static final int REQUEST_ONLINE = 1;
    private static final int REQUEST_OFFLINE = 2;
    private static final int REQUEST_POI = 3;
    private static final int REQUEST_POI_OSM = 4;
    private static final int REQUEST_ROUTING = 5;
    private static final int REQUEST_IMPORT = 6;
    private static final int REQUEST_TRACK_FILE = 7;
    private static final int REQUEST_SETTINGS = 8;

    /**
     * Static so other code can read the units through getUnits without this activity; it holds
     * metric until onCreate reads the preference and is read again after settings.
     */
    private static String sUnits = GpsUtils.UNITS_METRIC;

    protected String mMapType;
    protected String mMapFile;
    /**
     * Files added by import, by a saved route, or by a stopped recording; unlike mGpxFiles they
     * survive readIntent and are drawn on every redraw.
     */
    protected List<String> mImpGpxFiles = new ArrayList<>();
    protected MapView mMapView;

    private SharedPreferences mSharedPrefs;
    private BaseTileSource mBaseTileSource;
    private MapTileProviderArray mProviderArray;
    private MapTileModuleProviderBase mModuleProviderBase;
    private MyLocationNewOverlay mLocationOverlay;
    private CyclingProgressBar mProgressBar;
    private String mScrollName;
    /**
     * Last altitude from a tracking broadcast, passed on to DashboardActivity.
     */
    private double mAltitude;
    private List<String> mGpxFiles = new ArrayList<>();
    /**
     * mPoiFiles and mPoiTypes are parallel: index i gives a POI file name without directory or
     * ".gpx", and the default POI type its viewer uses.
     */
    private List<String> mPoiFiles = new ArrayList<>();
    private List<String> mPoiTypes = new ArrayList<>();
    /**
     * Every started provider stays here so each redraw draws its result again; only OSM POI
     * providers are ever removed, when a new OSM POI request replaces them.
     */
    private List<GpxProvider> mGpxProviders = new ArrayList<>();
    /**
     * Viewers started by the latest drawOverlays, kept so the next call can cancel any still
     * reading.
     */
    private List<GpxViewer> mGpxViewers = new ArrayList<>();

    /**
     * Registered in onResume and unregistered in onPause, so it only redraws while the screen is
     * in front; a broadcast without the altitude extra keeps the previous value.
     */
    private BroadcastReceiver mTrackingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mAltitude = intent.getDoubleExtra(TrackingService.EXTRA_ALTITUDE, mAltitude);
            drawOverlays();
        }
    };

    public static String getUnits() {
        return sUnits;
    }

    /**
     * Runs when a provider has drawn. OSM POIs are drawn only by draw(), which runs this again,
     * so they are drawn once here.
     */
    private class ProviderRunnable implements Runnable {
        /**
         * Set by startProvider before the task runs; each provider has its own runnable, so
         * mIsDrawn is per provider.
         */
        private GpxProvider mProvider;
        private boolean mIsDrawn;

        @Override
        public void run() {
            if (mProvider.isOsmPoisRequest() && !mIsDrawn) {
                mIsDrawn = true;
                mProvider.draw(false);
            }
            // The location overlay stays on top, as GpxViewer expects
            mMapView.getOverlays().remove(mLocationOverlay);
            mMapView.getOverlays().add(mLocationOverlay);
        }
    }

    // Hides the progress bar when its request ends, whatever the result
    private class MapGpxProvider extends GpxProvider {
        MapGpxProvider() {
            // Binds the task to this activity and mMapView, which onCreate sets before any menu
            // item or result can start a provider.
            super(MapActivity.this, mMapView);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mProgressBar.setVisibility(View.GONE);
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Registers the provider before it runs so a redraw during or after the request still draws
     * its result; the progress bar shown here is hidden by MapGpxProvider.onPostExecute.
     */
    private void startProvider(GpxProvider provider) {
        ProviderRunnable postRunnable = new ProviderRunnable();
        postRunnable.mProvider = provider;
        mGpxProviders.add(provider);
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.startProgressBar();
        provider.setPostRunnable(postRunnable).execute();
    }

    // The file being recorded, kept while the screen is closed; null when not recording
    private String getTrackFile() {
        return mSharedPrefs.getString(getResources().getString(R.string.prefer_trackfile), null);
    }

    private void setTrackFile(String trackFile) {
        // commit writes the change before returning, so the menu refresh and redraw that follow
        // see the new recording state.
        mSharedPrefs.edit().putString(getResources().getString(R.string.prefer_trackfile), trackFile).commit();
    }

    /**
     * Reads a string preference whose key and default are both string resources.
     */
    private String getPrefer(int resId, int defaultResId) {
        return mSharedPrefs.getString(getResources().getString(resId), getResources().getString(defaultResId));
    }

    /**
     * Replaces the given GPX files and the scroll target each time it runs, while imported files,
     * POIs and providers are left as they are.
     */
    private void readIntent(Intent intent) {
        mMapType = intent.getStringExtra(EXTRA_MAP_TYPE);
        if (mMapType == null) mMapType = getPrefer(R.string.prefer_maptype, R.string.prefer_maptype_default);
        mMapFile = intent.getStringExtra(EXTRA_MAP_FILE);
        if (mMapFile == null) mMapFile = "";
        String title = intent.getStringExtra(EXTRA_TITLE);
        getSupportActionBar().setTitle(title == null ? getResources().getString(R.string.label_app) : title);
        List<String> gpxFiles = intent.getStringArrayListExtra(EXTRA_GPX_FILES);
        mGpxFiles = gpxFiles == null ? new ArrayList<String>() : gpxFiles;
        mScrollName = intent.getStringExtra(EXTRA_SCROLL_NAME);
    }

    /**
     * Sets up the map as RoutingActivity does. A bad offline file falls back to the first online
     * map type.
     */
    private void loadMap() {
        // Closes the previous tile source and detaches its providers before new ones are built; on
        // the first call the fields are null and nothing is done.
        releaseMap();
        String tilesCachePath = getExternalCacheDir() + getResources().getString(R.string.directory_tiles);
        if (mMapType.equals("OFFLINE_MAP")) {
            try {
                mBaseTileSource = new SQLiteTileSource(mMapFile);
            } catch (SQLException | SQLiteException e) {
                Log.e("MapActivity", mMapFile + ": " + getResources().getString(R.string.message_offline_map_error), e);
                Toast.makeText(this, mMapFile + ": " + getResources().getString(R.string.message_offline_map_error), Toast.LENGTH_LONG).show();
                // Falling back to the first online type makes the next check build an online
                // source instead, so mBaseTileSource is never left unset.
                mMapType = getResources().getStringArray(R.array.prefer_maptype_values)[0];
            }
        }
        // A separate if rather than else, so the fallback case from the catch above also gets
        // here.
        if (!mMapType.equals("OFFLINE_MAP")) {
            mBaseTileSource = new OnlineTileSourceFactory().getOnlineTileSource(mMapType, tilesCachePath);
        }
        // The magnify preference is stored as a string and parsed with Integer.valueOf.
        mBaseTileSource.setMagnific(Integer.valueOf(getPrefer(R.string.prefer_magnific, R.string.prefer_magnific_default)));

        // Both providers are kept in fields so releaseMap can detach them on the next load or in
        // onDestroy.
        mModuleProviderBase = new MapTileFileArchiveProvider(new SimpleRegisterReceiver(this),
                mBaseTileSource, new BaseTileSource[]{mBaseTileSource});
        mProviderArray = new MapTileProviderArray(mBaseTileSource, null,
                new MapTileModuleProviderBase[]{mModuleProviderBase});
        mMapView.setTileProvider(mProviderArray);
        getSupportActionBar().setSubtitle(TrackUtils.getTileSourceName(this, mMapType, mMapFile));

        // Where the map was left, else the map's own area
        String keepLocationPrefer = getResources().getString(R.string.prefer_keep_location);
        String latPrefer = getResources().getString(R.string.prefer_last_lat);
        String lonPrefer = getResources().getString(R.string.prefer_last_lon);
        String zoomPrefer = getResources().getString(R.string.prefer_last_zoom);
        // Default view is the tile source's own centre and zoom, used when nothing below overrides
        // it.
        GeoPoint center = new GeoPoint(mBaseTileSource.getLatImpl(), mBaseTileSource.getLonImpl());
        int zoom = mBaseTileSource.getZoomImpl();
        // The flag is set true by onPause and false when an offline file is picked; missing
        // coordinates fall back to 0,0.
        if (mSharedPrefs.getBoolean(keepLocationPrefer, false)) {
            center = new GeoPoint(mSharedPrefs.getFloat(latPrefer, 0), mSharedPrefs.getFloat(lonPrefer, 0));
            zoom = mSharedPrefs.getInt(zoomPrefer, zoom);
        } else if (mBaseTileSource instanceof SQLiteTileSource) {
            // An offline file opens at its lowest zoom, centred on its tile range there; if
            // reading the range fails, that zoom stays with the source's default centre.
            zoom = mBaseTileSource.getMinimumZoomLevel();
            try {
                // [minX, maxX, minY, maxY]; the centre lies between the outer tile edges
                List<Integer> xy = ((SQLiteTileSource) mBaseTileSource).getMinMaxXY(zoom);
                // For minX 2 and maxX 3 the longitude is the mean of the edges at x 2 and x 4, the
                // outer edges of both columns; latitude is found the same way from the y range.
                center = new GeoPoint(
                        (GpsUtils.yToLat(xy.get(2), zoom) + GpsUtils.yToLat(xy.get(3) + 1, zoom)) / 2,
                        (GpsUtils.xToLon(xy.get(0), zoom) + GpsUtils.xToLon(xy.get(1) + 1, zoom)) / 2);
            } catch (SQLException | SQLiteException e) {
                Log.e("MapActivity", mMapFile + ": " + getResources().getString(R.string.message_offline_map_error), e);
            }
        }
        mMapView.getController().setZoom(zoom);
        mMapView.getController().setCenter(center);
    }

    /**
     * Starts one viewer per file, named by the file name without extension, with an optional POI
     * to scroll to and an optional default POI type; a missing file is logged and toasted and no
     * viewer is added.
     */
    private void drawGpxFile(String gpxFile, String scrollName, String poiType) {
        try {
            GpxViewer gpxViewer = new GpxViewer(this, mMapView, scrollName, TrackUtils.extractFilenameWoExt(gpxFile));
            if (poiType != null) gpxViewer.setDefaultPoiType(poiType);
            gpxViewer.execute(new FileInputStream(gpxFile));
            mGpxViewers.add(gpxViewer);
        } catch (FileNotFoundException e) {
            Log.e("MapActivity", gpxFile + ": " + getResources().getString(R.string.message_gpx_error), e);
            Toast.makeText(this, gpxFile + ": " + getResources().getString(R.string.message_gpx_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Draws every overlay anew under the location overlay: the given, imported, POI and
     * recorded GPX files, then what the providers fetched.
     */
    private void drawOverlays() {
        // Files still read for an earlier drawing are not drawn
        for (GpxViewer gpxViewer : mGpxViewers) {
            // Viewers from the previous call may still be reading; they are cancelled so their
            // files are not drawn twice.
            gpxViewer.cancel(false);
        }
        mGpxViewers.clear();
        // Clearing removes the location overlay too, so it is added back first; each
        // ProviderRunnable later moves it to the top again.
        mMapView.getOverlays().clear();
        mMapView.getOverlays().add(mLocationOverlay);
        // Scrolled to the named POI of the first file (the page's trail) once, not on each redraw
        for (String gpxFile : mGpxFiles) {
            drawGpxFile(gpxFile, mScrollName, null);
            mScrollName = null;
        }
        for (String gpxFile : mImpGpxFiles) {
            drawGpxFile(gpxFile, null, null);
        }
        // POI files live at <external storage>/<app_name><directory_poi>, and ".gpx" is appended
        // to each stored name.
        String poiDir = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name)
                + getResources().getString(R.string.directory_poi);
        for (int i = 0; i < mPoiFiles.size(); i++) {
            drawGpxFile(poiDir + mPoiFiles.get(i) + ".gpx", null, mPoiTypes.get(i));
        }
        // Read on every redraw, so each tracking broadcast shows the points recorded so far.
        if (getTrackFile() != null) {
            drawGpxFile(getTrackFile(), null, null);
        }
        // Clearing the overlays removed what the providers drew, so each draws again.
        for (GpxProvider provider : mGpxProviders) {
            provider.draw(false);
        }
        mMapView.invalidate();
    }

    private void addToolbarButton(LinearLayout lytToolbar, LinearLayout.LayoutParams layoutParams,
                                         int imageId, int labelId, View.OnClickListener listener) {
        ImageButton button = new ImageButton(this);
        button.setLayoutParams(layoutParams);
        button.setPadding(0, 0, 0, 0);
        button.setImageResource(imageId);
        button.setBackgroundResource(R.drawable.selector_button);
        button.setContentDescription(getResources().getString(labelId));
        button.setOnClickListener(listener);
        lytToolbar.addView(button);
    }

    private void startActivityForResult(Class<?> activity, int requestCode) {
        startActivityForResult(new Intent(this, activity), requestCode);
    }

    // Online map type
    protected void setToolbarButton1(LinearLayout lytToolbar, LinearLayout.LayoutParams layoutParams) {
        // Protected, like the other five, so a subclass can replace a single button.
        addToolbarButton(lytToolbar, layoutParams, R.drawable.btn_map_online, R.string.label_map_online,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        startActivityForResult(OnlineSelectActivity.class, REQUEST_ONLINE);
                    }
                });
    }

    // Offline map file
    protected void setToolbarButton2(LinearLayout lytToolbar, LinearLayout.LayoutParams layoutParams) {
        addToolbarButton(lytToolbar, layoutParams, R.drawable.btn_map_offline, R.string.label_map_offline,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        startActivityForResult(OfflineSelectActivity.class, REQUEST_OFFLINE);
                    }
                });
    }

    // Offline POIs
    protected void setToolbarButton3(LinearLayout lytToolbar, LinearLayout.LayoutParams layoutParams) {
        addToolbarButton(lytToolbar, layoutParams, R.drawable.btn_poi, R.string.label_poi,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        startActivityForResult(PoiActivity.class, REQUEST_POI);
                    }
                });
    }

    // Way points, a route or a new GPX file
    protected void setToolbarButton4(LinearLayout lytToolbar, LinearLayout.LayoutParams layoutParams) {
        addToolbarButton(lytToolbar, layoutParams, R.drawable.btn_routing, R.string.label_routing,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // RoutingActivity gets the current map, centre and zoom so it opens on the
                        // same view.
                        GeoPoint center = (GeoPoint) mMapView.getMapCenter();
                        Intent intent = new Intent(MapActivity.this, RoutingActivity.class);
                        intent.putExtra(RoutingActivity.EXTRA_MAP_TYPE, mMapType);
                        intent.putExtra(RoutingActivity.EXTRA_MAP_FILE, mMapFile);
                        intent.putExtra(RoutingActivity.EXTRA_CENTER_LAT, center.getLatitude());
                        intent.putExtra(RoutingActivity.EXTRA_CENTER_LON, center.getLongitude());
                        intent.putExtra(RoutingActivity.EXTRA_ZOOM, mMapView.getZoomLevel());
                        startActivityForResult(intent, REQUEST_ROUTING);
                    }
                });
    }

    // Start or stop recording a track
    protected void setToolbarButton5(LinearLayout lytToolbar, LinearLayout.LayoutParams layoutParams) {
        addToolbarButton(lytToolbar, layoutParams, R.drawable.btn_track, R.string.label_track_start,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // No recording yet: a new GPX file is asked for, and REQUEST_TRACK_FILE
                        // starts recording into it.
                        if (getTrackFile() == null) {
                            Intent intent = new Intent(MapActivity.this, FileSelectActivity.class);
                            intent.putExtra("EXTRA_TITLE", getResources().getString(R.string.label_track_start));
                            intent.putExtra("EXTRA_HINT_ID", R.string.hint_routing_save);
                            intent.putExtra("EXTRA_FILE_FILTER", new String[]{"gpx"});
                            intent.putExtra("EXTRA_FILE_PREFER", getResources().getString(R.string.prefer_gpxfile));
                            intent.putExtra("EXTRA_SELECTION_MODE", FileSelectActivity.MODE_NEW);
                            startActivityForResult(intent, REQUEST_TRACK_FILE);
                        } else {
                            // Stopping keeps the file drawn as an imported one, clears the stored
                            // name, and refreshes the menu so the track point and dashboard items
                            // hide.
                            new GpxRecorder(MapActivity.this).stopTracking();
                            mImpGpxFiles.add(getTrackFile());
                            setTrackFile(null);
                            supportInvalidateOptionsMenu();
                            drawOverlays();
                        }
                    }
                });
    }

    // Ready maps to download
    protected void setToolbarButton6(LinearLayout lytToolbar, LinearLayout.LayoutParams layoutParams) {
        addToolbarButton(lytToolbar, layoutParams, R.drawable.btn_download_map, R.string.label_download_map,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        startActivity(new Intent(MapActivity.this, DownloadMapActivity.class));
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Units are read before anything is drawn, because getUnits is static and shared.
        sUnits = getPrefer(R.string.prefer_units, R.string.prefer_units_default);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.drawable.ic_launcher);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        mProgressBar = (CyclingProgressBar) findViewById(R.id.progressBar);
        mMapView = (MapView) findViewById(R.id.mapView);
        mMapView.setUseDataConnection(false);
        mMapView.setMultiTouchControls(true);
        // Created once and re-added after every clear in drawOverlays; location updates are
        // enabled only between onResume and onPause.
        mLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(this), mMapView);

        LinearLayout lytToolbar = (LinearLayout) findViewById(R.id.toolbarLayout);
        // Zero width with weight 1 splits the bar's width equally among the six buttons sharing
        // these params.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        setToolbarButton1(lytToolbar, layoutParams);
        setToolbarButton2(lytToolbar, layoutParams);
        setToolbarButton3(lytToolbar, layoutParams);
        setToolbarButton4(lytToolbar, layoutParams);
        setToolbarButton5(lytToolbar, layoutParams);
        setToolbarButton6(lytToolbar, layoutParams);

        readIntent(getIntent());
        loadMap();
        drawOverlays();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the one that
        // created the screen.
        setIntent(intent);
        readIntent(intent);
        loadMap();
        drawOverlays();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLocationOverlay.enableMyLocation();
        registerReceiver(mTrackingReceiver, new IntentFilter(TrackingService.TRACKING_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLocationOverlay.disableMyLocation();
        // Pairs with registerReceiver in onResume; every pause unregisters exactly what the resume
        // registered.
        unregisterReceiver(mTrackingReceiver);

        // Reopens here
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putFloat(getResources().getString(R.string.prefer_last_lat), (float) mMapView.getMapCenter().getLatitude());
        editor.putFloat(getResources().getString(R.string.prefer_last_lon), (float) mMapView.getMapCenter().getLongitude());
        editor.putInt(getResources().getString(R.string.prefer_last_zoom), mMapView.getZoomLevel());
        // From the first pause on, loadMap reopens at the saved view until an offline file is
        // picked.
        editor.putBoolean(getResources().getString(R.string.prefer_keep_location), true);
        editor.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_map, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both items need a track file, so they are shown only while recording.
        menu.findItem(R.id.action_track_point).setVisible(getTrackFile() != null);
        menu.findItem(R.id.action_dashboard).setVisible(getTrackFile() != null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_poi_osm) {
            startActivityForResult(PoiOsmActivity.class, REQUEST_POI_OSM);
        } else if (id == R.id.action_poi_wiki) {
            // Requests points for the area now visible; the provider draws them when done.
            startProvider(new MapGpxProvider().setGeoNamesRequest(mMapView.getBoundingBox()));
        } else if (id == R.id.action_import_gpx) {
            Intent intent = new Intent(this, ImportGpxActivity.class);
            intent.putExtra("EXTRA_TITLE", getResources().getString(R.string.label_import_gpx));
            intent.putExtra("EXTRA_FILE_FILTER", new String[]{"gpx"});
            startActivityForResult(intent, REQUEST_IMPORT);
        } else if (id == R.id.action_track_point) {
            // The fragment reports back through processTrackPoint, which this class implements as
            // TrackPointFragment.Listener.
            new TrackPointFragment().show(getFragmentManager(), "TrackPointFragment");
        } else if (id == R.id.action_dashboard) {
            Intent intent = new Intent(this, DashboardActivity.class);
            intent.putExtra(DashboardActivity.EXTRA_TRACKFILE, getTrackFile());
            intent.putExtra(DashboardActivity.EXTRA_ALTITUDE, mAltitude);
            startActivity(intent);
        } else if (id == R.id.action_settings) {
            startActivityForResult(SettingsActivity.class, REQUEST_SETTINGS);
        } else if (id == android.R.id.home) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // Settings are handled before the RESULT_OK check, so leaving settings with Back still
        // reloads the map.
        if (requestCode == REQUEST_SETTINGS) {
            // Map type, units and magnify may have changed
            mMapType = getPrefer(R.string.prefer_maptype, R.string.prefer_maptype_default);
            sUnits = getPrefer(R.string.prefer_units, R.string.prefer_units_default);
            loadMap();
            drawOverlays();
        }
        // Every other request needs RESULT_OK; a cancelled child screen changes nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_ONLINE) {
            // The online picker stores its choice in the preference, so it is read back from
            // there.
            mMapType = getPrefer(R.string.prefer_maptype, R.string.prefer_maptype_default);
            loadMap();
        } else if (requestCode == REQUEST_OFFLINE) {
            mMapType = "OFFLINE_MAP";
            mMapFile = resultIntent.getStringExtra(FileSelectActivity.EXTRA_FILE_NAME);
            // Opens on the new file's own area
            mSharedPrefs.edit().putBoolean(getResources().getString(R.string.prefer_keep_location), false).commit();
            loadMap();
        } else if (requestCode == REQUEST_POI) {
            mPoiFiles = resultIntent.getStringArrayListExtra("EXTRA_GPX_FILES");
            mPoiTypes = resultIntent.getStringArrayListExtra("EXTRA_POI_TYPES");
            drawOverlays();
        } else if (requestCode == REQUEST_POI_OSM) {
            // New OSM POIs replace the earlier ones
            for (GpxProvider provider : new ArrayList<>(mGpxProviders)) {
                if (provider.isOsmPoisRequest()) mGpxProviders.remove(provider);
            }
            // Redrawing first removes the old OSM POIs from the map before the new request starts.
            drawOverlays();
            startProvider(new MapGpxProvider().setOsmPoisRequest((GeoPoint) mMapView.getMapCenter(),
                    resultIntent.getStringArrayListExtra("EXTRA_POI_TYPES")));
        } else if (requestCode == REQUEST_ROUTING) {
            ArrayList<GeoPoint> wayPoints = resultIntent.getParcelableArrayListExtra(RoutingActivity.EXTRA_WAY_POINTS);
            String gpxFile = resultIntent.getStringExtra(RoutingActivity.EXTRA_GPX_FILE);
            // Way points take precedence: a route is computed from them by a provider; otherwise a
            // saved GPX file is drawn like an imported one.
            if (wayPoints != null) {
                GpxProvider.RouteType routeType =
                        (GpxProvider.RouteType) resultIntent.getSerializableExtra(RoutingActivity.EXTRA_ROUTE_TYPE);
                startProvider(new MapGpxProvider().setRouteRequest(routeType, wayPoints));
            } else if (gpxFile != null) {
                mImpGpxFiles.add(gpxFile);
                drawOverlays();
            }
        } else if (requestCode == REQUEST_IMPORT) {
            mImpGpxFiles.add(resultIntent.getStringExtra(FileSelectActivity.EXTRA_FILE_NAME));
            drawOverlays();
        } else if (requestCode == REQUEST_TRACK_FILE) {
            String trackFile = resultIntent.getStringExtra(FileSelectActivity.EXTRA_FILE_NAME);
            double altCorrect = 0;
            try {
                // The correction is a string preference; a value that is not a number leaves the
                // correction at 0.
                altCorrect = Double.valueOf(mSharedPrefs.getString(getResources().getString(R.string.prefer_altitude_correction), "0"));
            } catch (NumberFormatException ignored) {
                // no correction
            }
            try {
                // Only a true result stores the track file and so switches to recording; the menu
                // and overlays are refreshed whether or not it started.
                if (new GpxRecorder(this).startTracking(trackFile, altCorrect)) {
                    setTrackFile(trackFile);
                }
            } catch (Exception e) {
                Log.e("MapActivity", trackFile + ": " + getResources().getString(R.string.message_gpx_error), e);
                Toast.makeText(this, trackFile + ": " + getResources().getString(R.string.message_gpx_error), Toast.LENGTH_LONG).show();
            }
            supportInvalidateOptionsMenu();
            drawOverlays();
        }
    }

    // A named point with a photo on the last recorded point
    @Override
    public void processTrackPoint(String name, String photo, int index) {
        // Stored as a "pin" point of the current recording and then redrawn with the track.
        GpxViewer.TrkPoi trkPoi = new GpxViewer.TrkPoi();
        trkPoi.name = name;
        trkPoi.type = "pin";
        if (photo != null) {
            trkPoi.photo = TrackUtils.extractFilenameWithExt(photo);
            // The directory is the path with the extracted name removed: for "/sd/pics/a.jpg" with
            // name "a.jpg" it is "/sd/pics/".
            trkPoi.photoPath = photo.replace(trkPoi.photo, "");
        }
        // The fragment is opened only from the track point item, which is shown only while a track
        // file is set.
        String trackFile = getTrackFile();
        try {
            new GpxRecorder(this).addTrackPoint(trkPoi, trackFile);
        } catch (Exception e) {
            Log.e("MapActivity", trackFile + ": " + getResources().getString(R.string.message_gpx_error), e);
            Toast.makeText(this, trackFile + ": " + getResources().getString(R.string.message_gpx_error), Toast.LENGTH_LONG).show();
        }
        drawOverlays();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMapView != null) {
            // Overlays are cleared before the tile source and providers are released.
            mMapView.getOverlays().clear();
        }
        releaseMap();
    }

    // Closes the tile source and its providers of the map shown
    private void releaseMap() {
        if (mBaseTileSource != null) {
            mBaseTileSource.close();
        }
        if (mProviderArray != null) {
            mProviderArray.detach();
        }
        if (mModuleProviderBase != null) {
            mModuleProviderBase.detach();
        }
    }
}
