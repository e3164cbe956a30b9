/*
 * Puts the delivered item's name in its message and passes the OK press on to the delegate, so the
 * caller continues only after the user has seen it.
 */
package com.renralia.joshige.tenka.dialog.alert;

import android.app.Activity;
import com.renralia.joshige.tenka.delegate.GppItemDownloadDelegate;

/**
 * Tells that a purchased item was delivered; OK hands over to the delegate.
 */
public class GppItemDownloadedDialog extends BaseAlertDialogs {
    private final String itemName;
    private final GppItemDownloadDelegate delegate;

    public GppItemDownloadedDialog(Activity activity, String itemName, GppItemDownloadDelegate delegate) {
        super(activity);
        this.itemName = itemName;
        this.delegate = delegate;
        title = "購入完了";
        message = "「" + itemName + "」を受け取りました。";
        positiveText = "OK";
    }

    @Override
    protected void onClickPositiveButton() {
        // The dialog closes itself on this press; the delegate decides what follows.
        delegate.onCompleted();
    }
}
