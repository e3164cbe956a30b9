package com.renralia.joshige.tenka.dialog.alert;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * An alert dialog of the app.
 */
public class BaseAlertDialogs {
    protected final Activity activity;
    protected AlertDialog dialog;

    public BaseAlertDialogs(Activity activity) {
        this.activity = activity;
    }

    public void show() {
    }

    public void cancel() {
        if (dialog != null) {
            dialog.cancel();
        }
    }

    protected void onClickNegativeButton() {
    }
}
