/*
 * Opens one page: when the activity is created, the layout's WebView loads the address passed in
 * the url string extra.
 */
package com.zallevik.vozdemiqueas;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/** Shows the page at the "url" extra. */
public class WebViewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        WebView webView = findViewById(R.id.webview);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
