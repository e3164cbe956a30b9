package com.renralia.vlink.sdk;

import android.app.Activity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * STAND-IN for the maker's ad-attribution SDK (VLink), which no registry serves. Its server is
 * not reached: the identifiers it would hand out are made here and kept in the app's preferences
 * (VLinkUtil). The terminal key is made once per install; the unique id (VIDv3) is derived from
 * the platform, the contents and the terminal key, so a new request gives the same id on the same
 * device; the access code is made on the first link and kept until deleted.
 */
public class VLinkManager {
    private static final String KEY_TERMINAL_KEY = "terminal_key";
    private static final String KEY_UNIQUE_ID = "unique_id";
    private static final String KEY_API_RESULT = "api_result";
    private static final String KEY_ACCD = "accd";

    /** Links the player to this device and keeps the access code. */
    public static void accessVLinkAPI(Activity activity, String platformId, String contentsId, String snsId) {
        VLinkUtil.putPreferences(activity, KEY_API_RESULT, platformId + "," + contentsId + "," + snsId);
        if (getVLinkAccd(activity).isEmpty()) {
            VLinkUtil.putPreferences(activity, KEY_ACCD, UUID.randomUUID().toString());
        }
    }

    public static void accessGetUniqueID(Activity activity, String platformId, String contentsId) {
        String seed = platformId + "," + contentsId + "," + getTerminalKey(activity);
        VLinkUtil.putPreferences(activity, KEY_UNIQUE_ID,
                UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString());
    }

    public static String getTerminalKey(Activity activity) {
        String key = VLinkUtil.getPreferences(activity, KEY_TERMINAL_KEY);
        if (key.isEmpty()) {
            key = UUID.randomUUID().toString();
            VLinkUtil.putPreferences(activity, KEY_TERMINAL_KEY, key);
        }
        return key;
    }

    /** The unique id, "" until accessGetUniqueID has run. */
    public static String getVIDv3(Activity activity) {
        return VLinkUtil.getPreferences(activity, KEY_UNIQUE_ID);
    }

    /** The access code, "" until accessVLinkAPI has run. */
    public static String getVLinkAccd(Activity activity) {
        return VLinkUtil.getPreferences(activity, KEY_ACCD);
    }

    public static void deleteAccessVLinkAPIResult(Activity activity) {
        VLinkUtil.deletePreferences(activity, KEY_API_RESULT);
    }

    public static void deleteVLinkAccd(Activity activity) {
        VLinkUtil.deletePreferences(activity, KEY_ACCD);
    }
}
