package com.lorlenor.trackwork.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.lorlenor.trackwork.R;

/**
 * Shows a WebViewFragment with either a bundled html page or a given url.
 */
public class WebViewActivity extends AppCompatActivity {

    public static final String EXTRA_TITLE = "EXTRA_TITLE";   // optional set action bar title
    public static final String EXTRA_URL = "EXTRA_URL";       // url of WebView page
    public static final String EXTRA_HTML = "EXTRA_HTML";     // same but less verbose as for html folder

    private WebViewFragment mWebViewFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setIcon(R.drawable.ic_launcher);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title == null)
            getSupportActionBar().setTitle(R.string.label_app);
        else
            getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);        // show back button
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        // Only do this on initial creation to avoid stacking of fragments
        if (savedInstanceState == null) {
            // Pass in url to webview fragment
            mWebViewFragment = new WebViewFragment();
            String url;
            String htmlFile = getIntent().getStringExtra(EXTRA_HTML);
            // EXTRA_HTML wins over EXTRA_URL. A name like "help" maps to html/help.html in the
            // assets. With neither extra, the fragment gets a null url.
            if (htmlFile != null)
                url = "file:///android_asset/html/" + htmlFile + ".html";
            else
                url = getIntent().getStringExtra(EXTRA_URL);
            Bundle bundle = new Bundle();
            bundle.putString(EXTRA_URL, url);
            mWebViewFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.webViewFragment, mWebViewFragment).commit();
        } else {
            // Fragment was restored by the fragment manager
            mWebViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.webViewFragment);
        }
    }

    // Up button closes this activity
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    // If WebView has history page back does not close Activity just goes to last page
    @Override
    public void onBackPressed() {
        // Back first steps through the WebView history and only closes the activity when there is
        // none.
        if (mWebViewFragment != null && mWebViewFragment.getWebView().canGoBack()) {
            mWebViewFragment.getWebView().goBack();
        } else {
            super.onBackPressed();
        }
    }
}
