/*
 * Reads a GPX document into a point list per track, style settings per track and a list of points
 * of interest, then draws them on an osmdroid map as coloured polylines, direction arrows and
 * markers. As an AsyncTask, parsing runs in doInBackground and drawing in onPostExecute, so the
 * map is touched only after the whole stream has been read. A caller can instead inject ready
 * lists through the setters and call drawGpx directly. The three lists are shared state: track
 * POIs come first in file order, carrying distance, elapsed time and cumulative climb, and file
 * waypoints with trk -1 follow them. MarkerWindow builds a tapped POI's bubble from these same
 * lists.
 */
package com.lorlenor.trackwork.tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.activities.MainActivity;
import com.lorlenor.trackwork.activities.MapActivity;
import com.lorlenor.trackwork.activities.WebViewActivity;
import com.lorlenor.trackwork.utils.GpsUtils;
import com.lorlenor.trackwork.utils.IconFactory;
import com.lorlenor.trackwork.utils.TrackUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The task result is the exception thrown while parsing, or null, so onPostExecute can choose
 * between reporting an error and drawing; the single argument is the GPX stream.
 */
public class GpxViewer extends AsyncTask<InputStream, Void, Exception> {
    /**
     * Width of the track polylines, applied through the line's Paint.
     */
    public static final float STROKE_WIDTH = 16f;
    /**
     * Default track colours by track index; tracks past the end of this array reuse its last
     * colour.
     */
    public static final int[] LINE_COLORS = { Color.CYAN, Color.YELLOW };
    /**
     * Pattern for GPX UTC timestamps; the trailing Z is a literal, so correct times depend on the
     * formatter being set to GMT.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private Context mContext;
    private MapView mMapView;
    /**
     * When set, drawGpx gives no marker to POIs farther than mRadius metres from this point.
     */
    private IGeoPoint mCenter;
    private int mRadius;
    /**
     * Runs after a successful draw, never after a parse failure.
     */
    private Runnable mPostRunnable;
    /**
     * One list per trk element; all segments of a track are concatenated into this single list.
     */
    private List<List<TrkGeoPoint>> mTrkGeoPoints;
    /**
     * Indexed by track position; drawGpx and MarkerWindow read entry i for track i.
     */
    private List<TrkProperties> mTrkProperties;
    /**
     * Track POIs of every track in file order, then all wpt waypoints; getLastTrkPoi and the
     * summary lookups depend on this order.
     */
    private List<TrkPoi> mTrkPois;
    /**
     * Arrows are drawn only when this flag and the track's own arrows flag are both true.
     */
    private boolean mIsArrows;
    private SimpleDateFormat mDateFormat;
    /**
     * Name or number of the POI to centre the map on after drawing; null leaves the viewport
     * unchanged.
     */
    private String mScrollName;
    /**
     * Supplies the id prefix for trimPoiName, the value "menu" for the zoom choice, and the file
     * label in error messages.
     */
    private String mGpxFile;
    /**
     * Icon type for markers of POIs that have no type element.
     */
    private String mDefaultPoiType;

    /**
     * Without a map view this instance can parse and answer the getters, but drawGpx dereferences
     * mMapView and needs the four-argument constructor.
     */
    public GpxViewer(Context context) {
        mContext = context;
        mTrkGeoPoints = new ArrayList<List<TrkGeoPoint>>();
        mTrkProperties = new ArrayList<TrkProperties>();
        mTrkPois = new ArrayList<TrkPoi>();
        mIsArrows = true;
        mDateFormat = new SimpleDateFormat(DATE_FORMAT);
        // Timestamps are UTC; without GMT the device time zone would shift every parsed time.
        mDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public GpxViewer(Context context, MapView mapView, String scrollName, String gpxFile) {
        this(context);
        mMapView = mapView;
        mScrollName = scrollName;
        mGpxFile = gpxFile;
    }

    /**
     * Builds the distance table shown in a track POI's bubble when the POI has no desc: one line
     * for each later POI on the same track, with the name padded to 22 characters and then the
     * remaining distance. Side POIs whose type ends in _rg or _lf are left out, and waypoints (trk
     * -1) get an empty string. For example, a POI at 1200 m and a later one at 4700 m give 3.5
     * passed to format_km0, or the mile conversion of 3500 m otherwise.
     */
    private String createPoiDescr(TrkPoi poi) {
        String descr = "";
        if (poi.trk != -1) {
            StringBuilder dist = new StringBuilder(256);
            for (TrkPoi p : mTrkPois)
                if (!p.type.endsWith("_rg") && !p.type.endsWith("_lf"))
                    if (p.trk == poi.trk && p.dist > poi.dist) {
                        // Separates entries with newlines without leaving a trailing one.
                        if (!dist.toString().isEmpty())
                            dist.append("\n");
                        String name = p.name;
                        // An unnamed POI falls back to the text of one of its links; with several
                        // links, HashMap order decides which one.
                        if (name.isEmpty() && p.links.size() > 0)
                            name = p.links.values().iterator().next();
                        name = trimPoiName(name);
                        // Left-justifies the name to 22 characters so the distances start in one
                        // column; longer names are not cut.
                        name = String.format ("%-22s", name);
                        dist.append(name + " ");
                        String distance = null;
                        if (MapActivity.getUnits().equals("UNITS_METRIC")) {
                            String formatKm = mContext.getResources().getString(R.string.format_km0);
                            distance = String.format(formatKm, (p.dist - poi.dist) * 0.001);
                        } else {
                            String formatMile = mContext.getResources().getString(R.string.format_mile0);
                            distance = String.format(formatMile, GpsUtils.mToMi((p.dist - poi.dist)));
                        }
                        dist.append(distance);
                    }
            descr = dist.toString();
        }
        return descr;
    }

    /**
     * Returns the time of the last entry in mTrkPois that shares poi's track index; for a track
     * POI that is the elapsed time at its track's last POI, and it is null if that entry had no
     * time.
     */
    private Long getTrkTime(TrkPoi poi) {
        Long result = null;
        for (TrkPoi p : mTrkPois)
            if (p.trk == poi.trk)
                result = p.time;
        return result;
    }

    /**
     * Same lookup as getTrkTime but for ele, which holds cumulative climb rather than altitude, so
     * the result is the track's total ascent up to its last POI.
     */
    private Double getTrkElevation(TrkPoi poi) {
        Double result = null;
        for (TrkPoi p : mTrkPois)
            if (p.trk == poi.trk)
                result = p.ele;
        return result;
    }

    /**
     * Acts only when mGpxFile contains an underscore. The text before the first underscore is an
     * id: a name starting with the id and a dot loses that prefix, and any other name is indented
     * by two spaces. With mGpxFile "12_walk.gpx", "12.Bridge" becomes "Bridge" and "Inn" becomes "
     * Inn".
     */
    private String trimPoiName (String name) {
        String result = name;
        if (mGpxFile != null && mGpxFile.indexOf("_") != -1) {
            String gpxId = mGpxFile.substring(0, mGpxFile.indexOf("_"));
            if (name.startsWith(gpxId + "."))
                result = name.replaceFirst(gpxId + ".", "");
            else
                result = "  " + name;
        }
        return result;
    }

    /**
     * Each setter returns this so configuration calls can be chained before execute or drawGpx.
     */
    public GpxViewer setDefaultPoiType (String type) {
        mDefaultPoiType = type;
        return this;
    }

    /**
     * Stores the caller's list itself, so a later parseGpx clears and refills that same list.
     */
    public GpxViewer setTrkGeoPoints(List<List<TrkGeoPoint>> trkGeoPoints) {
        mTrkGeoPoints = trkGeoPoints;
        return this;
    }

    /**
     * parseGpx appends one entry per track to this list without clearing it.
     */
    public GpxViewer setTrkProperties(List<TrkProperties> trkProperties) {
        mTrkProperties = trkProperties;
        return this;
    }

    /**
     * Stores the caller's list itself; parseGpx clears and refills it, and drawGpx and the bubble
     * read it by index.
     */
    public GpxViewer setTrkPois(List<TrkPoi> trkPois) {
        mTrkPois = trkPois;
        return this;
    }

    public List<List<TrkGeoPoint>> getTrkGeoPoints() {
        return mTrkGeoPoints;
    }

    public List<TrkProperties> getTrkProperties() {
        return mTrkProperties;
    }

    public List<TrkPoi> getTrkPois() {
        return mTrkPois;
    }

    // The last POI of a track: the file's waypoints follow the tracks' POIs
    private TrkPoi getLastTrkPoi() {
        // Walks back over trailing waypoints (trk -1); the loop stops at index 0, so when every
        // entry is a waypoint the first one is returned.
        int i = mTrkPois.size() - 1;
        while (i > 0 && mTrkPois.get(i).trk == -1) i--;
        return mTrkPois.get(i);
    }

    /**
     * Length in metres taken from the last track POI's dist. Distance restarts at 0 for each trk,
     * so with several tracks this is the length of the last one. An empty list gives 0.
     */
    public Integer getDistance() {
        return mTrkPois.size() == 0 ? Integer.valueOf(0) : getLastTrkPoi().dist;
    }

    /**
     * Returns the cumulative ascent of the last track, not an altitude, because TrkPoi.ele carries
     * the summed positive elevation differences.
     */
    public Double getElevation() {
        return mTrkPois.size() == 0 ? Double.valueOf(0.0) : getLastTrkPoi().ele;
    }

    /**
     * Elapsed time from the first POI to the last track POI. Both are offsets from a track's first
     * timestamp, so the first is 0 when it has a time. The result is null if either time is
     * missing and 0 for an empty list.
     */
    public Long getTotalTime() {
        return mTrkPois.size() == 0 ? Long.valueOf(0L) : getLastTrkPoi().time == null ? null :
            mTrkPois.get(0).time == null ? null :
            Long.valueOf(getLastTrkPoi().time - mTrkPois.get(0).time);
    }

    /**
     * Global switch; a track's own arrows extension set to false still suppresses its arrows.
     */
    public GpxViewer setArrows(boolean arrows) {
        mIsArrows = arrows;
        return this;
    }

    /**
     * Radius in metres around center. Markers outside it are skipped, while polylines and arrows
     * are drawn in full.
     */
    public GpxViewer setCenter (IGeoPoint center, int radius) {
        mCenter = center;
        mRadius = radius;
        return this;
    }

    /**
     * Called in onPostExecute right after drawGpx.
     */
    public GpxViewer setPostRunnable(Runnable postRunnable) {
        mPostRunnable = postRunnable;
        return this;
    }

    /**
     * Parses the whole document with DOM, rebuilds the point and POI lists and appends one
     * TrkProperties per trk element. The input stream is closed in the finally block even when
     * parsing throws. Exceptions propagate to the caller, and doInBackground turns them into the
     * task result.
     */
    public void parseGpx (InputStream input) throws IOException, ParserConfigurationException, SAXException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(input);
            Element root = doc.getDocumentElement();
            // Clearing happens only after builder.parse succeeds, so a malformed document leaves
            // the previous lists intact.
            mTrkGeoPoints.clear();
            mTrkPois.clear();

            // Get Tracks
            NodeList trks = root.getElementsByTagName("trk");
            // getElementsByTagName searches all descendants, so each lookup below takes the first
            // matching element in document order anywhere under the trk; a trk without its own
            // name can pick up a trkpt's name.
            for (int iTrks = 0; iTrks < trks.getLength(); iTrks++) {
                // Get Track properties
                TrkProperties properties = new TrkProperties(iTrks, null);
                NodeList names = ((Element) trks.item(iTrks)).getElementsByTagName("name");
                if (names.getLength() > 0)
                    properties.name = names.item(0).getTextContent();
                NodeList extensionsList = ((Element) trks.item(iTrks)).getElementsByTagName("extensions");
                if (extensionsList.getLength() > 0) {
                    NodeList colors = ((Element) extensionsList.item(0)).getElementsByTagName("color");
                    if (colors.getLength() > 0) {
                        String color = colors.item(0).getTextContent();
                        // Color.parseColor accepts forms such as "#RRGGBB" or colour names. A bare
                        // hex value such as "FF8800" fails the first try and succeeds once "#" is
                        // added. If both tries fail, the default colour from the constructor is
                        // kept.
                        try {
                            properties.color = Color.parseColor(color);
                        } catch (IllegalArgumentException iae1) {
                            try {
                                properties.color = Color.parseColor("#" + color);
                            } catch (IllegalArgumentException iae2) {}
                        }
                    }
                    NodeList arrows = ((Element) extensionsList.item(0)).getElementsByTagName("arrows");
                    if (arrows.getLength() > 0) {
                        String isArrows = arrows.item(0).getTextContent();
                        // Only the exact text "false" turns arrows off; any other value leaves
                        // them on.
                        if (isArrows.equals("false"))
                            properties.arrows = false;
                    }
                    NodeList nums = ((Element) extensionsList.item(0)).getElementsByTagName("num");
                    if (nums.getLength() > 0)
                        properties.num = nums.item(0).getTextContent();
                    NodeList texts = ((Element) extensionsList.item(0)).getElementsByTagName("text");
                    if (texts.getLength() > 0)
                        properties.text = texts.item(0).getTextContent();
                    NodeList dist = ((Element) extensionsList.item(0)).getElementsByTagName("dist");
                    if (dist.getLength() > 0)
                        properties.dist = dist.item(0).getTextContent();
                    NodeList ele = ((Element) extensionsList.item(0)).getElementsByTagName("ele");
                    if (ele.getLength() > 0)
                        properties.ele = ele.item(0).getTextContent();
                    NodeList speedmax = ((Element) extensionsList.item(0)).getElementsByTagName("speedmax");
                    // A non-numeric speedmax throws NumberFormatException, which leaves parseGpx
                    // and is reported through onPostExecute.
                    if (speedmax.getLength() > 0)
                        properties.speedmax = Float.valueOf(speedmax.item(0).getTextContent());
                    NodeList time = ((Element) extensionsList.item(0)).getElementsByTagName("time");
                    if (time.getLength() > 0)
                        properties.time = time.item(0).getTextContent();
                    NodeList profile = ((Element) extensionsList.item(0)).getElementsByTagName("profile");
                    if (profile.getLength() > 0)
                        properties.profile = profile.item(0).getTextContent();
                    NodeList photo = ((Element) extensionsList.item(0)).getElementsByTagName("photo");
                    if (photo.getLength() > 0)
                        properties.photo = photo.item(0).getTextContent();
                    NodeList gpxfile = ((Element) extensionsList.item(0)).getElementsByTagName("gpxfile");
                    if (gpxfile.getLength() > 0)
                        properties.gpxfile = gpxfile.item(0).getTextContent();
                    NodeList folder = ((Element) extensionsList.item(0)).getElementsByTagName("folder");
                    if (folder.getLength() > 0)
                        properties.folder = folder.item(0).getTextContent();
                }
                mTrkProperties.add(properties);
                
                // Get Track Points and calculate distance
                List<TrkGeoPoint> trkPts = new ArrayList<TrkGeoPoint>();
                // distance is metres from the track start and carries across segments. The gap
                // between one segment's end and the next segment's start is not added, because
                // increments are taken only for iTrkpts > 0.
                int distance = 0;
                int distFromArrow = 0;
                NodeList trksegs = ((Element) trks.item(iTrks)).getElementsByTagName("trkseg");
                // The resource value is compared in kilometres: distFromArrow in metres is scaled
                // by 0.001 first.
                float distArrow = Float.valueOf(mContext.getResources().getString(R.string.distance_arrow));
                // firstTime and the climb total are declared per track, so elapsed time and ascent
                // start again for each trk.
                Long firstTime = null, time = null;
                Double prevEle = null, ele = null, currEle, dif;
                for (int iTrksegs = 0; iTrksegs < trksegs.getLength(); iTrksegs++) {
                    NodeList trkpts = ((Element) trksegs.item(iTrksegs)).getElementsByTagName("trkpt");
                    for (int iTrkpts = 0; iTrkpts < trkpts.getLength(); iTrkpts++) {
                        Element trkpt = (Element) trkpts.item(iTrkpts);
                        // Commas are replaced with dots so that coordinates written with a decimal
                        // comma still parse.
                        TrkGeoPoint gp = new TrkGeoPoint(
                            Double.parseDouble(trkpt.getAttributes().getNamedItem("lat").getTextContent().replace(',', '.')),
                            Double.parseDouble(trkpt.getAttributes().getNamedItem("lon").getTextContent().replace(',', '.')));
                        trkPts.add(gp);
                        if (iTrkpts > 0) {
                            // trkPts already holds gp, so size() - 2 is the previous point;
                            // distanceTo yields whole metres.
                            int inc = gp.distanceTo(trkPts.get(trkPts.size() - 2));
                            distance += inc;
                            distFromArrow += inc;
                        }
                        gp.setDistance(distance);
                        // Marks an arrow once more than distArrow kilometres have passed since the
                        // last mark, then restarts the count; with 0.5, a mark falls at the first
                        // point beyond 500 m. The last point of a segment is never marked, which
                        // keeps trk.get(i + 1) in drawGpx within the list.
                        if (distFromArrow * 0.001 > distArrow && iTrkpts < trkpts.getLength() - 1) {
                            gp.setIsArrowPoint();
                            distFromArrow = 0;
                        }
                        // Reset for every point, so a POI without its own timestamp records null
                        // rather than the previous point's value.
                        time = null;
                        NodeList times = trkpt.getElementsByTagName("time");
                        // Times are read only from a segment's first point or once the track's
                        // first time is known. If a track's first point lacks one, later points
                        // are skipped until a segment starts with a timestamp.
                        if (times.getLength() > 0)
                            if (iTrkpts == 0 || firstTime != null) {
                                String time_string = times.item(0).getTextContent();
                                try {
                                    long time_long = mDateFormat.parse(time_string).getTime();
                                    if (firstTime == null)
                                        firstTime = time_long;
                                    // time is elapsed milliseconds since the track's first
                                    // timestamp, while the point keeps the absolute epoch value;
                                    // an unparsable timestamp leaves time null for this point and
                                    // the parse goes on.
                                    time = time_long - firstTime;
                                    gp.setTime(time_long);
                                } catch (ParseException pe) {
                                }
                            }
                        NodeList eles = trkpt.getElementsByTagName("ele");
                        // Same gating as for time: elevation is used from a segment's first point,
                        // or once a previous elevation exists.
                        if (eles.getLength() > 0)
                            if (iTrkpts == 0 || prevEle != null) {
                                String ele_string = eles.item(0).getTextContent();
                                // A segment's first point only resets the reference altitude, so a
                                // height jump between segments is not counted as climb.
                                if (iTrkpts == 0) {
                                    prevEle = Double.valueOf(ele_string.replace(',', '.'));
                                    if (ele == null)
                                        ele = 0.0;
                                } else {
                                    currEle = Double.valueOf(ele_string.replace(',', '.'));
                                    // Only rises are summed: altitudes 100, 105, 102 and 110 make
                                    // ele 0, 5, 5 and 13.
                                    dif = currEle - prevEle;
                                    if (dif > 0)
                                        ele += dif;
                                    prevEle = currEle;
                                }
                                // The map point gets the raw altitude, while the POI created below
                                // gets the cumulative ascent in ele.
                                gp.setAltitude(prevEle);
                            }
                        // Get Track POIs
                        NodeList trkptNames = trkpt.getElementsByTagName("name");
                        NodeList links = trkpt.getElementsByTagName("link");
                        NodeList types = trkpt.getElementsByTagName("type");
                        // A point becomes a POI when it has a name, link or type, or when it is
                        // the first or last point of its segment; the last flag lets the TrkPoi
                        // constructor name an untitled one FINISH.
                        if (trkptNames.getLength() > 0 || links.getLength() > 0 || types.getLength() > 0) 
                            mTrkPois.add(new TrkPoi(trkpt, distance, time, ele, iTrks, iTrksegs, iTrkpts, iTrkpts == trkpts.getLength() - 1));
                        else if (iTrkpts == 0 || iTrkpts == trkpts.getLength() - 1)
                            mTrkPois.add(new TrkPoi(trkpt, distance, time, ele, iTrks, iTrksegs, iTrkpts, iTrkpts == trkpts.getLength() - 1));
                    }
                }
                mTrkGeoPoints.add(trkPts);

            }
            // Get independent POIs
            NodeList wpts = root.getElementsByTagName("wpt");
            // Waypoints get trk -1 and null dist, time and ele, and they are appended after every
            // track's POIs, which getLastTrkPoi relies on.
            for (int iWpts = 0; iWpts < wpts.getLength(); iWpts++)
                mTrkPois.add(new TrkPoi((Element) wpts.item(iWpts), null, null, null, -1, -1, -1, false));
        } finally {
            try {
                // Errors on close are ignored, so they cannot replace a parse exception or fail a
                // successful parse.
                input.close();
            } catch (IOException ioe) {}
        }
    }

    public void drawGpx() {
        // Closes any open bubble before the overlays change.
        MarkerInfoWindow.closeAllInfoWindowsOn(mMapView);

        Overlay locationOverlay = null;
        // The topmost overlay is taken off and re-added after the new overlays so that it stays
        // drawn above them; with an empty overlay list nothing moves.
        int overlaysSize = mMapView.getOverlays().size();
        if (overlaysSize > 0) {
            locationOverlay = mMapView.getOverlays().get(overlaysSize - 1);
            mMapView.getOverlays().remove(locationOverlay);
        }

        int iTrks = 0;
        for (List<TrkGeoPoint> trk : mTrkGeoPoints) {
            // Create and add a polyline to the overlays
            Polyline trackOverlay = new Polyline();
            // Track i takes style i from mTrkProperties, so both lists must line up by index.
            trackOverlay.setColor(mTrkProperties.get(iTrks).color);
            trackOverlay.getPaint().setStrokeWidth(STROKE_WIDTH);
            ArrayList<OverlayItem> arrowItems = new ArrayList<OverlayItem>();
            int iTrkpts = 0;
            for (TrkGeoPoint gp : trk) {
                if (gp.isArrowPoint() && mIsArrows && mTrkProperties.get(iTrks).arrows) {
                    OverlayItem item = new OverlayItem("", "", gp);
                    // Bearing in degrees from this point to the next, used to rotate the
                    // up-pointing arrow image.
                    double rotate = gp.bearingTo(trk.get(iTrkpts + 1));
                    Bitmap bmpOriginal = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.arrow_up);
                    // The rotated copy has the same size as the source and is rotated about its
                    // centre, so the arrow stays centred and any corners that turn outside the
                    // bitmap are clipped.
                    Bitmap bmpResult = Bitmap.createBitmap(bmpOriginal.getWidth(), bmpOriginal.getHeight(), Bitmap.Config.ARGB_8888);   
                    Canvas tempCanvas = new Canvas(bmpResult);       
                    tempCanvas.rotate((float)rotate, bmpOriginal.getWidth() / 2,bmpOriginal.getHeight() / 2);               
                    tempCanvas.drawBitmap(bmpOriginal, 0, 0, null);
                    // CENTER puts the middle of the arrow on the track point.
                    item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                    item.setMarker(new BitmapDrawable(mContext.getResources(), bmpResult));
                    arrowItems.add(item);
                }
                iTrkpts++;
            }
            
            // The raw cast is needed because generic lists are invariant: a List of TrkGeoPoint is
            // not a List of GeoPoint even though the elements are.
            trackOverlay.setPoints((List) trk);
            mMapView.getOverlays().add(trackOverlay);

            // Added after its polyline so the arrows draw over the line; no gesture listener is
            // passed.
            ItemizedOverlay<OverlayItem> arrowsOverlay = new ItemizedIconOverlay<OverlayItem>(mContext, arrowItems, null);
            mMapView.getOverlays().add(arrowsOverlay);
            iTrks++;
        }
        // Indexed loop, because the filter below treats the last list entry differently.
        for (int i = 0; i < mTrkPois.size(); i++) {
            TrkPoi poi = mTrkPois.get(i);
            GeoPoint gp = new GeoPoint(poi.lat, poi.lon);
            // distanceTo gives metres, matching mRadius.
            if (mCenter != null && gp.distanceTo(mCenter) > mRadius)
                continue;
            // Skips type "void". An untyped POI is drawn with the default icon, except when it is
            // the final list entry and belongs to a track, so an untyped last track point gets no
            // marker; untyped waypoints are always shown.
            if (!poi.type.equals("void") && (!poi.type.isEmpty() || (poi.type.isEmpty() && (i != mTrkPois.size() - 1 || poi.trk == -1)))) {

                // POI
                Marker marker = new Marker(mMapView);

                Drawable icon;
                if (poi.type.isEmpty()) {
                    // Bottom-centre anchor puts the icon's base on the point.
                    marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                    icon = ResourcesCompat.getDrawable(mContext.getResources(), IconFactory.getIcon(mDefaultPoiType), null);
                    marker.setIcon(icon);
                } else {
                    // _lf anchors the icon's right edge on the point so it sits to the left, _rg
                    // mirrors that, and pivo anchors one third across.
                    if (poi.type.endsWith("_lf"))
                        marker.setAnchor(Marker.ANCHOR_RIGHT, Marker.ANCHOR_BOTTOM);
                    else if (poi.type.endsWith("_rg"))
                        marker.setAnchor(Marker.ANCHOR_LEFT, Marker.ANCHOR_BOTTOM);
                    else if (poi.type.endsWith("pivo"))
                        marker.setAnchor(0.33f, Marker.ANCHOR_BOTTOM);
                    else
                        marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
                    icon = ResourcesCompat.getDrawable(mContext.getResources(), IconFactory.getIcon(poi.type), null);
                    marker.setIcon(icon);
                }
                
                marker.setPosition(gp);

                // A waypoint with only a name gets a plain titled marker with the default window
                // and no related object; every other POI gets MarkerWindow and the TrkPoi that
                // onOpen reads.
                if (poi.isOnlyName()) {
                    marker.setTitle(poi.name);
                } else {
                    marker.setTitle(trimPoiName(poi.name));
                    //Track POI
                    marker.setRelatedObject(poi);
                    marker.setInfoWindow(new MarkerWindow(mMapView));
                }

                mMapView.getOverlays().add(marker);
            }
        }
        // Restores the overlay lifted off at the start, now on top.
        if (locationOverlay != null)
            mMapView.getOverlays().add(locationOverlay);
        IMapController mapController = mMapView.getController();
        // Picks the POI whose num equals mScrollName or, for POIs without num, whose name starts
        // with it; the first match wins, and the first POI is the fallback. An empty mScrollName
        // matches the first POI that has no num.
        if (mScrollName != null && mTrkPois.size() > 0) {
            TrkPoi poi = mTrkPois.get(0);
            for (TrkPoi p : mTrkPois)
                if (p.num.isEmpty()) {
                    if (p.name.startsWith(mScrollName)) {
                        poi = p;
                        break;
                    }
                } else
                    if (p.num.equals(mScrollName)) {
                        poi = p;
                        break;
                    }
            int zoomResId;
            // A file named "menu" uses default_zoom, a non-empty scroll name uses scroll_zoom, and
            // anything else uses start_zoom; the value comes from a string resource parsed as an
            // integer.
            if (mGpxFile != null && mGpxFile.equals("menu")) {
                zoomResId = R.string.default_zoom;
            } else if (!mScrollName.isEmpty()) {
                zoomResId = R.string.scroll_zoom;
            } else
                zoomResId = R.string.start_zoom;
            mapController.setCenter(new GeoPoint(poi.lat, poi.lon));
            mapController.setZoom(Integer.valueOf(mContext.getResources().getString(zoomResId)));
        }
        // Forces a redraw with the new overlays.
        mMapView.invalidate();
    }

    /**
     * Runs on a worker thread and reads only params[0]. Every exception, including runtime ones
     * such as NumberFormatException, becomes the result instead of leaving the task.
     */
    @Override
    protected Exception doInBackground(InputStream... params) {
        Exception result = null;
        try {
            parseGpx(params[0]);
        } catch (Exception e) {
            result = e;
        }
        return result;
    }

    /**
     * Runs on the UI thread: it logs and toasts the file name with the error message, or it draws
     * and then runs the post runnable.
     */
    @Override
    protected void onPostExecute(Exception result) {
        super.onPostExecute(result);
        if (result != null) {
            Log.e("GPXViewer", mGpxFile + ": " + mContext.getResources().getString(R.string.message_gpx_error), result);
            Toast.makeText(mContext, mGpxFile + ": " + mContext.getResources().getString(R.string.message_gpx_error), Toast.LENGTH_LONG).show();
        } else {
            drawGpx();
            if (mPostRunnable != null)
                mPostRunnable.run();
        }
    }

    
    private final static String WEBVIEW = "WEBVIEW";
    private final static String MAIN = "MAIN";

    /**
     * Bubble for track POIs and for waypoints with more than a name; it uses the
     * bonuspack_bubble_plus layout and is filled in onOpen from the TrkPoi attached to the marker.
     */
    private class MarkerWindow extends MarkerInfoWindow {
        
        
        public MarkerWindow(MapView mapView) {
            super(R.layout.bonuspack_bubble_plus, mapView);
        }

        /**
         * For POIs of type pin_menu, the text after the last "gpx=" in the link goes to
         * MainActivity as EXTRA_HTML with SINGLE_TOP, so an instance already on top receives it.
         * Any other type opens the link in WebViewActivity.
         */
        private class OnLinkClickListener implements View.OnClickListener {
            private String mType;
            private String mLink;

            public OnLinkClickListener(String type, String link) {
                mType = type;
                mLink = link;
            }

            @Override
             public void onClick(View v) {
                if (mType.equals("pin_menu")) {
                    String gpxFile = mLink.substring(mLink.lastIndexOf("gpx=") +4);
                    Intent intent = new Intent(mContext, MainActivity.class);
                    intent.putExtra("EXTRA_HTML", gpxFile);
    				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    				mContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(mContext, WebViewActivity.class);
                    intent.putExtra("EXTRA_URL", mLink);
	                mContext.startActivity(intent);
				}
			}
		}

        /**
         * Reveals one link row and its separator, binds the click to the href (map key) and shows
         * the link text (map value).
         */
        private void setLink(ViewGroup linkLayout, View lineView, TextView infoWindow_link, TrkPoi poi, Map.Entry<String, String> link) {
            lineView.setVisibility(View.VISIBLE);
            linkLayout.setVisibility(View.VISIBLE);
            linkLayout.setOnClickListener(new OnLinkClickListener(poi.type, link.getKey()));
            infoWindow_link.setText(link.getValue());
        }

        /**
         * After the superclass's own onOpen, sections are switched to VISIBLE only when the POI
         * has data for them.
         */
        @Override
        public void onOpen(Object item) {
            super.onOpen(item);
            TextView km = (TextView) mView.findViewById(R.id.bubble_km);
            TextView title = (TextView) mView.findViewById(R.id.bubble_title);
            View titleline = mView.findViewById(R.id.bubble_titleline);
            ImageView photo = (ImageView) mView.findViewById(R.id.bubble_photo);
            TextView subdescription = (TextView) mView.findViewById(R.id.bubble_subdescription);
            TextView description = (TextView) mView.findViewById(R.id.bubble_description);
            TextView summary = (TextView) mView.findViewById(R.id.bubble_summary);
            // Null for markers without a related object, in which case nothing below runs.
            TrkPoi poi = (TrkPoi) ((Marker) item).getRelatedObject();
            if (poi != null) {
                // dist is non-null only for track POIs, so poi.trk is a valid index into
                // mTrkProperties here.
                if (poi.dist != null) {
                    km.setVisibility(View.VISIBLE);
                    // The badge takes the track colour, with a contrasting text colour chosen from
                    // it.
                    int color = mTrkProperties.get(poi.trk).color;
                    km.setBackgroundColor(color);
                    km.setTextColor(TrackUtils.getContrastColor(color));
                    if (poi.time == null) {
                        String distanceFormat = "";
                        if (MapActivity.getUnits().equals("UNITS_METRIC")) {
                            distanceFormat = mContext.getResources().getString(R.string.format_km);
                            distanceFormat = String.format(distanceFormat, poi.dist * 0.001);
                        } else {
                            distanceFormat = mContext.getResources().getString(R.string.format_mile);
                            distanceFormat = String.format(distanceFormat, GpsUtils.mToMi(poi.dist));
                        }
                        km.setText(distanceFormat);
                    } else {
                        // Splits elapsed milliseconds into hours and minutes and drops the
                        // seconds: 5,400,000 ms gives 1 h 30 min.
                        long time_hour = poi.time / (60 * 60 * 1000);
                        long time_min = (poi.time % (60 * 60 * 1000)) / (60 * 1000);
                        String distanceTimeFormat = "";
                        if (MapActivity.getUnits().equals("UNITS_METRIC")) {
                            distanceTimeFormat = mContext.getResources().getString(R.string.format_km_time);
                            distanceTimeFormat = String.format(distanceTimeFormat, poi.dist * 0.001, time_hour, time_min);
                        } else {
                            distanceTimeFormat = mContext.getResources().getString(R.string.format_mile_time);
                            distanceTimeFormat = String.format(distanceTimeFormat, GpsUtils.mToMi(poi.dist), time_hour, time_min);
                        }
                        km.setText(distanceTimeFormat);
                    }
                }
                // Hides the title when the name is empty; otherwise it reveals the separator line
                // under the title.
                if (poi.name.isEmpty())
                    title.setVisibility(View.GONE);
                else titleline.setVisibility(View.VISIBLE);
                //Bitmap
                if (!poi.photo.isEmpty()) {
                    // Without photo-path, the image is read from the assets under imgs/; otherwise
                    // it is read from photoPath plus photo through TrackUtils. A failed read is
                    // logged and toasted, and a null bitmap leaves the view empty.
                    photo.setVisibility(View.VISIBLE);
                    InputStream inputStream;
                    String photoPathName = "";
                    try {
                        if (poi.photoPath.isEmpty()) {
                            inputStream = mContext.getAssets().open("imgs/" + poi.photo);
                            photoPathName = "Assets/imgs/" + poi.photo;
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            inputStream.close();
                            if (bitmap != null)
                                photo.setImageBitmap(bitmap);
                        } else {
                            photoPathName = poi.photoPath + poi.photo;
                            Bitmap bitmap = TrackUtils.decodeAndRotateBitmap(photoPathName);
                            if (bitmap != null)
                                photo.setImageBitmap(bitmap);
                        }
                    } catch (IOException ioe) {
                        Log.e("GPXViewer", photoPathName + ": " + mContext.getResources().getString(R.string.message_photo_error), ioe);
                        Toast.makeText(mContext, photoPathName + ": " + mContext.getResources().getString(R.string.message_photo_error), Toast.LENGTH_LONG).show();
                    }
                }
                // A bitmap set directly on the TrkPoi replaces any photo loaded above.
                if (poi.bitmap != null) {
                    photo.setImageBitmap(poi.bitmap);
                    photo.setVisibility(View.VISIBLE);
                }
                if (!poi.cmt.isEmpty()) {
                    subdescription.setVisibility(View.VISIBLE);
                    subdescription.setText(poi.cmt);
                }
                // An explicit desc wins; otherwise the generated table of distances to later POIs
                // is shown.
                String poiDescription = poi.desc;
                if (poiDescription.isEmpty())
                    poiDescription = createPoiDescr(poi);
                if (!poiDescription.isEmpty()) {
                    description.setVisibility(View.VISIBLE);
                    description.setText(poiDescription);
                }
                Long trkTime = getTrkTime(poi);
                Double trkEle = getTrkElevation(poi);
                // Shown only on a segment's first point (trkpt 0; waypoints have -1) when it has
                // no desc, using the elapsed time and total climb of its track's last POI.
                if (poi.trkpt == 0 && (trkTime != null || trkEle != null) && poi.desc.isEmpty()) {
                    String summaryText = "";
                    if (trkTime != null) {
                        long time_hour = trkTime / (60 * 60 * 1000);
                        long time_min = (trkTime % (60 * 60 * 1000)) / (60 * 1000);
                        String summaryFormat = mContext.getResources().getString(R.string.format_time);
                        summaryText += String.format(summaryFormat, time_hour, time_min) + "   ";
                    }
                    if (trkEle != null)
                        if (MapActivity.getUnits().equals("UNITS_METRIC")) {
                            String summaryFormat = mContext.getResources().getString(R.string.format_meter);
                            // Metres are truncated to a whole number before formatting.
                            summaryText += String.format(summaryFormat, (int) trkEle.doubleValue());
                        } else {
                            String summaryFormat = mContext.getResources().getString(R.string.format_feet);
                            summaryText += String.format(summaryFormat, GpsUtils.mToFt(trkEle.doubleValue()));
                        }
                    summary.setVisibility(View.VISIBLE);
                    summary.setText(summaryText);
                }

                //Links
                int iLink = 0;
                // Up to four links fill the four fixed rows in HashMap iteration order, which need
                // not follow the file; further links are not shown.
                for (Map.Entry<String, String> link : poi.links.entrySet()) {
                    if (iLink == 0) {
                        View linkline = mView.findViewById(R.id.bubble_linkline);
                        ViewGroup linklayout = (ViewGroup) mView.findViewById(R.id.bubble_linklayout);
                        TextView lintextView = (TextView) mView.findViewById(R.id.bubble_linktext);
                        setLink(linklayout, linkline, lintextView, poi, link);
                    } else if (iLink == 1) {
                        View linkline = mView.findViewById(R.id.bubble_linkline1);
                        ViewGroup linklayout = (ViewGroup) mView.findViewById(R.id.bubble_linklayout1);
                        TextView lintextView = (TextView) mView.findViewById(R.id.bubble_linktext1);
                        setLink(linklayout, linkline, lintextView, poi, link);
                    } else if (iLink == 2) {
                        View linkline = mView.findViewById(R.id.bubble_linkline2);
                        ViewGroup linklayout = (ViewGroup) mView.findViewById(R.id.bubble_linklayout2);
                        TextView lintextView = (TextView) mView.findViewById(R.id.bubble_linktext2);
                        setLink(linklayout, linkline, lintextView, poi, link);
                    } else if (iLink == 3) {
                        View linkline = mView.findViewById(R.id.bubble_linkline3);
                        ViewGroup linklayout = (ViewGroup) mView.findViewById(R.id.bubble_linklayout3);
                        TextView lintextView = (TextView) mView.findViewById(R.id.bubble_linktext3);
                        setLink(linklayout, linkline, lintextView, poi, link);
                    }
                    iLink++;
                }
            }
        }
    }

    /**
     * Display settings for one track, from its name and extensions. Every string defaults to empty
     * so callers can test isEmpty without null checks, and speedmax stays 0 when absent.
     */
    public static class TrkProperties {
        public String name;
        public int color;
        public boolean arrows;
        public String num;
        public String text;
        public String dist;
        public String ele;
        public float speedmax;
        public String time;
        public String profile;
        public String photo;
        public String gpxfile;
        public String folder;

        /**
         * A null colour picks LINE_COLORS by index: track 0 cyan, track 1 yellow, and every later
         * track yellow again.
         */
        public TrkProperties(int iTrks, Integer color) {
            if (color == null) {
                if (iTrks < LINE_COLORS.length)
                    this.color = LINE_COLORS[iTrks];
                else
                    this.color = LINE_COLORS[LINE_COLORS.length - 1];
            } else
                this.color = color;
            arrows = true;
            num = "";
            name = "";
            text = "";
            dist = "";
            ele = "";
            time = "";
            profile = "";
            photo = "";
            gpxfile = "";
            folder = "";
        }
    }

    /**
     * One point of interest, either a track point or a wpt, with its texts, links and extension
     * fields. dist is metres along its track, time is elapsed milliseconds since the track's first
     * timestamp, and ele is cumulative climb; all three are null for waypoints. trk, trkseg and
     * trkpt are indices and are -1 for waypoints.
     */
    public static class TrkPoi {
        public double lat;
        public double lon;
        public String name = "";
        public String type = "";
        public String cmt = "";
        public String desc = "";
        /**
         * Keyed by href with the link text as value; a repeated href keeps the last text.
         */
        public Map<String, String> links = new HashMap<String, String>();
        public Integer dist;
        public Long time;
        public Double ele;
        public String num = "";
        public String title = "";
        public String text = "";
        public String photoPath = "";
        public String photo = "";
        /**
         * Not filled by parsing; when other code sets it, the bubble shows it in place of any
         * photo file.
         */
        public Bitmap bitmap;
        public int trk = -1;
        public int trkseg = -1;
        public int trkpt = -1;

        /**
         * Leaves every field at its default, for code that fills a POI by hand.
         */
        public TrkPoi() {
        }

        /**
         * isLast marks the last point of its segment, and iTrkpts is -1 for waypoints.
         */
        public TrkPoi(Element trkpt, Integer dist, Long time, Double ele, int iTrks, int iTrksegs, int iTrkpts, boolean isLast) {
            this();
            NodeList names = trkpt.getElementsByTagName("name");
            NodeList links = trkpt.getElementsByTagName("link");
            if (names.getLength() > 0)
                this.name = names.item(0).getTextContent();
            // An unnamed point without links becomes START at index 0 or FINISH when last in its
            // segment; waypoints pass -1 and false, so they stay unnamed.
            if (name.isEmpty() && links.getLength() == 0) 
                if (iTrkpts == 0)
                    this.name = "START";
                else if (isLast)
                    this.name = "FINISH";
            NodeList types = trkpt.getElementsByTagName("type");
            if (types.getLength() > 0)
                this.type = types.item(0).getTextContent();
            this.lat = Double.parseDouble(trkpt.getAttributes().getNamedItem("lat").getTextContent().replace(',', '.'));
            this.lon = Double.parseDouble(trkpt.getAttributes().getNamedItem("lon").getTextContent().replace(',', '.'));
            NodeList cmts = trkpt.getElementsByTagName("cmt");
            // A | in cmt or desc becomes a line break in the bubble.
            if (cmts.getLength() > 0)
                this.cmt = cmts.item(0).getTextContent().replaceAll("\\|", "\n");
            NodeList descs = trkpt.getElementsByTagName("desc");
            if (descs.getLength() > 0)
                this.desc = descs.item(0).getTextContent().replaceAll("\\|", "\n");
            if (links.getLength() > 0) {
                this.links = new HashMap<String, String>();
                for (int iLinks = 0; iLinks < links.getLength(); iLinks++) {
                    // The link text defaults to the href when the link has no text child.
                    String href = links.item(iLinks).getAttributes().getNamedItem("href").getTextContent();
                    String text = href;
                    NodeList texts = ((Element) links.item(iLinks)).getElementsByTagName("text");
                    if (texts.getLength() > 0)
                        text = texts.item(0).getTextContent();
                    this.links.put(href, text);
                }
            }
            // Only the first extensions element under the point is read.
            NodeList extensionsList = trkpt.getElementsByTagName("extensions");
            if (extensionsList.getLength() > 0) {
                NodeList nums = ((Element) extensionsList.item(0)).getElementsByTagName("num");
                if (nums.getLength() > 0)
                    this.num = nums.item(0).getTextContent();
                NodeList titles = ((Element) extensionsList.item(0)).getElementsByTagName("title");
                if (titles.getLength() > 0)
                    this.title = titles.item(0).getTextContent();
                NodeList texts = ((Element) extensionsList.item(0)).getElementsByTagName("text");
                if (texts.getLength() > 0)
                    this.text = texts.item(0).getTextContent();
                NodeList path = ((Element) extensionsList.item(0)).getElementsByTagName("photo-path");
                if (path.getLength() > 0)
                    this.photoPath = path.item(0).getTextContent();
                NodeList photos = ((Element) extensionsList.item(0)).getElementsByTagName("photo");
                if (photos.getLength() > 0)
                    this.photo = photos.item(0).getTextContent();
            }
            this.dist = dist;
            this.time = time;
            this.ele = ele;
            this.trk = iTrks;
            this.trkseg = iTrksegs;
            this.trkpt = iTrkpts;
        }

        /**
         * True for a named waypoint with no distance, time, photo, cmt, desc or links; drawGpx
         * gives such a POI a plain titled marker without MarkerWindow.
         */
        public boolean isOnlyName() {
            return !name.isEmpty() && trk == -1 && dist == null && time == null && photo.isEmpty() && cmt.isEmpty() &&
                    desc.isEmpty() && links.size() == 0;
        }
    }

    /**
     * GeoPoint that also carries an arrow flag, the distance along its track in metres and, as set
     * by parseGpx, an absolute timestamp in epoch milliseconds.
     */
    public static class TrkGeoPoint extends GeoPoint {
        private static final long serialVersionUID = 1L;
        private boolean mIsArrowPoint;
        private int mDistance;
        private long mTime;

        public TrkGeoPoint(GeoPoint gp) {
            super(gp);
        }

        /**
         * Builds the point from a trkpt element; a missing or unparsable time leaves mTime at 0,
         * and each call creates its own GMT formatter.
         */
        public TrkGeoPoint(Element trkpt) {
            super(Double.parseDouble(trkpt.getAttributes().getNamedItem("lat").getTextContent().replace(',', '.')),
                    Double.parseDouble(trkpt.getAttributes().getNamedItem("lon").getTextContent().replace(',', '.')));
            NodeList eles = trkpt.getElementsByTagName("ele");
            if (eles.getLength() > 0)
                setAltitude(Double.valueOf(eles.item(0).getTextContent()));
            NodeList times = trkpt.getElementsByTagName("time");
            if (times.getLength() > 0) {
                String time_string = times.item(0).getTextContent();
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    mTime = sdf.parse(time_string).getTime();
                } catch (ParseException pe) {
                }
            }
        }

        public TrkGeoPoint(double latitude, double longitude) {
            super(latitude, longitude);
        }

        /**
         * parseGpx sets this only on points that have a following point in the track list.
         */
        public void setIsArrowPoint() {
            mIsArrowPoint = true;
        }

        public boolean isArrowPoint() {
            return mIsArrowPoint;
        }

        public void setDistance(int distance) {
            mDistance = distance;
        }

        public int getDistance() {
            return mDistance;
        }

        public void setTime(long time) {
            mTime = time;
        }

        public long getTime() {
            return mTime;
        }
    }
}
