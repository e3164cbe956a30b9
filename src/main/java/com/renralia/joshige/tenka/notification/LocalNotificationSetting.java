/*
 * One shared instance, backed by one SharedPreferences file, holds two things. The first is the
 * user's on/off choice for local notifications. The second is the set of ids that have been
 * scheduled and not yet fired or cancelled. Every call fetches the preferences afresh and writes
 * with commit, which saves before returning.
 */
package com.renralia.joshige.tenka.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.renralia.joshige.common.notification.NotificationPermission;
import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.R;

import java.util.HashSet;
import java.util.Set;

/**
 * The user's local notification setting, and the ids of the notifications that are scheduled.
 */
public class LocalNotificationSetting {
    private static final String PREFERENCE_KEY_APP_SETTING = "AppSetting";
    private static final String PREFERENCE_KEY_SCHEDULED_IDS = "ScheduledIds";

    private static final LocalNotificationSetting instance = new LocalNotificationSetting();

    public static LocalNotificationSetting getInstance() {
        return instance;
    }

    private SharedPreferences getShared() {
        // The file name comes from a string resource, and MODE_PRIVATE keeps the file to this app.
        return App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_local_notification),
                Context.MODE_PRIVATE
        );
    }

    /**
     * @return the user's choice on the support menu; on until the user turns it off
     */
    public boolean isAppSetting() {
        return getShared().getBoolean(PREFERENCE_KEY_APP_SETTING, true);
    }

    public void setAppSetting(boolean setting) {
        getShared().edit().putBoolean(PREFERENCE_KEY_APP_SETTING, setting).commit();
    }

    /**
     * @return true when the user wants local notifications and the system lets the app post them
     */
    public boolean isValid() {
        // The user's choice is read first; the system permission is checked only when that choice
        // is on.
        return isAppSetting() && NotificationPermission.hasPermission(App.getInstance());
    }

    Set<String> getScheduledIds() {
        // The set that SharedPreferences returns must not be changed in place. add and remove
        // therefore edit this copy and store it back.
        return new HashSet<String>(getShared().getStringSet(PREFERENCE_KEY_SCHEDULED_IDS, new HashSet<String>()));
    }

    void addScheduledId(int id) {
        Set<String> ids = getScheduledIds();
        // Ids are stored as strings, and adding the same id twice keeps a single entry.
        ids.add(String.valueOf(id));
        getShared().edit().putStringSet(PREFERENCE_KEY_SCHEDULED_IDS, ids).commit();
    }

    void removeScheduledId(int id) {
        Set<String> ids = getScheduledIds();
        // Removing an id that is not present still writes the unchanged set back.
        ids.remove(String.valueOf(id));
        getShared().edit().putStringSet(PREFERENCE_KEY_SCHEDULED_IDS, ids).commit();
    }
}
