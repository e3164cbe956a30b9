package com.renralia.joshige.tenka.notification;

/**
 * Schedules the local notification that a page URL carries.
 */
public class LocalNotificationSetterFromUrl {
    public void setLocalPush(String url) {
    }
}
