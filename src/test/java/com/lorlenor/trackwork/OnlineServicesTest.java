/*
 * Runs the app's online jobs end to end: online tile map types, OSM and wiki points of interest,
 * routing, Dropbox upload and the making of offline maps. A ServiceStandIn server answers the
 * network calls and records each request line in its requests list. Each test opens a screen
 * through the shared helpers, then moves result intents back with giveResult. It waits with await
 * for the asynchronous result to reach the map, the preferences or a file. It then checks what was
 * made and, through asked, which requests reached the server. The server is started before and
 * stopped after every test, so none sees another's requests.
 */
package com.lorlenor.trackwork;

import static com.lorlenor.trackwork.AppTestSupport.appDir;
import static com.lorlenor.trackwork.AppTestSupport.await;
import static com.lorlenor.trackwork.AppTestSupport.next;
import static com.lorlenor.trackwork.MapScreenTest.count;
import static com.lorlenor.trackwork.MapToolsTest.button;
import static com.lorlenor.trackwork.MapToolsTest.giveResult;
import static com.lorlenor.trackwork.MapToolsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.lorlenor.trackwork.activities.DropboxActivity;
import com.lorlenor.trackwork.activities.FileSelectActivity;
import com.lorlenor.trackwork.activities.MapActivity;
import com.lorlenor.trackwork.activities.OnlineSelectActivity;
import com.lorlenor.trackwork.activities.PoiOsmActivity;
import com.lorlenor.trackwork.activities.RoutingActivity;
import com.lorlenor.trackwork.activities.WmDownloadMapActivity;
import com.lorlenor.trackwork.activities.WmMapActivity;
import com.lorlenor.trackwork.tools.MapCreator;
import com.lorlenor.trackwork.utils.BaseTileSource;
import com.lorlenor.trackwork.utils.OnlineTileSourceFactory;
import com.lorlenor.trackwork.utils.SQLiteTileSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import standin.ServiceStandIn;

/** The jobs that reach online services, answered by the local stand-in (stubs/server). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineServicesTest {
    /**
     * Robolectric's application for this test; every screen and preference below is built on it.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Default preferences, the same store the activities read, so the test can both set inputs
     * (map format) and check outputs (token, map file).
     */
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
    /**
     * Folder the server saves Dropbox uploads into; the upload test looks for the sent files under
     * it.
     */
    private File mUploads;
    private ServiceStandIn mServer;

    @Before
    public void startServer() throws Exception {
        // Kept as a field so the server can be restarted on the same folder after a test stops it.
        mUploads = new File(mApp.getCacheDir(), "dropbox");
        mServer = ServiceStandIn.start(mUploads);
    }

    @After
    public void stopServer() {
        // Runs after each test, including failed ones, so the server's port and threads are
        // released.
        mServer.stop();
    }

    /**
     * True when any recorded request line contains the given text, e.g. a host name or a path
     * fragment.
     */
    private boolean asked(String request) {
        // The list is scanned under its own lock, so lines added by a server thread while the scan
        // runs are not iterated unsafely.
        synchronized (mServer.requests) {
            for (String line : mServer.requests) {
                if (line.contains(request)) return true;
            }
        }
        return false;
    }

    /** The guide's trail map, switched to an online map type on OnlineSelectActivity. */
    private MapActivity onlineMap(MapActivity map, String typeName) throws Exception {
        // Button 0 opens the map type chooser.
        button(map, 0).performClick();
        OnlineSelectActivity online = next(map, OnlineSelectActivity.class).get();
        tapRow(online, typeName);
        // Hands the chooser's result back to the map, which then switches to the chosen online
        // type.
        giveResult(map, online);
        return map;
    }

    @Test
    public void onlineMapShowsCachedTiles() throws Exception {
        // OpenTopoMap tiles may come from any of three subdomains, so the check below accepts
        // each.
        MapActivity map = onlineMap(MapScreenTest.openTrailMap(mApp), "OpenTopoMap");
        MapView mapView = (MapView) map.findViewById(R.id.mapView);
        AppTestSupport.awaitCenterTile(mapView);
        AppTestSupport.screenshot(map, "online_map");
        assertTrue(asked("a.tile.opentopomap.org") || asked("b.tile.opentopomap.org") || asked("c.tile.opentopomap.org"));
        // Tiles are cached per map type under the external cache, in a folder named after the
        // source.
        String cache = mApp.getExternalCacheDir() + "/tiles/OpenTopoMap/";
        assertTrue(new File(cache).list().length > 0);
        // the second map type has its own tiles
        onlineMap(map, "OpenStreetMap");
        AppTestSupport.awaitCenterTile((MapView) map.findViewById(R.id.mapView));
        // The OpenStreetMap type caches under the folder name Mapnik, not under its display name.
        assertTrue(new File(mApp.getExternalCacheDir() + "/tiles/Mapnik/").isDirectory());
    }

    @Test
    public void tilesAreCachedEnlargedAndMissingOnesGiveNothing() throws Exception {
        String cache = mApp.getCacheDir() + "/tiles/";
        // A MAPNIK source caching in the app's internal cache; no map view is involved, tiles are
        // fetched directly.
        BaseTileSource source = new OnlineTileSourceFactory().getOnlineTileSource("MAPNIK", cache);
        MapTile tile = new MapTile(14, 8970, 5684);
        byte[] first = read(source.getInputStream(source, tile));
        // The cache path is source/zoom/x/y/tile_0, here Mapnik/14/8970/5684/tile_0.
        assertTrue(new File(cache + "Mapnik/14/8970/5684/tile_0").isFile());
        // read back from the cache, with no server
        mServer.stop();
        // With the server stopped the bytes can only come from the cache written above; equal
        // length shows the same tile came back.
        assertEquals(first.length, read(source.getInputStream(source, tile)).length);
        // Restarted for the rest of the test; the old instance's request log is gone, so asked
        // below only sees new requests.
        mServer = ServiceStandIn.start(mUploads);

        // one level deeper than asked: the quarter of the parent tile, enlarged
        source.setMagnific(1);
        Bitmap enlarged = BitmapFactory.decodeStream(source.getInputStream(source, new MapTile(15, 17943, 11371)));
        assertTrue(asked("/14/8971/5685.png"));
        assertEquals(256, enlarged.getWidth());
        // The source's top zoom of 19 grows by the one level of magnification.
        assertEquals(19 + 1, source.getMaximumZoomLevel());
        // a tile the server lacks
        source.setMagnific(0);
        // Magnification is reset first, so the request goes to a level above the server's
        // MAX_TILE_ZOOM; a tile the server lacks gives a null stream, not an empty one.
        assertNull(source.getInputStream(source, new MapTile(ServiceStandIn.MAX_TILE_ZOOM + 1, 1, 1)));
    }

    private static byte[] read(InputStream in) throws Exception {
        assertNotNull(in);
        // Reads in one call; fine for these small local streams, whose available() is taken as the
        // whole size.
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        return bytes;
    }

    @Test
    public void onlineAndWikiPoisAreDrawnFromTheAnswers() throws Exception {
        MapActivity map = MapScreenTest.openTrailMap(mApp);
        final MapView mapView = (MapView) map.findViewById(R.id.mapView);
        // The trail's polyline shows the trail has loaded, so the marker count taken next is the
        // baseline.
        await(() -> count(mapView, Polyline.class) == 1);
        final int markers = count(mapView, Marker.class);
        shadowOf(map).clickMenuItem(R.id.action_poi_osm);
        PoiOsmActivity poi = next(map, PoiOsmActivity.class).get();
        tapRow(poi, "cafe");
        tapRow(poi, "hotel");
        shadowOf(poi).clickMenuItem(R.id.action_ok);
        // Returning the chooser with cafe and hotel ticked starts the OSM search; together the
        // answers give three markers.
        giveResult(map, poi);
        await(() -> count(mapView, Marker.class) == markers + 3);

        shadowOf(map).clickMenuItem(R.id.action_poi_wiki);
        // At least two wiki markers join the OSM ones; the count is a floor so other wiki answers
        // don't break it.
        await(() -> count(mapView, Marker.class) >= markers + 3 + 2);
        Marker castle = null;
        for (org.osmdroid.views.overlay.Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof Marker && "Bratislava Castle".equals(((Marker) overlay).getTitle())) {
                castle = (Marker) overlay;
            }
        }
        assertNotNull(castle);
        // The info window of a wiki marker carries a link line; its thumbnail is fetched from the
        // server, checked by the thumb request.
        castle.showInfoWindow();
        assertEquals(mApp.getString(R.string.textview_more),
                ((TextView) castle.getInfoWindow().getView().findViewById(R.id.bubble_linktext)).getText().toString());
        assertTrue(asked("/thumb/"));

        // an area with none
        mapView.getController().setCenter(new GeoPoint(10.0, 10.0));
        // Cleared so the toast waited for below can only be one raised by this search.
        ShadowToast.reset();
        shadowOf(map).clickMenuItem(R.id.action_poi_wiki);
        final String noData = mApp.getString(R.string.message_poi_no_data);
        await(() -> noData.equals(ShadowToast.getTextOfLatestToast()));
        // there the first of the types chosen has none, the second one has
        final int here = count(mapView, Marker.class);
        shadowOf(map).clickMenuItem(R.id.action_poi_osm);
        poi = next(map, PoiOsmActivity.class).get();
        // OK without tapping keeps the two types chosen before.
        shadowOf(poi).clickMenuItem(R.id.action_ok);
        giveResult(map, poi);
        // The three earlier OSM markers are replaced by the single one found here.
        await(() -> count(mapView, Marker.class) == here - 3 + 1);
    }

    @Test
    public void foundRoadsAreDrawnWithTheirSteps() throws Exception {
        MapActivity map = MapScreenTest.openTrailMap(mApp);
        final MapView mapView = (MapView) map.findViewById(R.id.mapView);
        // Waits for the trail so the polyline count starts at one before any route is added.
        await(() -> count(mapView, Polyline.class) == 1);
        int routes = 0;
        // One route per type: road, bicycle and hiking.
        for (int type : new int[]{R.id.roadRadioButton, R.id.bicycleRadioButton, R.id.hikingRadioButton}) {
            // Button 3 opens the routing screen, a fresh one each pass.
            button(map, 3).performClick();
            RoutingActivity routing = next(map, RoutingActivity.class).get();
            ((android.widget.RadioButton) routing.findViewById(type)).setChecked(true);
            MapView routingMap = (MapView) routing.findViewById(R.id.mapView);
            // Three scrolls, each followed by a tap on the center button, so the search has points
            // at three different places.
            for (int i = 0; i < 3; i++) {
                routingMap.getController().scrollBy(40, 30);
                routing.findViewById(R.id.centerImageView).performClick();
            }
            shadowOf(routing).clickMenuItem(R.id.action_routing_find);
            giveResult(map, routing);
            // The trail plus each route so far: 2 after the first pass, 3 after the second, 4
            // after the third.
            final int expected = 1 + ++routes;
            await(() -> count(mapView, Polyline.class) == expected);
        }
        // Road routes go to the OSRM driving path; bicycle and hiking are told apart by the
        // routeType parameter.
        assertTrue(asked("router.project-osrm.org /route/v1/driving/"));
        assertTrue(asked("routeType=bicycle"));
        assertTrue(asked("routeType=pedestrian"));
        int steps = 0;
        for (org.osmdroid.views.overlay.Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof Marker && ((Marker) overlay).getTitle().startsWith("Step ")) steps++;
        }
        // The step markers of all three routes together, each titled from Step.
        assertEquals(9, steps);
    }

    @Test
    public void folderUploadsToDropboxWithItsPaths() throws Exception {
        WebViewFragmentHolder holder = new WebViewFragmentHolder();
        holder.mine.uploadFolder();
        DropboxActivity dropbox = next(holder.main, DropboxActivity.class).get();
        dropbox.findViewById(R.id.loginButton).performClick();
        // The login button starts the Dropbox SDK's AuthActivity rather than signing in itself.
        assertEquals(AuthActivity.class.getName(), shadowOf(dropbox).getNextStartedActivity().getComponent().getClassName());
        // the sign-in page hands back a token, as the SDK's AuthActivity does
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "token1").putExtra("ACCESS_SECRET", "token1")
                .putExtra("UID", "1");
        Robolectric.buildActivity(DropboxActivity.class, dropbox.getIntent()).setup();
        // Cleared so the later start below has to take the token from preferences.
        AuthActivity.result = null;
        assertEquals("token1", mPrefs.getString("prefer_dropbox_token", null));

        // the next start keeps the token; OK uploads each file to the same relative path
        final DropboxActivity again = Robolectric.buildActivity(DropboxActivity.class, dropbox.getIntent()).setup().get();
        shadowOf(again).clickMenuItem(R.id.action_ok);
        final String success = mApp.getString(R.string.message_dropbox_upload_success);
        // Upload runs in the background; the success toast marks its end.
        await(() -> success.equals(ShadowToast.getTextOfLatestToast()));
        for (String file : new String[]{"gps/my_walk.gpx", "gps/all/all.gpx", "html/menu.html", "html/help.html"}) {
            // The relative paths under the user folder are kept under mytrails on the server side.
            assertTrue(file, new File(mUploads, "mytrails/" + file).isFile());
        }
        // The screen also lists what it sent, with each file's full remote path.
        assertTrue(((TextView) again.findViewById(R.id.infoTextView)).getText().toString().contains("/mytrails/gps/my_walk.gpx"));
    }

    /** The guide after its first start, with the user folder's page. */
    private class WebViewFragmentHolder {
        /**
         * The main activity after its first start.
         */
        final com.lorlenor.trackwork.activities.MainActivity main;
        /**
         * The guide page at index 1, whose uploadFolder call starts the Dropbox screen.
         */
        final com.lorlenor.trackwork.activities.WebViewFragment mine;

        WebViewFragmentHolder() throws Exception {
            // First start copies the guide's files, which gives the folder its files to upload.
            main = GuideAppTest.firstStart(mApp).get();
            mine = GuidePagesTest.page(main, 1);
        }
    }

    @Test
    public void offlineMapsAreMadeFromOnlineTiles() throws Exception {
        // The controller is kept so the map can be paused and resumed when the map format
        // preference changes.
        ActivityController<WmMapActivity> controller = MapAppTest.firstStartController(mApp);
        // The first start shows the offline map.
        WmMapActivity map = controller.get();
        // with the offline map selected only a hint shows
        button(map, 5).performClick();
        // Button 5 does nothing but this hint while the map is not online.
        assertEquals(mApp.getString(R.string.message_select_online), ShadowToast.getTextOfLatestToast());

        onlineMap(map, "OpenStreetMap");
        // a track to make the map around
        com.lorlenor.trackwork.utils.TrackUtils.copyAssetFile(mApp, "trails/gps/castle_walk.gpx",
                android.os.Environment.getExternalStorageDirectory() + "/walk.gpx");
        shadowOf(map).clickMenuItem(R.id.action_import_gpx);
        com.lorlenor.trackwork.activities.ImportGpxActivity importer =
                next(map, com.lorlenor.trackwork.activities.ImportGpxActivity.class).get();
        tapRow(importer, mApp.getString(R.string.directory_text_device_storage));
        tapRow(importer, "walk.gpx");
        giveResult(map, importer);
        // Each row is the map format preference, the name typed for the new file and the file
        // expected. The jpg row writes one image and keeps the map. The gone row is cancelled
        // while it is made.
        String[][] formats = {{"MAPFORMAT_RMAPS", "city", "city.sqlitedb"}, {"MAPFORMAT_MBTILES", "town", "town.mbtiles"},
                {"MAPFORMAT_MBTILES", "view", "view.jpg"}, {"MAPFORMAT_RMAPS", "gone", "gone.sqlitedb"}};
        for (String[] format : formats) {
            // commit, not apply, so the write is done before resume reads it.
            mPrefs.edit().putString("prefer_mapformat", format[0]).commit();
            // Pause and resume make the map read the format just set.
            controller.pause().resume();
            ((MapView) map.findViewById(R.id.mapView)).getController().setZoom(14);
            button(map, 5).performClick();
            FileSelectActivity files = next(map, FileSelectActivity.class).get();
            // a new file in the folder of the current map
            shadowOf(files).clickMenuItem(R.id.action_add);
            ((android.widget.EditText) files.findViewById(R.id.newFileEditText)).setText(format[1]);
            files.findViewById(R.id.okNewButton).performClick();
            // The name from the file screen leads the map to open the download screen for that
            // file.
            giveResult(map, files);
            final WmDownloadMapActivity download = next(map, WmDownloadMapActivity.class).get();
            ((android.widget.RadioButton) download.findViewById(R.id.zoom15RadioButton)).setChecked(true);
            // Expected beside the current map in the maps folder, with the name and extension of
            // the row.
            final String mapFile = mApp.getExternalCacheDir() + "/maps/" + format[2];
            if (format[2].endsWith(".jpg")) {
                // one image of the top level; the offline map stays
                ((android.widget.CheckBox) download.findViewById(R.id.jpgCheckBox)).setChecked(true);
                shadowOf(download).clickMenuItem(R.id.action_ok);
                // Waits until the file decodes as an image, which shows it was written in full.
                await(() -> BitmapFactory.decodeFile(mapFile) != null);
                // Still the map made by the previous row, town.mbtiles: writing an image does not
                // switch the map.
                assertEquals(mApp.getExternalCacheDir() + "/maps/town.mbtiles", mPrefs.getString("prefer_mapfile", null));
                // a large area at the deepest level is too big for one image
                ((android.widget.RadioButton) download.findViewById(R.id.zoom16RadioButton)).setChecked(true);
                ((MapView) download.findViewById(R.id.mapView)).getController().setZoom(10);
                // Zooming out to level 10 at the deepest choice makes the area too large, and the
                // size text says so instead of an estimate.
                await(() -> ((TextView) download.findViewById(R.id.sizeTextView)).getText().toString()
                        .equals(mApp.getString(R.string.textview_too_big)));
                // Nothing more to check for an image, so the map checks below are skipped.
                continue;
            }
            // Only the first row checks the track option, once for a track with no points and once
            // for the imported one.
            if (format[1].equals("city")) {
                // a track without points gives no area to tick
                String empty = mApp.getExternalCacheDir() + "/empty.gpx";
                // A track with a segment but no points.
                try (java.io.FileWriter gpx = new java.io.FileWriter(empty)) {
                    gpx.write("<gpx><trk><trkseg/></trk></gpx>");
                }
                ActivityController<WmDownloadMapActivity> none = Robolectric.buildActivity(WmDownloadMapActivity.class,
                        new Intent(download.getIntent()).putExtra("EXTRA_GPX_FILE", empty)).setup();
                final MapView noneMap = (MapView) none.get().findViewById(R.id.mapView);
                // The polyline being drawn shows the empty track has been read.
                await(() -> count(noneMap, Polyline.class) == 1);
                // With no points there is no area, so the track option stays off.
                assertTrue(!none.get().findViewById(R.id.importedGpxCheckBox).isEnabled());
                // Destroyed so it does not outlive the check.
                none.destroy();
                // the area of the imported track
                final android.widget.CheckBox track = (android.widget.CheckBox) download.findViewById(R.id.importedGpxCheckBox);
                // Enabled only once the imported track has been read.
                await(track::isEnabled);
                track.setChecked(true);
            }
            // An estimate, starting with cca, shows the tile count for the area is ready.
            await(() -> ((TextView) download.findViewById(R.id.sizeTextView)).getText().toString().startsWith("cca"));
            shadowOf(download).clickMenuItem(R.id.action_ok);
            // The gone row presses cancel on the progress dialog while the map is being made.
            if (format[1].equals("gone")) {
                // closed while it is made: the wake lock is let go
                ((android.app.ProgressDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                        .getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
                // The wake lock taken for the download is released after the cancel.
                await(() -> !org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
                continue;
            }
            // The new file is set as the map only once it is done.
            await(() -> mapFile.equals(mPrefs.getString("prefer_mapfile", null)));
            // Opens the written file through the same tile source the app uses, which reads both
            // SQLite map formats.
            SQLiteTileSource made = new SQLiteTileSource(mapFile);
            assertEquals(14, made.getMinimumZoomLevel());
            assertEquals(15, made.getMaximumZoomLevel());
            // The first tile at level 15 is read back to show tiles were stored.
            assertNotNull(made.getInputStream(made, new MapTile(15,
                    made.getFirstXY(15).get(0), made.getFirstXY(15).get(1))));
            made.close();
            // Keep location has been switched off, with true as the fallback so a missing key
            // fails this check.
            assertTrue(!mPrefs.getBoolean("prefer_keep_location", true));
        }
    }

    @Test
    public void tileRangesOfBothFormatsAndSizeLimits() throws Exception {
        // No cache folder is needed, since only tile counts are computed.
        BaseTileSource source = new OnlineTileSourceFactory().getOnlineTileSource("MAPNIK", null);
        // aligned: every level covers the tiles of the top level's area
        MapCreator aligned = new MapCreator(null, null, null, source, 12, 13, 48.14, 48.17, 17.09, 17.13, true);
        MapCreator edges = new MapCreator(null, null, null, source, 12, 13, 48.14, 48.17, 17.09, 17.13, false);
        // Both count the same top level; the aligned one counts more tiles at the deeper level
        // than the edge-following one.
        assertEquals(2 + 8, aligned.getNumberOfTiles());
        assertEquals(2 + 4, edges.getNumberOfTiles());
    }
}
