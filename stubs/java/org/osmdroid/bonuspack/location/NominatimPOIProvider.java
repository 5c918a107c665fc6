// Stand-in for OSMBonusPack's NominatimPOIProvider (served by no registry here), written from its
// caller GpxProvider: OSM places of one kind near a point from Nominatim's JSON search API.
package org.osmdroid.bonuspack.location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class NominatimPOIProvider {

    private final String mUserAgent;

    public NominatimPOIProvider(String userAgent) {
        mUserAgent = userAgent;
    }

    /**
     * GET https://nominatim.openstreetmap.org/search?format=json&q=type&viewbox=left,top,right,bottom
     * &bounded=1&limit=maxResults, the box reaching maxDistance degrees around position.
     * Returns the places (type as mType, display_name as mDescription), or null on a failure.
     */
    public ArrayList<POI> getPOICloseTo(GeoPoint position, String type, int maxResults, double maxDistance) {
        try {
            double lat = position.getLatitude();
            double lon = position.getLongitude();
            String url = String.format(Locale.US,
                    "https://nominatim.openstreetmap.org/search?format=json&q=%s&viewbox=%.6f,%.6f,%.6f,%.6f&bounded=1&limit=%d",
                    URLEncoder.encode(type == null ? "" : type, "UTF-8"),
                    lon - maxDistance, lat + maxDistance, lon + maxDistance, lat - maxDistance,
                    maxResults);
            JSONArray items = new JSONArray(PoiHttp.getText(url, mUserAgent));
            ArrayList<POI> pois = new ArrayList<POI>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                POI poi = new POI();
                // Nominatim writes lat and lon as strings; getDouble reads both forms.
                poi.mLocation = new GeoPoint(item.getDouble("lat"), item.getDouble("lon"));
                poi.mType = item.has("type") ? item.optString("type") : item.optString("class", type);
                poi.mDescription = item.optString("display_name", null);
                pois.add(poi);
            }
            return pois;
        } catch (IOException | JSONException | RuntimeException e) {
            return null;
        }
    }
}
