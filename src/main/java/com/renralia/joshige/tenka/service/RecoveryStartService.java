/*
 * Starts account recovery on the nonmember screen: executeTask shows a RecoveryCheckDialog through
 * the static NonmemberActivity.alertDialog, and executeDataRecovery runs DataRecoveryTask, then
 * clears the screen lock and cancels its dialog. The outcome is judged by which dialog
 * NonmemberActivity.alertDialog holds when the task completes. Anything but a
 * RecoverySuccessDialog runs failedRecovery.
 */
package com.renralia.joshige.tenka.service;

import android.app.Activity;

import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.NonmemberActivity;
import com.renralia.joshige.tenka.delegate.TaskDelegate;
import com.renralia.joshige.tenka.dialog.alert.RecoveryCheckDialog;
import com.renralia.joshige.tenka.dialog.alert.RecoverySuccessDialog;
import com.renralia.joshige.tenka.task.DataRecoveryTask;
import com.renralia.joshige.tenka.util.JsgCommonHelper;
import com.renralia.joshige.tenka.util.Preference;

public class RecoveryStartService extends BaseJsgStartService {

    public RecoveryStartService(Activity activity) {
        this.context = activity;
        mJoshigeCommonIf = new JsgCommonHelper(App.getInstance());
    }

    @Override
    protected void failedRecovery() {
        // 引継ぎ情報をクリアして保存する。
        mJoshigeCommonIf.setStatus("");
        mJoshigeCommonIf.setConfirmStatus("");
        mJoshigeCommonIf.setRecoverySnsId("");
        Preference.saveRecoveryData(mJoshigeCommonIf);
    }

    @Override
    public void executeTask() {
        NonmemberActivity.alertDialog = new RecoveryCheckDialog(context);
        NonmemberActivity.alertDialog.show();
    }

    public void executeDataRecovery() {
        DataRecoveryTask task = new DataRecoveryTask(context);
        task.execute(new TaskDelegate<Void>() {
            @Override
            public void onCompleted(Void result) {
                NonmemberActivity.isDisplayLock = false;
                NonmemberActivity.dialog.cancel();
                // Every recovery that does not end in the success dialog has failed.
                if (!(NonmemberActivity.alertDialog instanceof RecoverySuccessDialog)) {
                    failedRecovery();
                }
            }
        });
    }
}
