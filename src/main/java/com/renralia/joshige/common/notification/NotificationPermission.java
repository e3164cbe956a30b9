/*
 * Decides whether the app may post notifications and, when it may not, shows one dialog that back
 * and outside taps cannot close, so one of its two buttons ends the check. checkPermission reports
 * exactly one of the callback's three methods: at once when allowed, otherwise on a button press.
 * The dialog is kept in the alert field so that a later check or clearAlert can dismiss it first,
 * which keeps at most one on screen.
 */
package com.renralia.joshige.common.notification;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Checks the notification permission and, without it, offers the settings screen.
 */
public class NotificationPermission {
    private static final String ALERT_MESSAGE = "通知が許可されていません。「設定画面」から通知を許可してください。";

    private AlertDialog alert;

    /**
     * Whether the system lets the app post notifications: the notification permission (API 33+)
     * and the app's notification switch in the system settings.
     */
    public static boolean hasPermission(Context context) {
        // On API 33 and above a refused runtime permission is enough to answer false, before the
        // settings switch is read.
        if (Build.VERSION.SDK_INT >= 33
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // From API 24 the user's switch in the settings is read as well; below that no switch is
        // read here and the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return manager.areNotificationsEnabled();
        }
        return true;
    }

    public void checkPermission(final Activity activity, final NotificationPermissionInterface callback) {
        if (hasPermission(activity)) {
            callback.onHasPermission();
            return;
        }

        // Dismisses a dialog left from an earlier call so that two never stack.
        clearAlert();
        alert = new AlertDialog.Builder(activity)
                .setMessage(ALERT_MESSAGE)
                .setPositiveButton("設定画面", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the settings first, then tells the callback; nothing here checks
                        // again when the user comes back.
                        activity.startActivity(settingsIntent(activity));
                        callback.onClickToSetting();
                    }
                })
                .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onClickCancel();
                    }
                })
                .setCancelable(false)
                .create();
        alert.show();
    }

    public void clearAlert() {
        if (alert != null) {
            alert.dismiss();
            alert = null;
        }
    }

    /**
     * The app's notification settings (API 26+), else the app's details screen.
     */
    private static Intent settingsIntent(Activity activity) {
        // API 26 and above get the screen with just this app's notification switches; older
        // versions get the app details page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        }
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
    }
}
