/*
 * Its single OK only closes the dialog, since the base hook does nothing.
 */
package com.renralia.joshige.tenka.dialog.alert;

import android.app.Activity;

/**
 * The server holds no data to recover for this device.
 */
public class NoDataDialog extends BaseAlertDialogs {
    public NoDataDialog(Activity activity) {
        super(activity);
        title = "データ復旧";
        message = "復旧できるデータがありませんでした。";
        positiveText = "OK";
    }
}
