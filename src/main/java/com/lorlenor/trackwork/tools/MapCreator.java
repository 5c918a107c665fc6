/*
 * Downloads every map tile inside a latitude/longitude box over a range of zoom levels in a
 * background task, and stores the tiles either in an SQLite tile database (MBTiles layout or a
 * tiles/info layout) or as one stitched JPEG image. runCrossMap walks the zoom levels and tile
 * indices. It hands each level to an IZoomExecutor and each tile to an ITileExecutor, so the same
 * walk first counts tiles for the progress maximum and then downloads them. onPreExecute counts
 * the tiles, shows the progress dialog and takes a wake lock; doInBackground runs createMap;
 * onPostExecute or onCancelled releases the lock. Progress goes to both the dialog and a
 * notification, whose final text reports success, error or cancellation.
 */
package com.lorlenor.trackwork.tools;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.utils.BaseTileSource;
import com.lorlenor.trackwork.utils.GpsUtils;
import com.lorlenor.trackwork.utils.TrackUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.util.Locale;
import java.util.Random;

import org.osmdroid.tileprovider.MapTile;

/**
 * Takes no parameters, publishes the running count of finished tiles as Integer progress, and
 * returns no result.
 */
public class MapCreator extends AsyncTask<Void, Integer, Void>
{
    private Context mContext;
    private SQLiteDatabase mDatabase;
    private String mMapFile;  // Name der Karte (inklusive Pfad)
    private String mMapFormat; // Format der Karte (MAPFORMAT_MBTILES, MAPFORMAT_JPG, sonst SQLite)
    private BaseTileSource mTileSource; // Kartenserver
    private int mZoomMin;    // Ebene Minimaler Zoom Level, z.B. 4 (Kontinent), 6 (Länder), 8 (Regionen)
    private int mZoomMaxNat; // Ebene Maximaler Zoom Level der Live Daten, z.B. 12
    private double mLatFrom; // Unterer Breitengraden der Karte
    private double mLatTo;   // Oberer Breitengraden der Karte
    private double mLonFrom; // Linker Längengrad der Karte
    private double mLonTo;   // Rechter Längengrad der Karte

    private boolean mAlignMargins; // true Ränder End-Kacheln bis zum Rand mitnehmen, false Ränder gemäss Longitudes ausschneiden
    private ProgressDialog mProgressDialog; // Fortschrittsanzeige
    private boolean mIsCanceledByUser; // true -> Hat der User Download abgebrochen
    private int mImageSize; // Grösse der Kachelbilder, z.B. 256, 512

    /**
     * Set by getNumberOfTiles and used as the maximum for both the dialog and the notification
     * progress bar.
     */
    private int mNumberOfTiles; // Anzahl toDownload Tiles
    private int mDownloadedNumberOfTiles; // Anzahl downloaded Tiles
    private String mErrorMessage;

    // Wird nach erfolgreichem Abschluss des Downloads ausgeführt
    private Runnable mPostRunnable;

    // Anzeige im Notification Drawer
    private int mNotificationId;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;

    private PowerManager.WakeLock mWakeLock;
    /**
     * mCanvas draws onto mBitmap. In JPG mode both are replaced at every zoom level, so only the
     * bitmap of the last visited level is left to be written.
     */
    private Canvas mCanvas;
    private Bitmap mBitmap;

    public MapCreator(Context context, String mapFile, String mapFormat, BaseTileSource tileSource, int zoomMin, int zoomMax, double latFrom, double latTo, double lonFrom, double lonTo, boolean alignMargins)
    {
        mContext = context;
        mMapFile = mapFile;
        mMapFormat = mapFormat;
        mTileSource = tileSource;

        mZoomMin = zoomMin;
        mZoomMaxNat = zoomMax;
        mLatFrom = latFrom;
        mLatTo = latTo;
        mLonFrom = lonFrom;
        mLonTo = lonTo;

        mAlignMargins = alignMargins;
        // The pixel size of one tile, taken from the tile source, scales both the JPG bitmap and
        // the drawing offsets.
        mImageSize = mTileSource.getTileSizePixels();
    }

    // Durchläuft alle Zoomstufen und darin alle Kacheln des Kartenausschnitts
    private void runCrossMap(IZoomExecutor zoomExecutor, ITileExecutor tileExecutor) throws IOException, SQLiteException
    {
        // Converts the box corners to tile indices at the minimum zoom. The upper latitude mLatTo
        // gives yMin and the lower latitude mLatFrom gives yMax.
        int xMinAtMinZoom = GpsUtils.lonToX(mLonFrom, mZoomMin);
        int xMaxAtMinZoom = GpsUtils.lonToX(mLonTo, mZoomMin);
        int yMinAtMinZoom = GpsUtils.latToY(mLatTo, mZoomMin);
        int yMaxAtMinZoom = GpsUtils.latToY(mLatFrom, mZoomMin);

        for (int zoom = mZoomMin; zoom <= mZoomMaxNat; zoom++)
        {
            // Each tile at the minimum zoom spans nbAtZoom tiles per axis here. With zoomMin 4 and
            // zoom 6, nbAtZoom is 4, so xMinAtMinZoom 8 and xMaxAtMinZoom 9 give xMin 32 and xMax
            // 9*4+4-1 = 39, covering the whole area of the coarse tiles.
            int nbAtZoom = 1 << (zoom - mZoomMin);

            int xMin = xMinAtMinZoom * nbAtZoom;
            int xMax = ((xMaxAtMinZoom * nbAtZoom) + nbAtZoom) - 1;
            int yMin = yMinAtMinZoom * nbAtZoom;
            int yMax = ((yMaxAtMinZoom * nbAtZoom) + nbAtZoom) - 1;

            // Ohne Ausrichtung die Ränder für jede Zoomstufe neu berechnen
            if (!mAlignMargins)
            {
                // These bounds come straight from the box at this zoom, so deeper levels can cover
                // fewer tiles than the aligned range.
                xMin = GpsUtils.lonToX(mLonFrom, zoom);
                xMax = GpsUtils.lonToX(mLonTo, zoom);
                yMin = GpsUtils.latToY(mLatTo, zoom);
                yMax = GpsUtils.latToY(mLatFrom, zoom);
            }

            if (zoomExecutor != null)
            {
                // Runs once per level, before any of its tiles, so the JPG bitmap for this level
                // exists before tiles are drawn onto it.
                zoomExecutor.run(xMin, xMax, yMin, yMax);
            }

            for (int x = xMin; x <= xMax; x++)
            {
                for (int y = yMin; y <= yMax; y++)
                {
                    tileExecutor.run(x, y, zoom);

                    // Checked after every tile. The return also skips all remaining zoom levels.
                    if (isCancelled())
                    {
                        return;
                    }
                }
            }
        }
    }

    private void createDatabase()
    {
        try
        {
            // Deletes any existing file so old tiles never mix into the new map; a failed delete
            // is ignored.
            new File(mMapFile).delete();
            mDatabase = SQLiteDatabase.openOrCreateDatabase(mMapFile, null);
        }
        catch (SQLiteException e)
        {
            // Wraps the failure so createMap can tell creation errors apart from insert errors.
            throw new SQLiteCreateException(mContext.getResources().getString(R.string.message_sqlite_map_create_error), e);
        }

        if (mMapFormat.equals("MAPFORMAT_MBTILES"))
        {
            mDatabase.execSQL("CREATE TABLE metadata (name, value);");
            mDatabase.execSQL("CREATE TABLE tiles (zoom_level int, tile_column int, tile_row int, tile_data blob);");
            mDatabase.execSQL("CREATE INDEX tiles_idx on tiles (zoom_level, tile_column, tile_row);");
            // Locale.US keeps a period as the decimal separator. The order is lonFrom, latFrom,
            // lonTo, latTo, with three decimals each.
            mDatabase.execSQL(String.format(Locale.US, "INSERT INTO metadata VALUES ('bounds', '%.3f,%.3f,%.3f,%.3f');", mLonFrom, mLatFrom, mLonTo, mLatTo));
            mDatabase.execSQL("INSERT INTO metadata VALUES ('name', ?);", new Object[]{TrackUtils.extractFilenameWoExt(mMapFile)});
            mDatabase.execSQL(String.format("INSERT INTO metadata VALUES ('type', 'baselayer');"));
            mDatabase.execSQL(String.format("INSERT INTO metadata VALUES ('version', '1.0');"));
            mDatabase.execSQL(String.format("INSERT INTO metadata VALUES ('description', 'created by WMC');"));
            mDatabase.execSQL(String.format("INSERT INTO metadata VALUES ('format', '%s');", BaseTileSource.COMPRESS_FORMAT.name()));
        }
        else
        {
            mDatabase.execSQL("CREATE TABLE info (minzoom, maxzoom);");
            mDatabase.execSQL("CREATE TABLE tiles (z int, x int, y int, s int, image blob);");
            mDatabase.execSQL("CREATE INDEX tiles_idx on tiles (z, x, y);");
            // Stores the zoom range inverted as 17 minus zoom, so zoom 8 to 12 becomes minzoom 5
            // and maxzoom 9.
            mDatabase.execSQL(String.format("INSERT INTO info VALUES ('%d', '%d');", 17 - mZoomMaxNat, 17 - mZoomMin));
        }
    }

    // Postrunnable wird nach Abschluss des Task ausgeführt, z.B. um Hinweis über Fertigstellung zu zeigen
    public MapCreator setPostRunnable(Runnable postRunnable)
    {
        this.mPostRunnable = postRunnable;
        return this;
    }

    public int getNumberOfTiles()
    {
        // Resets the counter so repeated calls do not add up.
        mNumberOfTiles = 0;

        ITileExecutor countTileExecutor = new ITileExecutor()
        {
            @Override public void run(int x, int y, int zoom)
            {
                mNumberOfTiles++;
            }
        };

        try
        {
            // The counting executor throws nothing; the catch only satisfies the checked
            // IOException of runCrossMap.
            runCrossMap(null, countTileExecutor);
        }
        catch (IOException e)
        {
        }

        return mNumberOfTiles;
    }

    public void createMap()
    {
        mErrorMessage = null;

        // Gives each run its own notification slot, which every later progress and result update
        // reuses.
        mNotificationId = new Random().nextInt();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationBuilder = new NotificationCompat.Builder(mContext);
        mNotificationBuilder.setContentTitle(mContext.getResources().getString(R.string.app_name))
                .setContentText(mContext.getResources().getString(R.string.message_download_wait))
                .setSmallIcon(R.drawable.ic_launcher);

        mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());

        try
        {
            // Any format other than MAPFORMAT_JPG is written to a database; the database layout
            // depends on whether the format is MBTiles.
            if (!mMapFormat.equals("MAPFORMAT_JPG"))
            {
                createDatabase();
                runCrossMap(null, new DownloadSqlExecutor());
            }
            else
            {
                runCrossMap(new CreateBitmapExecutor(), new DownloadJpgExecutor());
                // The bitmap stays null if the walk visited no zoom level, for example when
                // mZoomMin is greater than mZoomMaxNat.
                if (mBitmap != null)
                {
                    OutputStream output = new FileOutputStream(new File(mMapFile));
                    try
                    {
                        // Writes a JPEG at quality 80; the stream is closed even if compression
                        // throws.
                        mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
                    }
                    finally
                    {
                        output.close();
                    }
                }
            }
        }
        catch (IOException e)
        {
            mErrorMessage = mContext.getResources().getString(R.string.message_download_error);
            Log.e("MapCreator", mErrorMessage, e);
        }
        catch (SQLiteCreateException e)
        {
            mErrorMessage = mContext.getResources().getString(R.string.message_sqlite_map_create_error);
            Log.e("MapCreator", mErrorMessage, e);
        }
        catch (SQLiteException e)
        {
            mErrorMessage = mContext.getResources().getString(R.string.message_sqlite_map_insert_error);
            Log.e("MapCreator", mErrorMessage, e);
        }
        finally
        {
            // mDatabase stays null in JPG mode, so only database runs close it here.
            if (mDatabase != null)
            {
                mDatabase.close();
            }

        }

        if (isCancelled())
        {
            String message;
            // Set only by the dialog's close button; any other cancel counts as cancelled by the
            // system.
            if (mIsCanceledByUser)
            {
                message = mContext.getResources().getString(R.string.message_download_canceled_user);
            }
            else
            {
                message = mContext.getResources().getString(R.string.message_download_canceled_system);
            }

            mNotificationBuilder.setContentText(message);

            mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());

            Log.d("MapCreator", message);
        }
        else
        {
            if (mErrorMessage != null)
            {
                mNotificationBuilder.setSmallIcon(R.drawable.ic_error);
                mNotificationBuilder.setContentText(mErrorMessage);
                mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
            }
            else
            {
                mNotificationBuilder.setContentText(mContext.getResources().getString(R.string.message_download_success));
                mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
                Log.d("MapCreator", mContext.getResources().getString(R.string.message_download_success));
            }
        }
    }

    @Override protected void onPreExecute()
    {
        super.onPreExecute();

        // Counts on the UI thread before the dialog is built, so setMax gets the real total.
        getNumberOfTiles();

        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setTitle(R.string.label_download_map);
        mProgressDialog.setMessage(mContext.getResources().getString(R.string.message_please_wait));
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(mNumberOfTiles);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Because the dialog is not cancelable, the back key does not dismiss it; only the
        // negative button stops the download.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, mContext.getResources().getString(R.string.button_close), new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int which)
            {
                mIsCanceledByUser = true;
                // cancel(true) may interrupt the worker thread, and runCrossMap stops at its next
                // isCancelled check. The context must be an Activity for the cast on the following
                // line.
                cancel(true);
                ((Activity) mContext).finish();
            }
        });
        mProgressDialog.show();

        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off, and it is held until
        // onPostExecute or onCancelled.
        this.mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DownloadWakelock");
        this.mWakeLock.acquire();
    }

    @Override protected Void doInBackground(Void... params)
    {
        createMap();
        return null;
    }

    @Override protected void onProgressUpdate(Integer... progress)
    {
        if (mProgressDialog != null)
        {
            mProgressDialog.setProgress(progress[0]);
        }
    }

    @Override protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);

        if (mWakeLock != null)
        {
            mWakeLock.release();
        }
        // The dialog stays open showing the result until the user closes it with its button.
        if (mErrorMessage != null)
        {
            mProgressDialog.setIcon(R.drawable.ic_error);
            mProgressDialog.setMessage(mErrorMessage);
        }
        else
        {
            mProgressDialog.setMessage(mContext.getResources().getString(R.string.message_download_success));
            if (mPostRunnable != null)
            {
                mPostRunnable.run();
            }
            // The tile source is closed only on success.
            mTileSource.close();
        }
    }

    // A cancelled task does not reach onPostExecute
    @Override protected void onCancelled(Void result)
    {
        super.onCancelled(result);

        if (mWakeLock != null)
        {
            mWakeLock.release();
        }
    }

    /**
     * Creates one bitmap per zoom level, large enough for the whole tile range. With xMin 32 and
     * xMax 39 that is 8 * 256 = 2048 pixels wide, and at 4 bytes per ARGB_8888 pixel a 2048 by
     * 2048 bitmap needs 16 MiB.
     */
    private class CreateBitmapExecutor implements IZoomExecutor
    {
        @Override public void run(int xMin, int xMax, int yMin, int yMax)
        {
            // Grenzen sind inklusive, daher eine Kachel mehr
            mBitmap = Bitmap.createBitmap((xMax - xMin + 1) * mImageSize, (yMax - yMin + 1) * mImageSize, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
        }
    }

    private class DownloadSqlExecutor implements ITileExecutor
    {
        /**
         * One copy buffer is reused for every tile this executor downloads.
         */
        private byte[] buffer = new byte[1024];

        @Override public void run(int x, int y, int zoom) throws IOException
        {
            InputStream input = null;
            OutputStream output = null;
            try
            {
                MapTile tile = new MapTile(zoom, x, y);
                input = mTileSource.getInputStream(null, tile, true);
                if (input == null)
                {
                    // A missing stream aborts the whole download, and createMap reports it as a
                    // download error.
                    throw new IOException("Http connection error");
                }

                output = new ByteArrayOutputStream();

                int len;
                while ((len = input.read(buffer)) != -1)
                {
                    output.write(buffer, 0, len);
                }

                ContentValues values = new ContentValues();
                if (mMapFormat.equals("MAPFORMAT_MBTILES"))
                {
                    // MBTiles zählt die Zeilen von unten (TMS)
                    int tileY = (1 << zoom) - y - 1;
                    // With zoom 3 and y 2, tile_row becomes 8 - 2 - 1 = 5.
                    values.put("tile_column", x);
                    values.put("tile_row", tileY);
                    values.put("zoom_level", zoom);
                    values.put("tile_data", ((ByteArrayOutputStream) output).toByteArray());
                }
                else
                {
                    values.put("x", x);
                    values.put("y", y);
                    // Inverts the zoom in the same way as the info table, and always stores s as
                    // 0.
                    values.put("z", 17 - zoom);
                    values.put("s", 0);
                    values.put("image", ((ByteArrayOutputStream) output).toByteArray());
                }

                long id = mDatabase.insert("tiles", null, values);
                if (id == -1)
                {
                    // insert returns -1 on failure, and the thrown exception makes createMap
                    // report an insert error.
                    throw new SQLiteException();
                }

                // The counter is pre-incremented, so the first finished tile shows as 1 of
                // mNumberOfTiles.
                publishProgress(++mDownloadedNumberOfTiles);
                mNotificationBuilder.setProgress(mNumberOfTiles, mDownloadedNumberOfTiles, false);
                mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
            }
            finally
            {
                if (input != null)
                {
                    input.close();
                }
                if (output != null)
                {
                    output.close();
                }
            }
        }
    }

    private class DownloadJpgExecutor implements ITileExecutor
    {
        /**
         * -1 marks "not set yet". The first tile visited at a zoom level is its top-left tile, and
         * the offsets on that level's canvas are measured from it.
         */
        private int xMasterMin = -1;
        private int yMasterMin = -1;
        private int zoomMaster = -1;

        @Override public void run(int x, int y, int zoom) throws IOException
        {
            if (zoom != zoomMaster)
            {
                zoomMaster = zoom;
                xMasterMin = x;
                yMasterMin = y;
            }

            InputStream input = null;
            try
            {
                MapTile tile = new MapTile(zoom, x, y);
                input = mTileSource.getInputStream(null, tile);
                Bitmap tileBitmap;

                tileBitmap = BitmapFactory.decodeStream(input);
                if (tileBitmap != null)
                {
                    // Places the tile relative to the level's top-left tile, so with x 34,
                    // xMasterMin 32 and 256-pixel tiles it is drawn at 512 pixels from the left.
                    mCanvas.drawBitmap(tileBitmap, (x - xMasterMin) * mImageSize, (y - yMasterMin) * mImageSize, null);
                }
                else
                {
                    // ProtocolException is an IOException, so a tile that cannot be decoded ends
                    // the download with the download error message.
                    throw new ProtocolException();
                }

                publishProgress(++mDownloadedNumberOfTiles);
                mNotificationBuilder.setProgress(mNumberOfTiles, mDownloadedNumberOfTiles, false);
                mNotificationManager.notify(mNotificationId, mNotificationBuilder.build());
            }
            finally
            {
                if (input != null)
                {
                    input.close();
                }
            }
        }
    }

    /**
     * Called once for every tile that runCrossMap visits, in column-then-row order within each
     * zoom level.
     */
    private interface ITileExecutor
    {
        void run(int x, int y, int zoom) throws IOException, SQLiteException;
    }

    /**
     * Receives the inclusive tile bounds of a zoom level once, before that level's tiles.
     */
    private interface IZoomExecutor
    {
        void run(int xMin, int xMax, int yMin, int yMax);
    }

    /**
     * Carries the wrapped SQLiteException in its own field and returns it from getCause with the
     * narrower type.
     */
    private class SQLiteCreateException extends SQLiteException
    {
        private SQLiteException cause;

        public SQLiteCreateException(String text, SQLiteException cause)
        {
            super(text);
            this.cause = cause;
        }

        @Override public SQLiteException getCause()
        {
            return this.cause;
        }
    }
}
