package com.renralia.joshige.tenka.dialog.alert;

import android.app.Activity;
import com.renralia.joshige.tenka.delegate.OverSessionDialogDelegate;

/**
 * Tells that the session has expired.
 */
public class OverSessionTimeDialog extends BaseAlertDialogs {
    private final OverSessionDialogDelegate delegate;

    public OverSessionTimeDialog(Activity activity, OverSessionDialogDelegate delegate) {
        super(activity);
        this.delegate = delegate;
    }
}
