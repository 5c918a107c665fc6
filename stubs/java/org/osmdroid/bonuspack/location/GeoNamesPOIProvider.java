// Stand-in for OSMBonusPack's GeoNamesPOIProvider (served by no registry here), written from its
// caller GpxProvider: Wikipedia articles inside a box from the GeoNames JSON API.
package org.osmdroid.bonuspack.location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class GeoNamesPOIProvider {

    private final String mUserName;

    public GeoNamesPOIProvider(String userName) {
        mUserName = userName;
    }

    /**
     * GET http://api.geonames.org/wikipediaBoundingBoxJSON?north=&south=&east=&west=&maxRows=&username=
     * Returns the articles as POIs (title as type, summary as description, thumbnail fetched, URL
     * with a scheme), or null when the request or its answer fails.
     */
    public ArrayList<POI> getPOIInside(BoundingBox boundingBox, int maxResults) {
        try {
            String url = String.format(Locale.US,
                    "http://api.geonames.org/wikipediaBoundingBoxJSON?north=%.6f&south=%.6f&east=%.6f&west=%.6f&maxRows=%d&username=%s",
                    boundingBox.getLatNorth(), boundingBox.getLatSouth(),
                    boundingBox.getLonEast(), boundingBox.getLonWest(), maxResults,
                    URLEncoder.encode(mUserName == null ? "" : mUserName, "UTF-8"));
            JSONObject answer = new JSONObject(PoiHttp.getText(url, null));
            JSONArray items = answer.optJSONArray("geonames");
            if (items == null) {
                return null; // e.g. {"status":{"message":...}}
            }
            ArrayList<POI> pois = new ArrayList<POI>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                POI poi = new POI();
                poi.mLocation = new GeoPoint(item.getDouble("lat"), item.getDouble("lng"));
                poi.mType = item.optString("title", null);
                poi.mDescription = item.optString("summary", null);
                String thumbnail = item.optString("thumbnailImg", "");
                if (!thumbnail.isEmpty()) {
                    poi.mThumbnailPath = thumbnail;
                    poi.mThumbnail = PoiHttp.getBitmap(thumbnail, null);
                }
                String wikiUrl = item.optString("wikipediaUrl", "");
                if (!wikiUrl.isEmpty()) {
                    poi.mUrl = wikiUrl.contains("://") ? wikiUrl : "https://" + wikiUrl;
                }
                pois.add(poi);
            }
            return pois;
        } catch (IOException | JSONException | RuntimeException e) {
            return null;
        }
    }
}
