package com.renralia.joshige.tenka.dialog.alert;

import android.app.Activity;

/**
 * An alert dialog of the app.
 */
public class ForceUpdateDialog extends BaseAlertDialogs {
    public ForceUpdateDialog(Activity activity) {
        super(activity);
    }
}
