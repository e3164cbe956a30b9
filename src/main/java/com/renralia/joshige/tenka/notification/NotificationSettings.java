/*
 * Registers the one notification channel that LocalNotificationReceiver posts to, named after the
 * app and at default importance. On versions without channels it does nothing.
 */
package com.renralia.joshige.tenka.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.renralia.joshige.tenka.R;

/**
 * Creates the app's notification channel.
 */
public class NotificationSettings {
    /**
     * The channel every notification of the app is posted on.
     */
    public static final String CHANNEL_ID = "tenka_notification";

    public void setChannel(Context context) {
        // Channels exist from API 26. Creating an existing channel again changes nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // The channel name is what the system settings show for this channel, so it uses app_name.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }
}
