package com.renralia.joshige.tenka.dialog.progress;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * A progress dialog of the app.
 */
public class BaseProgressDialogs {
    protected final Activity activity;
    protected ProgressDialog dialog;

    public BaseProgressDialogs(Activity activity) {
        this.activity = activity;
    }

    public void show() {
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void cancel() {
        if (dialog != null) {
            dialog.cancel();
        }
    }
}
