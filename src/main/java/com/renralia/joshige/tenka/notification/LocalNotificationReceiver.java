/*
 * Builds the PendingIntent that LocalNotificationSetter schedules and LocalNotificationCanceler
 * cancels, one per id through the request code. It also receives that broadcast when the alarm
 * fires. On receipt it forgets the id and then, only if LocalNotificationSetting.isValid, posts a
 * notification. The notification has the app name as title and the scheduled message as text, and
 * it opens LogoActivity when tapped.
 */
package com.renralia.joshige.tenka.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.renralia.joshige.tenka.LogoActivity;
import com.renralia.joshige.tenka.R;

/**
 * Posts a scheduled local notification when its alarm fires, while local notifications are valid.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
    private static final String EXTRA_ID = "id";
    private static final String EXTRA_MESSAGE = "message";

    /**
     * The alarm's PendingIntent for one notification id. The extras take no part in matching, so
     * the canceler builds the same PendingIntent without the message.
     */
    static PendingIntent createPendingIntent(Context context, int id, String message) {
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_MESSAGE, message);
        // The id is also the request code, so each id gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT puts the newest message into an existing one, so setting the same id
        // again replaces the old text.
        return PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without the id extra reads as 0.
        int id = intent.getIntExtra(EXTRA_ID, 0);
        // The id is forgotten before the validity check, so a fired alarm leaves the record even
        // when nothing is posted.
        LocalNotificationSetting.getInstance().removeScheduledId(id);
        if (!LocalNotificationSetting.getInstance().isValid()) {
            return;
        }

        // Tapping the notification starts the app.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id,
                new Intent(context, LogoActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        // Android 8.0 and later require a channel, so the app's single channel is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, NotificationSettings.CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.icon_push)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(intent.getStringExtra(EXTRA_MESSAGE))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Because the id is also the notification id, a later notification with the same id
        // replaces one still on screen; setAutoCancel removes it once tapped.
        manager.notify(id, builder.build());
    }
}
