// Stand-in for OSMBonusPack's POI (served by no registry here), written from its caller
// GpxProvider: only the fields it reads.
package org.osmdroid.bonuspack.location;

import android.graphics.Bitmap;

import org.osmdroid.util.GeoPoint;

/** One point of interest found by a POI provider. */
public class POI {
    public GeoPoint mLocation;
    /** Kind of the POI (Nominatim) or its title (GeoNames). */
    public String mType;
    public String mDescription;
    /** URL of the thumbnail image, if the service gave one. */
    public String mThumbnailPath;
    /** The thumbnail itself, fetched from mThumbnailPath; null without one. */
    public Bitmap mThumbnail;
    public String mUrl;
}
