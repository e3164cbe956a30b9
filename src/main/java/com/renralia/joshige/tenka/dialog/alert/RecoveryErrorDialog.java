package com.renralia.joshige.tenka.dialog.alert;

import android.app.Activity;

/**
 * An alert dialog of the app.
 */
public class RecoveryErrorDialog extends BaseAlertDialogs {
    public RecoveryErrorDialog(Activity activity) {
        super(activity);
    }
}
