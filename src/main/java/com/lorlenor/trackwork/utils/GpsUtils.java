/*
 * Static helpers that convert metres to imperial units, latitude and longitude to and from Web
 * Mercator tile indices or metres, and x/y/z tiles to quadtree keys. The functions are independent
 * and keep no state.
 */
package com.lorlenor.trackwork.utils;

public class GpsUtils {
	/* 10 km deltas in degrees */
	public static final float LAT_10KM = 0.09f, LON_10KM = 0.14f;
	public static final String UNITS_METRIC = "UNITS_METRIC";
	public static final String UNITS_IMPER = "UNITS_IMPER";
	/**
	 * The result is rounded to the nearest whole foot.
	 */
	public static int mToFt(double m){
		return (int) Math.round(m * 3.2808399);
	}
	/**
	 * Converts through kilometres; for example, 1000 m gives about 0.621 mi.
	 */
	public static float mToMi(int m){
		return m * 0.001f * 0.62137f;
	}
	/**
	 * Gives the west edge of tile column x; x = 1 at z = 1 gives 0 degrees.
	 */
	public static double xToLon(int x, int z) {
		return x / Math.pow(2.0, z) * 360.0 - 180;
	}
	/**
	 * Gives the north edge of tile row y; y = 0 is the top row, at about 85.05 degrees north.
	 */
	public static double yToLat(int y, int z) {
		double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}
	/**
	 * Floors to the column that contains lon; lon 0 at z = 1 gives column 1.
	 */
	public static int lonToX(double lon, int z) {
		return (int) (Math.floor((lon + 180) / 360 * (1 << z)));
	}
	public static int latToY(double lat, int z) {
		return (int) Math.floor(
				(1 - Math.log (Math.tan(Math.toRadians(lat)) + 1 /
				Math.cos (Math.toRadians(lat))) / Math.PI) / 2 * (1 << z));
	}
	public static double lonToMercator(double lon) {
		return 2.003750834E07 * lon / 180.0;
	}
	/**
	 * Latitude 0 gives 0, and the result grows without limit toward the poles.
	 */
	public static double latToMercator(double lat) {
		return 2.003750834E07 * Math.log( (1 + Math.sin(Math.toRadians(lat))) / (1 - Math.sin(Math.toRadians(lat)))) / 2 / Math.PI;
	}
	/**
	 * Flips the row so that counting starts at the bottom; z = 3 and y = 2 give 5.
	 */
	public static int yGoogleToTms(int y, int z) {
		return (int) (Math.pow(2, z) - y - 1);
	}
	public static double radToDeg(double radians) {
		return (radians * (180.0 / Math.PI));
	}
	public static double degToRad(double degrees) {
		return (degrees * (Math.PI / 180.0));
	}
	//-------------------------------------------------------------------------
	/* Reversed quad-tree node number generator */
	// Starting of zero, increasing to right, NW, NE, SW, SE ...
	protected static final char[] NUM_CHAR = { '0', '1', '2', '3' };
	/**
	 * Each step takes the low bit of x and of y, writes that digit from the end of the string,
	 * then shifts both right; for example, x = 3, y = 5 and z = 3 give "213".
	 */
	public static String encodeQuadTree(int x, int y, int z) {
		char[] tileNum = new char[z];
		for (int i = z - 1; i >= 0; --i) {
			final int num = (x % 2) | ((y % 2) << 1); // Reversed bit-interleaving
			tileNum[i] = NUM_CHAR[num];
			x >>= 1;
			y >>= 1;
		}
		return new String(tileNum);
	}
}
