/*
 * Lets the user sign in to Dropbox and upload one folder from the app's directory on external
 * storage. onCreate reads the folder from the intent, builds the client identifier, loads any
 * stored access token and sets the login button to start the OAuth flow. onResume takes a token
 * just returned by that flow, stores it and builds the shared client in mDbxClient. Once a token
 * exists the OK menu item is shown, and it starts an AsyncUploader. The uploader walks the folder
 * recursively on a background thread, uploads each file to the matching remote path and logs
 * progress and the outcome in the info view.
 */
package com.lorlenor.trackwork.activities;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.utils.TrackUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DropboxActivity extends AppCompatActivity {
    /**
     * Intent extra naming the subfolder, below the app directory on external storage, that gets
     * uploaded.
     */
    public final static String EXTRA_FOLDER = "EXTRA_FOLDER";

	private SharedPreferences mSharedPrefs;
    
    /**
     * Appended to the local upload root in doInBackground.
     */
    private String mFolder;

	private Button mLoginButton;
    private TextView mInfoTextView;    
    
    /**
     * Sent with every request as "app name/versionName", e.g. "Track/1.2"; left empty when the
     * package info can't be read.
     */
    private String mDbxClientIdentifier;
    /**
     * Access token: loaded from preferences in onCreate and replaced in onResume by a freshly
     * returned one; null means not signed in.
     */
    private String mDbxToken;
    private String mDbxTokenPrefer;
    
    /**
     * Built only in onResume when a token exists; the uploader relies on it, and the OK item that
     * starts the uploader is shown only in that case.
     */
    private DbxClientV2 mDbxClient;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Only a warning: the screen still opens and sign-in can still be tried.
		if (!TrackUtils.isOnline())
			Toast.makeText(this, R.string.message_offline, Toast.LENGTH_LONG).show();		
		
		setContentView(R.layout.activity_dropbox);
		
		mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		mFolder = getIntent().getStringExtra(EXTRA_FOLDER);
		
		// Configure Dropbox
		try {
			mDbxClientIdentifier = getResources().getString(R.string.app_name)
					+ "/" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			mDbxClientIdentifier = "";
		}		
		
        // Views settings        
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));            
        getSupportActionBar().setIcon(R.drawable.ic_launcher);
        getSupportActionBar().setTitle(R.string.label_dropbox);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        
        mInfoTextView = (TextView) findViewById(R.id.infoTextView);
        mInfoTextView.setMovementMethod(new ScrollingMovementMethod());
        
    	mDbxTokenPrefer = getResources().getString(R.string.prefer_dropbox_token);
    	// Null when no token was ever stored, which keeps the OK item hidden.
    	mDbxToken = mSharedPrefs.getString(mDbxTokenPrefer, null);
    	
    	final String dbxKey = getResources().getString(R.string.dropbox_key);
    	getResources().getString(R.string.dropbox_secret);
    	
        mLoginButton = (Button) findViewById(R.id.loginButton);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves this activity for the sign-in flow; the resulting token is picked up in
				// onResume when the user comes back.
				Auth.startOAuth2Authentication(DropboxActivity.this, dbxKey);
			}
		});  		
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		
    	// Dropbox authentication
        String dbxToken = Auth.getOAuth2Token();      
        

        if (dbxToken != null) {
        	mDbxToken = dbxToken;
        	
        	// Rebuilds the menu so onPrepareOptionsMenu shows the OK item now that a token is
        	// known.
        	supportInvalidateOptionsMenu();
        }

        
        if (mDbxToken == null) {
        	// Text is appended rather than replaced, so the info view keeps a running log across
        	// resumes and uploads.
        	mInfoTextView.setText(mInfoTextView.getText() + 
        			getResources().getString(R.string.message_dropbox_login_not_authentificated) + "\n");        	
        	Log.e("DropboxActivity", getResources().getString(R.string.message_dropbox_login_not_authentificated));
        } else {
    		// commit writes synchronously, so the token is on disk before the client is built and
    		// survives a restart.
    		mSharedPrefs.edit().putString(mDbxTokenPrefer, mDbxToken).commit();	
    		
    		DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(mDbxClientIdentifier).
    				 withHttpRequestor(OkHttp3Requestor.INSTANCE).build();        	
    		mDbxClient = new DbxClientV2(requestConfig, mDbxToken);  
    		
    		mInfoTextView.setText(mInfoTextView.getText() + 
    				getResources().getString(R.string.message_dropbox_login_success) + "\n");
        }
        
	}   	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_common, menu);
		
		return true;
	}	
	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Uploading is offered only once a token is known.
        menu.findItem(R.id.action_ok).setVisible(mDbxToken != null);
        
		return super.onPrepareOptionsMenu(menu);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help) {
            TextView hintTextView = (TextView) findViewById(R.id.hintTextView);
            hintTextView.setVisibility(hintTextView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        } else if (item.getItemId() == R.id.action_ok) {
            // A new task per click, since an AsyncTask instance can run only once.
            new AsyncUploader().execute();
        } else if (item.getItemId() == android.R.id.home) {
			finish();
        } else {
        	return super.onOptionsItemSelected(item);            
        }
        return true;
	}


	
	
	
	/**
	 * Does the upload off the main thread; each remote path goes out through publishProgress, and
	 * the exception, or null, is handed to onPostExecute.
	 */
	private class AsyncUploader extends AsyncTask<Void, String, Exception> {
		private void uploadFile(String fileName) throws DbxException, IOException {
			File file = new File(fileName);
			FileInputStream inputStream = null;
			try {
				inputStream = new FileInputStream(file);				

				// Strips the local app directory to get the remote path, e.g.
				// "/storage/emulated/0/Track/runs/a.gpx" becomes "/runs/a.gpx", so the remote
				// layout mirrors the app folder.
				String targetPath = fileName.replace(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name), "");
				
				publishProgress(targetPath);
				
				Log.d("DropboxActivity", "Uploading file: " + fileName);
				Log.d("DropboxActivity", "Uploading to Dropbox path: " + targetPath);

				// OVERWRITE replaces any remote file at the same path.
				mDbxClient.files().uploadBuilder(targetPath)
					.withMode(WriteMode.OVERWRITE)
					.uploadAndFinish(inputStream);
			} finally {
				// Closed in finally so the stream is released even when the upload throws.
				if (inputStream != null) {
					inputStream.close();
				}
			}
		}

		
		/**
		 * Depth-first walk; the first exception ends the whole walk, so later files are not
		 * uploaded.
		 */
		private void uploadFileOrDir(String fileOrDir) throws DbxException, IOException {
			File file = new File(fileOrDir);
			if (file.isDirectory()) {
				for (File item : file.listFiles()) {
					uploadFileOrDir(item.getPath());
				}
			} else {
				uploadFile(fileOrDir);
			}
		}		
		
		@Override
        protected Exception doInBackground(Void... params) {		
			Exception e = null;        
    		
            try {
                // Local root: external storage directory, then the app name, then the requested
                // folder.
                uploadFileOrDir(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name) + "/" + mFolder);
            } catch (IOException | Resources.NotFoundException | DbxException ex) {
            	// Returned instead of thrown so onPostExecute, on the main thread, can report it.
            	e = ex;
            }
            
            return e;
        }
		
		
        @Override
        protected void onProgressUpdate(String... progress) {
        	// Runs on the main thread; progress[0] is the one path published per file.
        	mInfoTextView.setText(mInfoTextView.getText() +
        			"uploading: " + progress[0] + "\n");
        }        
        
        
        @Override
        protected void onPostExecute(Exception e) {
        	super.onPostExecute(e);
        	
        	// Null means the walk ended without an exception.
        	if (e != null) {
        		Log.e("DropboxActivity", getResources().getString(R.string.message_dropbox_upload_error), e);
        		Toast.makeText(DropboxActivity.this, R.string.message_dropbox_upload_error, Toast.LENGTH_LONG).show();
        	} else {
            	mInfoTextView.setText(mInfoTextView.getText() + 
            			getResources().getString(R.string.message_dropbox_upload_success) + "\n");    	        	
        		Toast.makeText(DropboxActivity.this, R.string.message_dropbox_upload_success, Toast.LENGTH_SHORT).show();
        	}
		}
    }		
}
