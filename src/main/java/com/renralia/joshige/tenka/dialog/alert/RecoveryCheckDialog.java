package com.renralia.joshige.tenka.dialog.alert;

import android.app.Activity;

/**
 * An alert dialog of the app.
 */
public class RecoveryCheckDialog extends BaseAlertDialogs {
    public RecoveryCheckDialog(Activity activity) {
        super(activity);
    }
}
