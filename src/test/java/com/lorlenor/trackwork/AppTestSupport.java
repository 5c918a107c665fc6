package com.lorlenor.trackwork;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.lorlenor.trackwork.utils.GpsUtils;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * What the tests share: a host with mounted storage and granted permissions, waiting for the
 * app's background work, and screenshots of a screen.
 */
public class AppTestSupport {

    public static void prepareHost(Application app) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the host plays any sound as 0.3 s
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static String appDir() {
        return Environment.getExternalStorageDirectory() + "/TrackWork";
    }

    /** Runs the main looper until the condition holds, or fails after 20 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fails unless nothing keeps the destroyed screen any more. */
    public static void assertReleased(WeakReference<? extends Activity> screen) throws Exception {
        for (int i = 0; i < 10 && screen.get() != null; i++) {
            System.gc();
            // the delayed fading of its scroll bars ends too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        assertTrue("screen still held", screen.get() == null);
    }

    /** Waits until the map shows the tile under its centre. */
    public static void awaitCenterTile(final MapView mapView) throws Exception {
        int zoom = mapView.getZoomLevel();
        final MapTile tile = new MapTile(zoom, GpsUtils.lonToX(mapView.getMapCenter().getLongitude(), zoom),
                GpsUtils.latToY(mapView.getMapCenter().getLatitude(), zoom));
        await(() -> mapView.getTileProvider().getMapTile(tile) != null);
        mapView.invalidate();
    }

    /** The activity that the given one started last, created and resumed. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("started " + intent, intent != null && intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Writes the screen as <name>.png to the folder of -Dscreenshots, when given. */
    public static void screenshot(Activity activity, String name) throws Exception {
        String dir = System.getProperty("screenshots");
        if (dir == null) return;
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        // A dialog on top is a window of its own
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.translate((view.getWidth() - dialogView.getWidth()) / 2f, (view.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        new File(dir).mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
