/*
 * Shows one full-screen WebView and, when the starting intent carries a redirectUrl extra, loads
 * that page; each creation also stores the app's MyPref preferences in a static field.
 */
package com.bravotec.apk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity {

    static SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("MyPref", 0);

        WebView webView = new WebView(this);
        setContentView(webView);

        // Open the url that a pressed notification passes on
        String redirectUrl = getIntent().getStringExtra("redirectUrl");
        // Without the extra the WebView stays blank, as on a plain launcher start.
        if (redirectUrl != null) {
            webView.loadUrl(redirectUrl);
        }
    }
}
