/*
 * Runs up to three network lookups off the UI thread, GeoNames POIs inside a bounding box,
 * Nominatim POIs of several types near a point and a route through waypoints, then shows the
 * results as map overlays. Callers choose requests with the chained set methods before execute;
 * doInBackground fills the result fields, and onPostExecute, on the UI thread, converts and draws
 * the GeoNames POIs and the route. OSM POI results are drawn only through draw(), which can also
 * redraw stored results later; each drawing step runs the optional post runnable afterwards.
 */
package com.lorlenor.trackwork.tools;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.res.ResourcesCompat;
import android.widget.Toast;

import com.lorlenor.trackwork.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.location.GeoNamesPOIProvider;
import org.osmdroid.bonuspack.location.NominatimPOIProvider;
import org.osmdroid.bonuspack.location.POI;
import org.osmdroid.bonuspack.routing.MapQuestRoadManager;
import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.bonuspack.routing.RoadNode;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

public class GpxProvider extends AsyncTask<Void, Void, Void> {

    /**
     * Each value carries the option string added to a MapQuest request; Road's option is empty.
     */
    public enum RouteType {
        Road(""),
        Bicycle("routeType=bicycle"),
        Hiking("routeType=pedestrian");

        private String mRequestOption;

        RouteType(String requestOption ) {
            this.mRequestOption = requestOption;
        }

        public String getRequestOption() {
            return mRequestOption;
        }
    };

    /**
     * Key given to the MapQuest road manager, used whenever a route type is set.
     */
    private static final String MAPQUEST_API_KEY = "YOUR_MAPQUEST_API_KEY";

    private boolean mIsGeoNamesRequest;
    private BoundingBox mBoundingBox;
    private List<POI> mGeoNamesPois;
    private List<GpxViewer.TrkPoi> mGeoNamesTrkPois;

    private boolean mIsOsmPoisRequest;
    private GeoPoint mMapCenter;
    private List<String> mOsmPoiTypes;
    /**
     * One result list per entry of mOsmPoiTypes, in the same order; an entry may be null when that
     * lookup got no response.
     */
    private List<List<POI>> mOsmPois;

    private boolean mIsRouteRequest;
    private RouteType mRouteType;
    private ArrayList<GeoPoint> mWayPoints;
    private Road mRoad;

    private MapView mMapView;
    private Context mContext;

    /**
     * Set from the first waypoint in doInBackground and used by drawRoute when scrolling is
     * requested.
     */
    private IGeoPoint mStartPoint;//For centering the road

    private Runnable mPostRunnable;//Run after the requested data has been handled

    public GpxProvider(Context context, MapView mapView)
    {
        mContext = context;
        mMapView = mapView;
    }

    /**
     * Draws nothing, and skips the post runnable, until onPostExecute has built mGeoNamesTrkPois;
     * a fresh GpxViewer holding only these POIs does the drawing.
     */
    private void drawGeoNames() {

        if (mGeoNamesTrkPois != null)
        {
            (new GpxViewer(mContext, mMapView, null, "")).
                    setTrkPois(mGeoNamesTrkPois).
                    drawGpx();

            if (mPostRunnable != null) {
                mPostRunnable.run();
            }
        }
    }

    private void drawOsmPois() {

        if (mOsmPois != null) {

            Drawable poiMarker = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.pin_poi, null);

            // One list per requested type, in the order of mOsmPoiTypes. A null list (no response)
            // or an empty one shows a toast for that type, and the other types are still drawn.
            for (List<POI> poiList : mOsmPois)
            {
                if (poiList == null) {
                    Toast.makeText(mContext, R.string.message_poi_no_response, Toast.LENGTH_LONG).show();
                    continue;
                } else if (poiList.size() == 0) {
                    Toast.makeText(mContext, R.string.message_poi_no_data, Toast.LENGTH_LONG).show();
                    continue;
                }

                for (POI poi : poiList) {
                    Marker poiMarkerItem = new Marker(mMapView);
                    poiMarkerItem.setPosition(poi.mLocation);
                    poiMarkerItem.setIcon(poiMarker);
                    poiMarkerItem.setAnchor(0.5f, 1.0f);
                    poiMarkerItem.setTitle(poi.mType);
                    poiMarkerItem.setSubDescription(poi.mDescription);
                    if (poi.mThumbnail != null) {
                        poiMarkerItem.setImage(new BitmapDrawable(mContext.getResources(), poi.mThumbnail));
                    }

                    mMapView.getOverlays().add(poiMarkerItem);
                }
            }

            mMapView.invalidate();

            if (mPostRunnable != null) {
                mPostRunnable.run();
            }
        }
    }

    /**
     * Does nothing, post runnable included, while mRoad is null.
     */
    private void drawRoute(boolean isScrollingRequested) {

        if (mRoad != null) {
            Polyline roadOverlay = RoadManager.buildRoadOverlay(mRoad);
            // The route line uses the first track line colour with a 16 px stroke so it stands out
            // from thinner tracks.
            roadOverlay.setColor(GpxViewer.LINE_COLORS[0]);
            roadOverlay.getPaint().setStrokeWidth(16);
            mMapView.getOverlays().add(roadOverlay);

            Drawable icNode = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_point_red_small, null);
            Drawable icNavigation = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_navigation, null);

            for (int i=0; i < mRoad.mNodes.size(); i++){
                RoadNode node = mRoad.mNodes.get(i);
                Marker nodeMarker = new Marker(mMapView);
                nodeMarker.setPosition(node.mLocation);

                // Node 0 gets the start pin anchored at its bottom tip; later nodes get the small
                // red point, and titles count from "Step 0".
                if (i == 0) {
                    nodeMarker.setIcon(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.pin, null));
                    nodeMarker.setAnchor(0.5f, 1.0f);
                } else {
                    nodeMarker.setIcon(icNode);
                }

                nodeMarker.setTitle("Step " + i);
                nodeMarker.setSnippet(node.mInstructions);
                nodeMarker.setSubDescription(Road.getLengthDurationText(mContext, node.mLength, node.mDuration));
                nodeMarker.setImage(icNavigation);
                mMapView.getOverlays().add(nodeMarker);
            }

            // Scrolling is optional so a redraw through draw(false) keeps the user's current view.
            if (isScrollingRequested) {
                mMapView.getController().setCenter(mStartPoint);
            }

            mMapView.invalidate();

            if (mPostRunnable != null) {
                mPostRunnable.run();
            }
        }
    }

    public boolean isOsmPoisRequest() {
        return mIsOsmPoisRequest;
    }

    /**
     * Redraws whatever the set requests left in the result fields; steps whose results are missing
     * do nothing, but each step that draws runs the post runnable, so with several requests it can
     * run more than once.
     */
    public void draw(boolean isScrollingRequested) {

        if (mIsGeoNamesRequest) {
            drawGeoNames();
        }

        if (mIsOsmPoisRequest) {
            drawOsmPois();
        }

        if (mIsRouteRequest) {
            drawRoute(isScrollingRequested);
        }
    }

    /**
     * Each setter stores its input and flags its request, returning this for chaining; they must
     * be called before execute, since doInBackground reads these fields.
     */
    public GpxProvider setGeoNamesRequest(BoundingBox boundingBox) {
        mBoundingBox = boundingBox;
        mIsGeoNamesRequest = true;
        return this;
    }

    public GpxProvider setOsmPoisRequest(GeoPoint mapCenter, List<String> poiTypes) {
        mMapCenter = mapCenter;
        mOsmPoiTypes = poiTypes;
        mIsOsmPoisRequest = true;
        return this;
    }

    public GpxProvider setRouteRequest(RouteType routeType, ArrayList<GeoPoint> waypoints) {
        mRouteType = routeType;
        mWayPoints = waypoints;
        mIsRouteRequest = true;
        return this;
    }

    public GpxProvider setPostRunnable(Runnable postRunnable) {
        mPostRunnable = postRunnable;
        return this;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        //Download GeoName Poi
        if (mIsGeoNamesRequest) {
            GeoNamesPOIProvider poiProvider = new GeoNamesPOIProvider("YOUR_GEONAMES_USERNAME");
            // Asks for at most 30 POIs inside the box.
            mGeoNamesPois = poiProvider.getPOIInside(mBoundingBox, 30);
        }

        if (mIsOsmPoisRequest) {
            // A new list is made on each run, so results of an earlier run are replaced.
            mOsmPois = new ArrayList<List<POI>>();

            for (String poiType : mOsmPoiTypes) {
                NominatimPOIProvider poiProvider = new NominatimPOIProvider(null);
                // Up to 100 POIs of this type near the centre, with a distance limit of 0.5; each
                // type is a separate lookup.
                mOsmPois.add(poiProvider.getPOICloseTo(mMapCenter, poiType, 100, 0.5));
            }
        }

        //Download Route
        if (mIsRouteRequest) {

            mStartPoint = mWayPoints.get(0);//for centering

            RoadManager roadManager;
            // Without a route type the OSRM service is used; any type switches to MapQuest with
            // that type's option.
            if (mRouteType == null) {
                roadManager = new OSRMRoadManager(mContext);
            } else {
                roadManager = new MapQuestRoadManager(MAPQUEST_API_KEY);
                roadManager.addRequestOption(mRouteType.getRequestOption());
            }

            // drawRoute skips drawing while mRoad is null.
            mRoad = roadManager.getRoad(mWayPoints);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        //GeoName Poi. Without any only a toast shows; the OSM POIs and the route below are still
        // handled.
        if (mIsGeoNamesRequest && mGeoNamesPois == null) {
            Toast.makeText(mContext,
                    R.string.message_poi_no_response, Toast.LENGTH_LONG).show();
        } else if (mIsGeoNamesRequest && mGeoNamesPois.size() == 0) {
            Toast.makeText(mContext,
                    R.string.message_poi_no_data, Toast.LENGTH_LONG).show();
        } else if (mIsGeoNamesRequest) {

            // Each POI becomes a "pin" TrkPoi; "(...)" is stripped from descriptions, and a URL
            // becomes a single link labelled with the "more" text.
            mGeoNamesTrkPois = new ArrayList<GpxViewer.TrkPoi>();

            for (POI poi : mGeoNamesPois) {

                GpxViewer.TrkPoi trkPoi = new GpxViewer.TrkPoi();
                trkPoi.lat = poi.mLocation.getLatitude();
                trkPoi.lon = poi.mLocation.getLongitude();
                trkPoi.name = poi.mType;
                trkPoi.type = "pin";
                if (poi.mDescription != null) {
                    trkPoi.desc = poi.mDescription.replace("(...)", "");
                }
                trkPoi.bitmap = poi.mThumbnail;

                if (poi.mUrl != null){
                    trkPoi.links = new HashMap<String, String>();
                    trkPoi.links.put(poi.mUrl, mContext.getResources().getString(R.string.textview_more));
                }

                mGeoNamesTrkPois.add(trkPoi);
            }

            drawGeoNames();
        }

        // Unlike the other requests, OSM POIs are not drawn here; only the post runnable runs, and
        // the markers appear once draw() is called.
        if (mIsOsmPoisRequest) {
            if (mPostRunnable != null) {
                mPostRunnable.run();
            }
        }

        if (mIsRouteRequest) {
            // After a fresh download the map is centred on the route's first waypoint.
            drawRoute(true);
        }
    }
}
