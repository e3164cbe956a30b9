/*
 * Adds a later button to the update dialog; only that button closes it, while the update button
 * keeps it open.
 */
package com.renralia.joshige.tenka.dialog.alert;

import android.app.Activity;

/**
 * A new version is out: update (to the store; the dialog stays) or later (onClickNegativeButton,
 * which the caller overrides to go on).
 */
public class OptionUpdateDialog extends BaseUpdateDialogs {
    public OptionUpdateDialog(Activity activity) {
        super(activity);
        message = "新しいバージョンが公開されています。\nアップデートしますか？";
        negativeText = "あとで";
    }
}
