/*
 * Sets up the high-importance channel that the notifications are posted on and decodes the logo
 * shown as their large icon. ensureChannel has to run before anything is posted on CHANNEL_ID,
 * because Android 8 and later drops notifications for a channel that does not exist.
 */
package com.lanvatec.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

/** The notification channel and the logo that the FCM service's notifications use. */
final class NotificationHelper {

    static final String CHANNEL_ID = "tipsorguru_tips";

    private NotificationHelper() {}

    /** Creates the channel; creating it again only updates its name and description. */
    static void ensureChannel(Context c) {
        // The importance is fixed when the channel is first created; later calls cannot raise or
        // lower it.
        NotificationManagerCompat.from(c).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                        .setName(c.getString(R.string.channel_name))
                        .setDescription(c.getString(R.string.channel_desc))
                        .build());
    }

    /** The app's logo, the notification's large icon. */
    static Bitmap logoBitmap(Context c) {
        return BitmapFactory.decodeResource(c.getResources(), R.drawable.ic_logo);
    }
}
