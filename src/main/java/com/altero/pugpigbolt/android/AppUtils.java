/*
 * Builds and posts notifications on one fixed channel. showNotification starts from
 * notificationBuilder, which makes sure the channel exists on Android 8 and later and applies the
 * app's small icon and theme colour. It then adds the title, body, large icon and tap intent
 * before posting under the given id.
 */
package com.altero.pugpigbolt.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.app.R;

public class AppUtils {
    /**
     * The same id creates the channel and builds each notification, so the two always match.
     */
    public static final String NOTIFICATION_CHANNEL = "com.altero.pugpigbolt.notifications";

    /**
     * Posts a notification on the app's channel. Tapping it fires the pending intent; largeIcon
     * may be null.
     */
    public static void showNotification(Context context, int id, String title, String body, Bitmap largeIcon, PendingIntent intent) {
        NotificationCompat.Builder builder = notificationBuilder(context)
                .setContentTitle(title)
                .setContentText(body)
                .setLargeIcon(largeIcon)
                .setContentIntent(intent)
                .setAutoCancel(true);
        // Posting with an id that is already shown replaces that notification.
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    /** A notification of the app's look on its channel, which is created on first use. */
    public static NotificationCompat.Builder notificationBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists keeps the user's settings for it, so this
            // runs on every call. The channel's name is the app name and its importance is the
            // default.
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(App.getTheme().getNotification_icon_colour());
    }
}
