/*
 * Checks under Robolectric that starting MainActivity with a redirectUrl extra loads that URL into
 * its WebView and fills the static preferences field. setup() runs onCreate and the later
 * lifecycle steps before the checks.
 */
package com.bravotec.apk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartLoadsRedirectUrl() {
        Context context = RuntimeEnvironment.getApplication();
        // The package's launch intent is used as the starting intent, and the extra added to it
        // reaches onCreate through getIntent.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.putExtra("redirectUrl", "http://127.0.0.1/page");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        // setContentView makes the WebView the only child of the content frame, so child 0 is that
        // WebView.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The WebView shadow records the last URL passed to loadUrl, so no page has to be fetched.
        assertEquals("http://127.0.0.1/page", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(MainActivity.preferences);
    }
}
