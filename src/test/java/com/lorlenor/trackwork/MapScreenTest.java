package com.lorlenor.trackwork;

import static com.lorlenor.trackwork.AppTestSupport.await;
import static com.lorlenor.trackwork.AppTestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.app.AppCompatActivity;

import com.lorlenor.trackwork.activities.MainActivity;
import com.lorlenor.trackwork.activities.MapActivity;
import com.lorlenor.trackwork.activities.WebViewFragment;

import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The map screen as a guide page opens it: J7 the offline map, J8 the page's trail on it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    static int count(MapView mapView, Class<?> type) {
        int n = 0;
        for (Overlay overlay : mapView.getOverlays()) {
            if (type.isInstance(overlay)) n++;
        }
        return n;
    }

    /** The trail page's map button: setTitle, setGPX and openMap, as its script calls them. */
    static MapActivity openTrailMap(Application app) throws Exception {
        MainActivity main = GuideAppTest.firstStart(app).get();
        WebViewFragment page = (WebViewFragment) main.getSupportFragmentManager().getFragments().get(0);
        page.setTitle("Castle walk");
        page.setGPX("castle_walk");
        page.openMap("");
        return next(main, MapActivity.class).get();
    }

    @Test
    public void trailPageOpensItsTrailOnTheOfflineMap() throws Exception {
        MainActivity main = GuideAppTest.firstStart(mApp).get();
        // a second trail far away, added after the page's own
        try (FileWriter far = new FileWriter(AppTestSupport.appDir() + "/trails/gps/far.gpx")) {
            far.write("<gpx><trk><trkseg><trkpt lat=\"49.5\" lon=\"20.0\"/><trkpt lat=\"49.6\" lon=\"20.1\"/></trkseg></trk></gpx>");
        }
        WebViewFragment page = (WebViewFragment) main.getSupportFragmentManager().getFragments().get(0);
        page.setTitle("Castle walk");
        page.setGPX("castle_walk");
        page.addGPX("far");
        page.openMap("");
        final MapActivity map = next(main, MapActivity.class).get();
        final MapView mapView = (MapView) map.findViewById(R.id.mapView);
        await(() -> count(mapView, Polyline.class) == 2);
        // the tile under the centre comes from the offline file
        AppTestSupport.awaitCenterTile(mapView);
        AppTestSupport.screenshot(map, "guide_map");

        assertEquals("Castle walk", map.getSupportActionBar().getTitle());
        assertEquals("default.sqlitedb", map.getSupportActionBar().getSubtitle());
        assertTrue(count(mapView, Marker.class) > 3);
        // scrolled to the page's trail's first point at the start zoom
        assertEquals(13, mapView.getZoomLevel());
        assertEquals(48.14, mapView.getMapCenter().getLatitude(), 0.02);
    }
}
