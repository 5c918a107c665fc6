/*
 * Robolectric tests of the JavaScript interface that guide pages call on WebViewFragment, of the
 * user's own trails built through MyTrailActivity, RoutingActivity and FileSelectActivity, and of
 * the standalone web page screen. The first two tests start from GuideAppTest.firstStart, so the
 * app folder and its pages already exist. page selects a tab and returns its fragment, whose
 * interface methods are then called from Java just as a page script would call them. fillTrail
 * chains the child screens and hands each result back with MapToolsTest.giveResult, innermost
 * screen first.
 */
package com.lorlenor.trackwork;

import static com.lorlenor.trackwork.AppTestSupport.appDir;
import static com.lorlenor.trackwork.AppTestSupport.await;
import static com.lorlenor.trackwork.AppTestSupport.next;
import static com.lorlenor.trackwork.MapScreenTest.count;
import static com.lorlenor.trackwork.MapToolsTest.giveResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.lorlenor.trackwork.activities.FileSelectActivity;
import com.lorlenor.trackwork.activities.MainActivity;
import com.lorlenor.trackwork.activities.MapActivity;
import com.lorlenor.trackwork.activities.MyTrailActivity;
import com.lorlenor.trackwork.activities.RoutingActivity;
import com.lorlenor.trackwork.activities.WebViewActivity;
import com.lorlenor.trackwork.activities.WebViewFragment;
import com.lorlenor.trackwork.utils.TrackUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The guide pages' JavaScript interface (J3), my trails (J4) and the web page screen (J6). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuidePagesTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Reads a whole file as UTF-8 text so its contents can be checked with contains.
     */
    static String read(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
    }

    /**
     * The fragment list follows the tab order, so the tab index also picks its fragment.
     */
    static WebViewFragment page(MainActivity main, int tab) {
        ((ViewPager) main.findViewById(R.id.webViewPager)).setCurrentItem(tab);
        return (WebViewFragment) main.getSupportFragmentManager().getFragments().get(tab);
    }

    /**
     * Registers a made-up app that resolves an intent with exactly this action and URI; the
     * activity name is built from the package name.
     */
    static void addApp(String action, String uri, String packageName) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = packageName + ".Main";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(action, Uri.parse(uri)), app);
    }

    @Test
    public void pagesCallTheInterfaceToOpenTheMapAndMore() throws Exception {
        MainActivity main = GuideAppTest.firstStart(mApp).get();
        WebViewFragment trails = page(main, 0);
        // The fragment registers itself under the name "Android", so page scripts call its methods
        // directly.
        assertEquals(trails, shadowOf(trails.getWebView()).getJavascriptInterface("Android"));
        // the trail page and the menu page make these calls
        assertTrue(read(appDir() + "/trails/html/castle_walk.html").contains(
                "Android.setTitle('Castle walk'); Android.setGPX('castle_walk'); Android.openMap('')"));
        assertTrue(read(appDir() + "/trails/html/menu.html").contains("Android.addGPX('castle_walk')"));

        // the menu's "all on map": a file outside the folder is refused, a second one is added
        trails.setTitle("Old;town");
        trails.setGPX("");
        trails.addGPX("castle_walk");
        // A path that climbs out of the folder with ".." is refused, so castle_walk and all.gpx
        // are the only two files.
        trails.addGPX("../../mytrails/gps/my_walk");
        // A name beginning with a slash is taken inside the page's folder, giving
        // trails/gps/all/all.gpx.
        trails.addGPX("/gps/all/all.gpx");
        trails.openMap("");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("Old town", intent.getStringExtra("EXTRA_TITLE"));
        assertEquals(2, intent.getStringArrayListExtra("EXTRA_GPX_FILES").size());
        assertEquals(appDir() + "/trails/gps/all/all.gpx", intent.getStringArrayListExtra("EXTRA_GPX_FILES").get(1));

        // the map button opens the visible page's map again, brought to the front with its files
        trails.setGPX("castle_walk");
        main.findViewById(R.id.mapButton).performClick();
        intent = shadowOf(main).getNextStartedActivity();
        // The flags are only REORDER_TO_FRONT, so a running map screen is brought forward rather
        // than stacked again.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, intent.getFlags());
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
        final MapView mapView = (MapView) controller.get().findViewById(R.id.mapView);
        // One track line appears once castle_walk loads; count comes from MapScreenTest.
        await(() -> count(mapView, Polyline.class) == 1);
        trails.addGPX("/gps/all/all.gpx");
        // openMap(null) after a further addGPX sends the longer list, which the running map
        // receives through newIntent.
        trails.openMap(null);
        controller.newIntent(shadowOf(main).getNextStartedActivity());
        await(() -> count(mapView, Polyline.class) == 2);

        // a pin_menu bubble's link brings the guide back with that page
        while (shadowOf(mApp).getNextStartedActivity() != null) ;
        for (org.osmdroid.views.overlay.Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof Marker && "About the trails".equals(((Marker) overlay).getTitle().trim())) {
                ((Marker) overlay).showInfoWindow();
                ((Marker) overlay).getInfoWindow().getView().findViewById(R.id.bubble_linklayout).performClick();
            }
        }
        intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The link names the page "about" through EXTRA_HTML, the same extra the guide screen
        // takes in newIntent.
        assertEquals("about", intent.getStringExtra("EXTRA_HTML"));

        // share, the store with its fallback, the version, finish
        trails.share("a page");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        // With activity checking on, starting an intent that no registered app resolves fails, so
        // the store helper's fallback is exercised.
        shadowOf(mApp).checkActivities(true);
        addApp(Intent.ACTION_VIEW, "http://slideme.org/application/trackwork", "browser");
        trails.googlePlay("com.lorlenor.trackwork", "trackwork");
        // With only a web handler registered, googlePlay falls back to the web page address.
        assertEquals("http://slideme.org/application/trackwork", shadowOf(main).getNextStartedActivity().getDataString());
        addApp(Intent.ACTION_VIEW, "market://details?id=com.lorlenor.trackwork", "store");
        trails.googlePlay("com.lorlenor.trackwork", "trackwork");
        // Once a store app resolves the store URI, that URI is used instead of the fallback.
        assertEquals("market://details?id=com.lorlenor.trackwork", shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals("1.0", trails.getVersionName());
        trails.finish();
        assertTrue(main.isFinishing());
    }

    /** Fills the trail screen; with points drawn in RoutingActivity when asked. */
    private void fillTrail(ActivityController<MainActivity> main, String name, String text, String pointsFile)
            throws Exception {
        // next takes the trail screen started by the editTrail call that came just before.
        MyTrailActivity trail = next(main.get(), MyTrailActivity.class).get();
        ((EditText) trail.findViewById(R.id.nameEditText)).setText(name);
        ((EditText) trail.findViewById(R.id.descEditText)).setText(text);
        if (pointsFile != null) {
            trail.findViewById(R.id.pointsButton).performClick();
            RoutingActivity routing = next(trail, RoutingActivity.class).get();
            MapView routingMap = (MapView) routing.findViewById(R.id.mapView);
            // Each pass scrolls the map by 30 by 20 pixels and taps the centre button, so three
            // points are placed at different spots.
            for (int i = 0; i < 3; i++) {
                routingMap.getController().scrollBy(30, 20);
                routing.findViewById(R.id.centerImageView).performClick();
            }
            // Saving asks for a file name in FileSelectActivity, where newFile enters pointsFile.
            shadowOf(routing).clickMenuItem(R.id.action_routing_save_and_draw);
            FileSelectActivity files = next(routing, FileSelectActivity.class).get();
            MapToolsTest.newFile(files, pointsFile);
            // Results go back innermost first: the file picker to the routing screen, which then
            // finishes, and the routing screen to the trail screen.
            giveResult(routing, files);
            await(routing::isFinishing);
            giveResult(trail, routing);
        }
        trail.findViewById(R.id.okButton).performClick();
        // The trail screen's result goes to the guide screen; the caller checks that the page
        // reloads after it.
        giveResult(main.get(), trail);
    }

    @Test
    public void myTrailsAreCreatedChangedAndDeleted() throws Exception {
        ActivityController<MainActivity> main = GuideAppTest.firstStart(mApp);
        WebViewFragment mine = page(main.get(), 1);
        String folder = appDir() + "/mytrails/";
        // A null trail name in editTrail means a new trail.
        assertTrue(read(folder + "html/menu.html").contains("Android.editTrail(null, 'menu.xml')"));

        // an empty name is refused on the screen
        mine.editTrail(null, "menu.xml");
        MyTrailActivity empty = next(main.get(), MyTrailActivity.class).get();
        empty.findViewById(R.id.okButton).performClick();
        // Ok with an empty name leaves the trail screen open.
        assertTrue(!empty.isFinishing());

        // two new trails
        mine.editTrail(null, "menu.xml");
        fillTrail(main, "River walk", "Along the river", "points1");
        mine.editTrail(null, "menu.xml");
        fillTrail(main, "Hill run", "Up the hill", "points2");
        // Spaces in the name become underscores in the file names, so "River walk" is saved as
        // River_walk.gpx.
        assertEquals("trail_gpx.xsl", TrackUtils.getXslFileName(folder + "gps/River_walk.gpx"));
        assertTrue(read(folder + "html/River_walk.html").contains("Along the river"));
        String menu = read(folder + "html/menu.html");
        // Town walk comes from the copied assets and stays beside the new trails.
        assertTrue(menu.contains("River walk") && menu.contains("Hill run") && menu.contains("Town walk"));
        // the page reloads
        assertEquals("file:///" + folder + "html/menu.html", shadowOf(mine.getWebView()).getLastLoadedUrl());

        // changed
        mine.editTrail("River_walk", "menu.xml");
        MyTrailActivity change = next(main.get(), MyTrailActivity.class).get();
        assertEquals("River walk", ((EditText) change.findViewById(R.id.nameEditText)).getText().toString());
        ((EditText) change.findViewById(R.id.nameEditText)).setText("River path");
        change.findViewById(R.id.okButton).performClick();
        giveResult(main.get(), change);
        assertTrue(read(folder + "html/menu.html").contains("River path"));
        // Renaming changes the title in the menu and on the page, while the files keep the base
        // name River_walk.
        assertTrue(read(folder + "html/River_walk.html").contains("River path"));

        // a trail in two segments keeps the named points of both when changed
        try (java.io.FileWriter two = new java.io.FileWriter(folder + "gps/two_parts.gpx")) {
            two.write("<gpx><trk><name>Two parts</name><trkseg><trkpt lat=\"48.1\" lon=\"17.1\"><name>Gate</name><type>pin</type>"
                    + "</trkpt><trkpt lat=\"48.2\" lon=\"17.2\"/></trkseg><trkseg><trkpt lat=\"48.3\" lon=\"17.3\"><name>Bridge</name>"
                    + "<type>pin</type></trkpt><trkpt lat=\"48.4\" lon=\"17.4\"/></trkseg></trk></gpx>");
        }
        mine.editTrail("two_parts", "menu.xml");
        MyTrailActivity two = next(main.get(), MyTrailActivity.class).get();
        two.findViewById(R.id.okButton).performClick();
        giveResult(main.get(), two);
        assertTrue(read(folder + "gps/two_parts.gpx").contains("Bridge"));

        // a trail outside the folder is refused
        while (shadowOf(mApp).getNextStartedActivity() != null) ;
        mine.editTrail("../../trails/gps/castle_walk", "menu.xml");
        mine.deleteTrail("../../trails/gps/castle_walk", "menu.xml");
        // Neither call starts a screen for a path that climbs out of the folder.
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        // deleted after yes
        mine.deleteTrail("River_walk", "menu.xml");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<MyTrailActivity> delete = next(main.get(), MyTrailActivity.class);
        giveResult(main.get(), delete.get());
        assertTrue(!new File(folder + "gps/River_walk.gpx").exists());
        assertTrue(!new File(folder + "html/River_walk.html").exists());
        menu = read(folder + "html/menu.html");
        assertTrue(!menu.contains("River path") && menu.contains("Hill run"));

        // a new version rebuilds the pages from the folder's own xml/ too, with a page put there
        TrackUtils.copyFile(folder + "xml/menu.xml", folder + "xml/extra.xml");
        // Setting the last run version to 0 makes the launcher treat this run as a new version and
        // rebuild the pages.
        android.preference.PreferenceManager.getDefaultSharedPreferences(mApp).edit().putInt("prefer_lastver", 0).commit();
        com.lorlenor.trackwork.activities.InitActivity init =
                Robolectric.buildActivity(com.lorlenor.trackwork.activities.InitActivity.class).setup().get();
        await(init::isFinishing);
        assertTrue(read(folder + "html/menu.html").contains("Hill run"));
        // The rebuild keeps the user's Hill run in the menu and also builds extra.html from
        // extra.xml.
        assertTrue(new File(folder + "html/extra.html").isFile());
    }

    @Test
    public void webPageScreenShowsPageTitleUpAndBack() throws Exception {
        // EXTRA_HTML "castle" loads the asset page html/castle.html, and EXTRA_TITLE becomes the
        // action bar title.
        Intent intent = new Intent(mApp, WebViewActivity.class).putExtra(WebViewActivity.EXTRA_HTML, "castle")
                .putExtra(WebViewActivity.EXTRA_TITLE, "Castle");
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("Castle", screen.getSupportActionBar().getTitle());
        WebViewFragment fragment = (WebViewFragment) screen.getSupportFragmentManager().findFragmentById(R.id.webViewFragment);
        assertEquals("file:///android_asset/html/castle.html", shadowOf(fragment.getWebView()).getLastLoadedUrl());
        // Back walks the history first
        fragment.getWebView().loadUrl("https://example.org/castle");
        shadowOf(fragment.getWebView()).pushEntryToHistory("file:///android_asset/html/castle.html");
        shadowOf(fragment.getWebView()).pushEntryToHistory("https://example.org/castle");
        // With two history entries, the first Back goes back a page and the second closes the
        // screen.
        screen.onBackPressed();
        assertTrue(!screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        // a URL, with the app's title; Up closes it
        intent = new Intent(mApp, WebViewActivity.class).putExtra(WebViewActivity.EXTRA_URL, "https://example.org/");
        screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // Without EXTRA_TITLE the app's label is shown; Up (android.R.id.home) then closes the
        // screen.
        assertEquals(mApp.getString(R.string.label_app), screen.getSupportActionBar().getTitle());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
