/*
 * Holds the app ID, four base URLs and a debug flag for the production, test or pre-test backend.
 * Each of the three set methods copies the chosen string resources into static fields, so every
 * EnvironmentHelper instance sees the most recent selection. Until one of them runs, each URL and
 * ID getter falls back to the production resource, and the debug flag reads false.
 */
package com.renralia.joshige.tenka.util;

import android.content.Context;

import com.renralia.joshige.tenka.R;

public class EnvironmentHelper {

    private Context context;
    /**
     * Static so that a selection made through one instance applies to all instances; null here
     * means no set method has run yet.
     */
    private static String appId;
    private static String siteUrl;
    private static String joshigeUrl;
    private static String joshigeApiUrl;
    private static String imgUrl;
    // JSG-ServiceCheck側のデバッグ用モード
    private static boolean isDebugForJsgServiceCheck;

    public EnvironmentHelper(Context context) {
        this.context = context;
    }

    public void setProduction(){
        setEnvironmentValues(
                context.getString(R.string.app_id),
                context.getString(R.string.site_url),
                context.getString(R.string.joshige_url),
                context.getString(R.string.joshige_api_url),
                context.getString(R.string.img_url),
                false
        );
    }

    /**
     * Test and pre-test both use the test app ID and turn the debug flag on; they differ only in
     * the four URL resources.
     */
    public void setTest(){
        setEnvironmentValues(
                context.getString(R.string.test_app_id),
                context.getString(R.string.site_test_url),
                context.getString(R.string.joshige_test_url),
                context.getString(R.string.joshige_test_api_url),
                context.getString(R.string.img_test_url),
                true
        );
    }

    public void setJoshigePreTest(){
        setEnvironmentValues(
                context.getString(R.string.test_app_id),
                context.getString(R.string.site_pre_test_url),
                context.getString(R.string.joshige_pre_test_url),
                context.getString(R.string.joshige_pre_test_api_url),
                context.getString(R.string.img_pre_test_url),
                true
        );
    }

    /**
     * Writes all six static fields in one call, so these methods never leave values from two
     * environments mixed together.
     */
    private void setEnvironmentValues(String appId, String siteUrl,
                                      String joshigeUrl, String joshigeApiUrl,
                                      String imgUrl, boolean isDebugForJsgServiceCheck) {

        EnvironmentHelper.appId = appId;
        EnvironmentHelper.siteUrl = siteUrl;
        EnvironmentHelper.joshigeUrl = joshigeUrl;
        EnvironmentHelper.joshigeApiUrl = joshigeApiUrl;
        EnvironmentHelper.imgUrl = imgUrl;
        EnvironmentHelper.isDebugForJsgServiceCheck = isDebugForJsgServiceCheck;
    }

    public String getAppId() {
        // While no environment has been set, the production resource is read from this instance's
        // context on each call.
        return appId == null ? context.getString(R.string.app_id) : appId;
    }

    public String getSiteUrl() {
        return siteUrl == null ? context.getString(R.string.site_url) : siteUrl;
    }

    public String getJoshigeUrl() {
        return joshigeUrl == null ? context.getString(R.string.joshige_url) : joshigeUrl;
    }

    public String getJoshigeApiUrl() {
        return joshigeApiUrl == null ? context.getString(R.string.joshige_api_url) : joshigeApiUrl;
    }

    public String getImgUrl() {
        return imgUrl == null ? context.getString(R.string.img_url) : imgUrl;
    }

    public boolean isDebugForJsgServiceCheck() {
        return isDebugForJsgServiceCheck;
    }
}
