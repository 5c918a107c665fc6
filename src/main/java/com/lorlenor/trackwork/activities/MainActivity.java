/*
 * Hosts one WebViewFragment per configured folder, each loading that folder's start page, plus a
 * map button that acts on the fragment in view. With one folder the fragment is placed straight
 * into the layout; with more, a ViewPager with sliding tabs shows them, and the selected page is
 * saved on stop and restored on create. onNewIntent loads a named HTML page or a URL in the
 * visible fragment. Back steps through WebView history first, then needs a second press within two
 * seconds to leave.
 */
package com.lorlenor.trackwork.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.samples.apps.iosched.ui.widget.SlidingTabLayout;
import com.lorlenor.trackwork.R;
import com.lorlenor.trackwork.utils.TrackUtils;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    public static final String TAG = "MainActivity";
    public static final String GONE = "GONE";

    /**
     * Indexed in the same order as mFolders, mHtmls and mTitles; read by the adapter and by
     * getVisibleFragment.
     */
    private List<Fragment> mFragments;
    private ViewPager mViewPager;
    private WebViewPageAdapter mPageAdapter;
    private SlidingTabLayout mSlidingTabLayout;
    private ImageButton mMapButton;
    private String[] mTitles;
    private String[] mHtmls;
    private String[] mFolders;
    private String mAppDirName;
    private SharedPreferences mSharedPrefs;
    /**
     * Starts at 0, so the first back press with no WebView history always shows the toast instead
     * of leaving.
     */
    private long mPrevBackKeyTime;

    /**
     * getPageTitle indexes mTitles by position, so folders_title must have at least as many
     * entries as folders.
     */
    class WebViewPageAdapter extends FragmentPagerAdapter {
        public WebViewPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return mFragments.get(i);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }

        // After a restore the pager shows the fragments that the fragment manager brought back,
        // not those of getItem, so mFragments takes the one the pager shows.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragments.set(position, fragment);
            return fragment;
        }
    }

    /**
     * With one folder no pager exists and mViewPager stays null, so index 0 is used instead of the
     * current item.
     */
    private WebViewFragment getVisibleFragment() {
        return mFolders.length == 1 ?
                (WebViewFragment) mFragments.get(0) :
                (WebViewFragment) mFragments.get(mViewPager.getCurrentItem());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        mAppDirName = Environment.getExternalStorageDirectory() + "/" +
                getResources().getString(R.string.app_name);
        mFolders = getResources().getStringArray(R.array.folders);
        mHtmls = getResources().getStringArray(R.array.folders_html);
        mTitles = getResources().getStringArray(R.array.folders_title);

        // This choice decides whether mViewPager and mSlidingTabLayout exist; every later check on
        // mFolders.length relies on it.
        if (mFolders.length == 1) {
            setContentView(R.layout.activity_main);
        } else {
            setContentView(R.layout.activity_main_swipe);
            mViewPager = (ViewPager)findViewById(R.id.webViewPager);
            mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.slidingTabLayout);
        }

        // Fragments and the adapter are built on every start. After a restore the fragment
        // manager already holds the fragments, so the single one is taken back by its tag and the
        // pager's ones through the adapter.
        mFragments = new ArrayList<>();
        for (int i = 0; i < mFolders.length; i++) {
            WebViewFragment fragment = new WebViewFragment();
            Bundle args = new Bundle();

            String url = mHtmls[i];
            if (!url.startsWith("http")) {
                url = "file:///" + mAppDirName + url;
            }
            args.putString("EXTRA_URL", url);
            args.putString("EXTRA_FOLDER", mFolders[i]);

            fragment.setArguments(args);
            mFragments.add(fragment);

            /* if there is only one folder, we use it as fragment */
            if (mFolders.length == 1) {
                if (savedInstanceState == null) {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.webViewFragment, fragment, mFolders[0])
                            .commit();
                } else {
                    mFragments.set(0, getSupportFragmentManager().findFragmentByTag(mFolders[0]));
                }
            }
        }

        /* if there is more folders, we put them in view pager */
        if (mFolders.length > 1) {
            mPageAdapter = new WebViewPageAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(mPageAdapter);
            mSlidingTabLayout.setViewPager(mViewPager);
        }
        if (mFolders.length > 1) {
            String currentPagePrefer = getResources().getString(R.string.prefer_current_page);
            // The stored page defaults to 0 on the first start; it is written in onStop.
            mViewPager.setCurrentItem(mSharedPrefs.getInt(currentPagePrefer, 0));
        }

        mMapButton = (ImageButton)findViewById(R.id.mapButton);
        mMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes null to openMap of whichever fragment is visible when the button is
                // clicked.
                getVisibleFragment().openMap(null);
            }
        });

        String audioPrefer = getResources().getString(R.string.prefer_audio);
        String audioDefaultPrefer = getResources().getString(R.string.prefer_audio_default);
        // Stored as a string and parsed as an integer only when the runnable runs.
        final String audio = mSharedPrefs.getString(audioPrefer, audioDefaultPrefer);
        Runnable playAudioRunnable = new Runnable() {
            @Override
            public void run() {
                TrackUtils.playAudio(MainActivity.this,
                        getResources().getString(R.string.file_audio_intro),
                        Integer.parseInt(audio));
            };
        };
        // The intro audio starts 500 ms later on the main thread's looper, after the layout has
        // been set.
        new Handler().postDelayed(playAudioRunnable, 500);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        WebViewFragment visible = getVisibleFragment();

        String html = intent.getStringExtra("EXTRA_HTML");
        if (html != null) {
            // EXTRA_HTML takes priority over EXTRA_URL and names a page without extension in the
            // current folder, so "route1" loads html/route1.html under that folder.
            String folder = mFolders.length == 1 ?
                    mFolders[0] : mFolders[mViewPager.getCurrentItem()];
            visible.getWebView().loadUrl("file:///" +
                    mAppDirName + "/" + folder +"/html/" + html + ".html");
        }
        else {
            String url = intent.getStringExtra("EXTRA_URL");
            if (url != null) {
                visible.getWebView().loadUrl(url);
            }
        }
    }

    @Override
    public void onBackPressed() {
        WebViewFragment visible = getVisibleFragment();
        if (visible.getWebView().canGoBack()) {
            visible.getWebView().goBack();
        }
        else {
            // A press at time t shows the toast; a second one before t + 2000 ms leaves, while a
            // later one shows the toast again and restarts the window.
            if (System.currentTimeMillis() - mPrevBackKeyTime > 2000) {
                mPrevBackKeyTime = System.currentTimeMillis();
                Toast.makeText(this, R.string.message_click_again, Toast.LENGTH_SHORT).show();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        /* the current page is only kept when there is a view pager */
        if (mFolders.length > 1) {
            String currentPagePrefer = getResources().getString(R.string.prefer_current_page);
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            // Restored by onCreate on the next start; commit writes synchronously.
            editor.putInt(currentPagePrefer, mViewPager.getCurrentItem());
            editor.commit();
        }
    }
}
