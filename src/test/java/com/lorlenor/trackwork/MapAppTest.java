/*
 * Drives a fresh install under Robolectric from the launcher up to the map screen. The run denies
 * the permissions, clicks the permission dialog's positive button, grants the permissions and
 * hands the grant to the launcher. It then steps through the screens that follow the launcher
 * until WmMapActivity starts. firstStartController returns the map's controller so other tests can
 * pause and resume that screen. The test checks the offline map copied into the external cache,
 * the subtitle, the choose-map prompt and the two-press Back exit.
 */
package com.lorlenor.trackwork;

import static com.lorlenor.trackwork.AppTestSupport.await;
import static com.lorlenor.trackwork.AppTestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.lorlenor.trackwork.activities.WmMainActivity;
import com.lorlenor.trackwork.activities.WmMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The map app from its launcher WmMainActivity: J20 start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapAppTest {
    /**
     * The three permissions are denied at first and granted later, and the fake result on the
     * grant call needs one entry for each of them.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** A new user's start: the permission dialog answered yes, then the intro until the map. */
    static WmMapActivity firstStart(Application app) throws Exception {
        return firstStartController(app).get();
    }

    static ActivityController<WmMapActivity> firstStartController(Application app) throws Exception {
        AppTestSupport.prepareHost(app);
        // Denying first makes the launcher start without the permissions; the next line casts the
        // latest dialog, so it relies on the launcher having shown its permission dialog.
        shadowOf(app).denyPermissions(PERMISSIONS);
        final WmMainActivity start = Robolectric.buildActivity(WmMainActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper before the permissions are granted.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Robolectric does not answer a permission request, so the callback is called by hand;
        // each 0 equals PackageManager.PERMISSION_GRANTED, one for each entry of PERMISSIONS.
        start.onRequestPermissionsResult(0, PERMISSIONS, new int[]{0, 0, 0});
        // The launcher must be finishing before the screens it started are taken in turn.
        await(start::isFinishing);
        next(start, com.lorlenor.trackwork.activities.WebViewActivity.class);
        return next(start, WmMapActivity.class);
    }

    @Test
    public void startCopiesMapsAndOpensDefaultMapWithChooseMapPrompt() throws Exception {
        WmMapActivity map = firstStart(mApp);
        // Waits for the tile under the map centre so the screenshot shows map content.
        AppTestSupport.awaitCenterTile((MapView) map.findViewById(R.id.mapView));
        AppTestSupport.screenshot(map, "map_app_start");

        // The start copies the bundled map into the maps folder of the external cache, and the
        // subtitle names that file.
        String mapFile = mApp.getExternalCacheDir() + "/maps/default.sqlitedb";
        assertTrue(new File(mapFile).isFile());
        assertEquals("default.sqlitedb", map.getSupportActionBar().getSubtitle());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(mApp.getString(R.string.message_choose_map),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());

        // Back leaves only on a second press
        map.onBackPressed();
        assertTrue(!map.isFinishing());
        map.onBackPressed();
        assertTrue(map.isFinishing());
    }
}
