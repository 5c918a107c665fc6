/*
 * Prepares the app's files on external storage before the main screen opens, then hands over to
 * MainActivity. onCreate compares the stored version code with the installed one. It either starts
 * AsyncInit at once or first asks for camera, location and storage permissions, and
 * onRequestPermissionsResult starts it only on a full grant. AsyncInit runs in order: onPreExecute
 * starts the intro animation, doInBackground copies bundled assets and builds HTML off the main
 * thread, and onPostExecute queues POI downloads, writes preferences and opens the next screens.
 * The new-version flag, computed once in onCreate, decides at each stage whether existing
 * directories are deleted so they get copied again.
 */
package com.lorlenor.trackwork.activities;

import android.Manifest;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.utils.CyclingProgressBar;
import com.lorlenor.trackwork.utils.TrackUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class InitActivity extends AppCompatActivity {
    private static final String TAG = "InitActivity";

    /**
     * Shared by onCreate, which reads the last stored version, and AsyncInit.onPostExecute, which
     * stores the new version and the map defaults.
     */
    private SharedPreferences mSharedPrefs;
    /**
     * Installed version code, or -1 when the package lookup fails; stored as the last version only
     * after a new-version init gets through onPostExecute.
     */
    private int mCurrVer;
    /**
     * Read on the background thread and in onPostExecute; it is set before AsyncInit is created
     * and never changes afterwards.
     */
    private boolean mIsNewVer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        String lastverPrefer = getResources().getString(R.string.prefer_lastver);
        // -1 is the default when nothing is stored yet, so the first run counts as a new version:
        // a version code of 3 gives 3 > -1.
        int lastVer = mSharedPrefs.getInt(lastverPrefer, -1);
        mCurrVer = -1;
        try {
            mCurrVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        mIsNewVer = mCurrVer > lastVer;
        // All three permissions must already be granted to start at once; if any one is missing,
        // the dialog leads to a request for all three, and the answer arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            new AsyncInit().execute();
        } else {
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(R.string.label_app)
                    .setMessage(R.string.message_dangerous_permissions)
                    .setPositiveButton(R.string.button_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Request code 0 is not checked in onRequestPermissionsResult,
                                    // which treats every result as coming from this request.
                                    ActivityCompat.requestPermissions(InitActivity.this,
                                            new String[] {
                                                    Manifest.permission.CAMERA,
                                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, 0);
                                }
                            })
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // A result array that is empty or shorter than the request counts as denied. For
        // example, an interrupted request returns empty arrays. Any denial ends the activity
        // rather than running a partial init.
        boolean isDenied = grantResults.length == 0 || grantResults.length < permissions.length;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                isDenied = true;
                break;
            }
        }
        if (isDenied) {
            Toast.makeText(this,
                    getResources().getString(R.string.message_insufficient_permissions),
                    Toast.LENGTH_LONG).show();
            // AsyncInit has not run on this path, so no files or preferences have been written
            // before the activity closes.
            finish();
        } else {
            new AsyncInit().execute();
        }
    }

    /**
     * Returns null on success, or the first exception that stopped the work, and onPostExecute
     * uses that to decide whether to go on. mAppDir is set in doInBackground and read in
     * onPostExecute, which AsyncTask runs after it on the UI thread.
     */
    private class AsyncInit extends AsyncTask<Void, Void, Exception> {
        private String mAppDir;

        /**
         * mkdir creates only the last path level, so callers create the app directory before any
         * directory inside it; the boolean result of mkdir is not checked.
         */
        private void createDirIfNotExisting(String dirName) {
            File dir = new File(dirName);
            if (!dir.exists()) {
                dir.mkdir();
            }
        }

        /**
         * Any entry counts, so a directory holding only a subdirectory is not empty; the order of
         * the create and check calls below depends on this.
         */
        private boolean isDirEmpty(String dirName) {
            File dir = new File(dirName);
            return dir.list().length == 0;
        }

        /**
         * Used before a recopy, so that the later isDirEmpty checks find the directory empty and
         * fill it again.
         */
        private void deleteFileOrDir(String fileOrDirPath) {
            TrackUtils.deleteFileOrDir(new File(fileOrDirPath));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the intro image fades in and the
            // progress bar cycles while files are copied.
            Animation fadeInAnimation = AnimationUtils.loadAnimation(InitActivity.this,
                    R.anim.fade_in_3s);
            ImageView introImageView = (ImageView) findViewById(R.id.introImageView);
            introImageView.startAnimation(fadeInAnimation);
            introImageView.setVisibility(View.VISIBLE);
            CyclingProgressBar progressBar = (CyclingProgressBar) findViewById(R.id.progressBar);
            progressBar.startProgressBar();
        }

        @Override
        protected Exception doInBackground(Void... v) {
            // Paths are joined by plain concatenation: mAppDir has no trailing slash, so
            // directory_maps must start with one and end with one for mapDir + fileName to form a
            // path.
            mAppDir = Environment.getExternalStorageDirectory() + "/" +
                    getResources().getString(R.string.app_name);
            File dir = null;
            String srcFile = "";
            String dstFileName = "";
            String mapDir = mAppDir + getResources().getString(R.string.directory_maps);
            String cssDir = mAppDir + "/css/";

            /* If new version, remove changed directories
               (will be copied again after initiation) */
            if (mIsNewVer) {
                deleteFileOrDir(cssDir);
            }

            /* Create app directory and maps directory */
            createDirIfNotExisting(mAppDir);
            createDirIfNotExisting(mapDir);

            /* If the map directory is empty, or new version,
               copy Map Files from Assets to Local Storage */
            if (isDirEmpty(mapDir) || mIsNewVer) {
                dstFileName = "";
                try {
                    // Unlike css, the maps directory is not deleted on a new version; assets are
                    // copied into the existing directory, so files that are not in the assets
                    // stay.
                    for (String fileName : getAssets().list("maps")) {
                        // Set before the copy so the error log names the file that failed; it is
                        // reset to empty before each loop, so a failure in list() logs only the
                        // directory.
                        dstFileName = fileName;
                        Log.d(TAG, "Copy map file: " + dstFileName);
                        srcFile = "maps/" + dstFileName;
                        TrackUtils.copyAssetFile(InitActivity.this,
                                srcFile,
                                mapDir + dstFileName);
                    }
                } catch (IOException e) {
                    Log.e(TAG, mapDir + dstFileName + ": " +
                            getResources().getString(R.string.message_file_copy_error),
                            e);
                    // The first failed copy stops all later steps; onPostExecute then gets the
                    // exception and stops before MainActivity is started.
                    return e;
                }
            }

            /* Create css directory and if empty, copy CSS Files from Assets to Local Storage */
            createDirIfNotExisting(cssDir);
            // Filled only when empty, that is on the first run or after the new-version delete
            // above.
            if (isDirEmpty(cssDir)) {
                dstFileName = "";
                try {
                    for (String fileName : getAssets().list("css")) {
                        dstFileName = fileName;
                        Log.d(TAG, "Copy css file: " + dstFileName);
                        srcFile = "css/" + dstFileName;
                        TrackUtils.copyAssetFile(InitActivity.this, srcFile, cssDir + dstFileName);
                    }
                } catch (IOException e) {
                    Log.e(TAG, cssDir + dstFileName + ": " +
                            getResources().getString(R.string.message_file_copy_error), e);
                    return e;
                }
            }

            /* If the directories are empty, or new version,
               copy GPS files and Transform XML to HTML */
            String[] folders = getResources().getStringArray(R.array.folders);
            // Parallel arrays read by the same index, so folders_type must have at least as many
            // entries as folders.
            String[] foldersType = getResources().getStringArray(R.array.folders_type);
            for (int iFolders = 0; iFolders < folders.length; iFolders++) {
                String folder = folders[iFolders];
                String folderType = foldersType[iFolders];
                // Each folder gets its own tree of imgs, xml, gps, gps/all and html directories
                // under the app directory.
                String folderDir = mAppDir + "/" + folder + "/";
                createDirIfNotExisting(folderDir);
                String imgsDir = folderDir + "imgs/";
                String xmlDir = folderDir + "xml/";
                String gpsDir = folderDir + "gps/";
                String gpsAllDir = folderDir + "gps/all/";
                String htmlDir = folderDir + "html/";

                /* If new version, remove changed directories
                   (will be copied again after initiation) */
                if (mIsNewVer) {
                    // Only folders of type "assets" lose their gps directory on a new version; for
                    // any other type the local GPX files are kept, and only the generated html is
                    // rebuilt.
                    if (folderType.equals("assets")) {
                        deleteFileOrDir(gpsDir);
                    }
                    deleteFileOrDir(htmlDir);
                }

                /* Create imgs and xml directories */
                createDirIfNotExisting(imgsDir);
                // Only created here, not filled; files in xml are transformed later, after the
                // asset XML.
                createDirIfNotExisting(xmlDir);

                /* if the directory is empty, copy GPS Files from Assets to Local Storage */
                createDirIfNotExisting(gpsDir);
                // Checked before gps/all is created inside it, because that subdirectory would
                // otherwise make gps count as non-empty and skip the copy.
                if (isDirEmpty(gpsDir)) {
                    dstFileName = "";
                    try {
                        for (@SuppressWarnings("ConstantConditions")
                             String fileName : getAssets().list(folder + "/gps")) {
                            dstFileName = fileName;
                            // Only names ending in .gpx in any letter case are copied, so
                            // "Route.GPX" is copied while a subfolder entry such as all is skipped
                            // here.
                            if (fileName.toLowerCase().endsWith(".gpx")) {
                                Log.d(TAG, "Copy GPS file: " + dstFileName);
                                srcFile = folder + "/gps/" + dstFileName;
                                TrackUtils.copyAssetFile(InitActivity.this,
                                        srcFile, gpsDir + dstFileName);
                            }
                        }
                    } catch (IOException e) {
                        Log.e(TAG, gpsDir + dstFileName + ": " +
                                getResources().getString(R.string.message_file_copy_error), e);
                        return e;
                    }
                }

                /* if the directory is empty, copy GPS/all Files from Assets to Local Storage */
                createDirIfNotExisting(gpsAllDir);
                // Copied with no extension filter, unlike gps; for an "assets" folder it is
                // refilled after a new version, since it was deleted together with gps.
                if (isDirEmpty(gpsAllDir)) {
                    dstFileName = "";
                    try {
                        for (@SuppressWarnings("ConstantConditions")
                             String fileName : getAssets().list(folder + "/gps/all")) {
                            dstFileName = fileName;
                            Log.d(TAG, "Copy gps/all file: " + dstFileName);
                            srcFile = folder + "/gps/all/" + dstFileName;
                            TrackUtils.copyAssetFile(InitActivity.this,
                                    srcFile, gpsAllDir + dstFileName);
                        }
                    } catch (IOException e) {
                        Log.e(TAG, gpsAllDir + dstFileName + ": " +
                                getResources().getString(R.string.message_file_copy_error), e);
                        return e;
                    }
                }

                /* If the directory is empty, copy HTML Files from Assets to Local Storage
                   and transform XML files from both folders: Assets and Local Storage */
                createDirIfNotExisting(htmlDir);
                // html is deleted on every new version, so this branch rebuilds it then; otherwise
                // a non-empty html directory is never copied or transformed again.
                if (isDirEmpty(htmlDir)) {
                    dstFileName = "";
                    try {
                        for (@SuppressWarnings("ConstantConditions")
                             String fileName : getAssets().list(folder + "/html")) {
                            dstFileName = fileName;
                            Log.d(TAG, "Copy HTML file: " + dstFileName);
                            srcFile = folder + "/html/" + dstFileName;
                            TrackUtils.copyAssetFile(InitActivity.this,
                                    srcFile, htmlDir + dstFileName);
                        }
                    } catch (IOException e) {
                        Log.e(TAG, htmlDir + dstFileName + ": " +
                                getResources().getString(R.string.message_file_copy_error), e);
                        return e;
                    }
                    // Transforms run only in the same pass that copied the html files, so the
                    // output lands next to the copied pages in htmlDir.
                    try {
                        /* Transform GPX files in Local Storage */
                        dir = new File(gpsDir);
                        //noinspection ConstantConditions
                        for (String fileName : dir.list()) {
                            if (fileName.toLowerCase().endsWith(".gpx")) {
                                srcFile = gpsDir + fileName;
                                TrackUtils.transformXml(InitActivity.this, srcFile, htmlDir);
                            }
                        }
                        /* Transform XML files in Assets */
                        for (@SuppressWarnings("ConstantConditions")
                             String fileName : getAssets().list(folder + "/xml")) {
                            srcFile = folder + "/xml/" + fileName;
                            TrackUtils.transformXmlFromAssets(InitActivity.this,
                                    srcFile, htmlDir);
                        }
                        /* Transform XML files in Local Storage, over those of the Assets */
                        dir = new File(xmlDir);
                        //noinspection ConstantConditions
                        for (String fileName : dir.list()) {
                            srcFile = xmlDir + fileName;
                            TrackUtils.transformXml(InitActivity.this, srcFile, htmlDir);
                        }
                    } catch (IOException e) {
                        // Transform failures are returned without a log entry, unlike the copy
                        // failures above.
                        return e;
                    } catch (TransformerException e) {
                        return e;
                    }
                }
            }

            /* If not a new version, sleep 3 seconds */
            if (!mIsNewVer) {
                // Keeps the intro screen up for a fixed time when nothing was rebuilt; an
                // interrupt just ends the wait early.
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);
            // Returning here also skips saving the version code, so for a new version the next
            // start treats it as new again and repeats the rebuild.
            if (e != null) {
                try {
                    Toast.makeText(InitActivity.this, R.string.message_init_error,
                            Toast.LENGTH_LONG).show();
                    /* do not finish */
                    return;
                } catch (Exception e1) {
                }
            }

            /* Create directory POI, download a default POI GPX file */
            String poiDirectory = mAppDir + getResources().getString(R.string.directory_poi);
            // When def_poi is empty, no POI download is queued; otherwise it names an asset XML
            // file that lists the sources and category ids.
            String poiDef = getResources().getString(R.string.def_poi);
            /* If new version, remove changed directories
               (will be copied again after initiation) */
            if (mIsNewVer) {
                deleteFileOrDir(poiDirectory);
            }
            createDirIfNotExisting(poiDirectory);
            // The POI directory is empty only on the first run, after the new-version delete, or
            // if no earlier download has landed in it.
            if (isDirEmpty(poiDirectory) && !poiDef.isEmpty()) {
                try {
                    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                    Document doc;
                    doc = docBuilder.parse(getAssets().open(poiDef));
                    Element poiElement = doc.getDocumentElement();
                    // Each source element has a name attribute and catid children; each catid with
                    // content queues one download named source_catid.gpx, so source "osm" with
                    // catid "12" gives "osm_12.gpx".
                    NodeList sources = poiElement.getElementsByTagName("source");
                    for (int iSources = 0; iSources < sources.getLength(); iSources++) {
                        String sourceName =
                                sources.item(iSources).getAttributes()
                                        .getNamedItem("name")
                                        .getTextContent();
                        NodeList catids = ((Element)sources.item(iSources))
                                .getElementsByTagName("catid");
                        for (int iCatids = 0; iCatids < catids.getLength(); iCatids++) {
                            if (catids.item(iCatids).getFirstChild() != null) {
                                String catid = catids.item(iCatids).getFirstChild().getNodeValue();
                                String url = "http://dev.freemap.sk/api/0.1/poi/list?subcategory_id=" + catid + "&format=gpx";
                                // A public-dir destination is relative to the external storage
                                // root, so that prefix is stripped; after the first pass it is
                                // already gone, and later replaces change nothing.
                                poiDirectory =
                                        poiDirectory.replace(
                                                Environment.getExternalStorageDirectory()
                                                        .toString(), "");
                                String poiFile = sourceName + "_" + catid + ".gpx";
                                DownloadManager.Request request =
                                        new DownloadManager.Request(Uri.parse(url));
                                request.setDestinationInExternalPublicDir(poiDirectory, poiFile);
                                request.setTitle(
                                        getResources().getString(R.string.label_download_poi) +
                                                " " + poiFile);
                                DownloadManager downloadManager =
                                        (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                                // enqueue returns at once, and downloads finish in the background,
                                // so the POI directory may still be empty when MainActivity opens.
                                downloadManager.enqueue(request);
                            }
                        }
                    }
                } catch (ParserConfigurationException | IOException | SAXException e2) {
                    Log.e(TAG, getResources().getString(R.string.message_download_poi_error), e2);
                    Toast.makeText(InitActivity.this, R.string.message_download_poi_error,
                            Toast.LENGTH_LONG).show();
                    // A parse failure returns before the version is saved and before MainActivity
                    // starts, so the activity stays on the intro screen.
                    return;
                }
            }

            /* Save new version code */
            if (mIsNewVer) {
                // Reached only after all copies and POI queueing succeeded; commit writes
                // synchronously on the UI thread.
                String lastverPrefer = getResources().getString(R.string.prefer_lastver);
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                editor.putInt(lastverPrefer, mCurrVer);
                editor.commit();
            }

            String mapTypePrefer = getResources().getString(R.string.prefer_maptype);
            String mapTypeDefaultPrefer = getResources().getString(R.string.prefer_maptype_default);
            String mapTypeValue = mSharedPrefs.getString(mapTypePrefer, null);
            String mapFilePrefer = getResources().getString(R.string.prefer_mapfile);
            String mapFileDefaultPrefer = getResources().getString(R.string.prefer_mapfile_default);
            String mapFileValue = mSharedPrefs.getString(mapFilePrefer, null);
            // If either map preference is missing, both are set again: the map type is always
            // reset, and the map file only when its default is non-empty. For example, a default
            // "x.map" becomes the storage root, "/", app_name, directory_maps and "x.map", which
            // is the same directory that mapDir filled.
            if (mapTypeValue == null || mapFileValue == null) {
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                editor.putString(mapTypePrefer, mapTypeDefaultPrefer);
                if (!mapFileDefaultPrefer.isEmpty()) {
                    mapFileDefaultPrefer = Environment.getExternalStorageDirectory() + "/" +
                            getResources().getString(R.string.app_name) +
                            getResources().getString(R.string.directory_maps) + mapFileDefaultPrefer;
                    editor.putString(mapFilePrefer, mapFileDefaultPrefer);
                }
                editor.commit();
            }

            // MainActivity is started before the newsletter, so the newsletter WebView opens on
            // top and going back returns to MainActivity.
            Intent intent = new Intent(InitActivity.this, MainActivity.class);
            startActivity(intent);

            if (mIsNewVer) {
                String newsletterUrl = getResources().getString(R.string.url_newsletter);
                // "*" is replaced by the version code, so version 12 puts 12 there; the page opens
                // only if a file with that name exists in the html_app assets.
                newsletterUrl = newsletterUrl.replace("*", String.valueOf(mCurrVer));
                String newsletterFile = TrackUtils.extractFilenameWithExt(newsletterUrl);
                try {
                    if (Arrays.asList(getAssets().list("html_app")).contains(newsletterFile)) {
                        Intent newsletterIntent =
                                new Intent(InitActivity.this, WebViewActivity.class);
                        newsletterIntent.putExtra("EXTRA_URL", newsletterUrl);
                        startActivity(newsletterIntent);
                    }
                } catch (IOException e2) {
                    /* Do nothing */
                }
            }
            // Closes the init screen, so it is not left in the back stack behind MainActivity.
            finish();
        }
    }
}
