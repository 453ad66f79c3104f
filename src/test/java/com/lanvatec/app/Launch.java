/*
 * Drives one run of the app by hand, printing what happens, with its input taken from system
 * properties: token, login, data.* and notification.* for the push, and logout. It creates
 * MainActivity, hands the service a new token, optionally links the login through the page bridge,
 * and then delivers the push. It prints each posted notification, taps Open on the first one, and
 * optionally unlinks. Tracker's posts are not captured here; AppTest.sent() is used only to wait
 * for them.
 */
package com.lanvatec.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android and FCM would, on what the user gives as system properties (see the
 * README): MainActivity, a token, an optional login, one push, a tap on Open, an optional logout.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = activity.get().findViewById(R.id.webView);
        System.out.println("WebView loaded " + shadowOf(web).getLastLoadedUrl());

        // Without -Dtoken the device token is "device-token-1".
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken(System.getProperty("token", "device-token-1"));
        String login = System.getProperty("login");
        // The token is already saved at this point, so a given login can be linked right away.
        if (login != null) AppTest.bridge(activity.get()).linkDevice(login);

        // notification.X becomes the notification field gcm.n.X, data.X the data key X.
        List<String> push = new ArrayList<>();
        for (String key : System.getProperties().stringPropertyNames()) {
            // For example, -Ddata.imageUrl=X adds the pair imageUrl, X; substring(5) drops
            // "data.".
            if (key.startsWith("data.")) push.addAll(List.of(key.substring(5), System.getProperty(key)));
            // For example, -Dnotification.title=Hi adds gcm.n.title, Hi; substring(13) drops
            // "notification.". With no such properties the push is empty.
            if (key.startsWith("notification.")) push.addAll(List.of("gcm.n." + key.substring(13), System.getProperty(key)));
        }
        System.out.println("Push " + push);
        // AppTest.push adds gcm.n.e when any gcm.n.* key is present, so notification.* properties
        // make a notification message.
        AppTest.push(push.toArray(new String[0]));

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        if (shown.isEmpty()) System.out.println("No notification posted");
        for (Notification n : shown) {
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            // Assumes every posted notification has at least one action, the Share chooser.
            Intent chooser = shadowOf(n.actions[0].actionIntent).getSavedIntent();
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("Notification on channel " + n.getChannelId()
                    + "\n  title: " + n.extras.getString(Notification.EXTRA_TITLE)
                    + "\n  text: " + n.extras.getString(Notification.EXTRA_TEXT)
                    + "\n  style: " + n.extras.getString(Notification.EXTRA_TEMPLATE)
                    + "\n  large icon: " + (n.getLargeIcon() != null ? "logo" : "none")
                    + "\n  Open -> " + open.getComponent().getShortClassName()
                    + " tg_clicked=" + open.getBooleanExtra("tg_clicked", false)
                    + "\n  " + n.actions[0].title + " -> chooser \"" + chooser.getStringExtra(Intent.EXTRA_TITLE)
                    + "\" of " + share.getAction() + " " + share.getType() + ": "
                    + share.getStringExtra(Intent.EXTRA_TEXT).replace("\n", "\\n"));
        }
        if (!shown.isEmpty()) {
            // Only the first notification is tapped; Robolectric records the started activity
            // instead of launching it.
            shown.get(0).contentIntent.send();
            // Hands the recorded intent to the running activity, whose onNewIntent reports the
            // click.
            activity.newIntent(shadowOf(app).getNextStartedActivity());
            System.out.println("Tapped Open: MainActivity got the intent");
        }
        // Boolean.getBoolean is true only when the property is "true", in any case.
        if (Boolean.getBoolean("logout")) AppTest.bridge(activity.get()).unlinkDevice();
        AppTest.sent(); // waits for Tracker's posts
        System.out.println("Done");
    }
}
