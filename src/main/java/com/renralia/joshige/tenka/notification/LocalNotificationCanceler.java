package com.renralia.joshige.tenka.notification;

import com.renralia.joshige.tenka.util.ParameterHolder;

/**
 * Cancels local notifications.
 */
public class LocalNotificationCanceler {
    private ParameterHolder params;
    private boolean success = false;

    public LocalNotificationCanceler() {
    }

    public LocalNotificationCanceler(ParameterHolder params) {
        this.params = params;
    }

    public void cancel() {
    }

    public void cancelAllLocalNotification() {
    }

    public boolean isSuccess() {
        return success;
    }
}
