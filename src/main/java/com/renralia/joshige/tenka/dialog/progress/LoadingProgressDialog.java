/*
 * A progress dialog that only gives the base class its loading message.
 */
package com.renralia.joshige.tenka.dialog.progress;

import android.app.Activity;

/**
 * A spinner while something loads.
 */
public class LoadingProgressDialog extends BaseProgressDialogs {
    public LoadingProgressDialog(Activity activity) {
        super(activity);
        message = "読み込み中...";
    }
}
