package com.lorlenor.trackwork.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the EXTRA_URL argument in a WebView whose scripts reach this fragment as the
 * JavaScript object "Android".
 */
public class WebViewFragment extends WebViewFragmentBase {
    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFolder = getArguments().getString(EXTRA_FOLDER);
        mWebView = new WebView(getActivity());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        // Links open in this view, so Back can walk its history
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.addJavascriptInterface(this, "Android");
        mWebView.loadUrl(getArguments().getString(WebViewActivity.EXTRA_URL));
        return mWebView;
    }

    public WebView getWebView() {
        return mWebView;
    }

    // MyTrailActivity changed the folder's pages
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            mWebView.reload();
        }
    }
}
