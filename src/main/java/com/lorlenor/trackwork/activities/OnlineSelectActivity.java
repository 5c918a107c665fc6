/*
 * Shows the map types from two index-aligned string arrays as a single-choice list, and checks the
 * row whose value equals the stored map type preference. Tapping a row writes that row's value to
 * the preference, returns RESULT_OK with the launching intent and closes the screen. The menu
 * toggles the hint or closes without a result. The adapter reads the activity's mMapTypes,
 * mMapNames and mMapType, so onCreate fills them before it creates the adapter.
 */
package com.lorlenor.trackwork.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.utils.TrackUtils;

import java.util.Arrays;
import java.util.List;

public class OnlineSelectActivity extends AppCompatActivity {

    private ListView mListView;

    private SharedPreferences mSharedPrefs;
    /**
     * Preference value read once in onCreate; an unset preference yields an empty string. It is
     * not updated on a tap because the screen finishes right after.
     */
    private String mMapType;
    /**
     * Stored preference values, index-aligned with mMapNames, so one list position selects both
     * the label and the value.
     */
    private List<String> mMapTypes;
    private List<String> mMapNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a warning: the list is still built and usable when offline.
        if (!TrackUtils.isOnline())
            Toast.makeText(this, R.string.message_offline, Toast.LENGTH_LONG).show();

        setContentView(R.layout.activity_list);
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.drawable.ic_launcher);
        getSupportActionBar().setTitle(R.string.label_map_online);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        TextView hintTextView = (TextView) findViewById(R.id.hintTextView);
        hintTextView.setText(R.string.hint_map_online);

        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
                // Checks the tapped row only as brief feedback, because the activity finishes a
                // few lines later.
                checkBox.setChecked(true);
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                editor.putString(getResources().getString(R.string.prefer_maptype), mMapTypes.get(position));
                // commit is synchronous, so the new value is saved before the caller handles
                // RESULT_OK.
                editor.commit();
                // Returns the intent that started this screen, so the caller gets back any extras
                // it sent.
                setResult(Activity.RESULT_OK, getIntent());
                finish();
            }
        });

        String mapTypePrefer = getResources().getString(R.string.prefer_maptype);
        mMapType = mSharedPrefs.getString(mapTypePrefer, "");

        mMapTypes = Arrays.asList(getResources().getStringArray(R.array.prefer_maptype_values));
        mMapNames = Arrays.asList(getResources().getStringArray(R.array.prefer_maptype_entries));

        mListView.setAdapter(new OnlineMapsAdapter(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_common, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help) {
            TextView hintTextView = (TextView) findViewById(R.id.hintTextView);
            hintTextView.setVisibility(hintTextView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        } else if (item.getItemId() == android.R.id.home) {
            // Up navigation only finishes. No result is set, so the caller sees a cancellation and
            // the preference keeps its earlier value.
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private class OnlineMapsAdapter extends ArrayAdapter<String> {

        public OnlineMapsAdapter(Context context) {
            // Resource id 0 is never inflated by the base class because getView below builds every
            // row itself from item_list.
            super(context, 0, mMapNames);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Rows are recycled, so every call sets the icon visibility, check state and label
            // again rather than trusting what the reused view shows.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_list, parent, false);
            }
            ImageView imageIcon = (ImageView) view.findViewById(R.id.imageView);
            imageIcon.setVisibility(View.GONE);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
            checkBox.setVisibility(View.VISIBLE);
            if (mMapTypes.get(position).equals(mMapType))
                checkBox.setChecked(true);
            else
                checkBox.setChecked(false);
            TextView textView = (TextView) view.findViewById(R.id.textView);
            textView.setText(mMapNames.get(position));
            return view;
        }
    }
}
