/*
 * Serves map tiles to osmdroid both as a tile source and as an archive file, building each tile
 * from images that are downloaded or supplied locally. getInputStream(tileSource, tile, compress)
 * is the entry point. It can swap the requested tile for a coarser ancestor, then either returns
 * the raw bytes of a single image or draws the base and overlay images onto a canvas, crops and
 * upscales for magnification, and re-encodes the result as JPEG. Downloads go through
 * downloadCachedByteArray, which checks a per-tile file cache under mCachePath before fetching
 * over HTTP and writes fresh downloads back. Subclasses supply URLs, headers and offline streams
 * by overriding the protected hooks, which return null here, and I/O failures are logged and come
 * back as a null stream.
 */
package com.lorlenor.trackwork.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.ReusableBitmapDrawable;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public class BaseTileSource implements ITileSource, IArchiveFile {
	/**
	 * Used only when a tile is re-encoded after composition or magnification; JPEG has no alpha,
	 * which is why the canvas is filled white before drawing.
	 */
	public static final int COMPRESS_QUALITY = 70;
	public static final Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
	private String mName, mCachePath;
	protected String mImageFormat;
	protected int mMinZoom, mMaxZoom;
	/**
	 * mMagnific is how many zoom levels are borrowed from coarser tiles, and 0 turns magnification
	 * off; neither constructor sets it, so it stays 0 until setMagnific is called.
	 */
	private int mMagnific, mZoomImpl;
	private double mLatImpl, mLonImpl;
	protected int mImageSize = 256;

	/**
	 * Hosts that getBaseUrl chooses from; only the full constructor sets them.
	 */
	private String[] mBaseUrls;
	private HttpURLConnection mConnection;
	
	public BaseTileSource(String name) {
		mName = name;
	}

	/**
	 * cachePath is joined straight onto name when cache files are built, so it needs its own
	 * trailing separator; a null cachePath turns the file cache off.
	 */
	public BaseTileSource(String name, String cachePath, int minZoom, int maxZoom,
			double latImpl, double lonImpl, int zoomImpl, String imageFormat, int imageSize, String ... baseUrl) {
		mName = name;
		mCachePath = cachePath;
		mMinZoom = minZoom;
		mMaxZoom = maxZoom;
		mLatImpl = latImpl;
		mLonImpl = lonImpl;
		mZoomImpl = zoomImpl;
		mImageFormat = imageFormat;
		mImageSize = imageSize;
		mBaseUrls = baseUrl;
	}

	@Override
	public void init(File pFile) throws Exception {
	}

	/**
	 * Reads a whole cache file into memory; a missing or unreadable file gives null, which the
	 * caller treats as a cache miss and downloads instead.
	 */
	private byte[] loadByteArray(String path) {
		Log.d(toString(), "Loading byte array from cache: " + path);
		FileInputStream ifs = null;
		ByteArrayOutputStream baos = null;
		try {
			ifs = new FileInputStream(new File(path));
			baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int len; (len = ifs.read(buf)) != -1;) {
				baos.write(buf, 0, len);
			}
			return baos.toByteArray();
		} catch (IOException e) {
			Log.w(toString(), "Error getting tile form cache: " + path);
			return null;
		} finally {
			try {
				if (ifs != null) {
					ifs.close();
				}
				if (baos != null) {
					baos.close();
				}
			} catch (IOException e) { }
		}
	}

	/**
	 * Copies the buffer to the file in 1 KB chunks; errors are logged rather than thrown, so a
	 * failed write only leaves the tile uncached.
	 */
	private void saveByteArray(String path, byte[] buf) {
		Log.d(toString(), "Saving byte array to cache: " + path);
		ByteArrayInputStream iba = null;
		FileOutputStream ofs = null;
		try {
			iba = new ByteArrayInputStream(buf);
			ofs = new FileOutputStream(new File(path));
			byte[] buff = new byte[1024];
			for (int len; (len = iba.read(buff)) != -1;) {
				ofs.write(buff, 0, len);
			}
		} catch (IOException e) {
			Log.e(toString(), "Error saving tile to cache: " + path, e);
			// A part of a tile would be read back as the whole tile.
			new File(path).delete();
		} finally {
			try {
				if (iba != null) {
					iba.close();
				}
				if (ofs != null) {
					ofs.close();
				}
			} catch (IOException e) { }
		}
	}

	/**
	 * Adds every header from the getHeaders hook to the request; with the default null, nothing is
	 * added.
	 */
	private void addRequestProperties(HttpURLConnection connection) throws IOException {
		if (getHeaders() != null) {
			for (Map.Entry<String, String> e : getHeaders().entrySet()) {
				connection.addRequestProperty(e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * Fetches the URL with GET and returns the whole body. A missing resource
	 * (FileNotFoundException) or a cut-off stream (EOFException) gives null, which callers treat
	 * as no image; any other I/O error, including a non-200 status, is logged and rethrown.
	 */
	private byte[] downloadByteArray(String urlString) throws IOException {
		Log.d(toString(), "Downloading byte array from URL: " + urlString);
		InputStream in = null;
		ByteArrayOutputStream out = null;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(urlString);
			// Also kept in a field so that close() can disconnect the most recently opened
			// connection; the local one is this download's own, whatever other threads open.
			connection = (HttpURLConnection)url.openConnection();
			mConnection = connection;
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			addRequestProperties(connection);
			connection.connect();
			int responseCode = connection.getResponseCode();
			// This exception is caught by the IOException clause below, so it is logged there
			// before it propagates.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP error code: " + responseCode);
			}
			in = connection.getInputStream();
			out = new ByteArrayOutputStream();
			int len, size = 0;
			for (byte buf[]=new byte[1024]; (len=in.read(buf)) != -1;) {
				out.write(buf, 0, len);
				size += len;
			}
			Log.i(toString(), "Download byte array size: " + size);
			return out.toByteArray();
		} catch (FileNotFoundException e) {
			Log.w(toString(), "File not found: " + urlString, e);
			return null;
		} catch (EOFException e) {
			Log.w(toString(), "EOFException from URL: " + urlString, e);
			return null;
		} catch (IOException e) {
			Log.e(toString(), "HTTP connection failed to URL: " + urlString, e);
			throw e;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) { }
			// Runs on success and failure alike, so this download's connection is not left open.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Cache-first fetch. overLay tells the layers of one tile apart: 0 is the base image and i + 1
	 * is the overlay at index i. For example, with cache path "/c/" and name "osm", overlay 0 of
	 * tile 10/13/7 is stored at "/c/osm/10/13/7/tile_1". A null download is not cached, so it is
	 * tried again on the next request.
	 */
	private byte[] downloadCachedByteArray(MapTile tile, String urlString, int overLay) throws IOException {
		byte[] buf = null;
		String cachePath = null;
		if (mCachePath != null) {
			cachePath = mCachePath + mName + "/" + tile.getZoomLevel() + "/" + tile.getX() +
				"/" + tile.getY() + "/tile_" + overLay;
			buf = loadByteArray(cachePath);
			if (buf != null) {
				return buf;
			}
		}
		buf = downloadByteArray(urlString);
		if (buf == null) {
			return null;
		} else if (buf != null && cachePath != null) {
			// The z/x/y directories are made first because FileOutputStream does not create
			// missing parent directories.
			String dir = cachePath.substring(0, cachePath.lastIndexOf("/"));
			File file = new File(dir);
			if (!file.exists()) {
				file.mkdirs();
			}
			saveByteArray(cachePath, buf);
		}
		return buf;
	}

	/**
	 * A decode failure throws ProtocolException, which is an IOException, so getInputStream gives
	 * up on the whole tile rather than drawing part of it; a null download only skips this layer.
	 */
	private Bitmap downloadCachedBitmap(MapTile tile, String urlString, int overLay) throws IOException {
		byte[] buf = downloadCachedByteArray(tile, urlString, overLay);
		if (buf == null) {
			return null;
		} else {
			Bitmap bitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
			if (bitmap == null) {
				throw new ProtocolException("Decoding bitmap failed from URL: " + urlString);
			}
			return bitmap;
		}
	}
	
	/**
	 * Picks one of the configured base URLs at random on each call.
	 */
	protected String getBaseUrl() {
		Random r = new Random();
	    return mBaseUrls[r.nextInt(mBaseUrls.length)];
	}

	protected String getTileURLString(MapTile tile) throws IOException {
		// To re-implement this method
		return null;
	}
	
	/**
	 * Null means the tile has no overlays, which lets getInputStream take one of its unmodified
	 * single-image paths.
	 */
	protected String[] getTileOverlayURLStrings(MapTile tile) throws IOException {
		// To re-implement this method
		return null;
	}

	protected Map<String, String> getHeaders() throws IOException {
		// To re-implement this method
		return null;
	}

	/**
	 * Used in place of downloads when isOnlineTileSource returns false.
	 */
	protected InputStream getTileInputStream(MapTile tile) {
		// To re-implement this method
		return null;
	}
	
	/**
	 * Applies from the next tile request on, and raises getMaximumZoomLevel by the same amount.
	 */
	public void setMagnific(int magnific) {
		mMagnific = magnific;
	}

	/**
	 * The archive-file entry point never forces re-encoding.
	 */
	@Override
	public InputStream getInputStream(ITileSource tileSource, MapTile tile) {
		return getInputStream(tileSource, tile, false);
	}
	
	/**
	 * Native maximum, without the levels that magnification adds.
	 */
	public int getMaxNatZoom() {
		return mMaxZoom;
	}

	public double getLatImpl() {
		return mLatImpl;
	}

	public double getLonImpl() {
		return mLonImpl;
	}

	public int getZoomImpl() {
		return mZoomImpl;
	}
	
	public boolean isOnlineTileSource() {
		return true;
	}

	/**
	 * compress forces the composed JPEG path even when the raw downloaded bytes could be returned
	 * as they are.
	 */
	public InputStream getInputStream(ITileSource tileSource, MapTile _tile, boolean compress) {
		Log.d(toString(), "Getting tile: " + _tile.getZoomLevel() + "/" + _tile.getX() + "/" + _tile.getY());
		try {
			MapTile tile = _tile;
			// -1 marks no magnification; both -1 and 1 let the single-image branches below run.
			int mag = -1;
			if (mMagnific > 0) {
				// Example with mMagnific = 2, mMinZoom = 0 and requested tile 10/13/7: mag is 4
				// and the source is tile 8/3/1, from which one 64-pixel square is cut later.
				if (tile.getZoomLevel() - mMagnific >= mMinZoom) {
					mag = 2 << (mMagnific - 1);
					tile = new MapTile(tile.getZoomLevel() - mMagnific, tile.getX() / mag, tile.getY() / mag);
				} else {
					mag = 1 << (tile.getZoomLevel() - mMinZoom);
					tile = new MapTile(mMinZoom, tile.getX() / mag, tile.getY() / mag);
				}
			}
			
			// Fast path: one online image with no overlays is returned exactly as downloaded or
			// cached, without decoding.
			if (isOnlineTileSource() && !compress && mag <= 1 && getTileOverlayURLStrings(tile) == null) {
				byte[] buf = downloadCachedByteArray(tile, getTileURLString(tile), 0);
				return buf != null ? new ByteArrayInputStream(buf) : null;
			} else if (!isOnlineTileSource() && mag <= 1 && getTileOverlayURLStrings(tile) == null) {
				return getTileInputStream(tile);
			} else {
				Bitmap bitmap = Bitmap.createBitmap(mImageSize, mImageSize, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				canvas.drawColor(Color.WHITE);
				if (isOnlineTileSource()) {
					Bitmap bmp = downloadCachedBitmap(tile, getTileURLString(tile), 0);
					if (bmp != null) {
						canvas.drawBitmap(bmp, 0, 0, null);
					}
				} else {
					InputStream is = getTileInputStream(tile);
					if (is != null) {
						canvas.drawBitmap(BitmapFactory.decodeStream(is), 0, 0, null);
						is.close();
					}
				}
				// Overlays are drawn in array order on top of the base, each cached under its own
				// index.
				String[] overlays = getTileOverlayURLStrings(tile);
				if (overlays != null) {
					for (int i = 0; i < overlays.length; i += 1) {
						final Bitmap bmp = downloadCachedBitmap(tile, overlays[i], i + 1);
						if (bmp != null) {
							canvas.drawBitmap(bmp, 0, 0, null);
						}
					}
				}
				
				// Cuts out the part of the coarser tile that the requested tile covers and
				// upscales it without filtering; in the example above xOff = 13 % 4 = 1 and yOff =
				// 7 % 4 = 3, so a 256-pixel tile gives a 64x64 crop at (64, 192).
				if (mag > 1) {
			        int xOff = _tile.getX() % mag;
			        int yOff = _tile.getY() % mag;
	
			        final int wLarge, hLarge;
		            wLarge = bitmap.getWidth();
		            final int wSmall = wLarge / mag;
		            hLarge = bitmap.getHeight();
		            final int hSmall = hLarge / mag;
			
			        bitmap = Bitmap.createBitmap(bitmap, xOff * wSmall, yOff * hSmall, wSmall, hSmall);
			        bitmap = Bitmap.createScaledBitmap(bitmap, wLarge, hLarge, false);
				}
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bitmap.compress(COMPRESS_FORMAT, COMPRESS_QUALITY, bos);
				InputStream input = new ByteArrayInputStream(bos.toByteArray());
				bos.close();
				return input;
			}
		} catch (IOException e) {
			Log.e(toString(), "Error getting tile: " + _tile.getZoomLevel() + "/" + _tile.getX() +
					"/" + _tile.getY(), e);
			return null;
		}
	}

	@Override
	public Set<String> getTileSources() {
		return Collections.emptySet();
	}

	@Override
	public String toString() {
		return mName;
	}
	
	@Override
	public void close() {
		if (mConnection != null) {
			mConnection.disconnect();
		}
	}
	@Override
	public int ordinal() {
		return -1;
	}
	@Override
	public String name() {
		return mName;
	}
	@Override
	public String getTileRelativeFilenameString(MapTile tile) {
		return null;
	}
	@Override
	public Drawable getDrawable(String file) throws BitmapTileSourceBase.LowMemoryException {
		return null;
	}
	/**
	 * Returns null when the stream does not decode to a bitmap.
	 */
	@Override
	public Drawable getDrawable(InputStream inputStream) {
		Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
		if (bitmap != null) {
			return new ReusableBitmapDrawable(bitmap);
		} else {
			return null;
		}
	}
	@Override
	public int getMinimumZoomLevel() {
		return mMinZoom;
	}
	/**
	 * Reports the magnified levels as available, since they are served from coarser tiles.
	 */
	@Override
	public int getMaximumZoomLevel() {
		return mMaxZoom + mMagnific;
	}
	@Override
	public int getTileSizePixels() {
		return mImageSize;
	}
	@Override
	public String getCopyrightNotice() {
		return null;
	}
}
