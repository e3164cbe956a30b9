package com.renralia.vlink.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * STAND-IN for the maker's ad-attribution SDK (VLink): its preference store, one preference file
 * of the app.
 */
public class VLinkUtil {
    static final String PREFERENCE_NAME = "vlink_sdk";

    public static String getPreferences(Activity activity, String key) {
        return preferences(activity).getString(key, "");
    }

    public static void deletePreferences(Activity activity, String key) {
        preferences(activity).edit().remove(key).commit();
    }

    static void putPreferences(Activity activity, String key, String value) {
        preferences(activity).edit().putString(key, value).commit();
    }

    private static SharedPreferences preferences(Activity activity) {
        return activity.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }
}
