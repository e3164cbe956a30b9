/*
 * Maps each server kind to the environment base URL that a request's action path is joined to,
 * read from App's environment helper on every call.
 */
package com.renralia.joshige.tenka.task;

import com.renralia.joshige.tenka.App;

/**
 * Which server a BaseHttpRequest goes to: the action URL is appended to that server's base URL.
 * CHARGE requests already carry a whole URL (the charge callback).
 */
public enum HttpRequestUrlType {
    JOSHIGE,
    JOSHIGE_API,
    SITE,
    CHARGE;

    public static String getUrl(HttpRequestUrlType urlType, String actionUrl) {
        switch (urlType) {
            case JOSHIGE:
                return App.getEnvironmentHelper().getJoshigeUrl() + actionUrl;
            case JOSHIGE_API:
                return App.getEnvironmentHelper().getJoshigeApiUrl() + actionUrl;
            case SITE:
                return App.getEnvironmentHelper().getSiteUrl() + actionUrl;
            default:
                return actionUrl;
        }
    }
}
