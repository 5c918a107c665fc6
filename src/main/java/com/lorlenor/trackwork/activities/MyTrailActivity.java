/*
 * Creates, edits or deletes one trail of a user folder under external storage. With EXTRA_ACTION
 * "ACTION_DELETE" it removes the trail's GPX and HTML files and its menu entry and closes without
 * showing a screen; otherwise it shows name, description and point count, loading an existing
 * trail when EXTRA_GPX_FILE is given. Points are drawn in RoutingActivity and come back as a GPX
 * file that is parsed into mTrail, which holds them until OK. Saving writes the GPX file, makes
 * its HTML page with TrackUtils.transformXml, then adds or retitles the trail in the folder's menu
 * XML and makes that page again.
 */
package com.lorlenor.trackwork.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.tools.GpxRecorder;
import com.lorlenor.trackwork.tools.GpxViewer;
import com.lorlenor.trackwork.utils.TrackUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Creates, changes or deletes a trail of a user folder: its GPX file, its page and its entry in
 * the folder's menu page.
 */
public class MyTrailActivity extends AppCompatActivity {
    private static final int REQUEST_POINTS = 1;

    /**
     * Ends in "/" and has the subfolders gps/, xml/ and html/ used below.
     */
    private String mFolderDir;
    private String mMenuFile;
    /**
     * Null for a new trail; otherwise the file name, without extension, that the trail keeps.
     */
    private String mGpxFile;
    private EditText mNameEditText;
    private EditText mDescEditText;
    private TextView mPointsTextView;
    /**
     * Null while a new trail has no points yet or when parsing failed.
     */
    private GpxViewer mTrail;

    private String getGpxPath(String name) {
        // For the name "My_walk" this gives mFolderDir + "gps/My_walk.gpx".
        return mFolderDir + "gps/" + name + ".gpx";
    }

    private GpxViewer parseTrail(String gpxPath) throws Exception {
        GpxViewer trail = new GpxViewer(this);
        trail.parseGpx(new FileInputStream(gpxPath));
        return trail;
    }

    /**
     * Adds or removes the trail in the folder's menu XML, then makes its menu page again. The
     * writable menu XML starts as a copy of the bundled one.
     */
    private void updateMenu(String gpxName, String title) throws Exception {
        String menuPath = mFolderDir + "xml/" + mMenuFile;
        // The first change copies the bundled menu out of the assets so it can be written.
        if (!new File(menuPath).exists()) {
            String folder = getIntent().getStringExtra(WebViewFragmentBase.EXTRA_FOLDER);
            TrackUtils.copyAssetFile(this, folder + "/xml/" + mMenuFile, menuPath);
        }
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(menuPath));
        Element menu = doc.getDocumentElement();
        Element entry = null;
        NodeList trails = menu.getElementsByTagName("trail");
        // If several entries share the gpx name, the last one is used.
        for (int i = 0; i < trails.getLength(); i++) {
            if (((Element) trails.item(i)).getAttribute("gpx").equals(gpxName)) {
                entry = (Element) trails.item(i);
            }
        }
        // A null title removes the entry; otherwise the entry is created when missing and its
        // title is set.
        if (title == null) {
            if (entry != null) menu.removeChild(entry);
        } else {
            if (entry == null) {
                entry = doc.createElement("trail");
                entry.setAttribute("gpx", gpxName);
                // New trails go first in the menu.
                menu.insertBefore(entry, menu.getFirstChild());
            }
            entry.setAttribute("title", title);
        }
        // The changed XML overwrites the menu file, which is then turned into its HTML page.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(new File(menuPath)));
        TrackUtils.transformXml(this, menuPath, mFolderDir + "html/");
    }

    private void save() throws Exception {
        // Trimmed as in the OK check, so the stored name has no outer spaces.
        String name = mNameEditText.getText().toString().trim();
        List<List<GpxViewer.TrkGeoPoint>> trk = new ArrayList<>();
        List<GpxViewer.TrkPoi> pois = new ArrayList<>();
        GpxViewer.TrkProperties properties = new GpxViewer.TrkProperties(0, null);
        // Only the first track segment is kept, along with its named points.
        if (mTrail != null && mTrail.getTrkGeoPoints().size() > 0) {
            trk.add(mTrail.getTrkGeoPoints().get(0));
            for (GpxViewer.TrkPoi poi : mTrail.getTrkPois()) {
                // Named points only; start and finish are named by the viewer
                if (poi.trk == 0 && !poi.type.isEmpty()) pois.add(poi);
            }
        } else {
            // A trail without points is still saved with one empty segment.
            trk.add(new ArrayList<GpxViewer.TrkGeoPoint>());
        }
        // A new trail is named as its file; a changed one keeps its file
        String gpxName = mGpxFile != null ? mGpxFile : name.replaceAll("[^A-Za-z0-9_-]", "_");
        // For a new trail named "Hill walk #2" the file is "Hill_walk__2", while the properties
        // keep the name as typed.
        properties.name = name;
        properties.text = mDescEditText.getText().toString();
        properties.gpxfile = gpxName;
        properties.folder = getIntent().getStringExtra(WebViewFragmentBase.EXTRA_FOLDER);
        List<GpxViewer.TrkProperties> trkProperties = new ArrayList<>();
        trkProperties.add(properties);
        String gpxPath = getGpxPath(gpxName);
        // The track is built and saved to the same path before the page and the menu are made from
        // it.
        new GpxRecorder(this, trk, trkProperties, pois).createTrack(gpxPath).saveTrack(gpxPath);
        TrackUtils.transformXml(this, gpxPath, mFolderDir + "html/");
        updateMenu(gpxName, name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mFolderDir = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name)
                + "/" + intent.getStringExtra(WebViewFragmentBase.EXTRA_FOLDER) + "/";
        mMenuFile = intent.getStringExtra("EXTRA_MENU_FILE");
        mGpxFile = intent.getStringExtra("EXTRA_GPX_FILE");
        String action = intent.getStringExtra("EXTRA_ACTION");

        // Delete needs no screen
        if (action.equals("ACTION_DELETE")) {
            try {
                // The delete results are not checked, so a missing file does not stop the menu
                // update; RESULT_OK is set only if that update succeeds.
                new File(getGpxPath(mGpxFile)).delete();
                new File(mFolderDir + "html/" + mGpxFile + ".html").delete();
                updateMenu(mGpxFile, null);
                setResult(Activity.RESULT_OK);
            } catch (Exception e) {
                Log.e("MyTrailActivity", mGpxFile + ": " + getResources().getString(R.string.message_gpx_error), e);
                Toast.makeText(this, mGpxFile + ": " + getResources().getString(R.string.message_gpx_error), Toast.LENGTH_LONG).show();
            }
            finish();
            return;
        }

        setContentView(R.layout.activity_my_trail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.drawable.ic_launcher);
        getSupportActionBar().setTitle(R.string.label_my_trail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        mNameEditText = (EditText) findViewById(R.id.nameEditText);
        mDescEditText = (EditText) findViewById(R.id.descEditText);
        mPointsTextView = (TextView) findViewById(R.id.pointsTextView);
        // An existing trail fills the fields; if it cannot be read, a toast is shown and the
        // fields stay empty with mTrail null.
        if (mGpxFile != null) {
            try {
                mTrail = parseTrail(getGpxPath(mGpxFile));
                mNameEditText.setText(mTrail.getTrkProperties().get(0).name);
                mDescEditText.setText(mTrail.getTrkProperties().get(0).text);
            } catch (Exception e) {
                Toast.makeText(this, mGpxFile + ": " + getResources().getString(R.string.message_gpx_error), Toast.LENGTH_LONG).show();
            }
        }
        showPoints();

        // Opens RoutingActivity on the trail's first point at start_zoom, or on the last map view
        // saved by MapActivity when there are no points.
        findViewById(R.id.pointsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MyTrailActivity.this);
                Intent routingIntent = new Intent(MyTrailActivity.this, RoutingActivity.class);
                routingIntent.putExtra(RoutingActivity.EXTRA_MAP_TYPE, sharedPrefs.getString(
                        getResources().getString(R.string.prefer_maptype), getResources().getString(R.string.prefer_maptype_default)));
                routingIntent.putExtra(RoutingActivity.EXTRA_MAP_FILE, sharedPrefs.getString(
                        getResources().getString(R.string.prefer_mapfile), ""));
                if (mTrail != null && mTrail.getTrkGeoPoints().size() > 0 && mTrail.getTrkGeoPoints().get(0).size() > 0) {
                    GpxViewer.TrkGeoPoint first = mTrail.getTrkGeoPoints().get(0).get(0);
                    routingIntent.putExtra(RoutingActivity.EXTRA_CENTER_LAT, first.getLatitude());
                    routingIntent.putExtra(RoutingActivity.EXTRA_CENTER_LON, first.getLongitude());
                    routingIntent.putExtra(RoutingActivity.EXTRA_ZOOM,
                            Integer.valueOf(getResources().getString(R.string.start_zoom)));
                } else {
                    routingIntent.putExtra(RoutingActivity.EXTRA_CENTER_LAT, (double) sharedPrefs.getFloat(
                            getResources().getString(R.string.prefer_last_lat), 0));
                    routingIntent.putExtra(RoutingActivity.EXTRA_CENTER_LON, (double) sharedPrefs.getFloat(
                            getResources().getString(R.string.prefer_last_lon), 0));
                    routingIntent.putExtra(RoutingActivity.EXTRA_ZOOM, sharedPrefs.getInt(
                            getResources().getString(R.string.prefer_last_zoom), 0));
                }
                startActivityForResult(routingIntent, REQUEST_POINTS);
            }
        });
        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name is refused before anything is written.
                if (mNameEditText.getText().toString().trim().isEmpty()) {
                    Toast.makeText(MyTrailActivity.this, R.string.message_my_trail_name, Toast.LENGTH_LONG).show();
                    return;
                }
                // On success the screen closes with RESULT_OK; on failure it stays open so the
                // input is not lost.
                try {
                    save();
                    setResult(Activity.RESULT_OK);
                    finish();
                } catch (Exception e) {
                    Log.e("MyTrailActivity", getResources().getString(R.string.message_gpx_error), e);
                    Toast.makeText(MyTrailActivity.this, R.string.message_gpx_error, Toast.LENGTH_LONG).show();
                }
            }
        });
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showPoints() {
        // Counts the points of the first segment, 0 when there is no trail or no segment.
        int points = mTrail == null || mTrail.getTrkGeoPoints().size() == 0 ? 0 : mTrail.getTrkGeoPoints().get(0).size();
        mPointsTextView.setText(String.valueOf(points));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // The points drawn with RoutingActivity's Save come back as a GPX file
        if (requestCode == REQUEST_POINTS && resultCode == Activity.RESULT_OK) {
            String gpxPath = resultIntent.getStringExtra(RoutingActivity.EXTRA_GPX_FILE);
            if (gpxPath != null) {
                try {
                    // If parsing fails, mTrail keeps its previous points.
                    mTrail = parseTrail(gpxPath);
                } catch (Exception e) {
                    Toast.makeText(this, gpxPath + ": " + getResources().getString(R.string.message_gpx_error), Toast.LENGTH_LONG).show();
                }
                showPoints();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes without saving, like Cancel.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
