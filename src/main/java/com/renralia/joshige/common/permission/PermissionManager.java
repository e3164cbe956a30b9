/*
 * Static helpers around runtime permissions: a check whether any listed permission is missing, the
 * request code that fits the running API level, the system request itself, and a follow-up dialog
 * that points a user who refused to the app's settings. Nothing is stored between calls. The
 * answer to a request arrives at the activity's own callback, and showing the follow-up is left to
 * whoever handles that answer.
 */
package com.renralia.joshige.common.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

/**
 * Checks and requests the app's runtime permissions.
 */
public class PermissionManager {
    /**
     * Request code for the storage permissions (two of them, below API 33).
     */
    private static final int REQUEST_CODE_STORAGE = 1;
    /**
     * Request code for the media permission (one, API 33 and above).
     */
    private static final int REQUEST_CODE_MEDIA = 2;

    /**
     * @return true while any of the permissions is not granted
     */
    public static boolean isCheckPermission(Activity activity, String[] permissions) {
        // An empty array has nothing missing and gives false; the first permission not granted
        // ends the loop with true.
        for (String permission : permissions) {
            // Asks about this very process by its own pid and uid.
            if (activity.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * The request code for the permissions that PermissionHelper.getArrayPermission returns on
     * the running API level.
     */
    public static int getPermissionRequestCode() {
        // For example API 33 gives code 2 and API 32 gives code 1, so the result handler can tell
        // which set was asked for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return REQUEST_CODE_MEDIA;
        }
        return REQUEST_CODE_STORAGE;
    }

    /**
     * Raises the system's permission request; the answer comes to the activity's
     * onRequestPermissionsResult with the request code.
     */
    public static void showDialogToRequestPermission(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * Tells a user who refused why the app needs the permission and offers the app's settings
     * screen.
     */
    public static void showDialogToRequestPermissionResult(final Activity activity, int requestCode, String[] permissions,
                                                          String text, boolean denied) {
        // Only a refusal gets the dialog; false returns without showing anything.
        if (!denied) {
            return;
        }
        // The dialog is not kept anywhere; with back and outside taps off, only its two buttons
        // close it, and 閉じる does nothing but close.
        new AlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton("設定画面", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Always the app details page here, whatever the API level.
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)));
                    }
                })
                .setNegativeButton("閉じる", null)
                .setCancelable(false)
                .show();
    }
}
