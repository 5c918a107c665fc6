// Stand-in for OSMBonusPack's RoadNode (served by no registry here), written from its caller
// GpxProvider: one step of a road.
package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

public class RoadNode {
    /** Where the step starts. */
    public GeoPoint mLocation;
    /** What to do there, e.g. "Turn left onto Main Street". */
    public String mInstructions;
    /** Length of the step in km. */
    public double mLength;
    /** Duration of the step in seconds. */
    public double mDuration;
}
