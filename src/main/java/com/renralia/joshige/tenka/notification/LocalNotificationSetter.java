package com.renralia.joshige.tenka.notification;

import com.renralia.joshige.tenka.util.ParameterHolder;

/**
 * Schedules a local notification.
 */
public class LocalNotificationSetter {
    private final ParameterHolder params;
    private boolean success = false;

    public LocalNotificationSetter(ParameterHolder params) {
        this.params = params;
    }

    public void set() {
    }

    public boolean isSuccess() {
        return success;
    }
}
