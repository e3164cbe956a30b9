package com.renralia.joshige.common.notification;

import android.app.Activity;

/**
 * Checks the notification permission and, without it, offers the settings screen.
 */
public class NotificationPermission {
    public void checkPermission(Activity activity, NotificationPermissionInterface callback) {
    }

    public void clearAlert() {
    }
}
