/*
 * Keeps app-wide objects in static fields so any class can reach them without a context. onCreate,
 * which runs before any screen, builds the environment helper and the service check and starts the
 * Adjust SDK, while the front activity and the purchase service are only held for callers who set
 * them. Their getters return null until the matching setter has been called.
 */
package com.renralia.joshige.tenka;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.renralia.joshige.common.servicecheck.JsgServiceCheck;
import com.renralia.joshige.tenka.service.PurchaseService;
import com.renralia.joshige.tenka.util.EnvironmentHelper;

/**
 * The application: holds the one instance of each app-wide helper and the screen in front.
 */
public class App extends Application {

    private static App instance;
    private static EnvironmentHelper environmentHelper;
    private static JsgServiceCheck jsgServiceCheck;
    /**
     * Holds whichever activity was last passed to setActivity until the next call replaces it.
     */
    private static Activity activity;
    private static PurchaseService purchaseService;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        environmentHelper = new EnvironmentHelper(getApplicationContext());
        jsgServiceCheck = new JsgServiceCheck();

        // ad attribution: ReportAdjust's events go through this configuration
        AdjustConfig config = new AdjustConfig(this, getString(R.string.adjust_app_token),
                BuildConfig.DEBUG ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION);
        // Built just above: debug builds report to the sandbox and release builds to production,
        // with the app token from resources.
        Adjust.onCreate(config);
        // Adjust sends its queued events and sessions only while the app is in the foreground
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
    }

    /**
     * Only resume and pause matter; the other callbacks stay empty because the interface requires
     * them.
     */
    private static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
            // Each activity's resume and pause are passed on, so the SDK follows whichever screen
            // is in front.
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    public static App getInstance() {
        return instance;
    }

    public static EnvironmentHelper getEnvironmentHelper() {
        return environmentHelper;
    }

    public static JsgServiceCheck getJsgServiceCheck() {
        return jsgServiceCheck;
    }

    public static Activity getActivity() {
        return activity;
    }

    public static void setActivity(Activity activity) {
        App.activity = activity;
    }

    public static PurchaseService getPurchaseService() {
        return purchaseService;
    }

    public static void setPurchaseService(PurchaseService purchaseService) {
        App.purchaseService = purchaseService;
    }
}
