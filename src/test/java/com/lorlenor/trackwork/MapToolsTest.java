/*
 * Exercises the map screen's tools end to end under Robolectric, reaching each sub-screen through
 * the toolbar or the options menu. Shared helpers carry the flow: button picks a toolbar child by
 * position, next obtains the screen just started, tapRow clicks a list row by its text, and
 * giveResult hands a finished screen's result back to its caller and runs the main looper. The
 * tests cover choosing and downloading maps, POI layers, saving a route, importing GPX, settings
 * and the file chooser. Their effects are checked through default SharedPreferences keys, overlays
 * on the MapView and files under appDir() and the external cache.
 */
package com.lorlenor.trackwork;

import static com.lorlenor.trackwork.AppTestSupport.appDir;
import static com.lorlenor.trackwork.AppTestSupport.await;
import static com.lorlenor.trackwork.AppTestSupport.next;
import static com.lorlenor.trackwork.MapScreenTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorlenor.trackwork.activities.DownloadMapActivity;
import com.lorlenor.trackwork.activities.FileSelectActivity;
import com.lorlenor.trackwork.activities.ImportGpxActivity;
import com.lorlenor.trackwork.activities.MapActivity;
import com.lorlenor.trackwork.activities.OfflineSelectActivity;
import com.lorlenor.trackwork.activities.OnlineSelectActivity;
import com.lorlenor.trackwork.activities.PoiActivity;
import com.lorlenor.trackwork.activities.PoiOsmActivity;
import com.lorlenor.trackwork.activities.RoutingActivity;
import com.lorlenor.trackwork.activities.SettingsActivity;
import com.lorlenor.trackwork.tools.GpxViewer;
import com.lorlenor.trackwork.utils.TrackUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.lang.ref.WeakReference;

/** The map screen's tools (J9 to J15, J18, J19), reached as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapToolsTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Used to check what the screens store, such as "prefer_maptype" and "prefer_mapfile", and to
     * change settings directly.
     */
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);

    /**
     * The position depends on the order of children in toolbarLayout; the tests use 0 for online
     * maps, 1 for offline maps, 2 for POIs, 3 for routing and 5 for download.
     */
    static View button(Activity map, int index) {
        return ((LinearLayout) map.findViewById(R.id.toolbarLayout)).getChildAt(index);
    }

    /** Hands the finished screen's result back to the screen that started it. */
    static void giveResult(Activity caller, Activity callee) {
        // The callee must have called finish first; receiveResult matches the callee's start
        // intent to the caller's pending request to find its request code.
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
                shadowOf(callee).getResultIntent());
        // Runs whatever onActivityResult posted, such as map reloads, before the test checks their
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the list row that shows the given text. */
    static void tapRow(Activity activity, String text) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Makes the shadow ListView build its rows so performItemClick has a row to act on.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with a null convertView and searched recursively by shows,
            // so the text may sit in any nested TextView.
            if (shows(list.getAdapter().getView(i, null, list), text)) {
                shadowOf(list).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test with the missing text when no row shows it.
        throw new AssertionError("no row " + text);
    }

    static boolean shows(View view, String text) {
        // Needs the whole text to match exactly; this also covers TextView subclasses such as
        // Button and EditText.
        if (view instanceof TextView) return ((TextView) view).getText().toString().equals(text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * Throws NullPointerException if the action bar has no subtitle.
     */
    static String subtitle(MapActivity map) {
        return map.getSupportActionBar().getSubtitle().toString();
    }

    @Test
    public void choosingMapsReloadsTheMap() throws Exception {
        // The controller is kept so the map can be paused and resumed inside the loop below.
        ActivityController<? extends MapActivity> controller = MapAppTest.firstStartController(mApp);
        MapActivity map = controller.get();
        MapView mapView = (MapView) map.findViewById(R.id.mapView);
        // an online map type
        button(map, 0).performClick();
        OnlineSelectActivity online = next(map, OnlineSelectActivity.class).get();
        tapRow(online, "OpenTopoMap");
        giveResult(map, online);
        assertEquals("OpenTopoMap", subtitle(map));
        // The row's label "OpenTopoMap" is stored under the key "OPENTOPO".
        assertEquals("OPENTOPO", mPrefs.getString("prefer_maptype", null));

        // an offline file, picked in the folder of the remembered one
        String mapsDir = mApp.getExternalCacheDir() + "/maps";
        // The copy of the default file is a valid second map; bad.mbtiles holds plain text, so
        // loading it fails.
        TrackUtils.copyFile(mapsDir + "/default.sqlitedb", mapsDir + "/second.sqlitedb");
        try (FileWriter bad = new FileWriter(mapsDir + "/bad.mbtiles")) {
            bad.write("not a map");
        }
        for (String file : new String[]{"second.sqlitedb", "bad.mbtiles"}) {
            // left far away from the file's area
            mapView.getController().setCenter(new GeoPoint(10.0, 10.0));
            // Moves the map through onPause and onResume after the centre is changed and before
            // the offline chooser opens.
            controller.pause().resume();
            button(map, 1).performClick();
            // OfflineSelectActivity starts a FileSelectActivity of its own, which the next line
            // takes.
            OfflineSelectActivity offline = next(map, OfflineSelectActivity.class).get();
            FileSelectActivity files = next(offline, FileSelectActivity.class).get();
            // The chooser opens in the maps folder, where default.sqlitedb, the file chosen
            // before, lies.
            assertEquals(mapsDir, ((TextView) files.findViewById(R.id.pathTextView)).getText().toString());
            tapRow(files, file);
            // Results go back in order, chooser to offline screen and then offline screen to map;
            // the offline screen must finish with the file before the map can get it.
            giveResult(offline, files);
            giveResult(map, offline);
            // Only the good file is checked for the centre: the map was moved to latitude 10 and
            // must come back to within 0.2 of 48.15.
            if (file.equals("second.sqlitedb")) assertEquals(48.15, mapView.getMapCenter().getLatitude(), 0.2);
        }
        // the bad file toasts and falls back to an online map; the good one was shown before
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(mApp.getString(R.string.message_offline_map_error)));
        // Even after the fall back, the preference still holds the bad file's path.
        assertEquals("OpenStreetMap", subtitle(map));
        assertEquals(mapsDir + "/bad.mbtiles", mPrefs.getString("prefer_mapfile", null));
    }

    /**
     * Covers a failed and then a successful DownloadManager request for the same map, checking the
     * progress dialog, the clean-up after failure and the switch to the finished file.
     */
    @Test
    public void readyMapDownloadSwitchesToTheMapWhenDone() throws Exception {
        MapActivity map = MapScreenTest.openTrailMap(mApp);
        // Toolbar child 5 opens the download screen.
        button(map, 5).performClick();
        DownloadMapActivity download = next(map, DownloadMapActivity.class).get();
        DownloadManager manager = (DownloadManager) mApp.getSystemService(Application.DOWNLOAD_SERVICE);
        String mapFile = null;
        long id = -1;
        // the first download fails, the second one succeeds
        for (int status : new int[]{DownloadManager.STATUS_FAILED, DownloadManager.STATUS_SUCCESSFUL}) {
            ((RadioButton) ((ViewGroup) download.findViewById(R.id.radioGroup)).getChildAt(1)).setChecked(true);
            // With the second radio option checked, OK queues a download that this test expects at
            // maps/kosice.sqlitedb under appDir().
            shadowOf(download).clickMenuItem(R.id.action_ok);
            assertTrue(download.isFinishing());
            // The pending file and DownloadManager id are kept in preferences until the download
            // completes.
            mapFile = mPrefs.getString("prefer_download_map_file", null);
            assertEquals(appDir() + "/maps/kosice.sqlitedb", mapFile);
            id = mPrefs.getLong("prefer_download_map_id", -1);
            // The shadow request's destination must be the same file that the preference names.
            assertEquals(mapFile, shadowOf(shadowOf(manager).getRequest(id)).getDestination().getPath());

            // while it is pending the screen offers to remain or stop
            Robolectric.buildActivity(DownloadMapActivity.class).setup();
            // A new download screen opened while a request is pending shows a progress dialog
            // instead of the map choice.
            assertEquals(mApp.getString(R.string.message_download_progress),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
            // The successful pass stops here, and the code after the loop completes that download.
            if (status == DownloadManager.STATUS_SUCCESSFUL) break;

            // the host fails it: the partial file removed, nothing pending any more
            shadowOf(shadowOf(manager).getRequest(id)).setStatus(status);
            // Creates the destination file so the test can see the failure handling delete it.
            new File(mapFile).createNewFile();
            mApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            // Delivers the completion broadcast to the app's receiver.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(!new File(mapFile).exists());
            assertTrue(!mPrefs.contains("prefer_download_map_file"));
            // Resets the dialogs so the null check below can only see a dialog from the screen
            // built next.
            ShadowDialog.reset();
            // The new screen shows no progress dialog and is the one the next pass uses.
            download = Robolectric.buildActivity(DownloadMapActivity.class).setup().get();
            assertTrue(ShadowDialog.getLatestDialog() == null);
        }

        // the host finishes the download: the file in place, the status, the broadcast
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The shadow DownloadManager writes no data, so a valid map is copied to the destination
        // before completion is announced.
        TrackUtils.copyFile(appDir() + "/maps/default.sqlitedb", mapFile);
        mApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        // Completion makes the downloaded file the current offline map and clears the pending key.
        assertEquals("OFFLINE_MAP", mPrefs.getString("prefer_maptype", null));
        assertEquals(mapFile, mPrefs.getString("prefer_mapfile", null));
        assertTrue(!mPrefs.contains("prefer_download_map_file"));
    }

    /**
     * Writes POI files for two categories, picks two categories on the POI screen, and expects
     * their six waypoints as extra markers.
     */
    @Test
    public void offlinePoisOfTheChosenCategoriesAreDrawn() throws Exception {
        MapActivity map = MapScreenTest.openTrailMap(mApp);
        final MapView mapView = (MapView) map.findViewById(R.id.mapView);
        // Waits for the trail so the marker baseline is taken after the trail's own markers are
        // added.
        await(() -> count(mapView, Polyline.class) == 1);
        // The base count includes the trail's markers, so only the six new POI markers are counted
        // above it.
        final int markers = count(mapView, Marker.class);
        // the host's downloads from the first start, in place
        for (String catid : new String[]{"1", "2"}) {
            // Files are named freemap_1 and freemap_2 with three waypoints each; the category id
            // is appended to the first longitude, giving 17.101 and 17.102.
            try (FileWriter poi = new FileWriter(appDir() + "/poi/freemap_" + catid + ".gpx")) {
                poi.write("<gpx><wpt lat=\"48.145\" lon=\"17.10" + catid + "\"><name>Inn " + catid
                        + "</name></wpt><wpt lat=\"48.146\" lon=\"17.11\"><name>Bar " + catid + "</name></wpt>"
                        + "<wpt lat=\"48.147\" lon=\"17.12\"><name>Pub " + catid + "</name></wpt></gpx>");
            }
        }
        button(map, 2).performClick();
        ActivityController<PoiActivity> screen = next(map, PoiActivity.class);
        PoiActivity poi = screen.get();
        // The expected count of six needs the two tapped categories to read the two files written
        // above.
        tapRow(poi, "Restaurants");
        tapRow(poi, "Accommodation");
        shadowOf(poi).clickMenuItem(R.id.action_ok);
        giveResult(map, poi);
        // The baseline plus six markers, three from each file.
        await(() -> count(mapView, Marker.class) == markers + 6);
        // the closed list keeps no screen
        WeakReference<Activity> closed = new WeakReference<>(screen.destroy().get());
        // Clears the locals so the test itself holds no strong reference when assertReleased
        // checks the weak one.
        poi = null;
        screen = null;
        AppTestSupport.assertReleased(closed);
    }

    /**
     * Runs the online POI search and the wiki search, both of which the test expects to end
     * without an answer and with a no-response toast.
     */
    @Test
    public void onlineAndWikiPoisWithoutAnswerToast() throws Exception {
        MapActivity map = MapScreenTest.openTrailMap(mApp);
        // The online POI screen opens from the options menu rather than the toolbar.
        shadowOf(map).clickMenuItem(R.id.action_poi_osm);
        ActivityController<PoiOsmActivity> screen = next(map, PoiOsmActivity.class);
        PoiOsmActivity poi = screen.get();
        tapRow(poi, "cafe");
        shadowOf(poi).clickMenuItem(R.id.action_ok);
        giveResult(map, poi);
        final String noResponse = mApp.getString(R.string.message_poi_no_response);
        await(() -> noResponse.equals(ShadowToast.getTextOfLatestToast()));

        // Clears the first toast so the second wait can only pass on a toast from the wiki
        // request.
        ShadowToast.reset();
        shadowOf(map).clickMenuItem(R.id.action_poi_wiki);
        await(() -> noResponse.equals(ShadowToast.getTextOfLatestToast()));
        // the progress bar ends with the request
        assertEquals(View.GONE, map.findViewById(R.id.progressBar).getVisibility());
        // the closed list keeps no screen
        WeakReference<Activity> closed = new WeakReference<>(screen.destroy().get());
        poi = null;
        screen = null;
        AppTestSupport.assertReleased(closed);
    }

    /**
     * Adds three routing points, names two of them, saves the route through the file chooser and
     * checks that the map draws it and that the names come back in order.
     */
    @Test
    public void routingSaveWritesGpxThatTheMapDraws() throws Exception {
        MapActivity map = MapScreenTest.openTrailMap(mApp);
        final MapView mapView = (MapView) map.findViewById(R.id.mapView);
        await(() -> count(mapView, Polyline.class) == 1);
        button(map, 3).performClick();
        RoutingActivity routing = next(map, RoutingActivity.class).get();
        MapView routingMap = (MapView) routing.findViewById(R.id.mapView);
        // Each pass scrolls the routing map 40 by 30 pixels and taps the centre button, so the
        // three points lie at different places.
        for (int i = 0; i < 3; i++) {
            routingMap.getController().scrollBy(40, 30);
            routing.findViewById(R.id.centerImageView).performClick();
        }
        // the third point named, then the first, as their point dialogs hand them on
        routing.processTrackPoint("Tower", null, 2);
        // Index 0 names the first point, which is named second, after the third point.
        routing.processTrackPoint("Camp", null, 0);
        shadowOf(routing).clickMenuItem(R.id.action_routing_save_and_draw);
        FileSelectActivity files = next(routing, FileSelectActivity.class).get();
        // newFile confirms route1, and the chooser's result gives the routing screen the path it
        // saves to.
        String name = newFile(files, "route1");
        giveResult(routing, files);
        // Saving finishes the routing screen only after it has received the chooser's file.
        await(routing::isFinishing);
        giveResult(map, routing);
        assertEquals(appDir() + "/route1.gpx", name);
        // Two polylines: the trail's and the saved route's.
        await(() -> count(mapView, Polyline.class) == 2);
        GpxViewer saved = new GpxViewer(mApp);
        saved.parseGpx(new FileInputStream(name));
        // Camp comes first though it was named last, so the saved order follows the point index
        // rather than the naming order.
        assertEquals("Camp", saved.getTrkPois().get(0).name);
        assertEquals("Tower", saved.getTrkPois().get(1).name);
    }

    /** Types a new name in the chooser opened in MODE_NEW and confirms it; returns the file. */
    static String newFile(FileSelectActivity files, String name) {
        // it starts in the folder of the remembered file, else at the root
        String path = ((TextView) files.findViewById(R.id.pathTextView)).getText().toString();
        // Already in appDir() means no navigation; otherwise the path goes up to the root, then
        // into device storage and then TrackWork.
        if (!appDir().equals(path)) {
            // The root row is tapped only when the chooser is not at the root already.
            if (!path.equals("/")) tapRow(files, RuntimeEnvironment.getApplication().getString(R.string.directory_text_root));
            tapRow(files, RuntimeEnvironment.getApplication().getString(R.string.directory_text_device_storage));
            tapRow(files, "TrackWork");
        }
        // The add action shows the new-name field and its OK button.
        shadowOf(files).clickMenuItem(R.id.action_add);
        ((EditText) files.findViewById(R.id.newFileEditText)).setText(name);
        files.findViewById(R.id.okNewButton).performClick();
        // The chosen full path comes from the chooser's result intent, as the caller would receive
        // it.
        return shadowOf(files).getResultIntent().getStringExtra(FileSelectActivity.EXTRA_FILE_NAME);
    }

    /** A host whose second storage volume, the SD card, is not mounted. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ShadowCardRemoved extends ShadowContextImpl {
        /**
         * Context.getExternalFilesDirs puts null in the array for a volume that is not available,
         * so the second slot is null.
         */
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            return new File[]{getExternalFilesDir(type), null};
        }
    }

    /**
     * Runs with the SD card reported as not mounted, previews a GPX file with two track segments
     * and a waypoint, then imports a track and checks it is drawn.
     */
    @Test
    @Config(shadows = ShadowCardRemoved.class)
    public void importPreviewsThenImportsTheTrack() throws Exception {
        MapActivity map = MapScreenTest.openTrailMap(mApp);
        final MapView mapView = (MapView) map.findViewById(R.id.mapView);
        // a file with a waypoint after its track, the track in two segments that share a point
        String walk = appDir() + "/mytrails/gps/my_walk";
        // Writes a variant of my_walk.gpx named my_walk_wpt.gpx.
        try (FileWriter waypoint = new FileWriter(walk + "_wpt.gpx")) {
            // The first replace adds a waypoint before the closing tag; the second ends the
            // segment before the point at latitude 48.14580 and starts a new one with an added
            // point.
            waypoint.write(GuidePagesTest.read(walk + ".gpx").replace("</gpx>", "<wpt lat=\"48.2\" lon=\"17.2\"><name>View</name></wpt></gpx>")
                    .replace("<trkpt lat=\"48.14580\"", "</trkseg><trkseg><trkpt lat=\"48.14560\" lon=\"17.10700\"><ele>153</ele>"
                            + "<time>2017-05-20T09:08:00Z</time></trkpt><trkpt lat=\"48.14580\""));
        }
        // The import screen opens from the options menu, and the rows below walk from device
        // storage down to the folder with the GPX files.
        shadowOf(map).clickMenuItem(R.id.action_import_gpx);
        final ImportGpxActivity importer = next(map, ImportGpxActivity.class).get();
        tapRow(importer, mApp.getString(R.string.directory_text_device_storage));
        for (String dir : new String[]{"TrackWork", "mytrails", "gps"}) tapRow(importer, dir);
        // preview: the figures and both profiles
        ((RadioButton) ((ViewGroup) importer.findViewById(R.id.trackRadioButton).getParent()).getChildAt(1)).setChecked(true);
        // With the second radio option checked, tapping a file shows its preview instead of
        // importing it.
        tapRow(importer, "my_walk_wpt.gpx");
        // The profile layout becomes visible once the preview is ready, so the figures are read
        // only after that.
        await(() -> importer.findViewById(R.id.profileLayout).getVisibility() == View.VISIBLE);
        // Distance, elevation and time are shown as formatted text, and the two profile images
        // must be set.
        assertEquals("1.1 km", ((TextView) importer.findViewById(R.id.distTextView)).getText().toString());
        assertEquals("3 m", ((TextView) importer.findViewById(R.id.eleTextView)).getText().toString());
        assertEquals("0:20 h", ((TextView) importer.findViewById(R.id.timeTextView)).getText().toString());
        assertNotNull(((ImageView) importer.findViewById(R.id.speedImageView)).getDrawable());
        assertNotNull(((ImageView) importer.findViewById(R.id.eleImageView)).getDrawable());
        // import
        ((RadioButton) importer.findViewById(R.id.trackRadioButton)).setChecked(true);
        // With the track option checked again, tapping the original file imports it and finishes
        // the screen.
        tapRow(importer, "my_walk.gpx");
        giveResult(map, importer);
        // Two polylines: the page's trail and the imported track.
        await(() -> count(mapView, Polyline.class) == 2);
    }

    /**
     * Checks that the settings screen lists every preference, that a units change reaches the
     * map's units and zoom, and that a map type chosen there is shown on the map.
     */
    @Test
    public void settingsShowEveryPreferenceAndUnitsTakeEffect() throws Exception {
        MapActivity map = MapScreenTest.openTrailMap(mApp);
        shadowOf(map).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = next(map, SettingsActivity.class).get();
        AppTestSupport.screenshot(settings, "settings");
        android.support.v7.preference.PreferenceFragmentCompat fragment =
                (android.support.v7.preference.PreferenceFragmentCompat) settings.getSupportFragmentManager()
                        .findFragmentById(R.id.settingsFrame);
        String[] keys = {"prefer_maptype", "prefer_mapfile", "prefer_magnific", "prefer_mapformat",
                "prefer_tracking_interval", "prefer_tracking_dist", "prefer_altitude_correction",
                "prefer_units", "prefer_audio"};
        // Passing the key as the message names the missing preference when a check fails.
        for (String key : keys) assertNotNull(key, fragment.findPreference(key));
        assertEquals("default.sqlitedb", fragment.findPreference("prefer_mapfile").getSummary().toString());

        // commit writes at once, so the summary and the map can be checked right away.
        mPrefs.edit().putString("prefer_units", "UNITS_IMPER").putString("prefer_magnific", "2").commit();
        // Entry 1 of the units list is the label shown for UNITS_IMPER.
        assertEquals(mApp.getResources().getStringArray(R.array.prefer_units_entries)[1],
                fragment.findPreference("prefer_units").getSummary().toString());
        // finish is called by hand because giveResult requires the callee to be finishing.
        settings.finish();
        giveResult(map, settings);
        assertEquals("UNITS_IMPER", MapActivity.getUnits());
        // two levels deeper than the map file, enlarged
        assertEquals(14 + 2, ((MapView) map.findViewById(R.id.mapView)).getMaxZoomLevel());

        // another online map chosen in the settings is shown
        shadowOf(map).clickMenuItem(R.id.action_settings);
        settings = next(map, SettingsActivity.class).get();
        // The preference is written directly, not through the preference UI.
        mPrefs.edit().putString("prefer_maptype", "OPENTOPO").commit();
        settings.finish();
        giveResult(map, settings);
        assertEquals("OpenTopoMap", subtitle(map));
    }

    /**
     * Checks the file chooser's root rows, the gpx filter, the rules for a new name, the fall back
     * on a path that cannot be read, and choosing a folder.
     */
    @Test
    public void fileChooserRootFilterAndNewNameRules() throws Exception {
        // Prepares the host so the chooser can run without the start flow.
        AppTestSupport.prepareHost(mApp);
        new File(appDir()).mkdirs();
        new File(appDir() + "/a.gpx").createNewFile();
        new File(appDir() + "/b.txt").createNewFile();
        // MODE_NEW with the gpx filter: names get the gpx extension, and files without it are
        // hidden.
        Intent intent = new Intent(mApp, FileSelectActivity.class)
                .putExtra(FileSelectActivity.EXTRA_FILE_FILTER, new String[]{"gpx"})
                .putExtra(FileSelectActivity.EXTRA_SELECTION_MODE, FileSelectActivity.MODE_NEW);
        FileSelectActivity files = Robolectric.buildActivity(FileSelectActivity.class, intent).setup().get();
        ListView list = (ListView) files.findViewById(R.id.list);
        // the root offers device storage, and no SD card when a new file is named
        assertTrue(shows(list.getAdapter().getView(0, null, list), mApp.getString(R.string.directory_text_device_storage)));
        // In MODE_NEW the row after device storage is not an SD card row.
        assertTrue(!shows(list.getAdapter().getView(1, null, list), mApp.getString(R.string.directory_text_sd_card)));
        tapRow(files, mApp.getString(R.string.directory_text_device_storage));
        tapRow(files, "TrackWork");
        // root, up, then only the files that pass the filter
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(files).clickMenuItem(R.id.action_add);
        View ok = files.findViewById(R.id.okNewButton);
        // OK stays invisible until a name is typed.
        assertEquals(View.INVISIBLE, ok.getVisibility());
        EditText name = (EditText) files.findViewById(R.id.newFileEditText);
        name.setText("a");
        assertEquals(View.VISIBLE, ok.getVisibility());
        ok.performClick();
        // The name a becomes a.gpx, which exists, so the chooser shows a toast and does not
        // finish.
        assertEquals(mApp.getString(R.string.message_file_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(!files.isFinishing());
        name.setText("c");
        ok.performClick();
        // A free name returns its full path with the gpx extension added.
        assertEquals(appDir() + "/c.gpx", shadowOf(files).getResultIntent().getStringExtra(FileSelectActivity.EXTRA_FILE_NAME));

        // a folder that can't be read: a toast, and the root instead
        intent = new Intent(mApp, FileSelectActivity.class).putExtra(FileSelectActivity.EXTRA_START_PATH, appDir() + "/b.txt");
        // The start path is a file, so it cannot be read as a folder.
        FileSelectActivity unreadable = Robolectric.buildActivity(FileSelectActivity.class, intent).setup().get();
        assertEquals("b.txt: " + mApp.getString(R.string.message_cant_read_dir), ShadowToast.getTextOfLatestToast());
        // After the toast the chooser shows the root.
        assertEquals("/", ((TextView) unreadable.findViewById(R.id.pathTextView)).getText().toString());

        // a directory is chosen with OK
        new File(appDir() + "/sub").mkdir();
        // With EXTRA_SELECT_DIR, OK returns the folder shown at that moment.
        intent = new Intent(mApp, FileSelectActivity.class).putExtra(FileSelectActivity.EXTRA_SELECT_DIR, true)
                .putExtra(FileSelectActivity.EXTRA_START_PATH, appDir());
        FileSelectActivity dirs = Robolectric.buildActivity(FileSelectActivity.class, intent).setup().get();
        shadowOf(dirs).clickMenuItem(R.id.action_ok);
        assertEquals(appDir(), shadowOf(dirs).getResultIntent().getStringExtra(FileSelectActivity.EXTRA_FILE_NAME));
        // the shown one, also after a subdirectory was opened and left with Back
        dirs = Robolectric.buildActivity(FileSelectActivity.class, intent).setup().get();
        // Opening sub and leaving it with Back must bring the shown folder back to appDir().
        tapRow(dirs, "sub");
        dirs.onBackPressed();
        shadowOf(dirs).clickMenuItem(R.id.action_ok);
        assertEquals(appDir(), shadowOf(dirs).getResultIntent().getStringExtra(FileSelectActivity.EXTRA_FILE_NAME));
    }
}
