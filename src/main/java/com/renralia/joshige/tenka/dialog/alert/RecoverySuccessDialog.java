/*
 * Sets the texts of a one-button alert that reports a successful data recovery. Its OK handler
 * opens the game screen and then closes the current activity.
 */
package com.renralia.joshige.tenka.dialog.alert;

import android.app.Activity;
import android.content.Intent;

import com.renralia.joshige.tenka.WebviewActivity;

/**
 * The data was recovered: OK goes on to the game on the recovered start URL.
 */
public class RecoverySuccessDialog extends BaseAlertDialogs {
    public RecoverySuccessDialog(Activity activity) {
        super(activity);
        title = "データ復旧";
        message = "データの復旧に成功しました。\nゲームを開始します。";
        positiveText = "OK";
    }

    @Override
    protected void onClickPositiveButton() {
        activity.startActivity(new Intent(activity, WebviewActivity.class));
        // Finishing takes this activity off the back stack, so Back from the game does not return
        // to it.
        activity.finish();
    }
}
