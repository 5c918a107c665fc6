/*
 * Acts as an invisible relay to FileSelectActivity. onCreate launches the picker with a title,
 * hint, extension filter and preference key, and onActivityResult stores the offline map type only
 * when the picker returns RESULT_OK, then passes the picker's result intent back to its own
 * caller.
 */
package com.lorlenor.trackwork.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.lorlenor.trackwork.R;

public class OfflineSelectActivity extends Activity {

    private SharedPreferences mSharedPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        Intent intent = new Intent(this, FileSelectActivity.class);
        intent.putExtra("EXTRA_TITLE", getResources().getString(R.string.label_map_offline));
        intent.putExtra("EXTRA_HINT_ID", R.string.hint_map_offline);
        // Passed to the picker as a String array extra; the picker decides how the two extensions
        // are applied.
        intent.putExtra("EXTRA_FILE_FILTER", new String[]{"mbtiles", "sqlitedb"});
        intent.putExtra("EXTRA_FILE_PREFER", getResources().getString(R.string.prefer_mapfile));
        // After a recreation the picker started before is still open and answers this instance.
        if (savedInstanceState == null)
            startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        if (resultCode == Activity.RESULT_OK) {
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putString(getResources().getString(R.string.prefer_maptype), "OFFLINE_MAP");
            // commit writes synchronously, so the map type is stored before the caller handles
            // RESULT_OK.
            editor.commit();
            setResult(Activity.RESULT_OK, resultIntent);
        }
        // Finishes on every result. A cancelled pick leaves this activity's result at the default
        // cancellation and the stored map type unchanged.
        finish();
    }
}
