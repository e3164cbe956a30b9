/*
 * Drives WebviewActivity under Robolectric to check local notifications from three sources: the
 * page's LocalNotificationSet and LocalNotificationCancel calls, setting parameters in a page URL,
 * and the push on/off buttons. setUp grants the permissions, keeps the shadow AlarmManager and
 * saves the callback URL, all before open() builds the activity. call() sends a tenka-api URL
 * through the page's JavascriptInterface, runs the main looper and returns the page's last
 * evaluated JavaScript. Each test then inspects the scheduled alarms, fires them by hand and reads
 * what NotificationManager posted.
 */
package com.renralia.joshige.tenka.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.R;
import com.renralia.joshige.tenka.WebviewActivity;
import com.renralia.joshige.tenka.util.Preference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The page's LocalNotificationSet/Cancel, the site URL's setting and the support menu's push
 * buttons, through WebviewActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    /**
     * The base of both the callback URL saved in setUp and the page URL in
     * aSitePageUrlWithTheSettingSchedulesIt, so the two share one origin.
     */
    private static final String SITE = "http://localhost:18765/site/";

    private ActivityController<WebviewActivity> controller;
    private WebviewActivity activity;
    private WebView webView;
    private ShadowAlarmManager alarms;
    /**
     * A time in seconds, one hour ahead, because the app takes seconds while alarms are in
     * milliseconds. If now is 1,000,000 s, time is 1,003,600 and the alarm must trigger at
     * 1,003,600,000 ms. JUnit makes a fresh instance for every test, so each test gets its own
     * value.
     */
    private final long time = System.currentTimeMillis() / 1000 + 3600;

    @Before
    public void setUp() {
        App app = App.getInstance();
        // POST_NOTIFICATIONS is granted so that fired alarms can post.
        // pushOnWithoutPermissionShowsTheDialogAndWithItSwitchesOn denies it again to reach the
        // dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS);
        // Alarms the app schedules are read and fired through this shadow; a fired alarm leaves
        // its list.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Saved before open(), so the activity already has it when it is built.
        Preference.saveCallbackUrl(SITE + "start");
    }

    private void open() {
        // setup() takes the activity through create, start and resume. Idling the looper then runs
        // whatever those steps queued.
        controller = Robolectric.buildActivity(WebviewActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        ShadowLooper.idleMainLooper();
    }

    /** The page's call; returns what the app answered to the page. */
    private String call(String name, String json) {
        WebviewActivity.connectWebService bridge = (WebviewActivity.connectWebService)
                shadowOf(webView).getJavascriptInterface("connectWebService");
        // For example, setting(7) is sent URI-encoded as params, and the app answers by evaluating
        // answer({...}) on the page.
        bridge.accessWebService("tenka-api://" + name + "?params=" + Uri.encode(json) + "&callback=answer");
        // Runs everything queued on the main looper, so an answer posted there is in place before
        // it is read.
        ShadowLooper.idleMainLooper();
        // If this call answered nothing, this is still the previous call's answer, not null.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /**
     * setting(7) gives {"local_push_id":7,"local_push_time":<time>,"local_push_message":"full"},
     * which is valid and lies an hour ahead.
     */
    private String setting(int id) {
        return "{\"local_push_id\":" + id + ",\"local_push_time\":" + time + ",\"local_push_message\":\"full\"}";
    }

    @Test
    public void pageSetSchedulesAnAlarmThatPostsOnTheAppChannelAndCancelRemovesIt() {
        open();
        // Status 0 with empty data is the success answer.
        assertEquals("answer({\"status\":0,\"data\":[]})", call("LocalNotificationSet", setting(7)));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(time * 1000, alarm.getTriggerAtMs());

        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the same id as the local_push_id it was set with.
        Notification posted = shadowOf(nm).getNotification(7);
        assertNotNull("nothing posted", posted);
        assertEquals(NotificationSettings.CHANNEL_ID, posted.getChannelId());
        assertNotNull("no channel", nm.getNotificationChannel(NotificationSettings.CHANNEL_ID));
        assertEquals(R.drawable.icon_push, posted.getSmallIcon().getResId());
        assertEquals("full", posted.extras.getString(Notification.EXTRA_TEXT));

        call("LocalNotificationSet", setting(8));
        // The alarm for id 7 left the list when it was fired, so the one for id 8 is the only one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Cancel needs only the id. It removes the alarm and is answered with success.
        assertEquals("answer({\"status\":0,\"data\":[]})", call("LocalNotificationCancel", "{\"local_push_id\":8}"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void callsWithoutTheirParametersAnswerParamErrorAndScheduleNothing() {
        open();
        String error = "answer({\"status\":1,\"data\":[]})";
        // Status 1 is the parameter error. This call lacks local_push_time, the next has a
        // non-numeric time, and the third has a time one hour in the past (time - 7200 = now -
        // 3600). None of them may schedule an alarm.
        assertEquals(error, call("LocalNotificationSet", "{\"local_push_id\":1,\"local_push_message\":\"full\"}"));
        assertEquals(error, call("LocalNotificationSet",
                "{\"local_push_id\":1,\"local_push_time\":\"soon\",\"local_push_message\":\"full\"}"));
        assertEquals(error, call("LocalNotificationSet", "{\"local_push_id\":1,\"local_push_time\":"
                + (time - 7200) + ",\"local_push_message\":\"full\"}"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Cancel without local_push_id is refused the same way.
        assertEquals(error, call("LocalNotificationCancel", "{}"));
    }

    @Test
    public void aSitePageUrlWithTheSettingSchedulesIt() {
        open();
        String url = SITE + "mypage?local_push_id=3&local_push_time=" + time + "&local_push_message=full";
        // onPageStarted is called directly, as the WebView would call it. The setting travels as
        // query parameters of the page URL instead of JSON.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        ShadowLooper.idleMainLooper();
        assertEquals(time * 1000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void pushOffThenLeavingCancelsAllAndSetSchedulesNothing() {
        open();
        call("LocalNotificationSet", setting(1));
        call("LocalNotificationSet", setting(2));
        assertEquals(2, alarms.getScheduledAlarms().size());

        // The on button is the one shown while push is on, so clicking it switches push off.
        activity.findViewById(R.id.localPushOnButton).performClick();
        assertFalse(LocalNotificationSetting.getInstance().isAppSetting());
        // An alarm that was already scheduled still fires, but nothing may be posted while the
        // setting is off.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("posted while push is off", shadowOf(nm).getAllNotifications().isEmpty());
        // Leaving the activity cancels every remaining alarm.
        controller.pause();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        controller.resume();
        // While push is off, a valid set from the page schedules nothing, even after a resume.
        call("LocalNotificationSet", setting(3));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void pushOnWithoutPermissionShowsTheDialogAndWithItSwitchesOn() {
        // Set before open() so the activity starts with the off button shown.
        LocalNotificationSetting.getInstance().setAppSetting(false);
        shadowOf(App.getInstance()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        open();
        View on = activity.findViewById(R.id.localPushOnButton);
        View off = activity.findViewById(R.id.localPushOffButton);
        assertEquals(View.VISIBLE, off.getVisibility());

        // Without permission, clicking does not switch push on. It opens a dialog instead, and the
        // setting stays false.
        off.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(LocalNotificationSetting.getInstance().isAppSetting());
        // The dialog's positive button sends the user to the app's system notification settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With permission, the same click switches push on and swaps which button is visible.
        off.performClick();
        assertTrue(LocalNotificationSetting.getInstance().isAppSetting());
        assertEquals(View.VISIBLE, on.getVisibility());
        assertEquals(View.GONE, off.getVisibility());
    }
}
