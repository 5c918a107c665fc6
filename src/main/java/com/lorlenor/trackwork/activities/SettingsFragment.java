/*
 * Shows the settings screen and keeps each preference's summary line in step with its stored
 * value. updateSummary rewrites every summary, first when the screen is created and again on each
 * preference change, through a listener registered in onCreatePreferences and removed in
 * onDestroy. Text preferences show their raw value, list preferences show the label matching the
 * stored value, and the map file shows only its file name.
 */
package com.lorlenor.trackwork.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.lorlenor.trackwork.R;

public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences mSharedPrefs;

    /**
     * Shows a string preference's stored value, or an empty summary when unset; a preference not
     * on this screen is skipped.
     */
    private void setTextSummary(int resId) {
        String pref = getResources().getString(resId);
        Preference textPref = findPreference(pref);
        if (textPref != null) {
            String prefText = mSharedPrefs.getString(pref, "");
            textPref.setSummary(prefText);
        }
    }

    /**
     * Labels and values are parallel arrays, so the label at the index of the matching value
     * becomes the summary. An unset preference counts as the first value, and a value not found in
     * the array leaves the summary unchanged.
     */
    private void setListSummary(int textResId, int stringArrResId, int valueArrResId) {
        String pref = getResources().getString(textResId);
        Preference listPref = findPreference(pref);
        if (listPref != null) {
            String[] prefTexts = getResources().getStringArray(stringArrResId);
            String[] prefValues = getResources().getStringArray(valueArrResId);
            String prefValue = mSharedPrefs.getString(pref, prefValues[0]);
            for (int i = 0; i < prefValues.length; i++) {
                if (prefValues[i].equals(prefValue)) {
                    listPref.setSummary(prefTexts[i]);
                    break;
                }
            }
        }
    }

    private void updateSummary() {
        // List preferences
        setListSummary(R.string.prefer_maptype, R.array.prefer_maptype_entries, R.array.prefer_maptype_values);
        String pref = getResources().getString(R.string.prefer_mapfile);
        Preference listPref = findPreference(pref);
        if (listPref != null) {
            String prefText = mSharedPrefs.getString(pref, "");
            // Keeps only the text after the last slash, so /maps/area.sqlitedb shows as
            // area.sqlitedb; with no slash, lastIndexOf gives -1 and the whole string is kept.
            prefText = prefText.substring(prefText.lastIndexOf("/") + 1);
            listPref.setSummary(prefText);
        }
        setListSummary(R.string.prefer_magnific, R.array.prefer_magnific_entries, R.array.prefer_magnific_values);

        // Format list preferences
        setListSummary(R.string.prefer_mapformat, R.array.prefer_mapformat_entries, R.array.prefer_mapformat_values);

        // Tracking preferences
        setTextSummary(R.string.prefer_tracking_interval);
        setTextSummary(R.string.prefer_tracking_dist);

        // Misc preferences
        setTextSummary(R.string.prefer_altitude_correction);
        setListSummary(R.string.prefer_units, R.array.prefer_units_entries, R.array.prefer_units_values);
        setListSummary(R.string.prefer_audio, R.array.prefer_audio_entries, R.array.prefer_audio_values);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String key) {
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences_main);

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Initialize summaries
        updateSummary();

        // Register listener
        mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Any key change refreshes all summaries, not only the one for the changed key.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Update summaries
        updateSummary();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreatePreferences, so the preferences no longer call
        // into this destroyed fragment.
        super.onDestroy();

        // Unregister listener
        mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }
}
