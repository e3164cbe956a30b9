package com.renralia.joshige.tenka.notification;

import android.content.Context;

/**
 * Creates the app's notification channel.
 */
public class NotificationSettings {
    public void setChannel(Context context) {
    }
}
