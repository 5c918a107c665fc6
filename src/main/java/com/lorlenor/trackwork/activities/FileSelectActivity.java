/*
 * Lets the user browse local storage and pick a file, a directory or a new file name, then returns
 * the full path in the result intent under EXTRA_FILE_NAME. onCreate reads the extras (mode,
 * suffix filter, preference key, directory flag, start path) and shows the start directory.
 * showDir rebuilds two lists in step: mFileList holds the rows shown, and mFilePathList the path
 * behind each row, so a clicked position maps straight to its path. Tapping a directory navigates
 * into it. Tapping a file, pressing OK in directory mode or confirming a new name goes through
 * processResult, which saves the path under the preference key when one is given and then calls
 * processFile. Back first closes the new-name row, then climbs to the parent until there is none.
 */
package com.lorlenor.trackwork.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlenor.trackwork.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class FileSelectActivity extends AppCompatActivity {
	/**
	 * Shows the add item so a new file name can be typed.
	 */
	public static final int MODE_NEW = 0;
	/**
	 * Default mode: the root also lists an SD card shortcut, and the last saved file is preloaded
	 * into mFileName.
	 */
	public static final int MODE_OPEN = 1;

	public static final String EXTRA_TITLE			= "EXTRA_TITLE";
	public static final String EXTRA_HINT_ID		= "EXTRA_HINT_ID";
	public static final String EXTRA_SELECTION_MODE	= "EXTRA_SELECTION_MODE";
	public static final String EXTRA_FILE_FILTER	= "EXTRA_FILE_FILTER";
	/**
	 * Preference key under which the chosen path is saved; it also picks the start directory when
	 * no start path is given.
	 */
	public static final String EXTRA_FILE_PREFER	= "EXTRA_FILE_PREFER";
    public static final String EXTRA_SELECT_DIR		= "EXTRA_SELECT_DIR";
    public static final String EXTRA_START_PATH		= "EXTRA_START_PATH";
	public static final String EXTRA_FILE_NAME		= "EXTRA_FILE_NAME";    
	
    /**
     * Keys of each row map, bound by the SimpleAdapter to the row's text and image views.
     */
    private static final String ITEM_KEY = "ITEM_KEY";
    private static final String ITEM_IMAGE = "ITEM_IMAGE";	
	
	// Settings
    protected SharedPreferences mSharedPrefs;
    
    private String mStartPath;
    /**
     * Top of navigation, read from resources; also the fallback when a directory can't be listed.
     */
    private String mRoot;
    /**
     * Null at the top of the file system, where Back leaves the activity.
     */
    private String mParentPath;
    private String mCurrentPath;
	private String mFileName;
    /**
     * A file is listed only if its name ends with one of these suffixes, ignoring case; an empty
     * array is set in onCreate when the extra is missing.
     */
    private String[] mFileFilter;            
    private String mFilePrefer;
    
    private int mSelectionMode;
    private boolean mIsSelectDir;		// select directory

	// Views
	private TextView mPathTextView;
	private EditText mNewFileEditText;
	private LinearLayout mNewLayout;
	private ListView mListView;
	
    private ImageButton mOkNewButton;
    
	// Other
    private List<String> mFilePathList;    
    private List<HashMap<String, Object>> mFileList;    
    /**
     * Row position last tapped in each directory, keyed by path, restored when coming back up.
     */
    private HashMap<String, Integer> mLastPositions;
    /**
     * Directory that OK returns in directory mode.
     */
    private File mSelectedFile;
    
	
	/**
	 * Finds the root of the second storage volume. On API 19+ getExternalFilesDirs lists the
	 * primary volume first, so index 1 is the next one. Cutting at "/Android" turns
	 * "/storage/ABCD-1234/Android/data/pkg/files" into "/storage/ABCD-1234". An unmounted volume
	 * (a null entry) or a path without "/Android" gets the default directory.
	 */
	private String getSdCardDirectory() {
		String path;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			File[] dirs = getExternalFilesDirs(null);
			
			if (dirs.length >= 2 && dirs[1] != null && dirs[1].toString().contains("/Android")) {
				path = dirs[1].toString();
				path = path.substring(0, path.indexOf("/Android"));
			} else {
				path = getResources().getString(R.string.directory_sd_card);
			}
		} else {
			path = getResources().getString(R.string.directory_sd_card);
		}
		
		return path;
	}
	
	
	private void showDir(String newPath) {
		// A shorter path means moving up, e.g. "/a/b" to "/a"; the saved scroll position is
		// restored only then.
		boolean isComeback = newPath.length() < mCurrentPath.length();
		
		mCurrentPath = newPath; 
		mFilePathList = new ArrayList<String>();
		mFileList = new ArrayList<HashMap<String, Object>>();

		File currentDir = new File(mCurrentPath);
		File[] files = currentDir.listFiles();
		// Null when the directory can't be read; the listing then falls back to the root.
		if (files == null) {
			Toast.makeText(FileSelectActivity.this, currentDir.getName() + ": " +
					getResources().getString(R.string.message_cant_read_dir), Toast.LENGTH_LONG).show();
			mCurrentPath = mRoot;
			currentDir = new File(mCurrentPath);
			files = currentDir.listFiles();		
		}
		
		mParentPath = currentDir.getParent();
		mPathTextView.setText(mCurrentPath);        
		
		// The root gets storage shortcuts and other directories get Root and Up entries; these
		// come first in both lists, ahead of the listing.
		if (mCurrentPath.equals(mRoot)) {
			addItem(getResources().getString(R.string.directory_text_device_storage), R.drawable.ic_folder_ctrl);
			mFilePathList.add(Environment.getExternalStorageDirectory().toString());
			
			if (mSelectionMode == FileSelectActivity.MODE_OPEN) {
				addItem(getResources().getString(R.string.directory_text_sd_card), R.drawable.ic_folder_ctrl);	
				mFilePathList.add(getSdCardDirectory());
			}
		} else {
			addItem(getResources().getString(R.string.directory_text_root), R.drawable.ic_home);
			mFilePathList.add(mRoot);
			
			addItem(getResources().getString(R.string.directory_text_up), R.drawable.ic_arrow_up);
			mFilePathList.add(mParentPath);
		}

		// Sorting ignores case, so "b.gpx" sorts between "A.gpx" and "C.gpx". Names that differ
		// only in case are told apart, so both stay listed.
		Comparator<String> alphabetComp = new Comparator<String>() {
			public int compare(String object1, String object2) {
				int result = object1.toLowerCase().compareTo(object2.toLowerCase());
				return result != 0 ? result : object1.compareTo(object2);
			}
		};

		// Keyed by name, so each map yields its names and paths in the same sorted order.
		TreeMap<String, String> fileItems = new TreeMap<String, String>(alphabetComp);
		TreeMap<String, String> dirItems = new TreeMap<String, String>(alphabetComp);
		
		for (File file : files) {
			if (file.isDirectory()) {
				String dirName = file.getName(); 
				dirItems.put(dirName, file.getPath());
			} else {
				String fileName = file.getName();
				
				if (mFileFilter != null) {
					boolean isOk = false;
					
					// Filter files
					for (int i = 0; i < mFileFilter.length; i++) {
						// Suffix test ignores case, e.g. filter "gpx" keeps "Run.GPX".
						if (fileName.toLowerCase().endsWith(mFileFilter[i].toLowerCase())) {
							isOk = true;
							break;
						}
					}
					
					if (isOk) 
						fileItems.put(fileName, file.getPath());
				} else {
					fileItems.put(fileName, file.getPath());
				}
			}
		}

		// Directories will be first
		mFilePathList.addAll(dirItems.values());
		// Directories go before files here, in the same order as the addItem calls below.
		mFilePathList.addAll(fileItems.values());		
		
		// The adapter keeps a reference to mFileList, so rows added after it is built still show.
		SimpleAdapter simpleAdapter = new SimpleAdapter(
				this,
				mFileList,
				R.layout.item_list,
				new String [] { ITEM_KEY, ITEM_IMAGE },
				new int [] { R.id.textView, R.id.imageView });		

		// Add directories
		for (String dirName : dirItems.keySet()) {
			addItem(dirName, R.drawable.ic_folder);
		}
		
		// Add files
		for (String fileName : fileItems.keySet()) {
			addItem(fileName, R.drawable.ic_file);
		}
		
		simpleAdapter.notifyDataSetChanged();		
		mListView.setAdapter(simpleAdapter);
		
		// Restored only when going up and not at the root.
		Integer position = mLastPositions.get(mCurrentPath);
		if ((position != null) && isComeback && !mCurrentPath.equals(mRoot))
			mListView.setSelection(position);
	}
	

	private void addItem(String fileName, int imageID) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put(ITEM_KEY, fileName);
		item.put(ITEM_IMAGE, imageID);
		mFileList.add(item);
	}
	
	
	private void addSuffix() {
		boolean isOk = false;
		
		// Unlike showDir this test is case-sensitive; with filter "gpx", "track" becomes
		// "track.gpx" while "track.gpx" stays as it is.
		if (mFileFilter.length != 0) {
			for (int i = 0; i < mFileFilter.length; i++) {
				if (mFileName.endsWith(mFileFilter[i])) {
					isOk = true;
					break;
				}
			}
			
			if (!isOk)
				mFileName = mFileName + "." + mFileFilter[0];
		}
	}
	
	
	private void processNewFile() {
		// Full path from the shown directory and the typed name.
		mFileName = mCurrentPath + "/" + mNewFileEditText.getText();
		addSuffix();
		
		File file = new File(mFileName);
		// An existing file is never chosen here; the user stays on the new-name row.
		if (file.exists()) {
			Toast.makeText(FileSelectActivity.this, R.string.message_file_exists, Toast.LENGTH_LONG).show();
		} else {
	        processResult();
	    }
	}
	
	
	private void processResult() {
		// Saved so the next picker using the same key preloads this path and starts in its
		// directory.
		if (!mFilePrefer.isEmpty()) {
			SharedPreferences.Editor editor = mSharedPrefs.edit();
			editor.putString(mFilePrefer, mFileName);
			editor.commit();	
		}

    	processFile(mFileName);
	}
	
	
	/**
	 * Protected so a subclass can use another layout; onCreate checks for null on the optional
	 * views the layout may leave out.
	 */
	protected void setViews() {
		setContentView(R.layout.activity_file_select);
	}
	
	
	/**
	 * Hands the path back in the launching intent and closes; a subclass can override this to act
	 * on the path itself.
	 */
	protected void processFile(String fileName) {
		getIntent().putExtra(EXTRA_FILE_NAME, fileName);
		
		setResult(RESULT_OK, getIntent());
		finish();
	}
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setViews();
		
    	mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
        mRoot = getResources().getString(R.string.directory_root);
        
        mCurrentPath = mRoot;
        mLastPositions = new HashMap<String, Integer>();
        
        mFileName = getIntent().getStringExtra(EXTRA_FILE_NAME);
        
        
        mSelectionMode = getIntent().getIntExtra(EXTRA_SELECTION_MODE, MODE_OPEN);
        
        mFileFilter = getIntent().getStringArrayExtra(EXTRA_FILE_FILTER);
        if (mFileFilter == null)
        	mFileFilter = new String[0];
        
        mFilePrefer = getIntent().getStringExtra(EXTRA_FILE_PREFER);
        if (mFilePrefer == null)
            mFilePrefer = "";        
        
        // Only the open mode preloads the last saved file.
        if (!mFilePrefer.isEmpty() && (mSelectionMode == MODE_OPEN))
        	mFileName = mSharedPrefs.getString(mFilePrefer, "");        
        
        
        
        mIsSelectDir = getIntent().getBooleanExtra(EXTRA_SELECT_DIR, false);
        mStartPath = getIntent().getStringExtra(EXTRA_START_PATH);
        
        // Without a start path, the directory of the last saved file is used, e.g.
        // "/storage/emulated/0/Track/a.gpx" gives "/storage/emulated/0/Track".
        if ((mStartPath == null || mStartPath.isEmpty()) && !mFilePrefer.isEmpty()) {
        	String fileName = mSharedPrefs.getString(mFilePrefer, "");
        	if (!fileName.isEmpty())
        		mStartPath = fileName.substring(0, fileName.lastIndexOf(File.separator));
        }
        
        mStartPath = (mStartPath == null || mStartPath.isEmpty()) ? mRoot : mStartPath; 
        
        
        // Views settings        
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));            
        getSupportActionBar().setIcon(R.drawable.ic_launcher);
        getSupportActionBar().setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
                
        TextView hintTextView = (TextView) findViewById(R.id.hintTextView);
        if (hintTextView != null) {
            // -1 marks a caller that gave no hint, so the hint view is hidden.
            int hintId = getIntent().getIntExtra(EXTRA_HINT_ID, -1);
            if (hintId == -1) {
                hintTextView.setVisibility(View.GONE);
            } else {
            	hintTextView.setText(hintId);
            }        
        }
        
        
        mListView = (ListView)findViewById(R.id.list);
        mPathTextView = (TextView)findViewById(R.id.pathTextView);
        
        mNewLayout = (LinearLayout) findViewById(R.id.newDialogLayout);
        
        if (mNewLayout != null) {
        	// The new-name row stays hidden until the add item is chosen.
        	mNewLayout.setVisibility(View.GONE);
        
        	mNewFileEditText = (EditText) findViewById(R.id.newFileEditText);
        }
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes mFilePathList, which has the same order as the rows shown.
				final File file = new File(mFilePathList.get(position));
				
				if (!file.canRead()) {
					Toast.makeText(FileSelectActivity.this, file.getName() + ": " +
							getResources().getString(R.string.message_cant_read_dir), Toast.LENGTH_LONG).show();
				} else {
					if (file.isDirectory()) {
						// Saved before leaving so the row can be scrolled back into view on
						// return.
						mLastPositions.put(mCurrentPath, position);
						showDir(mFilePathList.get(position));
						
						// In directory mode, entering a directory also makes it the choice OK
						// returns.
						if (mIsSelectDir) {
                            mSelectedFile = file;
                            view.setSelected(true);
                        }
					} else if (file.isFile() && !mIsSelectDir) {
						mFileName = file.getPath();
						processResult();
					}
				}				
			}
		});
        
        
        if (mIsSelectDir) {
			final TextView newFileTextView = (TextView) findViewById(R.id.newFileTextView);
			newFileTextView.setText(getResources().getString(R.string.textview_new_dir));
		}
        
        if (mNewLayout != null) {
        	ImageButton cancelNewButton = (ImageButton) findViewById(R.id.cancelNewButton);
        	cancelNewButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					mNewLayout.setVisibility(View.GONE);
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the keyboard that the add item opened.
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					
				}
			});
            
            mOkNewButton = (ImageButton) findViewById(R.id.okNewButton);
            mOkNewButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {	                
	                processNewFile();
				}
			});	            
			
			
			mNewFileEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean isHandled = false;
					
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						// An empty name is ignored; returning false leaves the Done key to its
						// default handling.
						if (!mNewFileEditText.getText().toString().isEmpty()) {
			                processNewFile();
			                
			                isHandled = true;
						}
					}
					
					return isHandled;
				}
			});
			
			mNewFileEditText.addTextChangedListener(new TextWatcher() {
		        public void onTextChanged(CharSequence s, int start,int before, int count) {
		            // OK is offered only while the field holds text.
		            if (s.toString().isEmpty()) {
		            	mOkNewButton.setVisibility(View.INVISIBLE);
		            } else {
		            	mOkNewButton.setVisibility(View.VISIBLE);
		            }
		        }
		        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		        	// Do nothing
		        }
		        public void afterTextChanged(Editable s) {
		        	// Do nothing
		        }
		    });
        }
        
        
		if (mIsSelectDir) {
		    // The start directory is the initial choice, so OK works before any navigation.
		    mSelectedFile = new File(mStartPath);
		}
        
        // Show start directory
        showDir(mStartPath);        
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_common, menu);
		
		return true;
	}	
	

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // OK only in directory mode; add only in new-file mode.
        menu.findItem(R.id.action_ok).setVisible(mIsSelectDir);
        menu.findItem(R.id.action_add).setVisible(mSelectionMode == MODE_NEW);
        
		return super.onPrepareOptionsMenu(menu);
	}	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help) {
            TextView hintTextView = (TextView) findViewById(R.id.hintTextView);
            if (hintTextView != null)
                hintTextView.setVisibility(hintTextView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        } else if (item.getItemId() == R.id.action_ok) {
            if (mSelectedFile != null) {
                mFileName = mSelectedFile.getPath();
                processResult();       	
            }
        } else if (item.getItemId() == R.id.action_add) {
			// Opens the row with a cleared field and the keyboard up; OK stays hidden until text
			// is typed.
			mNewLayout.setVisibility(View.VISIBLE);	
			
			mNewFileEditText.setText("");
			mNewFileEditText.requestFocus();
			
			((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mNewFileEditText, InputMethodManager.SHOW_IMPLICIT);
			
			mOkNewButton.setVisibility(View.INVISIBLE);
        } else if (item.getItemId() == android.R.id.home) {
			finish();
        } else {
        	return super.onOptionsItemSelected(item);            
        }

		return true;
	}
	
	
	@Override
	public void onBackPressed() {
		// An open new-name row is closed first; after that Back climbs directories and leaves only
		// at the file system top.
		if (mNewLayout != null && mNewLayout.getVisibility() == View.VISIBLE) {
			mNewLayout.setVisibility(View.GONE);
		} else {
		    if (mParentPath != null) {
		        showDir(mParentPath);
		        // In directory mode the directory now shown is the choice for OK again.
		        if (mIsSelectDir)
		            mSelectedFile = new File(mCurrentPath);
		    } else {
		    	super.onBackPressed();
		    }
		}
	}
}
