/*
 * Classifies a page URL into a footer type and caches the result in a static field shared by all
 * callers; setFooterType has to run before getFooterType() returns anything but ETC.
 */
package com.renralia.joshige.tenka.footer;

import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.BaseActivity;
import com.renralia.joshige.tenka.util.UriWrapper;

public enum FooterType {
    TRANSFER,
    JSG,
    ETC;

    private static final FooterType defValue = ETC;
    private static FooterType footerType;

    public static final FooterType toEnum(final String s) {
        for (final FooterType type : FooterType.values()) {
            // Matching ignores case, so "jsg" gives JSG; unknown text gives ETC, and a null
            // argument throws.
            if (s.equalsIgnoreCase(type.toString())) {
                return type;
            }
        }
        return defValue;
    }

    public static void setFooterType(String actionUrl) {
        try {
            // An exception during classification is only logged, so the previously cached type
            // stays in place.
            footerType = getFooterType(actionUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static FooterType getFooterType() {
        if (null != footerType) {
            return footerType;
        }

        return defValue;
    }

    public static FooterType getFooterType(String actionUrl) throws Exception {
        String joshigeUrl = App.getEnvironmentHelper().getJoshigeUrl();
        boolean match = UriWrapper.containsPath(actionUrl, joshigeUrl);

        if (match) {
            // Only URLs that pass the containsPath check against getJoshigeUrl() split further, on
            // BaseActivity.getTransfer().
            if (BaseActivity.getTransfer()) {
                return TRANSFER;
            } else {
                return JSG;
            }
        }

        return ETC;
    }
}
