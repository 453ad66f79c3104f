/*
 * Hosts the web app by loading APP_LINK into a JavaScript-enabled WebView and exposing a Bridge
 * object to the page. Each creation calls Tracker.relinkIfLoggedIn, and on Android 13 and later it
 * asks for the notification permission. Whenever the activity is created or handed a new intent
 * carrying tg_clicked, it reports a "clicked" event through Tracker.
 */
package com.lanvatec.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Shows the site in a WebView, reports taps on notifications and lets the page link or unlink
 * the signed-in member with this device.
 */
public class MainActivity extends Activity {

    /** The name under which the page reaches {@link Bridge}. */
    static final String JS_NAME = "LanvaTec";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WebView web = findViewById(R.id.webView);
        web.getSettings().setJavaScriptEnabled(true);
        // Registered before loadUrl so the first page load already sees window.LanvaTec; without
        // JavaScript enabled above the page could not call it.
        web.addJavascriptInterface(new Bridge(), JS_NAME);
        web.loadUrl(MyFirebaseMessagingService.APP_LINK);

        // Runs on every creation; AppTest expects it to send a link that the page asked for before
        // a device token existed, once one is saved, and none after unlinkDevice.
        Tracker.relinkIfLoggedIn(this);
        // Covers a tap on Open that starts the activity fresh; taps reaching a running activity
        // come through onNewIntent.
        reportClick(getIntent());

        // The FCM service shows nothing without this permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent() calls see this tap rather than the
        // launch intent.
        setIntent(intent);
        reportClick(intent);
    }

    /** A notification's Open action carries tg_clicked. */
    private void reportClick(Intent intent) {
        if (intent.getBooleanExtra("tg_clicked", false)) {
            Tracker.send(this, "clicked");
        }
    }

    /** What the page calls when a member signs in or out. */
    final class Bridge {
        @JavascriptInterface
        public void linkDevice(String loginToken) {
            Tracker.linkDevice(MainActivity.this, loginToken);
        }

        @JavascriptInterface
        public void unlinkDevice() {
            Tracker.unlinkDevice(MainActivity.this);
        }
    }
}
