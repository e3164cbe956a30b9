package com.renralia.joshige.tenka.service;

import android.app.Activity;
import com.renralia.joshige.tenka.delegate.ActivityServiceDelegate;

/**
 * What runs each time the game screen comes back.
 */
public class AppStartingService {
    private final Activity activity;
    private final boolean popupBannerActive;

    public AppStartingService(Activity activity, boolean popupBannerActive) {
        this.activity = activity;
        this.popupBannerActive = popupBannerActive;
    }

    public void execute(final ActivityServiceDelegate<Void> delegate) {
    }
}
