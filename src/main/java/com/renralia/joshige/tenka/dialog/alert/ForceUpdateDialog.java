/*
 * With no negative text and no cancelling, the update button is the only way out, and it never
 * closes the dialog.
 */
package com.renralia.joshige.tenka.dialog.alert;

import android.app.Activity;

/**
 * A new version must be installed: the only button opens the store, and the dialog stays.
 */
public class ForceUpdateDialog extends BaseUpdateDialogs {
    public ForceUpdateDialog(Activity activity) {
        super(activity);
        message = "新しいバージョンが公開されています。\nアップデートしてからご利用ください。";
    }
}
