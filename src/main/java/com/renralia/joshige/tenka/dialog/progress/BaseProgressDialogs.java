/*
 * Wraps a platform spinner dialog. A subclass sets message in its constructor, and show builds a
 * fresh dialog from it. isShowing and cancel act on the last dialog shown.
 */
package com.renralia.joshige.tenka.dialog.progress;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * A progress dialog of the app: a spinner with the subclass's message, not cancellable by the user.
 */
public class BaseProgressDialogs {
    protected final Activity activity;
    protected ProgressDialog dialog;

    protected String message;

    public BaseProgressDialogs(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        // A new dialog is built on every call, so message must be set before show; a later change
        // does not reach a dialog already on screen.
        dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
    }

    public boolean isShowing() {
        // Returns false before the first show, when no dialog exists yet.
        return dialog != null && dialog.isShowing();
    }

    public void cancel() {
        // Before the first show there is nothing to cancel, so the call does nothing.
        if (dialog != null) {
            dialog.cancel();
        }
    }
}
