/*
 * Records a track from the map screen and checks the GPX file and the dashboard it feeds. fix
 * makes one GPS fix, then runs the TrackingService that the fix starts, moving the clock 10 s to
 * the next whole second first. So the FIXES rows become points 10 s apart, whose distances, climbs
 * and speeds the asserts recompute through leg. The recording test adds a named point with a photo
 * and checks the file. The dashboard test checks metric and imperial figures.
 */
package com.lorlenor.trackwork;

import static com.lorlenor.trackwork.AppTestSupport.await;
import static com.lorlenor.trackwork.AppTestSupport.next;
import static com.lorlenor.trackwork.MapScreenTest.count;
import static com.lorlenor.trackwork.MapToolsTest.button;
import static com.lorlenor.trackwork.MapToolsTest.giveResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlenor.trackwork.activities.DashboardActivity;
import com.lorlenor.trackwork.activities.FileSelectActivity;
import com.lorlenor.trackwork.activities.MapActivity;
import com.lorlenor.trackwork.activities.SettingsActivity;
import com.lorlenor.trackwork.activities.TrackPointFragment;
import com.lorlenor.trackwork.tools.GpxViewer;
import com.lorlenor.trackwork.tools.TrackingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/** J16 recording a track from the map screen, J17 its dashboard. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// the recorder stamps points with the device clock, which the test moves on
@Config(instrumentedPackages = "com.lorlenor.trackwork.tools.GpxRecorder")
public class TrackingTest {
    // lat, lon, altitude of each fix, 10 s apart
    private static final double[][] FIXES = {{48.1450, 17.1000, 150}, {48.1460, 17.1000, 155},
            {48.1470, 17.1015, 153}, {48.1480, 17.1015, 160}};

    /**
     * Robolectric's application, shared by every screen below.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** The host's media store, as far as a camera intent needs it: a scanned file keeps its uri. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers any call with the file of the path given as arg, turned into a file uri under
         * EXTRA_STREAM.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * Returns true so the provider can be set up.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Metres from fix i - 1 to fix i. */
    static int leg(int i) {
        // Distance from GeoPoint.distanceTo as an int. Each 0.001° step north is about 111 m, so
        // fix 1 to 2 is about 111 m and fix 3 to 4 also about 111 m.
        return new GeoPoint(FIXES[i][0], FIXES[i][1]).distanceTo(new GeoPoint(FIXES[i - 1][0], FIXES[i - 1][1]));
    }

    /** Starts recording into track1.gpx from the map's track button. */
    static String startRecording(MapActivity map) {
        // An interval of 1 is set so the recorder is told to take each fix.
        PreferenceManager.getDefaultSharedPreferences(map).edit().putString("prefer_tracking_interval", "1").commit();
        // Button 4 is the track button: it starts recording here and stops it in the test below.
        button(map, 4).performClick();
        FileSelectActivity files = next(map, FileSelectActivity.class).get();
        // Creates track1 in the file screen and gives back its full path.
        String track = MapToolsTest.newFile(files, "track1");
        // Handing the chosen file back to the map starts the recording.
        giveResult(map, files);
        return track;
    }

    /** The host's GPS gives a fix, and the host runs the service of the pending intent. */
    static void fix(Application app, double[] fix) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(fix[0]);
        location.setLongitude(fix[1]);
        location.setAltitude(fix[2]);
        // Stamped with the current clock, which the recording test moves on between fixes.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Delivered to the app's listener through the shadowed location manager.
        shadowOf(manager).simulateLocation(location);
        // Runs the listener's callbacks, which start the service.
        shadowOf(Looper.getMainLooper()).idle();
        // The fix must have started TrackingService; any other component fails here.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(TrackingService.class.getName(), service.getComponent().getClassName());
        // Created but not yet run, so the clock can be moved first.
        IntentServiceController<TrackingService> controller = Robolectric.buildIntentService(TrackingService.class, service).create();
        // 10 s on, at a whole second as the file keeps it; after the screens' redraws, whose frames move the clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000 - ShadowSystem.currentTimeMillis() % 1000));
        // Runs the service's intent handler, which records the fix.
        controller.handleIntent();
        // Lets the map and any open dashboard take what the service sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordedFixesAndNamedPointLandInTheTrack() throws Exception {
        final MapActivity map = MapScreenTest.openTrailMap(mApp);
        final MapView mapView = (MapView) map.findViewById(R.id.mapView);
        String track = startRecording(map);
        // on a device with Persian digits
        java.util.Locale locale = java.util.Locale.getDefault();
        // A Persian locale, whose default digits differ from ASCII, is active while the fixes are
        // recorded.
        java.util.Locale.setDefault(new java.util.Locale("fa"));
        for (double[] f : FIXES) fix(mApp, f);
        // Restored at once so the rest of the test formats as before.
        java.util.Locale.setDefault(locale);
        // the map draws the recorded track anew
        await(() -> count(mapView, Polyline.class) == 2);

        // a named point with a photo from the host's camera
        ResolveInfo camera = new ResolveInfo();
        // A camera activity for the capture intent to resolve to.
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        camera.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        camera.activityInfo.applicationInfo.packageName = "camera";
        // Registered so the camera button finds an app to start.
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The photo is written into the DCIM folder, which must exist first.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
        // Registered under MediaStore's authority so the app's call to the media store reaches
        // MediaScanner.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        shadowOf(map).clickMenuItem(R.id.action_track_point);
        // the keyboard comes up before the user types
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        TrackPointFragment point = (TrackPointFragment) map.getFragmentManager().findFragmentByTag("TrackPointFragment");
        ((EditText) point.getView().findViewById(R.id.nameEditText)).setText("Spring");
        // the gallery offers the photos of the shared storage; one that the media store has no file for gives none
        point.getView().findViewById(R.id.galleryButton).performClick();
        Uri gallery = shadowOf(map).getNextStartedActivity().getData();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery);
        // Request code 2 is the gallery; uri 7 has no file in the media store, so no photo is
        // taken from it.
        point.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(gallery, "7")));
        point.getView().findViewById(R.id.cameraButton).performClick();
        // The file the camera is asked to write.
        Uri photo = shadowOf(map).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the host recreates the dialog while the camera is in front
        Fragment.SavedState state = map.getFragmentManager().saveFragmentInstanceState(point);
        point.dismiss();
        point = new TrackPointFragment();
        point.setInitialSavedState(state);
        point.show(map.getFragmentManager(), "TrackPointFragment");
        // Runs the show now so the new fragment has its view before the result arrives.
        map.getFragmentManager().executePendingTransactions();
        // Writes an 8 by 8 JPEG where the camera would, so the result finds a file.
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Request code 1 is the camera; the result carries no intent, as the file was named
        // beforehand.
        point.onActivityResult(1, Activity.RESULT_OK, null);
        // OK saves the named point with its photo into the track.
        point.getView().findViewById(R.id.okButton).performClick();

        // stop: the file stays on the map
        button(map, 4).performClick();
        // Stopping clears the preference that held the file being recorded.
        assertEquals(null, PreferenceManager.getDefaultSharedPreferences(mApp).getString("prefer_trackfile", null));

        GpxViewer gpx = new GpxViewer(mApp);
        gpx.parseGpx(new FileInputStream(track));
        List<GpxViewer.TrkGeoPoint> points = gpx.getTrkGeoPoints().get(0);
        // Each of the four fixes gives one track point.
        assertEquals(FIXES.length, points.size());
        // the points' times keep ASCII digits, as GPX readers take them
        assertEquals(FIXES.length, GuidePagesTest.read(track).split("<time>[0-9]{4}-").length - 1);
        int distance = 0;
        float maxSpeed = 0;
        for (int i = 1; i < FIXES.length; i++) {
            distance += leg(i);
            maxSpeed = Math.max(maxSpeed, leg(i) / 10f);
        }
        // The sum of the int legs matches the file's distance truncated.
        assertEquals(distance, gpx.getDistance().intValue());
        // Climbs only: 150 to 155 is 5 and 153 to 160 is 7, giving 12; the 2 m drop is not
        // counted.
        assertEquals(12, gpx.getElevation(), 0.01);
        // The fastest leg over its 10 s.
        assertEquals(maxSpeed, gpx.getTrkProperties().get(0).speedmax, 0.01);
        GpxViewer.TrkPoi spring = gpx.getTrkPois().get(gpx.getTrkPois().size() - 1);
        assertEquals("Spring", spring.name);
        // The point taken after the fourth fix is index 3.
        assertEquals(3, spring.trkpt);
        // The photo file named in the point exists.
        assertTrue(new File(spring.photoPath + spring.photo).isFile());
        // The track stays drawn after recording stops.
        await(() -> count(mapView, Polyline.class) == 2);
    }

    @Test
    public void dashboardShowsTheFiguresInBothUnitsAndBlanksSpeed() throws Exception {
        MapActivity map = MapScreenTest.openTrailMap(mApp);
        startRecording(map);
        // Three fixes: about 111 m then about 157 m, climbing 5 m then dropping 2 m.
        for (int i = 0; i < 3; i++) fix(mApp, FIXES[i]);

        shadowOf(map).clickMenuItem(R.id.action_dashboard);
        final DashboardActivity dashboard = next(map, DashboardActivity.class).get();
        final TextView distance = (TextView) dashboard.findViewById(R.id.distanceTextView);
        // String.format uses the default locale, as the dashboard does.
        final String km = String.format("%.1f km", leg(1) * 0.001 + leg(2) * 0.001);
        await(() -> distance.getText().toString().equals(km));
        // Only the 5 m climb counts so far.
        assertEquals("5 m", ((TextView) dashboard.findViewById(R.id.elevationTextView)).getText().toString());
        // the altitude of the last fix, as the map last heard it
        assertEquals("153 m", ((TextView) dashboard.findViewById(R.id.altitudeTextView)).getText().toString());
        // then from each broadcast
        fix(mApp, FIXES[3]);
        // Adds the 7 m climb from 153 to 160.
        assertEquals("12 m", ((TextView) dashboard.findViewById(R.id.elevationTextView)).getText().toString());
        assertEquals("160 m", ((TextView) dashboard.findViewById(R.id.altitudeTextView)).getText().toString());
        // The 7 m rise over the last leg of about 111 m gives 6.3 %.
        assertEquals("6.3 %", ((TextView) dashboard.findViewById(R.id.slopeTextView)).getText().toString());
        final TextView speed = (TextView) dashboard.findViewById(R.id.speedTextView);
        // About 111 m in 10 s is about 11.1 m/s, shown as 40.0 km/h.
        assertEquals("40.0", speed.getText().toString());
        // the current speed blanks when broadcasts stop
        await(() -> speed.getText().toString().isEmpty());

        // imperial, set on the settings screen
        shadowOf(map).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = next(map, SettingsActivity.class).get();
        // Set directly in preferences; the settings screen is only opened and closed so the map
        // takes the change on return.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("prefer_units", "UNITS_IMPER").commit();
        settings.finish();
        // Returning from settings makes the map read the new units.
        giveResult(map, settings);
        shadowOf(map).clickMenuItem(R.id.action_dashboard);
        final DashboardActivity imperial = next(map, DashboardActivity.class).get();
        final TextView miles = (TextView) imperial.findViewById(R.id.distanceTextView);
        // All three legs by now, in metres per 1609.344 m mile.
        final String mi = String.format("%.1f mi", (leg(1) + leg(2) + leg(3)) / 1609.344);
        await(() -> miles.getText().toString().equals(mi));
        assertEquals("mph", ((TextView) imperial.findViewById(R.id.speedLabelTextView)).getText().toString());
        // The 12 m of climb is about 39.4 ft, shown as 39 ft.
        assertEquals("39 ft", ((TextView) imperial.findViewById(R.id.elevationTextView)).getText().toString());
    }
}
