package com.renralia.joshige.common.permission;

import android.app.Activity;

/**
 * Checks and requests the app's runtime permissions.
 */
public class PermissionManager {
    public static boolean isCheckPermission(Activity activity, String[] permissions) {
        return false;
    }

    public static int getPermissionRequestCode() {
        return 1;
    }

    public static void showDialogToRequestPermission(Activity activity, String[] permissions, int requestCode) {
    }

    public static void showDialogToRequestPermissionResult(Activity activity, int requestCode, String[] permissions,
                                                          String text, boolean denied) {
    }
}
