package com.renralia.joshige.tenka.notification;

/**
 * The user's local notification setting.
 */
public class LocalNotificationSetting {
    private static final LocalNotificationSetting instance = new LocalNotificationSetting();

    public static LocalNotificationSetting getInstance() {
        return instance;
    }

    public boolean isAppSetting() {
        return true;
    }

    public void setAppSetting(boolean setting) {
    }

    public boolean isValid() {
        return true;
    }
}
