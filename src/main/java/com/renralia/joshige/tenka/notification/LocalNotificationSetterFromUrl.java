/*
 * Turns a page URL into a ParameterHolder through UriWrapper and runs LocalNotificationSetter on
 * it once. The setter's success result is not read.
 */
package com.renralia.joshige.tenka.notification;

import com.renralia.joshige.tenka.util.UriWrapper;

/**
 * Schedules the local notification that a page URL carries: the query parameters
 * local_push_id, local_push_time and local_push_message, as LocalNotificationSetter reads them.
 * A URL without them schedules nothing.
 */
public class LocalNotificationSetterFromUrl {
    public void setLocalPush(String url) {
        new LocalNotificationSetter(new UriWrapper(url)).set();
    }
}
