/*
 * Lets the user build a route on a map by placing way points at the screen centre, optionally
 * tagging them with a name and photo. The points are then either returned to the caller for
 * routing or written to a GPX file. mWayPoints, the map's overlay list and mTrkPois are kept in
 * step: way point i is drawn by the marker at overlay index i, and a point of interest refers to
 * its way point through trkpt. onCreate sets up the tile source, map and radio buttons, then taps
 * and the TrackPointFragment callback add or change points through drawPoint. Menu actions remove,
 * add, route or save points, while onStop and onDestroy store the route type and release the map
 * resources.
 */
package com.lorlenor.trackwork.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.tools.GpxProvider;
import com.lorlenor.trackwork.tools.GpxRecorder;
import com.lorlenor.trackwork.tools.GpxViewer;
import com.lorlenor.trackwork.utils.BaseTileSource;
import com.lorlenor.trackwork.utils.OnlineTileSourceFactory;
import com.lorlenor.trackwork.utils.SQLiteTileSource;
import com.lorlenor.trackwork.utils.TrackUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;
import org.xml.sax.SAXException;

/**
 * Implements TrackPointFragment.Listener so the point dialog can report a name, photo and way
 * point index back through processTrackPoint.
 */
public class RoutingActivity extends AppCompatActivity implements TrackPointFragment.Listener {
    /**
     * Intent extra keys shared with the calling activity: the first five configure the map on
     * entry, and the last three carry the result back on the same intent.
     */
    public static final String EXTRA_MAP_TYPE = "EXTRA_MAP_TYPE";
    public static final String EXTRA_MAP_FILE = "EXTRA_MAP_FILE";
    public static final String EXTRA_CENTER_LAT = "EXTRA_CENTER_LAT";
    public static final String EXTRA_CENTER_LON = "EXTRA_CENTER_LON";
    public static final String EXTRA_ZOOM = "EXTRA_ZOOM";
    public static final String EXTRA_WAY_POINTS = "EXTRA_WAY_POINTS";
    public static final String EXTRA_GPX_FILE = "EXTRA_GPX_FILE";
    public static final String EXTRA_ROUTE_TYPE = "EXTRA_ROUTE_TYPE";
    /**
     * Request code for FileSelectActivity; onActivityResult only acts on this code.
     */
    private static final int REQUEST_SAVE = 1;
    private MapView mMapView;
    /**
     * Way points in the order they were placed; index i matches overlay i of mMapView, so entries
     * are only appended or removed from the end, while drags change coordinates in place.
     */
    private ArrayList<GpxViewer.TrkGeoPoint> mWayPoints;
    /**
     * Stays null when no home position is stored, which hides the home menu action.
     */
    private GeoPoint mHomeGeoPoint;
    /**
     * Tagged points, each tied to a way point by its index in trkpt; processTrackPoint reuses an
     * existing entry, so there is at most one per index.
     */
    private List<GpxViewer.TrkPoi> mTrkPois;
    private BaseTileSource mBaseTileSource;
    /**
     * Kept as fields so onDestroy can close and detach them.
     */
    private MapTileProviderArray mProviderArray;
    private MapTileModuleProviderBase mModuleProviderBase;
    private RadioButton mRoadRadioButton;
    private RadioButton mBicycleRadioButton;
    private RadioButton mHikingRadioButton;
    private SharedPreferences mSharedPrefs;
    private ProgressBar mProgressBar;

    /**
     * Linear search that returns the first point of interest tied to way point index trkpt, or
     * null when that way point is untagged.
     */
    private GpxViewer.TrkPoi getTrkPoi(int trkpt) {
        GpxViewer.TrkPoi poi = null;
        for (GpxViewer.TrkPoi trkPoi : mTrkPois) {
            if (trkPoi.trkpt == trkpt) {
                poi = trkPoi;
                break;
            }
        }
        return poi;
    }

    /**
     * Same search as getTrkPoi but returns the list position, or -1 when absent, so the caller can
     * remove the entry by position.
     */
    private int getTrkPoiPosition(int trkpt) {
        int position = -1;
        int counter = 0;
        for (GpxViewer.TrkPoi trkPoi : mTrkPois) {
            if (trkPoi.trkpt == trkpt) {
                position = counter;
                break;
            }
            counter = counter + 1;
        }
        return position;
    }

    /**
     * Creates or refreshes the marker for way point index. A new marker is added only when the
     * overlay list is shorter than index + 1, which relies on the overlays holding one marker per
     * way point in order. For example, with 3 overlays, index 3 appends a fourth marker while
     * index 1 reuses the second. The icon depends on whether the point is tagged, so calling this
     * again after tagging turns a red dot into a pin.
     */
    private void drawPoint(final int index) {
        // Way point marker
        Marker mapMarker;
        if (mMapView.getOverlays().size() < index + 1) {
            mapMarker = new Marker(mMapView);
            mapMarker.setPosition(mWayPoints.get(index));
            // Opens the point dialog for this way point, prefilled with the existing name and full
            // photo path when the point is tagged; EXTRA_INDEX lets processTrackPoint update this
            // same point.
            mapMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {
                    DialogFragment newFragment = new TrackPointFragment();
                    Bundle args = new Bundle();
                    GpxViewer.TrkPoi trkPoi = getTrkPoi(index);
                    if (trkPoi != null) {
                        args.putString("EXTRA_NAME", trkPoi.name);
                        // processTrackPoint split the path into photoPath and photo, so joining
                        // them restores the full path given there.
                        args.putString("EXTRA_PHOTO", trkPoi.photoPath + trkPoi.photo);
                    }
                    args.putInt("EXTRA_INDEX", index);
                    newFragment.setArguments(args);
                    newFragment.show(getFragmentManager(), "TrackPointFragment");
                    return true;
                }
            });
            mMapView.getOverlays().add(mapMarker);
        } else {
            mapMarker = (Marker) mMapView.getOverlays().get(index);
        }

        Drawable icon;
        float ax;
        float ay;

        // Untagged points are a red dot centred on the position; tagged points are a pin whose
        // tip, at anchor (0.5, 1.0), marks the position.
        if(getTrkPoi(index) == null) {
            icon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_point_red, null);
            ax = 0.5f;
            ay = 0.5f;
        } else {
            icon =  ResourcesCompat.getDrawable(getResources(),R.drawable.pin, null);
            ax = 0.5f;
            ay = 1.0f;
        }

        mapMarker.setIcon(icon);
        mapMarker.setAnchor(ax, ay);

        // Set marker draggable
        mapMarker.setDraggable(true);
        // Copied into finals so the drag listener can restore the icon and anchor chosen by this
        // call once dragging ends; each call replaces the previous listener.
        final Drawable markerIcon = icon;
        final float anchorU = ax;
        final float anchorV = ay;
        mapMarker.setOnMarkerDragListener(new Marker.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
                // Set icon and alignment like for center point
                marker.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.center_dragged, null));
                marker.setAnchor(0.5f, 0.5f);
            }

            @Override
            public void onMarkerDrag(Marker marker) {
                // Unused
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // Write geopoint to waypoints
                GeoPoint endPoint = marker.getPosition();
                // Coordinates change in place, so the way point keeps its index and any tagged
                // point of interest stays linked to it.
                mWayPoints.get(index).setCoords(endPoint.getLatitude(), endPoint.getLongitude());

                // Set icon and alignment to standard
                marker.setIcon(markerIcon);
                marker.setAnchor(anchorU, anchorV);

                mMapView.invalidate();
            }
        });
    }

    /**
     * Writes the way points and their points of interest to gpxFile as one track on a background
     * thread. On success it returns the file path to the caller and closes; on failure it logs,
     * shows a toast and stays open.
     */
    private void saveWaypoints(final String gpxFile) {
        // The task writes copies, because the UI thread may change the lists while it runs.
        final ArrayList<GpxViewer.TrkGeoPoint> wayPoints = new ArrayList<>(mWayPoints);
        final List<GpxViewer.TrkPoi> trkPois = new ArrayList<>(mTrkPois);
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shown while writing; onPostExecute hides it again on both outcomes.
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Exception doInBackground(Void... voids) {
                Exception exception = null;
                // The recorder takes a list of tracks, so the single route is wrapped in a
                // one-element list.
                List<List<GpxViewer.TrkGeoPoint>> trk = new ArrayList<>();
                trk.add(wayPoints);
                try {
                    GpxRecorder gpxRecorder = new GpxRecorder(RoutingActivity.this, trk, null, trkPois);
                    gpxRecorder.createTrack(gpxFile).saveTrack(gpxFile);
                } catch (IOException | SAXException | ParserConfigurationException | TransformerException e1) {
                    exception = e1;
                }
                return exception;
            }

            @Override
            protected void onPostExecute(Exception exception) {
                super.onPostExecute(exception);
                mProgressBar.setVisibility(View.GONE);
                if(exception != null) {
                    Log.e("RoutingActivity", gpxFile + ": " + getResources().getString(R.string.message_gpx_error), exception);
                    Toast.makeText(RoutingActivity.this, gpxFile + ": " + getResources().getString(R.string.message_gpx_error), Toast.LENGTH_LONG).show();
                } else {
                    // Write gpx path
                    getIntent().putExtra(EXTRA_GPX_FILE, gpxFile);
                    // The launching intent is reused as the result, so it also still carries the
                    // map extras it arrived with.
                    setResult(Activity.RESULT_OK, getIntent());
                    finish();
                }
            }
        }.execute();

    }

    /**
     * Reads the home point, map settings and route type, then builds the tile provider chain and
     * the map view. EXTRA_MAP_TYPE must be present, because it is compared with equals.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Show warning if device is offline
        if(!TrackUtils.isOnline()) {
            Toast.makeText(this, R.string.message_offline, Toast.LENGTH_LONG).show();
        }

        setContentView(R.layout.activity_routing);

        // Get preferences
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Get home position from preferences
        String homeLatPrefer = getResources().getString(R.string.prefer_home_lat);
        String homeLonPrefer = getResources().getString(R.string.prefer_home_lon);
        // Home is restored only when the latitude key exists; if the longitude key is missing on
        // its own, the longitude falls back to 0.
        if (mSharedPrefs.contains(homeLatPrefer)) {
            float homeLat = mSharedPrefs.getFloat(homeLatPrefer, 0);
            float homeLon = mSharedPrefs.getFloat(homeLonPrefer, 0);
            mHomeGeoPoint = new GeoPoint(homeLat, homeLon);
        }

        mWayPoints = new ArrayList<>();
        mTrkPois = new ArrayList<>();

        // Get parameters from intent
        Intent intent = getIntent();
        String mapType = intent.getStringExtra(EXTRA_MAP_TYPE);
        String mapFile = intent.getStringExtra(EXTRA_MAP_FILE);
        // Missing extras default to 0, which centres the map at latitude 0, longitude 0 at zoom 0.
        double centerLat = intent.getDoubleExtra(EXTRA_CENTER_LAT, 0);
        double centerLon = intent.getDoubleExtra(EXTRA_CENTER_LON, 0);
        int zoom = intent.getIntExtra(EXTRA_ZOOM, 0);

        // Set top app bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.drawable.ic_launcher);
        getSupportActionBar().setTitle(R.string.label_routing);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        // Initialize register receiver
        SimpleRegisterReceiver simpleRegisterReceiver = new SimpleRegisterReceiver(this);

        // Tiles cache path
        String tilesCachePath = getExternalCacheDir() + getResources().getString(R.string.directory_tiles);

        // Check for offline mode, fallback online mode if not available
        if (mapType.equals("OFFLINE_MAP")) {
            try {
                mBaseTileSource = new SQLiteTileSource(mapFile);
            } catch (SQLException | SQLiteException e) {
                Log.e("RoutingActivity", mapFile + ": " + getResources().getString(R.string.message_offline_map_error), e);
                Toast.makeText(this, mapFile + ": " + getResources().getString(R.string.message_offline_map_error), Toast.LENGTH_LONG).show();
                mBaseTileSource = new OnlineTileSourceFactory().getOnlineTileSource("", tilesCachePath);
            }
        } else {
            mBaseTileSource = new OnlineTileSourceFactory().getOnlineTileSource(mapType, tilesCachePath);
        }
        //Set magnific
        String magnificPrefer = getResources().getString(R.string.prefer_magnific);
        String magnificDefault = getResources().getString(R.string.prefer_magnific_default);
        String magnificStr = mSharedPrefs.getString(magnificPrefer, magnificDefault);
        // The preference is stored as text and must parse as an integer, or Integer.valueOf throws
        // NumberFormatException.
        mBaseTileSource.setMagnific(Integer.valueOf(magnificStr));

        // Initialize tile provider
        mModuleProviderBase = new MapTileFileArchiveProvider(simpleRegisterReceiver,
                mBaseTileSource, new BaseTileSource[]{mBaseTileSource});
        mProviderArray = new MapTileProviderArray(mBaseTileSource, null,
                new MapTileModuleProviderBase[]{mModuleProviderBase});
        // Initialize map view
        mMapView = (MapView) findViewById(R.id.mapView);
        mMapView.setTileProvider(mProviderArray);
        // Turns off the map view's own network tile loading.
        mMapView.setUseDataConnection(false);
        mMapView.setMultiTouchControls(true);

        // Set initial center of map view and zoom
        mMapView.getController().setCenter(new GeoPoint(centerLat, centerLon));
        mMapView.getController().setZoom(zoom);

        // Initialize gui elements
        mRoadRadioButton = (RadioButton) findViewById(R.id.roadRadioButton);
        mBicycleRadioButton = (RadioButton) findViewById(R.id.bicycleRadioButton);
        mHikingRadioButton = (RadioButton) findViewById(R.id.hikingRadioButton);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Set route type
        String routeTypePrefer = getResources().getString(R.string.prefer_route_type);
        // A stored route type of 0, 1 or 2 checks road, bicycle or hiking. Any other value leaves
        // all three unchecked, and onStop then saves that state as 0.
        switch (mSharedPrefs.getInt(routeTypePrefer, 0)) {
            case (0):
                mRoadRadioButton.setChecked(true);
                break;
            case (1):
                mBicycleRadioButton.setChecked(true);
                break;
            case (2):
                mHikingRadioButton.setChecked(true);
                break;
            default:
                break;
        }

        // Center image view
        ImageView centerImageView = (ImageView) findViewById(R.id.centerImageView);
        centerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen centre is converted to a geographic point, because the centre image
                // marks where the next way point goes.
                Projection projection = mMapView.getProjection();
                GeoPoint geoPoint = (GeoPoint) projection.fromPixels(mMapView.getWidth() / 2,
                        mMapView.getHeight() / 2);
                // Add point to waypoints
                mWayPoints.add(new GpxViewer.TrkGeoPoint(geoPoint));

                // Draw points
                drawPoint(mWayPoints.size() - 1);

                // Refresh map view
                mMapView.invalidate();
                // Refresh options menu
                supportInvalidateOptionsMenu();
            }
        });
        centerImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Opened without arguments, so no way point index is passed; processTrackPoint
                // treats an index of -1 as a new point at the map centre.
                DialogFragment newFragment = new TrackPointFragment();
                newFragment.show(getFragmentManager(), "TrackPointFragment");
                return true;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_routing, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Actions that need points stay hidden until there are enough: removal needs one, while
        // clearing, saving and routing need at least two. Routing also needs a network connection,
        // and the home action needs a stored home point.
        menu.findItem(R.id.action_routing_remove).setVisible(mWayPoints.size() > 0);
        menu.findItem(R.id.action_routing_home).setVisible(mHomeGeoPoint != null);
        menu.findItem(R.id.action_routing_remove_all).setVisible(mWayPoints.size() > 1);
        menu.findItem(R.id.action_routing_find).setVisible(mWayPoints.size() > 1 && TrackUtils.isOnline());
        menu.findItem(R.id.action_routing_save_and_draw).setVisible(mWayPoints.size() > 1);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Show help for routing
        if (id == R.id.action_help) {
            TextView hintTextView = (TextView) findViewById(R.id.hintTextView);
            hintTextView.setVisibility(hintTextView.getVisibility() != View.GONE ? View.GONE : View.VISIBLE);
        }

        // Remove last point
        else if (id == R.id.action_routing_remove) {
            // The last point's point of interest is removed first, while its index still equals
            // size - 1.
            int poiPosition = getTrkPoiPosition(mWayPoints.size() - 1);
            if(poiPosition > - 1) {
                mTrkPois.remove(poiPosition);
            }
            mWayPoints.remove(mWayPoints.size() - 1);
            // The last overlay is that point's marker, so removing it keeps overlay and way point
            // indices aligned.
            mMapView.getOverlays().remove(mMapView.getOverlays().size() - 1);

            // Refresh map view
            mMapView.invalidate();
            // Refresh options menu
            supportInvalidateOptionsMenu();
        }

        // Add home point to waypoints
        else if (id == R.id.action_routing_home) {
            // Appends the stored home position as a new way point and centres the map on it.
            mWayPoints.add(new GpxViewer.TrkGeoPoint(mHomeGeoPoint));
            // Draw points
            drawPoint(mWayPoints.size() - 1);
            mMapView.getController().setCenter(mHomeGeoPoint);

            // Refresh map view
            mMapView.invalidate();
            // Refresh options menu
            supportInvalidateOptionsMenu();
        }

        // Set home point
        else if (id == R.id.action_routing_set_home) {
            Projection projection = mMapView.getProjection();
            // Home becomes the current screen centre and is stored as floats, so onCreate reloads
            // it with float precision.
            mHomeGeoPoint = (GeoPoint) projection.fromPixels(mMapView.getWidth() / 2,
                    mMapView.getHeight() / 2);

            // Save home position to preferences
            String homeLatPrefer = getResources().getString(R.string.prefer_home_lat);
            String homeLonPrefer = getResources().getString(R.string.prefer_home_lon);
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putFloat(homeLatPrefer, (float) mHomeGeoPoint.getLatitude());
            editor.putFloat(homeLonPrefer, (float) mHomeGeoPoint.getLongitude());
            editor.commit();

            // Refresh options menu
            supportInvalidateOptionsMenu();
        }

        // Reset way points
        else if (id == R.id.action_routing_remove_all) {
            // All three lists are cleared together, so new indices start again at 0 in step.
            mTrkPois.clear();
            mWayPoints.clear();
            mMapView.getOverlays().clear();
            mMapView.invalidate();
            supportInvalidateOptionsMenu();
        }

        // Find route along way points
        else if (id == R.id.action_routing_find) {
            // Pass way points to calling activity
            getIntent().putParcelableArrayListExtra(EXTRA_WAY_POINTS, mWayPoints);
            // Road is signalled by leaving EXTRA_ROUTE_TYPE unset; only bicycle and hiking add the
            // extra.
            if (mBicycleRadioButton.isChecked()) {
                getIntent().putExtra(EXTRA_ROUTE_TYPE, GpxProvider.RouteType.Bicycle);
            } else if (mHikingRadioButton.isChecked()) {
                getIntent().putExtra(EXTRA_ROUTE_TYPE, GpxProvider.RouteType.Hiking);
            }
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        }

        // Save way points to gpx file
        else if (id == R.id.action_routing_save_and_draw) {
            // Asks FileSelectActivity for a new .gpx file name; the answer arrives in
            // onActivityResult under REQUEST_SAVE.
            Intent fileSelectIntent = new Intent(this, FileSelectActivity.class);
            fileSelectIntent.putExtra("EXTRA_TITLE", getResources().getString(R.string.label_routing));
            fileSelectIntent.putExtra("EXTRA_HINT_ID", R.string.hint_routing_save);
            fileSelectIntent.putExtra("EXTRA_FILE_FILTER", new String[] {"gpx"});
            fileSelectIntent.putExtra("EXTRA_FILE_PREFER", getResources().getString(R.string.prefer_gpxfile));
            fileSelectIntent.putExtra("EXTRA_SELECTION_MODE", FileSelectActivity.MODE_NEW);
            // Open dialog to choose file name before create
            startActivityForResult(fileSelectIntent, REQUEST_SAVE);
        }

        // Finish when clicking on action bar button 'Back'
        else if (id == android.R.id.home) {
            finish();
        }

        else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Handles the file chosen for saving. An existing file is overwritten only after the user
     * confirms; cancelling keeps the activity open with its points.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        if (resultCode == Activity.RESULT_OK) {
            // Process save to gpx file
            if (requestCode == REQUEST_SAVE) {
                // File is selected, check if file exists
                final String gpxFile = resultIntent.getStringExtra("EXTRA_FILE_NAME");
                File file = new File(gpxFile);
                if (file.exists()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.message_file_exists)
                            .setPositiveButton(R.string.button_overwrite, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    saveWaypoints(gpxFile);
                                }
                            })
                            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog, so do nothing -> back
                                }
                            });
                    // Show the AlertDialog
                    builder.show();
                } else {
                    saveWaypoints(gpxFile);
                }
            }
        }
    }

    /**
     * Saves the checked route type with the same 0/1/2 coding that onCreate reads, so the choice
     * survives the next launch.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save route type to preferences
        String routeTypePrefer = getResources().getString(R.string.prefer_route_type);
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        int routeType;
        if (mBicycleRadioButton.isChecked()) {
            routeType = 1;
        } else if (mHikingRadioButton.isChecked()) {
            routeType = 2;
        } else {
            routeType = 0;
        }
        editor.putInt(routeTypePrefer, routeType);
        editor.commit();
    }

    /**
     * Each resource is checked for null, because onCreate may not have reached its assignment. The
     * overlays are cleared before the tile source and providers are released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clean up
        if(mMapView != null) {
            mMapView.getOverlays().clear();
        }

        // Close base tile provider
        if(mBaseTileSource != null) {
            mBaseTileSource.close();
        }

        if(mProviderArray != null) {
            mProviderArray.detach();
        }

        if(mModuleProviderBase != null) {
            mModuleProviderBase.detach();
        }
    }

    /**
     * Called by TrackPointFragment with a name, an optional photo path and a way point index. An
     * index of -1 first appends a way point at the map centre and uses its new index. The point of
     * interest for that index is then created or updated, and the marker is redrawn as a pin.
     */
    @Override
    public void processTrackPoint(String name, String photo, int trkPoint) {
        if(trkPoint == -1) {
            // Add selected position
            Projection projection = mMapView.getProjection();
            GeoPoint geoPoint = (GeoPoint) projection.fromPixels(mMapView.getWidth() / 2,
                    mMapView.getHeight() / 2);
            mWayPoints.add(new GpxViewer.TrkGeoPoint(geoPoint));
            trkPoint = mWayPoints.size() - 1;
        }

        GpxViewer.TrkPoi trkPoi = getTrkPoi(trkPoint);
        if(trkPoi == null) {
            trkPoi = new GpxViewer.TrkPoi();
            mTrkPois.add(trkPoi);
        }
        trkPoi.name = name;
        trkPoi.type = "pin";
        // A null photo is stored as an empty file name and an empty path.
        if(photo == null) {
            trkPoi.photo = "";
            trkPoi.photoPath = "";
        } else {
            // Splits the path into file name and directory: if the extracted name is a.jpg,
            // /pics/a.jpg gives photo a.jpg and photoPath /pics/.
            trkPoi.photo = TrackUtils.extractFilenameWithExt(photo);
            trkPoi.photoPath = photo.replace(trkPoi.photo, "");
        }
        // Every point of interest is placed in track 0, segment 0, matching the single track that
        // saveWaypoints writes.
        trkPoi.trkseg = 0;
        trkPoi.trkpt = trkPoint;
        trkPoi.trk = 0;

        // Draw points
        drawPoint(trkPoint);

        // Refresh map view
        mMapView.invalidate();
        // Refresh options menu
        supportInvalidateOptionsMenu();
    }
}
