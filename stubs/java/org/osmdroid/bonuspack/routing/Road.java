// Stand-in for OSMBonusPack's Road (served by no registry here), written from its caller
// GpxProvider: a route's points, steps, length and duration.
package org.osmdroid.bonuspack.routing;

import android.content.Context;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.Locale;

public class Road {
    /** The steps, first one at the start. */
    public ArrayList<RoadNode> mNodes = new ArrayList<RoadNode>();
    /** The route's shape, drawn by RoadManager.buildRoadOverlay. */
    public ArrayList<GeoPoint> mRoute = new ArrayList<GeoPoint>();
    /** Total length in km. */
    public double mLength;
    /** Total duration in seconds. */
    public double mDuration;

    /** E.g. "12.3 km, 1 h 05 min" or "350 m, 4 min". The context is not needed (may be null). */
    public static String getLengthDurationText(Context context, double lengthKm, double durationSec) {
        String length = lengthKm >= 1.0
                ? String.format(Locale.US, "%.1f km", lengthKm)
                : String.format(Locale.US, "%d m", Math.round(lengthKm * 1000));
        long minutes = Math.round(durationSec / 60.0);
        String duration = minutes >= 60
                ? String.format(Locale.US, "%d h %02d min", minutes / 60, minutes % 60)
                : String.format(Locale.US, "%d min", minutes);
        return length + ", " + duration;
    }
}
