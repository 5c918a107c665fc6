/*
 * Serves offline map tiles from a local SQLite file in one of two layouts, chosen from the file
 * extension. One is MBTiles, with rows numbered from the bottom. The other keeps x, y and an
 * inverted z in a tiles table, with zoom bounds in an info table. The constructor opens the
 * database read-only and reads the zoom bounds. The bounds queries and getTileInputStream then
 * share that one open connection until close is called. The bounds queries close their cursors in
 * finally and log before rethrowing.
 */
package com.lorlenor.trackwork.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.tileprovider.MapTile;

public class SQLiteTileSource extends BaseTileSource {
	
	public static final String SUFFIX_MBTILES = "mbtiles";
	public static final String SUFFIX_SQLITEDB = "sqlitedb";
	
	/**
	 * Full path as given; it is used only in log messages.
	 */
	private String mFileName;
	/**
	 * Lowercased text after the last dot; it decides the table layout for every query.
	 */
	private String mFileExt;
	private SQLiteDatabase mDatabase;
	

	public SQLiteTileSource(String sqliteDbPath) throws SQLException, SQLiteException {
		
		super("SQLiteTileSource");
		
		mFileName = sqliteDbPath;
		// With no dot, lastIndexOf gives -1, so the whole path becomes the extension. For example,
		// "/maps/Area.MBTiles" gives "mbtiles", but "/maps/area" gives "/maps/area" and takes the
		// non-MBTiles layout.
		mFileExt = sqliteDbPath.substring(sqliteDbPath.lastIndexOf(".")+1).toLowerCase();
		// NO_LOCALIZED_COLLATORS lets a file made elsewhere open without Android's locale metadata
		// table.
		mDatabase = SQLiteDatabase.openDatabase(sqliteDbPath, null,
				SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		// Zoom bounds are read once here; a file without them fails construction instead of
		// failing later, and closes the database, which no caller gets to close.
		try {
			setMinMaxZoom();
		} catch (SQLException | SQLiteException e) {
			mDatabase.close();
			throw e;
		}
		
	}
	
	private void setMinMaxZoom() throws SQLException, SQLiteException {
		
		Cursor c = null;
		
		try {
	    
	    	// Any extension other than mbtiles, not only sqlitedb, is read with the x/y/z layout.
	    	if (mFileExt.equals(SUFFIX_MBTILES)) {
	    		String[] columns = {"min(zoom_level)", "max(zoom_level)"};
	    	    c = mDatabase.query("tiles", columns, null, null, null, null, null);
	    		if (c.getCount() == 0) throw new SQLException();
				c.moveToFirst();
				// The aggregate gives one row even with no tiles, with nulls in it.
				if (c.isNull(0)) throw new SQLException();
				// These set the zoom fields inherited from BaseTileSource.
				mMinZoom = c.getInt(0);
				mMaxZoom = c.getInt(1);
	    	}
	    	else {
	    		String[] columns = {"maxzoom","minzoom"};
	    	    c = mDatabase.query("info", columns, null, null, null, null, null);
	    		if (c.getCount() == 0) throw new SQLException();
				c.moveToFirst();
				// Stored values run the other way, so the stored maxzoom gives the lowest zoom.
				// Stored minzoom 1 and maxzoom 12 give mMinZoom 5 and mMaxZoom 16.
				mMinZoom = 17 - c.getInt(0);	// invert zoom level numbers of sqlitedb files
				mMaxZoom = 17 - c.getInt(1);
	    	}
	    	
		}
		catch(SQLException e) {
			Log.e(this.toString(), "Error querying db: " + mFileName, e);
			throw e;
		}
		catch(SQLiteException e) {
			Log.e(this.toString(), "Error querying db: " + mFileName, e);
			throw e;
		}
		finally {
			if (c != null) c.close();
		}
		
	}
	
	/**
	 * Returns [minX, maxX, minY, maxY] of the tiles stored at the given map zoom, with y counted
	 * from the top in both layouts.
	 */
	public List<Integer> getMinMaxXY(int zoom) throws SQLException, SQLiteException {
	    
	    Cursor c = null;
	    
	    try {
	    
		    String[] columns;
		    String selection;
		    String[] selectionArgs;
		    List<Integer> ret = new ArrayList<Integer>();
		    
		    if (mFileExt.equals(SUFFIX_MBTILES)) {
		    	
			    columns = new String[4];
			    columns[0] = "min(tile_column)";
			    columns[1] = "max(tile_column)";
			    columns[2] = "min(tile_row)";
			    columns[3] = "max(tile_row)";
			    selection = "zoom_level=?";
			    selectionArgs = new String[1];
			    selectionArgs[0] = String.valueOf(zoom);
	    	    c = mDatabase.query("tiles", columns, selection, selectionArgs, null, null, null);
	    	    if (c.getCount() == 0) throw new SQLException();
				c.moveToFirst();
				// The aggregate gives one row of nulls when this zoom has no tiles.
				if (c.isNull(0)) throw new SQLException();
				ret.add(c.getInt(0));
				ret.add(c.getInt(1));
				// MBTiles rows count up from the bottom, so y = 2^zoom - 1 - row, and the largest
				// row gives the smallest y. At zoom 3, row 5 becomes y 2 and row 2 becomes y 5.
				ret.add((1 << zoom) - c.getInt(3) - 1);	// inverse the y range
				ret.add((1 << zoom) - c.getInt(2) - 1);	// inverse the y range
	    		
	    	}
	    	else {
			    columns = new String[4];
			    columns[0] = "min(x)";
			    columns[1] = "max(x)";
			    columns[2] = "min(y)";
			    columns[3] = "max(y)";
			    selection = "z=?";
			    selectionArgs = new String[1];
			    // This layout stores 17 minus the map zoom, so map zoom 10 is looked up as z 7.
			    selectionArgs[0] = String.valueOf(17-zoom);
	    	    c = mDatabase.query("tiles", columns, selection, selectionArgs, null, null, null);
	    	    if (c.getCount() == 0) throw new SQLException();
				c.moveToFirst();
				// The aggregate gives one row of nulls when this zoom has no tiles.
				if (c.isNull(0)) throw new SQLException();
				ret.add(c.getInt(0));
				ret.add(c.getInt(1));
				ret.add(c.getInt(2));
				ret.add(c.getInt(3));
	    	}
	    	
	    	return ret;

	    }
		catch(SQLException e) {
			Log.e(this.toString(), "Error querying db: " + mFileName, e);
			throw e;
		}
		catch(SQLiteException e) {
			Log.e(this.toString(), "Error querying db: " + mFileName, e);
			throw e;
		}
		finally {
			if (c != null) c.close();
		}

	}
	
	/**
	 * Returns [x, y] of one stored tile at the zoom: the one with the smallest x and, among those,
	 * the smallest y counted from the top.
	 */
	public List<Integer> getFirstXY(int zoom) throws SQLException, SQLiteException {

		Cursor c = null;
		
		try {
		    
		    String[] columns;
		    String selection;
		    String[] selectionArgs;
		    List<Integer> ret = new ArrayList<Integer>();
		    
		    if (mFileExt.equals(SUFFIX_MBTILES)) {
		    	
			    columns = new String[2];
			    columns[0] = "tile_column";
			    columns[1] = "tile_row";
			    selection = "zoom_level=?";
			    selectionArgs = new String[1];
			    selectionArgs[0] = String.valueOf(zoom);
	    	    // Descending rows pick the top-most tile of the lowest column after the flip; at
	    	    // zoom 2, row 3 becomes y 0. The final "1" limits the result to that one row.
	    	    c = mDatabase.query("tiles", columns, selection, selectionArgs, null, null, "tile_column, tile_row DESC", "1");
	    	    if (c.getCount() == 0) throw new SQLException();
				c.moveToFirst();
				ret.add(c.getInt(0));
				ret.add((1 << zoom) - c.getInt(1) - 1);	// inverse the y range
	    		
	    	}
	    	else {
			    columns = new String[2];
			    columns[0] = "x";
			    columns[1] = "y";
			    selection = "z=?";
			    selectionArgs = new String[1];
			    selectionArgs[0] = String.valueOf(17-zoom);
	    	    c = mDatabase.query("tiles", columns, selection, selectionArgs, null, null, "x, y", "1");
	    	    // No aggregate is used here, so a zoom with no tiles gives no row at all rather
	    	    // than a row of nulls.
	    	    if (c.getCount() == 0) throw new SQLException();
				c.moveToFirst();
				ret.add(c.getInt(0));
				ret.add(c.getInt(1));
	    	}
	    	
	    	return ret;

		}
		catch(SQLException e) {
			Log.e(this.toString(), "Error querying db: " + mFileName, e);
			throw e;
		}
		catch(SQLiteException e) {
			Log.e(this.toString(), "Error querying db: " + mFileName, e);
			throw e;
		}
		finally {
			if (c != null) c.close();
		}

	}

	/**
	 * Tiles come only from the local file.
	 */
	public boolean isOnlineTileSource() {
		return false;
	}

	/**
	 * Looks up one tile's image bytes, converting y and zoom to the file's numbering the same way
	 * as the bounds queries, and returns null when no such tile is stored. The whole blob is
	 * loaded into memory and wrapped in a stream, so the cursor can be closed before returning.
	 */
	public InputStream getTileInputStream(MapTile tile) {
		
		Cursor c;
		
		if (mFileExt.equals(SUFFIX_MBTILES)) {
    	
			String[] columns = {"tile_data"};
		    String selection = "tile_column=? and tile_row=? and zoom_level=?";
		    String[] selectionArgs = new String[3];
		    selectionArgs[0] = String.valueOf(tile.getX());
		    // Example: at zoom 4, y 3 is stored as row 16 - 3 - 1 = 12.
		    selectionArgs[1] = String.valueOf((1 << tile.getZoomLevel()) - tile.getY() - 1);	// inverse the y range
		    selectionArgs[2] = String.valueOf(tile.getZoomLevel());
    	    c = mDatabase.query("tiles", columns, selection, selectionArgs, null, null, null);
    		
    	}
    	else {
    	
    		String[] columns = {"image"};
		    String selection = "x=? and y=? and z=?";
		    String[] selectionArgs = new String[3];
		    selectionArgs[0] = String.valueOf(tile.getX());
		    selectionArgs[1] = String.valueOf(tile.getY());
		    selectionArgs[2] = String.valueOf(17-tile.getZoomLevel());
    	    c = mDatabase.query("tiles", columns, selection, selectionArgs, null, null, null);
    		
    	}

    	InputStream ret = null;
		if (c != null && (c.getCount() > 0) ) {
			c.moveToFirst();
			ret = new ByteArrayInputStream(c.getBlob(0));
		}
		
		if(c != null) c.close();
		
    	return ret;

	}
	
	/**
	 * Releases the connection opened in the constructor; every query uses it, so call this only
	 * once the source is no longer read.
	 */
	public void close() {
		if (mDatabase != null) mDatabase.close();
	}

}
