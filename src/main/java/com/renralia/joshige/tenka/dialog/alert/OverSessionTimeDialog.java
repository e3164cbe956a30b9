/*
 * A one-button dialog that hands its OK press to the given delegate; the dialog closes itself on
 * that press and has no other way out.
 */
package com.renralia.joshige.tenka.dialog.alert;

import android.app.Activity;
import com.renralia.joshige.tenka.delegate.OverSessionDialogDelegate;

/**
 * Tells that the session has expired; OK hands over to the delegate (the top page is loaded again).
 */
public class OverSessionTimeDialog extends BaseAlertDialogs {
    private final OverSessionDialogDelegate delegate;

    public OverSessionTimeDialog(Activity activity, OverSessionDialogDelegate delegate) {
        super(activity);
        this.delegate = delegate;
        title = "セッション切れ";
        message = "一定時間が経過したため、トップページに戻ります。";
        positiveText = "OK";
    }

    @Override
    protected void onClickPositiveButton() {
        delegate.onClickPositiveButton();
    }
}
