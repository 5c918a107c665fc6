package com.lorlenor.trackwork.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.webkit.JavascriptInterface;

import com.lorlenor.trackwork.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// Base class for the html<->java interface of the menus
public class WebViewFragmentBase extends Fragment  {

    public static final String EXTRA_FOLDER = "EXTRA_FOLDER";

    /**
     * Every gpx path is built and checked under this folder.
     */
    protected String mFolder;        // current folder

    private String mTitle;           // gpx trk name or menu title
    /**
     * Filled by setGPX and addGPX and passed to the map as is. Only setGPX clears it, so later
     * addGPX calls append to what the map was already given.
     */
    private List<String> mGpxFiles = new ArrayList<>();  // gpx files for map

    // Prepend gpx path to filename used by MapActivity to load file
    private String getGPXPath(String gpxFile) {
        // e.g. <external storage>/<app name>/<folder>/gps/<file>.gpx
        String pathGPX = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);
        // A leading slash means relative to the folder root, with no gps dir and no extension
        // added. E.g. "/x/a.gpx" gives <root>/<folder>/x/a.gpx, and "walk" gives
        // <root>/<folder>/gps/walk.gpx.
        if (gpxFile.startsWith("/")) {
            pathGPX += "/" + mFolder + gpxFile;
        } else {
            pathGPX += "/" + mFolder + "/gps/" + gpxFile;
            if (!gpxFile.endsWith(".gpx")) pathGPX += ".gpx";
        }
        return pathGPX;
    }

    // True if the gpx file resolves to a location inside the current folder
    private boolean isInFolder(String gpxFile) {
        try {
            // Canonical paths resolve ".." and links, so "../other/a" falls outside and is
            // rejected.
            String base = new File(Environment.getExternalStorageDirectory() + "/"
                    + getResources().getString(R.string.app_name) + "/" + mFolder).getCanonicalPath();
            String path = new File(getGPXPath(gpxFile)).getCanonicalPath();
            // The trailing separator keeps a sibling such as "<folder>2" from matching the prefix.
            // The folder itself never matches.
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    // Version name for the html pages
    @JavascriptInterface
    public String getVersionName() {
        String versionName = "";
        try {
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // ignored, version name stays empty
        }
        return versionName;
    }

    // WebView page menu sets map title
    @JavascriptInterface
    public void setTitle(String title) {
        // E.g. "A;B" becomes "A B".
        mTitle = title.replace(';', ' '); // replace ; with a space
    }

    // WebView page menu sets the only gpx file to display on map (none if empty)
    @JavascriptInterface
    public void setGPX(String gpxFile) {
        mGpxFiles.clear();
        // An empty name, or one outside the folder, leaves the list empty.
        if (!gpxFile.isEmpty() && isInFolder(gpxFile)) mGpxFiles.add(getGPXPath(gpxFile));
    }

    @JavascriptInterface
    public void addGPX(String gpxFile) {
        // Paths outside the folder are dropped silently. Duplicates are kept.
        if (!isInFolder(gpxFile)) return;
        mGpxFiles.add(getGPXPath(gpxFile));
    }

    // Opens the map with the gpx files and title set before
    @JavascriptInterface
    public void openMap(String scrollName) {
        // Read map type and map file prefs (may be null)
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String mapTypePrefer = getActivity().getResources().getString(R.string.prefer_maptype);
        String mapType = sharedPrefs.getString(mapTypePrefer, null);
        String mapFilePrefer = getActivity().getResources().getString(R.string.prefer_mapfile);
        String mapFile = sharedPrefs.getString(mapFilePrefer, null);

        // start MapActivity to show the map
        Intent intent = new Intent(getActivity(), MapActivity.class);
        intent.putExtra("EXTRA_TITLE", mTitle);
        intent.putExtra("EXTRA_MAP_TYPE", mapType);
        intent.putExtra("EXTRA_MAP_FILE", mapFile);
        // The cast holds because mGpxFiles is always created as an ArrayList.
        intent.putStringArrayListExtra("EXTRA_GPX_FILES", (ArrayList<String>) mGpxFiles);
        intent.putExtra("EXTRA_SCROLL_NAME", scrollName);
        intent.putExtra("EXTRA_CALLER", "MainActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);     // so not copied to back stack
        getActivity().startActivity(intent);
    }

    // Start MyTrail activity to edit a gpx file
    @JavascriptInterface
    public void editTrail(String gpxFile, String menuFile) {
        // A null file means create. A given file must resolve inside the folder.
        if (gpxFile != null && !isInFolder(gpxFile)) return;
        Intent intent = new Intent(getActivity(), MyTrailActivity.class);
        String action = "ACTION_UPDATE";  // update gpx file
        if (gpxFile == null) action = "ACTION_CREATE";   // create gpx file
        intent.putExtra("EXTRA_ACTION", action);
        intent.putExtra("EXTRA_GPX_FILE", gpxFile);
        intent.putExtra("EXTRA_MENU_FILE", menuFile);
        intent.putExtra(EXTRA_FOLDER, mFolder);
        startActivityForResult(intent, 1000);
    }

    @JavascriptInterface
    public void deleteTrail(final String gpxFile, final String menuFile) {
        // Checked before asking. After yes, the deletion itself is requested from MyTrailActivity.
        if (gpxFile == null || !isInFolder(gpxFile)) return;
        new AlertDialog.Builder(getActivity())
            .setMessage(gpxFile + " " + getActivity().getResources().getString(R.string.message_trail_delete))
            .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(getActivity(), MyTrailActivity.class);
                    intent.putExtra("EXTRA_ACTION", "ACTION_DELETE");
                    intent.putExtra("EXTRA_GPX_FILE", gpxFile);
                    intent.putExtra("EXTRA_MENU_FILE", menuFile);
                    intent.putExtra(EXTRA_FOLDER, mFolder);
                    startActivityForResult(intent, 1000);
                }
            }).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // user cancelled so do nothing
                }
        }).show();
    }

    @JavascriptInterface
    public void uploadFolder() {
        Intent intent = new Intent(getActivity(), DropboxActivity.class);
        intent.putExtra(EXTRA_FOLDER, mFolder);
        startActivity(intent);
    }

    @JavascriptInterface
    public void share(String pageUrl) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, pageUrl);
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        startActivity(Intent.createChooser(intent,"Share via"));
    }

    @JavascriptInterface
    public void googlePlay(String app, String appSlideME) {
        try {
            // Falls back to a web page when no app handles the market scheme.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://slideme.org/application/" + appSlideME)));
        }
    }

    @JavascriptInterface
    public void finish() {
        getActivity().finish();
    }

}
