/*
 * Records GPS positions into a GPX file on disk and keeps running totals for the track.
 * createTrack writes a new document with one trk, its extensions and an empty trkseg. addTrkPoint
 * and addTrackPoint then reopen that file, append to it and write it back whole, each holding a
 * lock on the class. startTracking creates the file and asks the LocationManager to send GPS fixes
 * to TrackingService through a PendingIntent, which stopTracking cancels. saveTrack instead writes
 * an in-memory point list with its POIs into a file that createTrack must have made first.
 */
package com.lorlenor.trackwork.tools;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.tools.GpxViewer.TrkGeoPoint;
import com.lorlenor.trackwork.tools.GpxViewer.TrkPoi;
import com.lorlenor.trackwork.tools.GpxViewer.TrkProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.SAXException;

/**
 * The GPX file holds the lasting state: totals are read back from it on every append, so separate
 * instances writing to the same path continue one another's track.
 */
public class GpxRecorder {

    private static final String LOG_TAG = "GpxRecorder";

    /**
     * Colour of the single TrkProperties that startTracking builds; createTrack writes it as eight
     * hex digits of the ARGB int, so Color.RED becomes "#FFFF0000".
     */
    private static final int LINE_COLOR = Color.RED;

    /**
     * Points per segment, shared with the caller rather than copied; saveTrack writes only the
     * first list.
     */
    private List<List<TrkGeoPoint>> mTrkGeoPoints;
    /**
     * Only element 0 is ever read, by createTrack; startTracking replaces the whole list.
     */
    private List<TrkProperties> mTrkProperties;
    /**
     * Null when the constructor got no POIs; otherwise a sorted copy that saveTrack empties as it
     * writes.
     */
    private List<TrkPoi> mTrkPois;

    /**
     * First point in the file, parsed back from the document by addTrkPoint once the file holds at
     * least two points.
     */
    private TrkGeoPoint mTrkGeoPointStart;
    /**
     * The point written just before the newest one; every delta getter measures against it.
     */
    private TrkGeoPoint mTrkGeoPointPrev;
    /**
     * The newest point; stays null until a second point is added, which is why the delta getters
     * fall back to 0.
     */
    private TrkGeoPoint mTrkGeoPoint;
    /**
     * Running sum of distanceTo steps, written as an integer into the dist extension.
     */
    private int mDistance;
    /**
     * Total climb: only positive altitude changes are added, descents are ignored.
     */
    private double mElevation;
    /**
     * Highest distance-per-second seen between two consecutive points.
     */
    private float mMaxSpeed;
    private SimpleDateFormat mDateFormat;
    private Context mContext;

    private LocationManager mLocationManager;

    /**
     * Speed of the last fix read by addCurrentLocation, as reported by Location.
     */
    private float mSpeed;
    /**
     * Altitude of the last fix plus the caller's correction, the same value stored in the new
     * point.
     */
    private double mAltitude;

    /**
     * Used before saveTrack: the point lists and properties are kept as given and only the POIs
     * are copied and reordered.
     */
    public GpxRecorder(Context context, List<List<TrkGeoPoint>> trkGeoPoints, List<TrkProperties> trkProperties,
                       List<TrkPoi> trkPois) {

        this(context);
        mTrkGeoPoints = trkGeoPoints;
        mTrkProperties = trkProperties;
        if (trkPois != null) {
            // A copy in trkpt order, because saveTrack removes POIs from the front of this list as
            // it writes them.
            mTrkPois = new ArrayList<>(trkPois);
            // Collections.sort is stable, so POIs sharing a trkpt index keep their input order and
            // are written to that point in that order.
            Collections.sort(mTrkPois, new Comparator<TrkPoi>() {
                @Override
                public int compare(TrkPoi poi1, TrkPoi poi2) {
                    // Integer.compare avoids the overflow that subtracting two far-apart ints
                    // could cause.
                    return Integer.compare(poi1.trkpt, poi2.trkpt);
                }
            });
        }
    }

    public GpxRecorder(Context context) {

        mContext = context;

        // Acquire a reference to the system Location Manager
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // A null manager is only logged; startTracking, stopTracking and addCurrentLocation then
        // return early without doing anything.
        if (mLocationManager == null) {
            Log.e(LOG_TAG, "LocationManager is null.");
        }

        // Date format
        // Locale.US keeps ASCII digits, as GPX times need, on any device locale.
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // UTC makes the literal 'Z' suffix in the pattern true, so a stored time reads like
        // 2015-01-02T03:04:05Z whatever the device zone.
        mDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Parses the whole file into memory; the finally block closes the stream even when parsing
     * throws.
     */
    private Document openXml(String gpxFile) throws IOException, SAXException, ParserConfigurationException, TransformerException {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        FileInputStream gpxInput = null;
        try {
            gpxInput = new FileInputStream(gpxFile);
            return docBuilder.parse(gpxInput);
        } finally {
            if (gpxInput != null) {
                gpxInput.close();
            }
        }
    }

    /**
     * Serialises the whole document over the file, so every append rewrites all earlier points and
     * the cost grows with the track length.
     */
    private void closeXml(String gpxFile, Document doc) throws TransformerException {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // Xalan-specific property that sets the indent to two spaces; INDENT alone does not fix a
        // width.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(new File(gpxFile));
        transformer.transform(source, result);
    }

    /**
     * Writes the POI fields as children of the given trkpt itself, not as a separate wpt element.
     */
    private void writeTrkPoi(Document doc, TrkPoi poi, Element trkptElement) {
        Element element;
        element = doc.createElement("name");
        element.setTextContent(poi.name);
        trkptElement.appendChild(element);
        element = doc.createElement("type");
        element.setTextContent(poi.type);
        trkptElement.appendChild(element);
        element = doc.createElement("cmt");
        element.setTextContent(poi.cmt);
        trkptElement.appendChild(element);
        element = doc.createElement("desc");
        element.setTextContent(poi.desc);
        trkptElement.appendChild(element);

        // One link element per map entry, with the key as href and the value as its text child.
        for (Map.Entry<String, String> e : poi.links.entrySet()) {
            element = doc.createElement("link");
            element.setAttribute("href", e.getKey());
            Element textElement = doc.createElement("text");
            textElement.setTextContent(e.getValue());
            element.appendChild(textElement);
            trkptElement.appendChild(element);
        }

        // Only a non-empty title, text or photo creates the extensions block; num and photo-path
        // alone are never written.
        if (!poi.title.isEmpty() || !poi.text.isEmpty() || !poi.photo.isEmpty()) {
            Element extElement = doc.createElement("extensions");
            element = doc.createElement("num");
            element.setTextContent(poi.num);
            extElement.appendChild(element);
            element = doc.createElement("title");
            element.setTextContent(poi.title);
            extElement.appendChild(element);
            element = doc.createElement("text");
            element.setTextContent(poi.text);
            extElement.appendChild(element);
            element = doc.createElement("photo-path");
            element.setTextContent(poi.photoPath);
            extElement.appendChild(element);
            element = doc.createElement("photo");
            element.setTextContent(poi.photo);
            extElement.appendChild(element);
            trkptElement.appendChild(extElement);
        }
    }

    public double getAltitude() {
        return mAltitude;
    }

    public float getSpeed() {
        return mSpeed;
    }

    public int getDistance() {
        return mDistance;
    }

    public double getElevation() {
        return mElevation;
    }

    /**
     * Milliseconds from the first point in the file to the newest, since point times come from
     * System.currentTimeMillis.
     */
    public long getTotalTime() {
        return  mTrkGeoPoint == null ? 0 : (mTrkGeoPoint.getTime() - mTrkGeoPointStart.getTime());
    }

    public long getDeltaTime() {
        return  mTrkGeoPoint == null ? 0 : (mTrkGeoPoint.getTime() - mTrkGeoPointPrev.getTime());
    }

    /**
     * Recomputes the last step with distanceTo, the same value addTrkPoint added to the total.
     */
    public int getDeltaDistance() {
        return  mTrkGeoPoint == null ? 0 : (mTrkGeoPoint.distanceTo(mTrkGeoPointPrev));
    }

    public float getMaxSpeed() {
        return  mMaxSpeed;
    }

    /**
     * Altitude change of the last step, negative when descending, unlike the climb total, which
     * only grows.
     */
    public double getDeltaAltitude() {
        return  mTrkGeoPoint == null ? 0 : (mTrkGeoPoint.getAltitude() - mTrkGeoPointPrev.getAltitude());
    }

    /**
     * Returns false with no file touched when there is no LocationManager; otherwise gpxFile is
     * overwritten with an empty track before updates are requested.
     */
    public boolean startTracking(String gpxFile, double altCorrect) throws ParserConfigurationException, TransformerException {

        if (mLocationManager == null) {
            return false;
        }

        // Create track
        mTrkProperties = new ArrayList<>();
        // A fresh property list, so a track started here always has a name and extensions for
        // addTrkPoint to update.
        mTrkProperties.add(new TrkProperties(0, LINE_COLOR));
        createTrack(gpxFile);

        // Subscribe to location updates
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Preferences store these values as strings, keyed by resource strings.
        String trackIntervalPrefer = mContext.getResources().getString(R.string.prefer_tracking_interval);
        long trackInterval = Long.valueOf(mContext.getResources().getString(R.string.prefer_tracking_interval_default));
        try {
            // A missing preference parses "" and throws, so the resource default stays; a stored
            // "5" gives 5 seconds.
            trackInterval = Long.valueOf(sharedPrefs.getString(trackIntervalPrefer, ""));
        } catch (NumberFormatException ignored) {
            //nop
        }

        String trackDistPrefer = mContext.getResources().getString(R.string.prefer_tracking_dist);
        // Minimum move in metres between updates, with the same fallback to the resource default.
        float trackDist = Float.valueOf(mContext.getResources().getString(R.string.prefer_tracking_dist_default));
        try {
            trackDist = Float.valueOf(sharedPrefs.getString(trackDistPrefer, ""));
        } catch (NumberFormatException ignored) {
            //nop
        }

        // The extras tell the service which file to append to and what altitude correction to
        // apply.
        Intent serviceIntent = new Intent(mContext, TrackingService.class);
        serviceIntent.putExtra("EXTRA_GPX_FILE", gpxFile);
        serviceIntent.putExtra("EXTRA_ALT_CORRECT", altCorrect);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing PendingIntent for this
        // service and replaces its extras with the new file and correction.
        PendingIntent pendingIntent =  PendingIntent.getService(mContext, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            // Seconds are turned into the milliseconds the API expects: 5 becomes 5000.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    trackInterval * 1000, trackDist, pendingIntent);
        } catch (SecurityException ex) {
            // The empty track file created above is left in place when permission is refused.
            Log.e(LOG_TAG, "Location not permitted.");
            return false;
        }

        Log.d(LOG_TAG, "startTracking() gpxFile: " + gpxFile + " altCorrect: " + altCorrect);
        return true;
    }

    public void stopTracking() {

        if (mLocationManager == null) {
            return;
        }

        // Remove the location updates previously requested
        Intent serviceIntent = new Intent(mContext, TrackingService.class);
        // PendingIntent matching ignores extras, so an Intent with the same component and request
        // code finds the one registered by startTracking.
        PendingIntent pendingIntent =  PendingIntent.getService(mContext, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mLocationManager.removeUpdates(pendingIntent);

        Log.d(LOG_TAG, "stopTracking()");
     }

    public void addCurrentLocation(String gpxFile, double altCorrect) throws IOException, SAXException,
            ParserConfigurationException, TransformerException {
        if (mLocationManager == null) {
            return;
        }

        Location location;
        try {
            // Uses the last cached GPS fix without waiting for a new one, so repeated calls can
            // store the same position twice.
            location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException ex) {
            Log.e(LOG_TAG, "Location not permitted.");
            return;
        }
        if (location == null) {
            Log.e(LOG_TAG, "Location is null.");
            return;
        }
            // Example: a fix altitude of 120.4 with a correction of -3.0 gives 117.4, which
            // addTrkPoint stores as "117".
            mAltitude = location.getAltitude() + altCorrect;
            mSpeed = location.getSpeed();

        TrkGeoPoint tgp = new TrkGeoPoint(location.getLatitude(), location.getLongitude());
        tgp.setAltitude(mAltitude);
        // The point gets the current clock time, not the time of the fix.
        tgp.setTime(System.currentTimeMillis());
        addTrkPoint(tgp, gpxFile);

        Log.d(LOG_TAG, "addCurrentLocation() gpxFile: " + gpxFile + " altCorrect: " + altCorrect);
    }

    /**
     * Always replaces the file; returns this so that saveTrack can be chained after it.
     */
    public GpxRecorder createTrack(String gpxFile)
            throws ParserConfigurationException, TransformerException {

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        // gpx
        Document doc = docBuilder.newDocument();
        Element gpxElement = doc.createElement("gpx");
        doc.appendChild(gpxElement);

        // Exactly one of these two branches runs: apps whose name starts with the prefix get the
        // GPX 1.1 namespace, all others get the stylesheet instruction.
        if (!mContext.getResources().getString(R.string.app_name).startsWith("WorldMaps")) {
            ProcessingInstruction instr = doc.createProcessingInstruction("xml-stylesheet",
                    "type=\"text/xsl\" href=\"/xsl/trail_gpx.xsl\"");
            // Inserted before the root so the processing instruction precedes gpx in the output.
            doc.insertBefore(instr, gpxElement);
        }
        if (mContext.getResources().getString(R.string.app_name).startsWith("WorldMaps")) {
            gpxElement.setAttribute("xmlns", "http://www.topografix.com/GPX/1/1");
        }
        gpxElement.setAttribute("creator", mContext.getResources().getString(R.string.app_name));

        // trk
        Element trkElement = doc.createElement("trk");
        gpxElement.appendChild(trkElement);

        // name
        // extensions (color, arrows, num, text, dist, ele, speedmax, time, profile, photo, gpxfile, folder)
        if (mTrkProperties != null && mTrkProperties.size() > 0) {
            // addTrkPoint later reads and rewrites dist, ele and speedmax inside this extensions
            // block, so their text must parse as numbers.
            Element element;
            element = doc.createElement("name");
            element.setTextContent(mTrkProperties.get(0).name);
            trkElement.appendChild(element);
            Element extElement = doc.createElement("extensions");
            element = doc.createElement("color");
            String color = String.format("#%08X", mTrkProperties.get(0).color);
            element.setTextContent(color);
            extElement.appendChild(element);
            element = doc.createElement("arrows");
            if (mTrkProperties.get(0).arrows) {
                element.setTextContent("true");
            } else {
                element.setTextContent("false");
            }
            extElement.appendChild(element);
            element = doc.createElement("num");
            element.setTextContent(mTrkProperties.get(0).num);
            extElement.appendChild(element);
            element = doc.createElement("text");
            element.setTextContent(mTrkProperties.get(0).text);
            extElement.appendChild(element);
            element = doc.createElement("dist");
            element.setTextContent(mTrkProperties.get(0).dist);
            extElement.appendChild(element);
            element = doc.createElement("ele");
            element.setTextContent(mTrkProperties.get(0).ele);
            extElement.appendChild(element);
            element = doc.createElement("speedmax");
            // Stored as text so addTrkPoint can parse it back with Float.valueOf.
            element.setTextContent(String.valueOf(mTrkProperties.get(0).speedmax));
            extElement.appendChild(element);
            element = doc.createElement("time");
            element.setTextContent(mTrkProperties.get(0).time);
            extElement.appendChild(element);
            element = doc.createElement("profile");
            element.setTextContent(mTrkProperties.get(0).profile);
            extElement.appendChild(element);
            element = doc.createElement("photo");
            element.setTextContent(mTrkProperties.get(0).photo);
            extElement.appendChild(element);
            element = doc.createElement("gpxfile");
            element.setTextContent(mTrkProperties.get(0).gpxfile);
            extElement.appendChild(element);
            element = doc.createElement("folder");
            element.setTextContent(mTrkProperties.get(0).folder);
            extElement.appendChild(element);
            trkElement.appendChild(extElement);
        }

        // trkseg
        Element trksegElement = doc.createElement("trkseg");
        // Left empty here; both append methods look up the first trkseg and add points to it.
        trkElement.appendChild(trksegElement);

        closeXml(gpxFile, doc);
        return this;
    }

    // trkpt
    public void addTrkPoint(TrkGeoPoint trkGeoPoint, String gpxFile) throws IOException, SAXException,
            ParserConfigurationException, TransformerException {
        // Thread safe
        synchronized (GpxRecorder.class) {

            // Read, change and write the file while holding the class lock, so two callers in this
            // process cannot interleave and lose a point.
            Document doc = openXml(gpxFile);
            Element gpxElement = doc.getDocumentElement();
            NodeList nodes = gpxElement.getElementsByTagName("trkseg");
            Element trksegElement = (Element) nodes.item(0);
                Element trkptElement;
                Element element;
                trkptElement = doc.createElement("trkpt");
                // Locale.US forces a decimal point on any device; five decimals round 48.1234567
                // to "48.12346".
                trkptElement.setAttribute("lat", String.format(Locale.US, "%.5f", trkGeoPoint.getLatitude()));
                trkptElement.setAttribute("lon", String.format(Locale.US, "%.5f", trkGeoPoint.getLongitude()));
                trksegElement.appendChild(trkptElement);
                element = doc.createElement("ele");
                // The int cast truncates toward zero: 117.9 becomes "117" and -0.5 becomes "0".
                element.setTextContent(String.valueOf((int)trkGeoPoint.getAltitude()));
                trkptElement.appendChild(element);
                element = doc.createElement("time");
                Date date = new Date(trkGeoPoint.getTime());
                element.setTextContent(mDateFormat.format(date));
                trkptElement.appendChild(element);

            // trk
            Element trkElement;
            nodes = gpxElement.getElementsByTagName("trk");
            trkElement = (Element) nodes.item(0);
            // createTrack appends the trk extensions before trkseg, so in document order the first
            // match is the track's own block, not a POI's.
            nodes = trkElement.getElementsByTagName("extensions");
            Element trkExtensionsElement = (Element) nodes.item(0);

            // Use DOM
            NodeList trkpts = trksegElement.getElementsByTagName("trkpt");

            // The trkpt list is read after the append above, so it already counts the new point.
            nodes = trkExtensionsElement.getElementsByTagName("dist");
            Element distElement = (Element) nodes.item(0);
            nodes = trkExtensionsElement.getElementsByTagName("ele");
            Element eleElement = (Element) nodes.item(0);
            nodes = trkExtensionsElement.getElementsByTagName("speedmax");
            Element speedmaxElement = (Element) nodes.item(0);

            // With only the new point there is nothing to measure, so the totals restart at zero
            // and the point fields keep their old values.
            if (trkpts.getLength() == 1) {
                mDistance = 0;
                mElevation = 0.0;
                mMaxSpeed = 0;
            } else {
                mTrkGeoPointStart = new TrkGeoPoint((Element) trkpts.item(0));
                // Index length-2 is the point before the one just appended, at length-1.
                mTrkGeoPointPrev = new TrkGeoPoint((Element) trkpts.item(trkpts.getLength() - 2));
                mTrkGeoPoint = trkGeoPoint;

                // Totals resume from the file, so they carry over between instances and restarts.
                mDistance = Integer.valueOf(distElement.getTextContent());
                mElevation = Double.valueOf(eleElement.getTextContent());
                mMaxSpeed = Float.valueOf(speedmaxElement.getTextContent());

                int deltaDist = mTrkGeoPoint.distanceTo(mTrkGeoPointPrev);
                mDistance += deltaDist;

                double deltaAltit = mTrkGeoPoint.getAltitude() - mTrkGeoPointPrev.getAltitude();
                // Example: altitudes 100, 105, 102 add 5 and then nothing, giving a climb of 5.
                if (deltaAltit > 0) {
                    mElevation += deltaAltit;
                }

                long deltaTime = mTrkGeoPoint.getTime() - mTrkGeoPointPrev.getTime();
                // Milliseconds are scaled to seconds: 30 units in 10000 ms gives 3.0 per second.
                float speed = deltaDist / (deltaTime * 0.001f);
                if (speed > mMaxSpeed) {
                    mMaxSpeed = speed;
                }
            }

            distElement.setTextContent(String.valueOf(mDistance));
            // Stored as a whole number, so the next call resumes from the truncated value.
            eleElement.setTextContent(String.valueOf((int)mElevation));
            speedmaxElement.setTextContent(String.valueOf(mMaxSpeed));

            closeXml(gpxFile, doc);
        }
    }

    // wpt
    public void addTrackPoint(TrkPoi poi, String gpxFile) throws IOException, SAXException,
            ParserConfigurationException, TransformerException {

        // Thread safe
        synchronized (GpxRecorder.class) {

            // Attaches the POI to the latest recorded point under the same lock as addTrkPoint.
            Document doc = openXml(gpxFile);

            // trk/trkseg/trkpt (add)
            Element gpxElement = doc.getDocumentElement();
            NodeList nodes = gpxElement.getElementsByTagName("trkseg");
            Element trksegElement = (Element) nodes.item(0);
            NodeList trkpts = trksegElement.getElementsByTagName("trkpt");
            // With no points yet the POI is dropped and the file is rewritten unchanged.
            if (trkpts.getLength() > 0) {
                Element lastTrkptElement = (Element)trkpts.item(trkpts.getLength() - 1);
                writeTrkPoi(doc, poi, lastTrkptElement);
            }

            closeXml(gpxFile, doc);
        }
    }

    // trkpt/wpt
    public void saveTrack(String gpxFile) throws IOException, SAXException,
            ParserConfigurationException, TransformerException {

        // Not locked like the append methods; new points go after any trkpts already in the file,
        // and the dist, ele and speedmax totals are left as they are.
        Document doc = openXml(gpxFile);

        Element gpxElement = doc.getDocumentElement();
        NodeList nodes = gpxElement.getElementsByTagName("trkseg");
        Element trksegElement = (Element) nodes.item(0);

        // Example: with POIs at indices 0, 0 and 2, point 0 gets two POIs, point 2 gets one, and
        // points 1 and 3 get none.
        for (int iTrkGeoPoints = 0; iTrkGeoPoints < mTrkGeoPoints.get(0).size(); iTrkGeoPoints += 1) {
            TrkGeoPoint tgp = mTrkGeoPoints.get(0).get(iTrkGeoPoints);

            /**
             * GeoPoint
             */
            Element trkptElement;
            Element element;
            trkptElement = doc.createElement("trkpt");
            // Same rounding and truncation as addTrkPoint, so saved and recorded points look
            // alike.
            trkptElement.setAttribute("lat", String.format(Locale.US, "%.5f", tgp.getLatitude()));
            trkptElement.setAttribute("lon", String.format(Locale.US, "%.5f", tgp.getLongitude()));
            trksegElement.appendChild(trkptElement);
            element = doc.createElement("ele");
            element.setTextContent(String.valueOf((int)tgp.getAltitude()));
            trkptElement.appendChild(element);
            element = doc.createElement("time");
            Date date = new Date(tgp.getTime());
            element.setTextContent(mDateFormat.format(date));
            trkptElement.appendChild(element);

            // POIs are sorted by ascending trkpt index. Only the head is checked, so a point takes
            // every POI of its index, and a POI whose index was passed is never written. A
            // second call writes no POIs because the list has been consumed.
            while (mTrkPois != null && mTrkPois.size() > 0 && iTrkGeoPoints == mTrkPois.get(0).trkpt) {
                writeTrkPoi(doc, mTrkPois.get(0), trkptElement);
                // Removing the head lets the next loop pass test the next POI against the same
                // index.
                mTrkPois.remove(0);
            }
        }

        closeXml(gpxFile, doc);
    }
}
