package com.renralia.joshige.tenka.task;

import android.app.Activity;

/**
 * Saves the image at a URL to the device's pictures.
 */
public class SaveImageAsyncTask {
    private final Activity activity;
    private final String url;

    public SaveImageAsyncTask(Activity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    public void execute() {
    }
}
