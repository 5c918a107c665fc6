/*
 * Lets the user pick one map from a list and queues its download with the system DownloadManager
 * into the app's maps directory on external storage. The target path and download id go into
 * shared preferences. DownloadMapReceiver reads them when the download ends, and this screen
 * checks them on opening to detect a pending download. If one is pending, a dialog offers to exit
 * and leave it running, or to cancel it and choose again. The OK menu action queues the chosen map
 * and closes the screen.
 */
package com.lorlenor.trackwork.activities;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.utils.TrackUtils;

import java.io.File;

public class DownloadMapActivity extends AppCompatActivity {
    private RadioGroup mRadioGroup;
    private RadioButton[] mRadioButtons;

    private SharedPreferences mSharedPrefs;
    private DownloadManager mDownloadManager;

    /**
     * Parallel resource arrays: the name at index i labels the URL at the same index, so both must
     * keep the same order and mUrls must have at least as many entries.
     */
    private String[] mNames;
    private String[] mUrls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Being offline only warns; the screen still opens and a download can still be queued.
        if (!TrackUtils.isOnline()) {
            Toast.makeText(this, R.string.message_offline, Toast.LENGTH_LONG).show();
        }

        setContentView(R.layout.activity_download_map);

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.drawable.ic_launcher);
        getSupportActionBar().setTitle(R.string.label_download_map);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        final String downloadMapFilePrefer = getResources().getString(R.string.prefer_download_map_file);
        final String downloadMapIdPrefer = getResources().getString(R.string.prefer_download_map_id);
        String mapFile = mSharedPrefs.getString(downloadMapFilePrefer, null);

        // A stored file path means an earlier download has not yet been resolved by the receiver.
        if (mapFile != null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.label_download_map)
                    .setMessage(R.string.message_download_progress)
                    .setNegativeButton(R.string.button_remain_and_exit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    }).setPositiveButton(R.string.button_stop_and_download, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancelling removes the queued download by its stored id and clears both
                    // keys, so the receiver ignores that id. The screen stays open for a new
                    // choice.
                    long downloadId = mSharedPrefs.getLong(downloadMapIdPrefer, 0);
                    mDownloadManager.remove(downloadId);

                    SharedPreferences.Editor editor = mSharedPrefs.edit();
                    editor.remove(downloadMapFilePrefer);
                    editor.remove(downloadMapIdPrefer);
                    editor.commit();
                }
            }).show();
        }

        mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);

        mNames = getResources().getStringArray(R.array.download_map_names);
        mUrls = getResources().getStringArray(R.array.download_map_urls);

        mRadioButtons = new RadioButton[mNames.length];

        for (int i = 0; i < mNames.length; i++) {
            mRadioButtons[i] = new RadioButton(this);
            mRadioButtons[i].setText(mNames[i]);
            // 10dp converted to pixels for the screen density, e.g. 20 px at density 2.0.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    10f, this.getResources().getDisplayMetrics());
            mRadioButtons[i].setPadding(padding, padding, padding, padding);
            mRadioGroup.addView(mRadioButtons[i]);
        }

        // Preselects the first map, so the names array must not be empty.
        mRadioButtons[0].setChecked(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_common, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_help);
        item.setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.action_ok:
                handled = true;

                // -1 means no button is checked; the action then ends with nothing queued but
                // still reports the item as handled.
                int checkedIdx = -1;

                for (int i=0; i < mRadioButtons.length; i++) {
                    if (mRadioButtons[i].isChecked()) {
                        checkedIdx = i;
                        break;
                    }
                }

                if (checkedIdx == -1) {
                    break;
                }

                String url = mUrls[checkedIdx];
                // The file name is the URL text after the last slash, e.g. ".../maps/alps.map"
                // gives "alps.map". A URL with no slash gives the whole string, since lastIndexOf
                // returns -1.
                String mapFile = url.substring(url.lastIndexOf("/") + 1);

                String mapDirInExternalStorage = "/" + getResources().getString(R.string.app_name)
                        + getResources().getString(R.string.directory_maps);

                String mapFilePath = Environment.getExternalStorageDirectory()
                        + mapDirInExternalStorage + mapFile;

                // Any earlier copy at that path is deleted before queuing; a false result for a
                // missing file is ignored.
                File f = new File(mapFilePath);
                f.delete();

                DownloadManager.Request request = new DownloadManager.Request(
                        Uri.parse(url));
                request.setDestinationInExternalPublicDir(mapDirInExternalStorage, mapFile);
                request.setTitle(getResources().getString(R.string.label_app));
                request.setDescription(
                        getResources().getString(R.string.label_download_map)
                        + " " + mapDirInExternalStorage + mapFile);
                // The returned id is the one the completion broadcast carries, and the receiver
                // matches on it.
                long downloadId = mDownloadManager.enqueue(request);

                final String downloadMapFilePrefer = getResources().getString(R.string.prefer_download_map_file);
                final String downloadMapIdPrefer = getResources().getString(R.string.prefer_download_map_id);

                // commit writes synchronously before finish, so the receiver and the next opening
                // of this screen see the path and id.
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                editor.putString(downloadMapFilePrefer, mapFilePath);
                editor.putLong(downloadMapIdPrefer, downloadId);
                editor.commit();

                Toast.makeText(this, R.string.message_download_started, Toast.LENGTH_SHORT).show();

                finish();

                break;
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
