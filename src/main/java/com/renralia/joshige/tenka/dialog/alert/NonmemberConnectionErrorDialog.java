/*
 * Its single OK only closes the dialog; the base hook stays empty, so nothing is retried here.
 */
package com.renralia.joshige.tenka.dialog.alert;

import android.app.Activity;

/**
 * A request of the non-member screen failed.
 */
public class NonmemberConnectionErrorDialog extends BaseAlertDialogs {
    public NonmemberConnectionErrorDialog(Activity activity) {
        super(activity);
        title = "通信エラー";
        message = "通信に失敗しました。\n通信環境の良い場所で再度お試しください。";
        positiveText = "OK";
    }
}
