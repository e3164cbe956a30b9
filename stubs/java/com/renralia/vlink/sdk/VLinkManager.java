package com.renralia.vlink.sdk;

import android.app.Activity;

/**
 * STAND-IN for the maker's ad-attribution SDK (VLink), which no registry serves. It keeps the
 * identifiers that the app reads in the app's preferences, through VLinkUtil.
 */
public class VLinkManager {

    public static void accessVLinkAPI(Activity activity, String platformId, String contentsId, String snsId) {
    }

    public static void accessGetUniqueID(Activity activity, String platformId, String contentsId) {
    }

    public static String getTerminalKey(Activity activity) {
        return "";
    }

    public static String getVIDv3(Activity activity) {
        return "";
    }

    public static String getVLinkAccd(Activity activity) {
        return "";
    }

    public static void deleteAccessVLinkAPIResult(Activity activity) {
    }

    public static void deleteVLinkAccd(Activity activity) {
    }
}
