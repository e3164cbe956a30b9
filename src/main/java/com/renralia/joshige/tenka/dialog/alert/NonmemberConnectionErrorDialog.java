package com.renralia.joshige.tenka.dialog.alert;

import android.app.Activity;

/**
 * An alert dialog of the app.
 */
public class NonmemberConnectionErrorDialog extends BaseAlertDialogs {
    public NonmemberConnectionErrorDialog(Activity activity) {
        super(activity);
    }
}
