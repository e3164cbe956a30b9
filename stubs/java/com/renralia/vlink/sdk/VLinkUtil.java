package com.renralia.vlink.sdk;

import android.app.Activity;

/**
 * STAND-IN for the maker's ad-attribution SDK (VLink): its preference store.
 */
public class VLinkUtil {

    public static String getPreferences(Activity activity, String key) {
        return "";
    }

    public static void deletePreferences(Activity activity, String key) {
    }
}
