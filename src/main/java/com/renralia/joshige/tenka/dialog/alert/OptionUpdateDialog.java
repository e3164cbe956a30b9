package com.renralia.joshige.tenka.dialog.alert;

import android.app.Activity;

/**
 * An alert dialog of the app.
 */
public class OptionUpdateDialog extends BaseAlertDialogs {
    public OptionUpdateDialog(Activity activity) {
        super(activity);
    }
}
