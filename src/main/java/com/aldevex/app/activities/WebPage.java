/*
 * Loads the page at the url extra into a WebView built in code, with no layout file.
 */
package com.aldevex.app.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the site's page at the "url" extra (the terms and the privacy policy) in a WebView.
 */
public class WebPage extends AppCompatActivity {

    public static final String EXTRA_URL = "url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // A plain WebViewClient keeps link taps inside this WebView instead of handing them to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String url = getIntent().getStringExtra(EXTRA_URL);
        // Without a url the view stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
