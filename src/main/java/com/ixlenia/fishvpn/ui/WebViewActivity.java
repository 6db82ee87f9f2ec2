/*
 * Shows the bundled help page in a plain WebView with a titled, colored action bar.
 */
package com.ixlenia.fishvpn.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import com.ixlenia.fishvpn.R;

/**
 * The help page, shipped in assets.
 */
public class WebViewActivity extends FishAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        setTitle(R.string.help);
        // The Up arrow this enables is handled by FishAppCompatActivity, which goes back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarColor(Color.parseColor("#FF3498DB"));
        webView.loadUrl("file:///android_asset/help.html");
    }
}
