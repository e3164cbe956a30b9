package com.renralia.joshige.tenka.dialog.alert;

import android.app.Activity;

/**
 * An alert dialog of the app.
 */
public class NoDataDialog extends BaseAlertDialogs {
    public NoDataDialog(Activity activity) {
        super(activity);
    }
}
