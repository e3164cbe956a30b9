package com.renralia.joshige.tenka.dialog.alert;

import android.app.Activity;

/**
 * An alert dialog of the app.
 */
public class RecoverySuccessDialog extends BaseAlertDialogs {
    public RecoverySuccessDialog(Activity activity) {
        super(activity);
    }
}
