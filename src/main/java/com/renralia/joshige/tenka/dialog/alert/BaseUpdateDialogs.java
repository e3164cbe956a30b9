/*
 * Adds the update title and button to the base dialog and, once shown, takes over that button's
 * click so it opens the store without closing the dialog.
 */
package com.renralia.joshige.tenka.dialog.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

/**
 * A new version is out: the update button opens the store and the dialog stays, so that the
 * user who comes back without updating still has its buttons.
 */
public class BaseUpdateDialogs extends BaseAlertDialogs {
    public BaseUpdateDialogs(Activity activity) {
        super(activity);
        title = "アップデートのお知らせ";
        positiveText = "アップデート";
    }

    @Override
    public void show() {
        super.show();
        // A listener on the button itself keeps the dialog from closing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStore();
            }
        });
    }
}
