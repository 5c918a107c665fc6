// Stand-in for OSMBonusPack's OSRMRoadManager (served by no registry here), written from its
// caller GpxProvider: a driving route from the public OSRM route service (JSON, GeoJSON geometry).
package org.osmdroid.bonuspack.routing;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class OSRMRoadManager extends RoadManager {

    /**
     * The context is ignored; OSMBonusPack keeps it to build localized instruction texts, while
     * this stub's instructions come out in English, built from the OSRM step fields.
     */
    public OSRMRoadManager(Context context) {
    }

    /**
     * GET https://router.project-osrm.org/route/v1/driving/lon,lat;lon,lat...?overview=full
     * &geometries=geojson&steps=true. Null on a failure or a code other than "Ok".
     */
    @Override
    public Road getRoad(ArrayList<GeoPoint> wayPoints) {
        try {
            StringBuilder url = new StringBuilder("https://router.project-osrm.org/route/v1/driving/");
            for (int i = 0; i < wayPoints.size(); i++) {
                GeoPoint p = wayPoints.get(i);
                url.append(i == 0 ? "" : ";").append(String.format(Locale.US, "%.6f,%.6f",
                        p.getLongitude(), p.getLatitude()));
            }
            url.append("?overview=full&geometries=geojson&steps=true");

            JSONObject answer = new JSONObject(httpGet(withOptions(url.toString())));
            // A failed request or a code other than "Ok" gives null, whereas OSMBonusPack returns
            // a straight-line Road whose status marks the failure.
            if (!"Ok".equals(answer.optString("code"))) {
                return null;
            }
            JSONObject route = answer.getJSONArray("routes").getJSONObject(0);
            Road road = new Road();
            road.mLength = route.getDouble("distance") / 1000.0;
            road.mDuration = route.getDouble("duration");

            JSONArray coordinates = route.getJSONObject("geometry").getJSONArray("coordinates");
            for (int i = 0; i < coordinates.length(); i++) {
                JSONArray c = coordinates.getJSONArray(i);
                road.mRoute.add(new GeoPoint(c.getDouble(1), c.getDouble(0)));
            }

            JSONArray legs = route.optJSONArray("legs");
            for (int l = 0; legs != null && l < legs.length(); l++) {
                JSONArray steps = legs.getJSONObject(l).optJSONArray("steps");
                for (int s = 0; steps != null && s < steps.length(); s++) {
                    JSONObject step = steps.getJSONObject(s);
                    JSONObject maneuver = step.getJSONObject("maneuver");
                    JSONArray location = maneuver.getJSONArray("location");
                    RoadNode node = new RoadNode();
                    node.mLocation = new GeoPoint(location.getDouble(1), location.getDouble(0));
                    node.mLength = step.optDouble("distance", 0) / 1000.0;
                    node.mDuration = step.optDouble("duration", 0);
                    node.mInstructions = instructions(maneuver.optString("type"),
                            maneuver.optString("modifier"), step.optString("name"));
                    road.mNodes.add(node);
                }
            }
            return road;
        } catch (IOException | JSONException | RuntimeException e) {
            return null;
        }
    }

    /** E.g. "Turn left onto Main Street", "Depart on Main Street", "Arrive". */
    private static String instructions(String type, String modifier, String name) {
        String text;
        if ("depart".equals(type)) {
            text = "Depart";
        } else if ("arrive".equals(type)) {
            return "Arrive";
        } else {
            text = type.isEmpty() ? "Continue" : Character.toUpperCase(type.charAt(0)) + type.substring(1);
            if (!modifier.isEmpty()) {
                text += " " + modifier;
            }
        }
        if (!name.isEmpty()) {
            text += ("depart".equals(type) ? " on " : " onto ") + name;
        }
        return text;
    }
}
