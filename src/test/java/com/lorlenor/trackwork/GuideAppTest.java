/*
 * Robolectric tests that drive the launcher through a first start and then use the guide screen.
 * firstStart is the shared path, which GuidePagesTest also uses. It denies the permissions,
 * answers the explanation dialog, grants them, waits for the splash to finish and returns the
 * guide screen that the launcher started along with the newsletter page. The tests check the files
 * and downloads a first start leaves, that one refused permission closes the app, and how the
 * guide's tabs, saved tab, history and Back behave. waitingFrames reads the main looper's queue to
 * count the splash animation's pending frames.
 */
package com.lorlenor.trackwork;

import static com.lorlenor.trackwork.AppTestSupport.appDir;
import static com.lorlenor.trackwork.AppTestSupport.await;
import static com.lorlenor.trackwork.AppTestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.samples.apps.iosched.ui.widget.SlidingTabLayout;
import com.lorlenor.trackwork.activities.InitActivity;
import com.lorlenor.trackwork.activities.MainActivity;
import com.lorlenor.trackwork.activities.MapActivity;
import com.lorlenor.trackwork.activities.WebViewActivity;
import com.lorlenor.trackwork.activities.WebViewFragment;
import com.lorlenor.trackwork.utils.CyclingProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** The guide app from its launcher InitActivity: J1 first start, J2 guide pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuideAppTest {
    /**
     * The same three permissions that prepareHost grants; the grant array passed in firstStart
     * must match their count and order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** A new user's start: the permission dialog answered yes, then the splash until MainActivity. */
    static ActivityController<MainActivity> firstStart(Application app) throws Exception {
        AppTestSupport.prepareHost(app);
        // prepareHost grants these permissions, so they are denied again to make the launcher ask
        // for them.
        shadowOf(app).denyPermissions(PERMISSIONS);
        final InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The launcher requests with code 0, and the result below is passed back with that same
        // code.
        assertEquals(0, shadowOf(init).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Each 0 is PackageManager.PERMISSION_GRANTED, one for each entry of PERMISSIONS.
        init.onRequestPermissionsResult(0, PERMISSIONS, new int[]{0, 0, 0});
        // the splash's progress bar keeps one next frame waiting, however often it is drawn
        View bar = init.findViewById(R.id.progressBar);
        // A small canvas backed by a bitmap lets the bar draw off screen under native graphics.
        Canvas canvas = new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        bar.draw(canvas);
        bar.draw(canvas);
        assertEquals(1, waitingFrames());
        // await runs the main looper until the launcher finishes itself, and fails after 20 s.
        await(init::isFinishing);
        // the newsletter of the new version opens on top of the guide
        assertEquals("file:///android_asset/html_app/news_1.html",
                next(init, WebViewActivity.class).get().getIntent().getStringExtra("EXTRA_URL"));
        // The newsletter page's intent was taken above, so this call reaches the guide screen's
        // intent and builds the screen from it.
        return next(init, MainActivity.class);
    }

    /** The progress bar's next frames waiting in the main looper. */
    static int waitingFrames() {
        int count = 0;
        // Walks the queue's private linked list of messages by reflection, because the public
        // queue API cannot list pending messages.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
            // Matching on the class-name prefix also counts Runnables that are anonymous or nested
            // inside CyclingProgressBar.
            if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(CyclingProgressBar.class.getName())) count++;
        }
        return count;
    }

    @Test
    public void firstStartCopiesAssetsMakesPagesAndOpensGuide() throws Exception {
        // screenshot does nothing unless the -Dscreenshots property is set.
        AppTestSupport.screenshot(firstStart(mApp).get(), "guide_start");

        String dir = appDir();
        assertTrue(new File(dir + "/maps/default.sqlitedb").isFile());
        assertTrue(new File(dir + "/css/style.css").isFile());
        for (String folder : new String[]{"trails", "mytrails"}) {
            assertTrue(new File(dir + "/" + folder + "/imgs").isDirectory());
            assertTrue(new File(dir + "/" + folder + "/gps/all/all.gpx").isFile());
            assertTrue(new File(dir + "/" + folder + "/html/menu.html").isFile());
        }
        assertTrue(new File(dir + "/trails/html/castle_walk.html").isFile());
        // one POI download per catid, the default offline map set
        DownloadManager downloads = (DownloadManager) mApp.getSystemService(Application.DOWNLOAD_SERVICE);
        // Exactly two download requests are made on a first start.
        assertEquals(2, shadowOf(downloads).getRequestCount());
        Set<String> urls = new HashSet<>();
        // Ids 0 to 2 are probed and gaps skipped, so the check holds whether the shadow numbers
        // requests from 0 or from 1.
        for (long id = 0; id < 3; id++) {
            DownloadManager.Request request = shadowOf(downloads).getRequest(id);
            if (request == null) continue;
            urls.add(shadowOf(request).getUri().toString());
            assertTrue(shadowOf(request).getDestination().getPath().startsWith(dir + "/poi/freemap_"));
        }
        assertTrue(urls.toString(), urls.contains("http://dev.freemap.sk/api/0.1/poi/list?subcategory_id=2&format=gpx"));
        // Two distinct URLs show that the two requests are not the same download made twice.
        assertEquals(2, urls.size());
        // The map database copied from the assets becomes the chosen map file.
        assertEquals(dir + "/maps/default.sqlitedb", PreferenceManager.getDefaultSharedPreferences(mApp)
                .getString("prefer_mapfile", null));
    }

    @Test
    public void deniedPermissionToastsAndCloses() {
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        // One denied entry among three is enough to close the launcher.
        init.onRequestPermissionsResult(0, PERMISSIONS,
                new int[]{0, PackageManager.PERMISSION_DENIED, 0});
        assertTrue(init.isFinishing());
        assertEquals(mApp.getString(R.string.message_insufficient_permissions), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guidePagesHaveTabsHistoryAndDoubleBack() throws Exception {
        ActivityController<MainActivity> controller = firstStart(mApp);
        MainActivity main = controller.get();
        // the intro plays at the volume of the audio setting (default 5 of 10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        AudioManager audio = (AudioManager) mApp.getSystemService(Application.AUDIO_SERVICE);
        // Integer division; e.g. a maximum of 15 gives 15 * 5 / 10 = 7.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 5 / 10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        ViewPager pager = (ViewPager) main.findViewById(R.id.webViewPager);
        // The tab layout's first child is the strip that holds one view per tab.
        ViewGroup tabs = (ViewGroup) ((SlidingTabLayout) main.findViewById(R.id.slidingTabLayout)).getChildAt(0);
        assertEquals(2, tabs.getChildCount());
        tabs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        // the pages stay through a rotation
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The same instance after configurationChange shows that the screen handled the rotation
        // itself instead of being recreated.
        assertTrue(main == controller.get());

        // The fragment list follows the tab order, so index 1 is the second tab's page.
        WebViewFragment page = (WebViewFragment) main.getSupportFragmentManager().getFragments().get(1);
        WebView webView = page.getWebView();
        assertEquals("file:///" + appDir() + "/mytrails/html/menu.html", shadowOf(webView).getLastLoadedUrl());
        // EXTRA_HTML names a page in the current tab's folder; "help" loads
        // mytrails/html/help.html.
        controller.newIntent(new Intent().putExtra("EXTRA_HTML", "help"));
        assertEquals("file:///" + appDir() + "/mytrails/html/help.html", shadowOf(webView).getLastLoadedUrl());

        // the tab is kept for the next start
        Bundle state = new Bundle();
        // The state saved here is used for the restore below.
        controller.pause().stop().saveInstanceState(state);
        // A new screen built without saved state still opens on tab 1, so the chosen tab outlives
        // the instance state.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, ((ViewPager) again.findViewById(R.id.webViewPager)).getCurrentItem());
        // brought back after the host reclaimed it: the pages, and the map button of the shown one
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertEquals(2, ((ViewPager) restored.findViewById(R.id.webViewPager)).getAdapter().getCount());
        restored.findViewById(R.id.mapButton).performClick();
        assertEquals(MapActivity.class.getName(), shadowOf(restored).getNextStartedActivity().getComponent().getClassName());

        // Back leaves only on a second press
        again.onBackPressed();
        assertEquals(mApp.getString(R.string.message_click_again), ShadowToast.getTextOfLatestToast());
        assertTrue(!again.isFinishing());
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }
}
