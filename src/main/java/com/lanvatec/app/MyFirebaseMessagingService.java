/*
 * Handles incoming push messages and turns them into on-screen notifications. onNewToken stores
 * the new token and reports "subscribed" through Tracker. onMessageReceived reports "delivered",
 * merges title, body and image from the notification payload and then the data map, and passes
 * them to show. show checks permissions, builds an Open tap intent and a Share chooser, and may
 * synchronously fetch a big picture via download before posting.
 */
package com.lanvatec.app;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Receives FCM pushes, reports them to the backend, and builds the
 * notification (logo icon, optional big image, Open + Share actions).
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "TipsorGuruFCM";
    /**
     * Appended after the title and body in the shared plain text.
     */
    static final String APP_LINK = "https://app-site.example/";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Saved so later Tracker.send(Context, ...) calls, such as the "delivered" report, can
        // find the token.
        Tracker.saveToken(this, token);
        Tracker.send(token, "subscribed");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Uses the saved token; if none is saved yet, Tracker.send returns without posting
        // anything.
        Tracker.send(this, "delivered");

        // Defaults are the app name as title, an empty body and no image.
        String title = getString(R.string.app_name);
        String body = "";
        String image = null;

        RemoteMessage.Notification n = remoteMessage.getNotification();
        if (n != null) {
            if (notEmpty(n.getTitle())) title = n.getTitle();
            if (notEmpty(n.getBody())) body = n.getBody();
            Uri img = n.getImageUrl();
            if (img != null && notEmpty(img.toString())) image = img.toString();
        }
        // Data keys are applied after the notification payload, so non-blank data values win.
        // "body" is preferred over "message". For example, a notification body "Hi" with data
        // message "Yo" and no data body ends as "Yo".
        Map<String, String> d = remoteMessage.getData();
        if (notEmpty(d.get("title"))) title = d.get("title");
        if (notEmpty(d.get("body"))) body = d.get("body");
        else if (notEmpty(d.get("message"))) body = d.get("message");
        if (notEmpty(d.get("imageUrl"))) image = d.get("imageUrl");

        // body is never null here, since it starts as "" and only takes values that passed
        // notEmpty.
        if (body.trim().isEmpty()) {
            Log.w(TAG, "Empty message, nothing to show");
            return;
        }
        show(title, body, image);
    }

    private void show(String title, String body, String imageUrl) {
        NotificationHelper.ensureChannel(this);

        // Returns without posting when the user has blocked notifications, or when
        // POST_NOTIFICATIONS is not granted on Android 13 and later.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;

        // Masking keeps the low 31 bits of the clock, so the id is non-negative and usually
        // differs per message. Each notification therefore gets its own slot, and the id doubles
        // as the request code for openPi.
        int id = (int) (System.currentTimeMillis() & 0x7FFFFFFF);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        Intent open = new Intent(this, MainActivity.class)
                .putExtra("tg_clicked", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openPi = PendingIntent.getActivity(this, id, open, flags);

        Intent share = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, title + "\n" + body + "\n\n" + APP_LINK);
        Intent chooser = Intent.createChooser(share, getString(R.string.share_chooser))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code id + 1 keeps the share PendingIntent separate from openPi.
        PendingIntent sharePi = PendingIntent.getActivity(this, id + 1, chooser, flags);

        Bitmap logo = NotificationHelper.logoBitmap(this);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, NotificationHelper.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_g)
                .setColor(ContextCompat.getColor(this, R.color.logo_teal))
                .setLargeIcon(logo)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setDefaults(Notification.DEFAULT_ALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(openPi)
                .addAction(0, getString(R.string.share_action), sharePi);

        // BigPictureStyle replaces BigTextStyle only when a bitmap was obtained; otherwise the
        // expanded text style stays. The null bigLargeIcon hides the logo in the expanded picture
        // view.
        if (imageUrl != null) {
            Bitmap pic = download(imageUrl);
            if (pic != null) {
                b.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(pic)
                        .bigLargeIcon((Bitmap) null)
                        .setBigContentTitle(title)
                        .setSummaryText(body));
            }
        }
        try {
            // Permission can still be withdrawn between the check above and this call, so the
            // SecurityException is caught and logged.
            NotificationManagerCompat.from(this).notify(id, b.build());
        } catch (SecurityException e) {
            Log.e(TAG, "Notification permission denied", e);
        }
    }

    /** Downloads the rich-media image. */
    private Bitmap download(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setInstanceFollowRedirects(true);
            // A non-200 status, any exception, or data BitmapFactory cannot decode all give null,
            // so the caller falls back to text.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = c.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            Log.w(TAG, "Image download failed", e);
            return null;
        } finally {
            // Runs on every path, including the early null return.
            if (c != null) c.disconnect();
        }
    }

    /**
     * Whitespace-only strings count as empty.
     */
    private static boolean notEmpty(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
