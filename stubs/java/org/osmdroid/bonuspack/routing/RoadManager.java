// Stand-in for OSMBonusPack's RoadManager (served by no registry here), written from its caller
// GpxProvider: request options, getRoad and the road's overlay; plus the HTTP GET its services share.
package org.osmdroid.bonuspack.routing;

import android.graphics.Color;

import org.osmdroid.bonuspack.location.PoiHttp;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

import java.io.IOException;
import java.util.ArrayList;

public abstract class RoadManager {

    /** Extra "name=value" parameters for the service's URL; empty ones are skipped. */
    protected final ArrayList<String> mOptions = new ArrayList<String>();

    public void addRequestOption(String requestOption) {
        if (requestOption != null && !requestOption.isEmpty()) {
            mOptions.add(requestOption);
        }
    }

    /** The road through the way points, or null when the service can't give one. */
    public abstract Road getRoad(ArrayList<GeoPoint> wayPoints);

    /** A blue line along the road's points. */
    public static Polyline buildRoadOverlay(Road road) {
        Polyline line = new Polyline();
        line.setPoints(road.mRoute);
        line.setColor(Color.argb(200, 0, 0, 255));
        line.setWidth(8f);
        return line;
    }

    /** Appends the request options to a URL that already has a query. */
    protected String withOptions(String url) {
        StringBuilder sb = new StringBuilder(url);
        for (String option : mOptions) {
            sb.append('&').append(option);
        }
        return sb.toString();
    }

    /** The answer's body as UTF-8 text; throws on a failure or a status other than 200. */
    protected static String httpGet(String url) throws IOException {
        return PoiHttp.getText(url, null);
    }
}
