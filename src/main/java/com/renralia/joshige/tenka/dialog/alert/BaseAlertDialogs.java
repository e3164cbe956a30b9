/*
 * Subclasses fill title, message and button texts in their constructor; show then builds a fresh
 * dialog from them and keeps it in dialog, and each button press reaches the matching hook, which
 * subclasses override. The fields are read only at show time, so changes made later need another
 * show.
 */
package com.renralia.joshige.tenka.dialog.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.renralia.joshige.tenka.R;

/**
 * An alert dialog of the app: a subclass sets the texts (a button with no text is left out) and
 * overrides what its buttons do. The dialog cannot be cancelled by a tap outside or back.
 */
public class BaseAlertDialogs {
    protected final Activity activity;
    protected AlertDialog dialog;

    protected String title;
    protected String message;
    protected String positiveText;
    protected String negativeText;

    public BaseAlertDialogs(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        // A null text leaves the button out, so a subclass without negativeText shows one button.
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // The dialog closes itself on this press as well.
                    onClickPositiveButton();
                }
            });
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    onClickNegativeButton();
                }
            });
        }
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Does nothing before the first show.
     */
    public void cancel() {
        if (dialog != null) {
            dialog.cancel();
        }
    }

    /**
     * Empty by default, so a subclass that sets a button text without overriding its hook gets a
     * button that only closes the dialog.
     */
    protected void onClickPositiveButton() {
    }

    protected void onClickNegativeButton() {
    }

    /**
     * Opens this app's page in the store.
     */
    protected void openStore() {
        // The store URL resource is joined straight to the package name to form this app's page.
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(activity.getString(R.string.store_url) + activity.getPackageName())));
    }
}
