package com.lorlenor.trackwork.utils;

import org.osmdroid.tileprovider.MapTile;

/**
 * Makes the online tile source of a map type from R.array.prefer_maptype_values. An empty or
 * unknown type gives the default source, OpenStreetMap.
 */
public class OnlineTileSourceFactory {

	/**
	 * Tiles addressed as <base url><zoom>/<x>/<y>.<format>, the scheme of both map types.
	 */
	private static class XYTileSource extends BaseTileSource {
		public XYTileSource(String name, String cachePath, int minZoom, int maxZoom,
				String imageFormat, String... baseUrl) {
			super(name, cachePath, minZoom, maxZoom, 48.15, 17.11, 12, imageFormat, 256, baseUrl);
		}

		@Override
		protected String getTileURLString(MapTile tile) {
			return getBaseUrl() + tile.getZoomLevel() + "/" + tile.getX() + "/" + tile.getY() + "." + mImageFormat;
		}
	}

	public BaseTileSource getOnlineTileSource(String mapType, String cachePath) {
		if (mapType.equals("OPENTOPO")) {
			return new XYTileSource("OpenTopoMap", cachePath, 0, 17, "png",
					"https://a.tile.opentopomap.org/", "https://b.tile.opentopomap.org/",
					"https://c.tile.opentopomap.org/");
		}
		return new XYTileSource("Mapnik", cachePath, 0, 19, "png",
				"https://a.tile.openstreetmap.org/", "https://b.tile.openstreetmap.org/",
				"https://c.tile.openstreetmap.org/");
	}
}
