/*
 * Start screen that prepares the app and then hands over to the map. It compares the stored
 * version code with the installed one and checks the camera, location and storage permissions. If
 * any is missing, it asks for them through a dialog. AsyncInit runs once they are granted: it
 * recreates the maps cache directory, copies the bundled map assets and keeps the logo up for at
 * least two seconds. It then records the version, expands a default offline map path, starts
 * WmMapActivity, may show a newsletter page and closes itself.
 */
package com.lorlenor.trackwork.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.lorlenor.trackwork.utils.TrackUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class WmMainActivity extends AppCompatActivity
{
    private SharedPreferences mSharedPrefs;
    /**
     * True when the installed version code is above the stored one. With no stored value (-1) a
     * first launch counts as new.
     */
    private boolean mIsNewVer;
    private int mCurrVer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String prefer_lastVer = getResources().getString(R.string.prefer_lastver);
        int lastVer = mSharedPrefs.getInt(prefer_lastVer, -1);

        // get current version
        mCurrVer = -1;
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mCurrVer = pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }

        // If the package lookup failed, mCurrVer stays -1 and can never exceed lastVer, so the
        // version stays not new.
        mIsNewVer = mCurrVer > lastVer;

        // check permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED)
        {
            // warning dialog
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_launcher)
                    .setTitle(R.string.label_app)
                    .setMessage(R.string.message_dangerous_permissions)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Request missing camera, location and storage permissions
                            ActivityCompat.requestPermissions(WmMainActivity.this,
                                    new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                        }
                    })
                    .show();
        }
        else    // permissions ok
        {
            // Without missing permissions initialization starts at once; otherwise it starts only
            // from onRequestPermissionsResult.
            new AsyncInit().execute((Void) null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // A single denied permission, or fewer results than requested, closes the app with a
        // toast.
        boolean permissionsDenied = false;

        // An interrupted request returns both arrays empty, which counts as denied.
        if (grantResults.length > 0 && grantResults.length >= permissions.length)  // results for all permissions
        {
            // check if permissions have been rejected
            for (int i = 0; i < grantResults.length; i++)
            {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                {
                    permissionsDenied = true;
                    break;
                }
            }
        }
        else
        {
            permissionsDenied = true;
        }

        if (permissionsDenied)
        {
            // exit application
            Toast.makeText(this,
                    getResources().getString(R.string.message_insufficient_permissions), Toast.LENGTH_LONG).show();
            finish();
        }
        else // permissions ok
        {
            new AsyncInit().execute((Void) null);
        }
    }

    private class AsyncInit extends AsyncTask<Void, Void, Exception>
    {
        /**
         * Removes the directory with all its content and recreates it empty. mkdir creates only
         * the last level, so the parent must already exist.
         */
        private void deleteAndCreateDir(String dirName)
        {
            File dir = new File(dirName);
            TrackUtils.deleteFileOrDir(dir);
            dir.mkdir();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // start app logo animation
            Animation introAnimation = AnimationUtils.loadAnimation(WmMainActivity.this, R.anim.fade_in_2s);
            ImageView introImageView = (ImageView) findViewById(R.id.introImageView);
            introImageView.startAnimation(introAnimation);
            introImageView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Exception doInBackground(Void... params)
        {
            String mapsDirName = getExternalCacheDir() + getResources().getString(R.string.directory_maps);
            // Kept outside the loop so the error log names the file being copied; it stays empty
            // if listing the assets itself failed.
            String fileName = "";
            deleteAndCreateDir(mapsDirName);

            try
            {
                for (String map : getAssets().list("maps"))
                {
                    fileName = map;

                    Log.d("WmMainActivity", "Copy map file: " + fileName);
                    // Target paths are plain concatenations of the directory string and the asset
                    // name.
                    TrackUtils.copyAssetFile(WmMainActivity.this, "maps/" + fileName, mapsDirName + fileName);
                }
            } catch (IOException ex)
            {
                Log.e("WmMainActivity",
                        mapsDirName + fileName + ": "
                        + getResources().getString(R.string.message_file_copy_error), ex);

                // Returning the exception skips the two-second wait and makes onPostExecute show
                // the error.
                return ex;
            }

            // at least 2s wait to show intro
            try
            {
                // Keeps the 2 s logo fade-in visible even when copying is quick; an interruption
                // just ends the wait.
                Thread.sleep(2000);
            }
            catch (InterruptedException ex)
            {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Exception exception)
        {
            super.onPostExecute(exception);

            // show error notification
            if (exception != null)
            {
                // On error the toast is shown and nothing is started. If the toast itself throws,
                // the method falls through and continues normal startup.
                try
                {
                    Toast.makeText(WmMainActivity.this,
                            getResources().getString(R.string.message_init_error), Toast.LENGTH_LONG).show();
                    return;
                }
                catch (Exception ex)
                {
                }
            }

            // store current version
            if (mIsNewVer)
            {
                // Stored only after a successful copy, so a failed init is treated as a new
                // version again on the next launch.
                final String prefer_lastVer = getResources().getString(R.string.prefer_lastver);
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                editor.putInt(prefer_lastVer, mCurrVer);
                editor.commit();
            }

            // store map settings in preferences
            final String prefer_mapType = getResources().getString(R.string.prefer_maptype);
            final String prefer_mapType_default = getResources().getString(R.string.prefer_maptype_default);
            String mapType = mSharedPrefs.getString(prefer_mapType, prefer_mapType_default);
            final String prefer_mapFile = getResources().getString(R.string.prefer_mapfile);
            final String prefer_mapFile_default = getResources().getString(R.string.prefer_mapfile_default);
            String mapFile = mSharedPrefs.getString(prefer_mapFile, prefer_mapFile_default);

            // Only the untouched default file value is expanded to a full path in the maps cache
            // directory. Once saved it no longer equals the default, so the prefix is added once.
            if (mapType.equals("OFFLINE_MAP") && mapFile.equals(prefer_mapFile_default))
            {
                mapFile = getExternalCacheDir() + getResources().getString(R.string.directory_maps) + mapFile;

                SharedPreferences.Editor editor = mSharedPrefs.edit();
                editor.putString(prefer_mapType, mapType);
                editor.putString(prefer_mapFile, mapFile);
                editor.commit();
            }

            // show map
            Intent intent;
            intent = new Intent(WmMainActivity.this, WmMapActivity.class);
            intent.putExtra("EXTRA_MAP_TYPE", mapType);
            intent.putExtra("EXTRA_MAP_FILE", mapFile);
            startActivity(intent);

            // show newsletter
            if (mIsNewVer)
            {
                String newsletterUrl = getResources().getString(R.string.url_newsletter);
                // Each "*" in the URL becomes the version code. The page opens only when an asset
                // of that file name exists in html_app; an IOException just skips it.
                newsletterUrl = newsletterUrl.replace("*", mCurrVer + "");

                String newsletterFile = TrackUtils.extractFilenameWithExt(newsletterUrl);

                try
                {
                    // check if newsletter exists
                    if (Arrays.asList(WmMainActivity.this.getAssets().list("html_app"))
                            .contains(newsletterFile))
                    {
                        intent = new Intent(WmMainActivity.this, WebViewActivity.class);
                        intent.putExtra("EXTRA_URL", newsletterUrl);
                        startActivity(intent);
                    }
                } catch (IOException ex)
                {
                }
            }

            // close init
            finish();
        }
    }
}
