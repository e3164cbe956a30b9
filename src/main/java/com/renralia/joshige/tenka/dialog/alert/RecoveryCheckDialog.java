/*
 * Reads and writes NonmemberActivity's static dialog and isDisplayLock, so it belongs to the
 * non-member screen's flow.
 */
package com.renralia.joshige.tenka.dialog.alert;

import android.app.Activity;

import com.renralia.joshige.tenka.NonmemberActivity;
import com.renralia.joshige.tenka.dialog.progress.LoadingProgressDialog;
import com.renralia.joshige.tenka.service.RecoveryStartService;

/**
 * Asks before a data recovery. Yes: the progress dialog and the recovery; no: the screen is free
 * again.
 */
public class RecoveryCheckDialog extends BaseAlertDialogs {
    public RecoveryCheckDialog(Activity activity) {
        super(activity);
        title = "データ復旧";
        message = "この端末のプレイデータを復旧しますか？";
        positiveText = "はい";
        negativeText = "いいえ";
    }

    @Override
    protected void onClickPositiveButton() {
        // RecoveryStartService closes this progress dialog when the recovery ends.
        NonmemberActivity.dialog = new LoadingProgressDialog(activity);
        // Stored in the static field before the recovery starts, so the service reaches this same
        // dialog.
        NonmemberActivity.dialog.show();
        new RecoveryStartService(activity).executeDataRecovery();
    }

    @Override
    protected void onClickNegativeButton() {
        // Only the no path clears the lock here; yes leaves it as it is.
        NonmemberActivity.isDisplayLock = false;
    }
}
