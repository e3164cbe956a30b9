/*
 * Reads the id, time and message from a ParameterHolder and sets an RTC wakeup alarm with the
 * receiver's PendingIntent for that id. It then records the id as scheduled. isSuccess reports
 * whether all of that happened in the last call to set.
 */
package com.renralia.joshige.tenka.notification;

import android.app.AlarmManager;
import android.content.Context;

import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.util.ParameterHolder;

/**
 * Schedules a local notification.
 * Parameters: local_push_id (int; a new setting with the same id replaces the old one),
 * local_push_time (Unix time in seconds, in the future), local_push_message (the text shown).
 */
public class LocalNotificationSetter {
    public static final String PARAM_ID = "local_push_id";
    public static final String PARAM_TIME = "local_push_time";
    public static final String PARAM_MESSAGE = "local_push_message";

    private final ParameterHolder params;
    private boolean success = false;

    public LocalNotificationSetter(ParameterHolder params) {
        this.params = params;
    }

    public void set() {
        success = false;
        try {
            int id = params.getInt(PARAM_ID);
            // Converts seconds to milliseconds; the product is a long, so large values do not
            // overflow int.
            long timeMillis = Long.parseLong(params.getString(PARAM_TIME)) * 1000;
            String message = params.getString(PARAM_MESSAGE);
            // A time that is not after now returns with isSuccess false. For example, 60 becomes
            // 60000 ms, long past, so nothing is scheduled.
            if (timeMillis <= System.currentTimeMillis()) {
                return;
            }

            Context context = App.getInstance();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The same id yields the same PendingIntent, so an earlier alarm for that id is
            // replaced.
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeMillis,
                    LocalNotificationReceiver.createPendingIntent(context, id, message));
            // The id is recorded only after the alarm is set, so the canceler's list holds only
            // ids that were scheduled.
            LocalNotificationSetting.getInstance().addScheduledId(id);
            success = true;
        } catch (Exception e) {
            // A missing or malformed parameter: nothing is scheduled and isSuccess stays false.
        }
    }

    public boolean isSuccess() {
        return success;
    }
}
