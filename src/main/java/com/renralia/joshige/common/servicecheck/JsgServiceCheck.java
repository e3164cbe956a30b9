package com.renralia.joshige.common.servicecheck;

import android.app.Activity;
import android.graphics.drawable.Drawable;

/**
 * Asks the platform server whether the service is available.
 */
public class JsgServiceCheck {

    public interface CompleteCheckInterface {
        void onCompleteCheck();
    }

    public void initJsgServiceCheck(String appId, Drawable icon, boolean debug) {
    }

    public void onceForceCheck() {
    }

    public void serviceCheck(Activity activity, String userAgent, String snsId, CompleteCheckInterface callback) {
        callback.onCompleteCheck();
    }

    public void dismissDialog() {
    }
}
