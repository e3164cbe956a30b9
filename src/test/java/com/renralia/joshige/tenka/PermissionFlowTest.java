/*
 * Drives the permission part of the start flow under Robolectric. It covers LogoActivity's choice
 * between AttentionActivity and WebviewActivity, and AttentionActivity's requests, refusal dialog
 * and follow-up notification request. Permission answers are fed by calling
 * onRequestPermissionsResult directly, and the screen started next is read from the application's
 * shadow. The main looper's clock is advanced past each timed step, such as the fade, before a
 * start is expected.
 */
package com.renralia.joshige.tenka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.renralia.joshige.tenka.util.PermissionHelper;
import com.renralia.joshige.tenka.util.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The logo's permission check and the attention screen's requests, with PermissionManager.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionFlowTest {
    /**
     * A one-element grant array, matching the single-permission results these tests deliver.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};

    private String nextScreen() {
        // Starts are read through the application's shadow, so screens started by either activity
        // are seen here.
        Intent next = shadowOf(App.getInstance()).getNextStartedActivity();
        // The latest start; a permission request is a start without a component.
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    private String screenAfterTheLogo() {
        Robolectric.buildActivity(LogoActivity.class).setup();
        // Lets the logo's timed step run before the started screen is read.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        return nextScreen();
    }

    @Test
    public void logoGoesToTheAttentionScreenUntilThePermissionIsGranted() {
        // A saved callback URL on the local test port; the preference stays set for both logo runs
        // below.
        Preference.saveCallbackUrl("http://localhost:18765/site/start");
        assertEquals(AttentionActivity.class.getName(), screenAfterTheLogo());

        // Grants exactly PermissionHelper's array, after which the second logo run goes to
        // WebviewActivity instead.
        shadowOf(App.getInstance()).grantPermissions(PermissionHelper.getArrayPermission());
        assertEquals(WebviewActivity.class.getName(), screenAfterTheLogo());
    }

    @Test
    public void theButtonRaisesTheRequestAndARefusalIsExplainedWithTheSettingsScreen() {
        AttentionActivity attention = Robolectric.buildActivity(AttentionActivity.class).setup().get();
        attention.findViewById(R.id.attentionButtonImage).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(attention).getLastRequestedPermission();
        // The button click requests PermissionHelper's whole array in one request.
        assertArrayEquals(PermissionHelper.getArrayPermission(), request.requestedPermissions);

        // Answers with the request code Robolectric recorded, as the framework would after the
        // system dialog.
        attention.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(PermissionHelper.getPermissionText(), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main looper's clock runs three seconds after the click before the settings start is
        // read.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent settings = shadowOf(App.getInstance()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data is package:<name>, so the settings screen opens on this app's own details page.
        assertEquals("package:" + attention.getPackageName(), settings.getDataString());
        // Once the settings start has been read, no screen start follows, so the flow stays on the
        // attention screen.
        assertNull("went on without the permission", nextScreen());
    }

    @Test
    public void grantingLeadsToTheNotificationRequestAndAfterTheFadeToTheTopScreen() {
        Preference.saveCallbackUrl("http://localhost:18765/site/start");
        AttentionActivity attention = Robolectric.buildActivity(AttentionActivity.class).setup().get();
        attention.findViewById(R.id.attentionButtonImage).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(attention).getLastRequestedPermission();
        // Granting on the shadow as well as in the callback keeps later checkSelfPermission calls
        // in line with the answer given.
        shadowOf(App.getInstance()).grantPermissions(request.requestedPermissions);
        attention.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, GRANTED);

        // A grant leads to a second request, this time for POST_NOTIFICATIONS alone.
        request = shadowOf(attention).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        attention.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, GRANTED);
        // Nothing is started until the looper clock moves past the fade.
        assertNull("went on before the fade", nextScreen());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(WebviewActivity.class.getName(), nextScreen());
    }

    @Test
    public void onTheFirstLoginTheFadeLeadsToTheMovie() throws Exception {
        AttentionActivity attention = Robolectric.buildActivity(AttentionActivity.class).setup().get();
        // Skips the button and the first request and directly delivers a POST_NOTIFICATIONS grant
        // with request code 3.
        attention.onRequestPermissionsResult(3, new String[]{Manifest.permission.POST_NOTIFICATIONS}, GRANTED);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        String next = null;
        // Polls in real time, unlike the clock advance above, for up to five seconds until some
        // screen start is recorded, so work finishing on other threads can still post the start.
        for (long deadline = System.currentTimeMillis() + 5000; next == null && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            next = nextScreen();
        }
        assertEquals(MoviePlayerActivity.class.getName(), next);
    }
}
