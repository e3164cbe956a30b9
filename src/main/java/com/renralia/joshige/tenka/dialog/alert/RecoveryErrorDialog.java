/*
 * Its OK only closes the dialog; trying the recovery again is left to the user.
 */
package com.renralia.joshige.tenka.dialog.alert;

import android.app.Activity;

/**
 * The data recovery failed (no answer or an answer that cannot be read).
 */
public class RecoveryErrorDialog extends BaseAlertDialogs {
    public RecoveryErrorDialog(Activity activity) {
        super(activity);
        title = "データ復旧エラー";
        message = "データの復旧に失敗しました。\n通信環境の良い場所で再度お試しください。";
        positiveText = "OK";
    }
}
