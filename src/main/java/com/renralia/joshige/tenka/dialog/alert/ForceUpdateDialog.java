package com.renralia.joshige.tenka.dialog.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

/**
 * A new version must be installed: the only button opens the store, and the dialog stays.
 */
public class ForceUpdateDialog extends BaseAlertDialogs {
    public ForceUpdateDialog(Activity activity) {
        super(activity);
        title = "アップデートのお知らせ";
        message = "新しいバージョンが公開されています。\nアップデートしてからご利用ください。";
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
