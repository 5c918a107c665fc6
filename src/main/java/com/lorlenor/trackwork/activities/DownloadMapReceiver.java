/*
 * Handles a download-finished broadcast for the map download recorded by DownloadMapActivity. It
 * acts only when a pending map path is stored and the broadcast's id equals the stored id, then
 * asks DownloadManager for that download's status. A failure deletes the file and clears the
 * pending keys. A success makes the downloaded file the offline map in preferences and also clears
 * the keys. Any other status leaves the keys in place.
 */
package com.lorlenor.trackwork.activities;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.lorlenor.trackwork.R;

import java.io.File;

public class DownloadMapReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        String downloadMapFilePrefer = context.getResources().getString(R.string.prefer_download_map_file);
        String downloadMapIdPrefer = context.getResources().getString(R.string.prefer_download_map_id);

        String mapFile = sharedPrefs.getString(downloadMapFilePrefer, null);
        long downloadId = sharedPrefs.getLong(downloadMapIdPrefer, 0);

        // With no stored path, no map download is pending and the broadcast is ignored; an id that
        // differs from the stored one belongs to some other download.
        if (mapFile != null) {
            long id = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
            if (id == downloadId) {
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
                // moveToFirst is false when the download no longer exists, e.g. after the dialog
                // removed it; the cursor is closed either way.
                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    Log.d("DownloadMapReceiver", "Download status: " + status);
                    if (status == DownloadManager.STATUS_FAILED) {
                        Toast.makeText(context, R.string.message_download_error, Toast.LENGTH_LONG).show();
                        Log.w("DownloadMapReceiver", "Download map error!");
                        File f = new File(mapFile);
                        f.delete();
                        // Clears the pending keys as on success
                        sharedPrefs.edit().remove(downloadMapFilePrefer).remove(downloadMapIdPrefer).commit();
                    } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        Toast.makeText(context, R.string.message_download_success_reopen, Toast.LENGTH_SHORT).show();
                        Log.d("DownloadMapReceiver", context.getResources().getString(R.string.message_download_success));

                        final String mapFilePrefer = context.getResources().getString(R.string.prefer_mapfile);
                        final String mapTypePrefer = context.getResources().getString(R.string.prefer_maptype);

                        // All four changes go into one commit, so the map switch and the clearing
                        // of the pending keys are written together.
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putString(mapTypePrefer, "OFFLINE_MAP");
                        editor.putString(mapFilePrefer, mapFile);
                        editor.remove(downloadMapFilePrefer);
                        editor.remove(downloadMapIdPrefer);
                        editor.commit();
                    }
                }
                cursor.close();
            }
        }
    }
}
