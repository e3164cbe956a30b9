/*
 * Receives how checkPermission ended: already allowed, cancelled, or sent to the settings.
 */
package com.renralia.joshige.common.notification;

/**
 * Told how the notification permission check ended.
 */
public interface NotificationPermissionInterface {
    void onHasPermission();

    void onClickCancel();

    void onClickToSetting();
}
