// Stand-in for OSMBonusPack's MapQuestRoadManager (served by no registry here), written from its
// caller GpxProvider: a route from MapQuest's directions API (JSON), with the caller's request
// options (e.g. "routeType=bicycle") added to the URL.
package org.osmdroid.bonuspack.routing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class MapQuestRoadManager extends RoadManager {

    private final String mKey;

    public MapQuestRoadManager(String key) {
        mKey = key;
    }

    /**
     * GET https://www.mapquestapi.com/directions/v2/route?key=KEY&from=lat,lon&to=lat,lon[&to=...]
     * &unit=k&shapeFormat=raw&generalize=0[&options]. Null on a failure or an error status.
     */
    @Override
    public Road getRoad(ArrayList<GeoPoint> wayPoints) {
        try {
            StringBuilder url = new StringBuilder("https://www.mapquestapi.com/directions/v2/route?key=")
                    .append(URLEncoder.encode(mKey == null ? "" : mKey, "UTF-8"));
            for (int i = 0; i < wayPoints.size(); i++) {
                GeoPoint p = wayPoints.get(i);
                url.append(i == 0 ? "&from=" : "&to=").append(String.format(Locale.US, "%.6f,%.6f",
                        p.getLatitude(), p.getLongitude()));
            }
            url.append("&unit=k&shapeFormat=raw&generalize=0");

            JSONObject answer = new JSONObject(httpGet(withOptions(url.toString())));
            JSONObject info = answer.optJSONObject("info");
            // An error status gives null here, whereas OSMBonusPack's road managers return a Road
            // running straight between the way points, with a status that marks the failure, so
            // callers of the library never get null.
            if (info != null && info.optInt("statuscode", 0) != 0) {
                return null;
            }
            JSONObject route = answer.getJSONObject("route");
            Road road = new Road();
            road.mLength = route.getDouble("distance");
            road.mDuration = route.getDouble("time");

            JSONArray shape = route.getJSONObject("shape").getJSONArray("shapePoints");
            for (int i = 0; i + 1 < shape.length(); i += 2) {
                road.mRoute.add(new GeoPoint(shape.getDouble(i), shape.getDouble(i + 1)));
            }

            JSONArray legs = route.optJSONArray("legs");
            for (int l = 0; legs != null && l < legs.length(); l++) {
                JSONArray maneuvers = legs.getJSONObject(l).optJSONArray("maneuvers");
                for (int m = 0; maneuvers != null && m < maneuvers.length(); m++) {
                    JSONObject maneuver = maneuvers.getJSONObject(m);
                    JSONObject start = maneuver.getJSONObject("startPoint");
                    RoadNode node = new RoadNode();
                    node.mLocation = new GeoPoint(start.getDouble("lat"), start.getDouble("lng"));
                    node.mInstructions = maneuver.optString("narrative", "");
                    node.mLength = maneuver.optDouble("distance", 0);
                    node.mDuration = maneuver.optDouble("time", 0);
                    road.mNodes.add(node);
                }
            }
            return road;
        } catch (IOException | JSONException | RuntimeException e) {
            return null;
        }
    }
}
