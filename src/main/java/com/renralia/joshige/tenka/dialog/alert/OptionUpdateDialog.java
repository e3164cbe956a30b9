package com.renralia.joshige.tenka.dialog.alert;

import android.app.Activity;

/**
 * A new version is out: update (to the store) or later (onClickNegativeButton, which the caller
 * overrides to go on).
 */
public class OptionUpdateDialog extends BaseAlertDialogs {
    public OptionUpdateDialog(Activity activity) {
        super(activity);
        title = "アップデートのお知らせ";
        message = "新しいバージョンが公開されています。\nアップデートしますか？";
        positiveText = "アップデート";
        negativeText = "あとで";
    }

    @Override
    protected void onClickPositiveButton() {
        openStore();
    }
}
