/*
 * Cancels scheduled local notifications, either the one whose id is in its parameters or every id
 * recorded as scheduled. Each cancel rebuilds the alarm's PendingIntent for the id, cancels both
 * the alarm and the intent, and drops the id from the record.
 */
package com.renralia.joshige.tenka.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.util.ParameterHolder;

/**
 * Cancels local notifications.
 * Parameter: local_push_id (int), the id given to LocalNotificationSetter.
 */
public class LocalNotificationCanceler {
    private ParameterHolder params;
    private boolean success = false;

    /**
     * With this constructor params stays null, so only cancelAllLocalNotification does anything.
     * cancel() fails inside its try and leaves isSuccess false.
     */
    public LocalNotificationCanceler() {
    }

    public LocalNotificationCanceler(ParameterHolder params) {
        this.params = params;
    }

    public void cancel() {
        success = false;
        try {
            cancel(params.getInt(LocalNotificationSetter.PARAM_ID));
            success = true;
        } catch (Exception e) {
            // A missing or malformed id: nothing is cancelled and isSuccess stays false.
        }
    }

    public void cancelAllLocalNotification() {
        // getScheduledIds returns a copy, so removing ids during the loop does not disturb the
        // iteration.
        for (String id : LocalNotificationSetting.getInstance().getScheduledIds()) {
            cancel(Integer.parseInt(id));
        }
    }

    private void cancel(int id) {
        Context context = App.getInstance();
        // Built with the same id as the setter's, this PendingIntent matches the scheduled alarm;
        // the null message does not take part in the match.
        PendingIntent pendingIntent = LocalNotificationReceiver.createPendingIntent(context, id, null);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
        LocalNotificationSetting.getInstance().removeScheduledId(id);
    }

    public boolean isSuccess() {
        return success;
    }
}
