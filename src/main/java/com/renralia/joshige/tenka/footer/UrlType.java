/*
 * Maps a link kind to the URL it opens, with SITE as the fallback for unknown names in toEnum.
 */
package com.renralia.joshige.tenka.footer;

import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.R;
import com.renralia.joshige.tenka.util.JsgCommonHelper;
import com.renralia.joshige.tenka.util.Preference;

public enum UrlType {
    JOSHIGE,
    SITE,
    TOP,
    RECOMMEND;

    private static final UrlType defValue = SITE;

    public static final UrlType toEnum(final String s){
        for (final UrlType type : UrlType.values()) {
            if(s.equalsIgnoreCase(type.toString())){
                return type;
            }
        }
        return defValue;
    }

    public String getUrl(String joshigeId) {
        // A new helper is built from the App instance on every call.
        JsgCommonHelper jsgCommonHelper = new JsgCommonHelper(App.getInstance());

        if (this.equals(SITE)) {
            return jsgCommonHelper.getAccessUrlForContents(joshigeId);
        } else if (this.equals(TOP)) {
            // TOP ignores joshigeId and appends the app-id parameter text from resources, then its
            // value, to the stored start URL.
            return Preference.getStartUrl()
                    + "?"
                    + App.getInstance().getString(R.string.jsg_access_param_app_id)
                    + App.getEnvironmentHelper().getAppId();
        } else if (this.equals(RECOMMEND)) {
            // RECOMMEND appends the app id to joshigeId before building the URL; JOSHIGE, the only
            // remaining constant, reaches the last line with joshigeId unchanged.
            return jsgCommonHelper.getAccessUrlForJoshige(joshigeId + App.getEnvironmentHelper().getAppId());
        }

        return jsgCommonHelper.getAccessUrlForJoshige(joshigeId);
    }

}
