/*
 * Robolectric tests for LogoActivity's update alert, NonmemberActivity's start, restore and
 * transfer buttons, the popup-banner screen and WebviewActivity's session alert, each against a
 * fresh StandInServer. setUp makes AsyncTask work run synchronously on the calling thread, so a
 * click's request completes before performClick returns and only its result waits on the main
 * looper; that is why these tests idle the looper instead of polling. Static fields of
 * WebviewActivity and NonmemberActivity carry state across screens and tests, so setUp resets two
 * WebviewActivity flags and assertions read NonmemberActivity.alertDialog, dialog and
 * isDisplayLock directly. latestAlert and click idle the looper so the dialog they act on reflects
 * every handled answer.
 */
package com.renralia.joshige.tenka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.renralia.joshige.common.adv.VLinkHelper;
import com.renralia.joshige.tenka.dialog.alert.NoDataDialog;
import com.renralia.joshige.tenka.dialog.alert.NonmemberConnectionErrorDialog;
import com.renralia.joshige.tenka.dialog.alert.RecoveryErrorDialog;
import com.renralia.joshige.tenka.dialog.alert.RecoverySuccessDialog;
import com.renralia.joshige.tenka.util.JsgCommonHelper;
import com.renralia.joshige.tenka.util.PermissionHelper;
import com.renralia.joshige.tenka.util.Preference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import standin.server.PlatformRoutes;
import standin.server.StandInServer;

/**
 * The start screens, start services and their dialogs against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {
    /**
     * Started in setUp and stopped in tearDown, so each test has its own request records and
     * routes.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(Files.createTempDirectory("files").toFile());
        // background requests run at once, their answers reach the main looper on the next idle
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Granted up front so no screen stops to ask for PermissionHelper's permissions.
        shadowOf(App.getInstance()).grantPermissions(PermissionHelper.getArrayPermission());
        // the screens' static state as a fresh start of the app has it
        WebviewActivity.startNotify = true;
        WebviewActivity.transfer = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Idling first lets an answer still waiting on the main looper open its dialog before the
     * latest one is taken.
     */
    private static AlertDialog latestAlert() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idles after the click so whatever the button does (a started activity, saved values, a new
     * dialog) is in place for the next assertion.
     */
    private static void click(int button) {
        latestAlert().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String startedClass(android.app.Activity activity) {
        // getNextStartedActivity removes the intent it returns, so a second call sees only later
        // starts or null.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void latestVersionShowsTheUpdateAlertByTypeAndLaterGoesOn() {
        // The platform reports version 112 with the force update type read from the app's own
        // resources.
        server.platform().setLatestVersion(112, App.getInstance().getResources().getInteger(R.integer.update_andro_force));
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // Advances the main looper's clock four seconds, so work LogoActivity posted with a delay
        // runs and its version request is answered.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        AlertDialog force = latestAlert();
        assertEquals("アップデート", force.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The force type offers no way past the alert: the negative button is not shown.
        assertFalse(force.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        click(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(logo).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page is opened by ACTION_VIEW on a URL ending in this app's package id.
        assertTrue(store.getData().toString().endsWith("?id=" + logo.getPackageName()));
        assertTrue("the force alert stays", force.isShowing());
        // Update opens the store but leads nowhere else: the store intent was already taken above,
        // and nothing followed it.
        assertNull(shadowOf(logo).getNextStartedActivity());

        // Same version, but the type that allows later.
        server.platform().setLatestVersion(112, App.getInstance().getResources().getInteger(R.integer.update_all_later));
        logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // Nothing starts until a button on the alert is pressed.
        assertNull(shadowOf(logo).getNextStartedActivity());
        AlertDialog later = latestAlert();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, shadowOf(logo).getNextStartedActivity().getAction());
        assertTrue("the later alert stays after update", later.isShowing());
        click(DialogInterface.BUTTON_NEGATIVE);
        // Later dismisses the choice and starts the next screen.
        assertNotNull("later goes on", startedClass(logo));

        // the latest version is this one: no alert
        server.platform().setLatestVersion(111, App.getInstance().getResources().getInteger(R.integer.update_all_force));
        // Clearing the shadow's record means any dialog found afterwards comes from this
        // LogoActivity alone.
        ShadowDialog.reset();
        logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // Version 111 is not above the app's own, so no alert is shown and the screen moves on.
        assertNull(ShadowDialog.getLatestDialog());
        assertNotNull(startedClass(logo));
    }

    @Test
    public void nonMemberStartReachesTheGameOnTheServedStartUrl() {
        NonmemberActivity top = Robolectric.buildActivity(NonmemberActivity.class).setup().get();
        top.findViewById(R.id.nonmember_top_start_button).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(top).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(top.isFinishing());
        JsgCommonHelper saved = new JsgCommonHelper(App.getInstance());
        Preference.loadAppStartData(saved);
        // The start saves a non-empty SNS id for the game to use.
        assertFalse(saved.getAppSnsId().isEmpty());

        WebviewActivity game = Robolectric.buildActivity(WebviewActivity.class, next).setup().get();
        WebView webView = game.findViewById(R.id.webView);
        // The game opens the start URL the server served, with the app id appended.
        assertEquals(PlatformRoutes.START_URL + "?app_id=tenka", shadowOf(webView).getLastLoadedUrl());

        // no answer: the connection error, and the buttons work again
        server.route("/api/app/start", r -> StandInServer.Response.status(500));
        top = Robolectric.buildActivity(NonmemberActivity.class).setup().get();
        top.findViewById(R.id.nonmember_top_start_button).performClick();
        ShadowLooper.idleMainLooper();
        // The failed start leaves the connection error as the screen's alert and releases
        // isDisplayLock, so the buttons respond again.
        assertTrue(NonmemberActivity.alertDialog instanceof NonmemberConnectionErrorDialog);
        assertTrue(latestAlert().isShowing());
        assertFalse(NonmemberActivity.isDisplayLock);
        assertNull(shadowOf(top).getNextStartedActivity());
    }

    /**
     * Opens the restore confirmation, checks its title and confirms; the recovery request finishes
     * inside the click, so the progress dialog is already closed and the lock released on return.
     */
    private NonmemberActivity restore() {
        NonmemberActivity top = Robolectric.buildActivity(NonmemberActivity.class).setup().get();
        top.findViewById(R.id.nonmember_top_restore_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("データ復旧", shadowOf(latestAlert()).getTitle().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse("the progress dialog is closed", NonmemberActivity.dialog.isShowing());
        assertFalse(NonmemberActivity.isDisplayLock);
        return top;
    }

    @Test
    public void restoreShowsTheDialogOfTheServersAnswer() {
        // none: the no-data dialog, and the failed recovery clears the recovery values
        JsgCommonHelper recovery = new JsgCommonHelper(App.getInstance());
        // Non-empty values, so clearing them after a failed recovery is visible.
        recovery.setStatus("1");
        recovery.setConfirmStatus("1");
        recovery.setRecoverySnsId("55");
        Preference.saveRecoveryData(recovery);
        NonmemberActivity top = restore();
        assertTrue(NonmemberActivity.alertDialog instanceof NoDataDialog);
        Preference.loadRecoveryData(recovery);
        // All three joined give "" only if each is an empty string; a null among them would add
        // "null".
        assertEquals("", recovery.getStatus() + recovery.getConfirmStatus() + recovery.getRecoverySnsId());
        click(DialogInterface.BUTTON_POSITIVE);
        // Closing the no-data dialog starts nothing.
        assertNull(shadowOf(top).getNextStartedActivity());

        // with data: the success dialog, then the game
        server.platform().putRecoveryData(VLinkHelper.getAVID3(), "424242");
        top = restore();
        assertTrue(NonmemberActivity.alertDialog instanceof RecoverySuccessDialog);
        JsgCommonHelper saved = new JsgCommonHelper(App.getInstance());
        Preference.loadAppStartData(saved);
        assertEquals("424242", saved.getAppSnsId());
        // A successful recovery also stores the start URL, so the game opens there.
        assertEquals(PlatformRoutes.START_URL, Preference.getStartUrl());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(WebviewActivity.class.getName(), startedClass(top));

        // a server error: the error dialog
        server.route("/api/app/recovery", r -> StandInServer.Response.status(500));
        restore();
        assertTrue(NonmemberActivity.alertDialog instanceof RecoveryErrorDialog);
        assertTrue(latestAlert().isShowing());
    }

    @Test
    public void transferOpensTheTransferPageAndSuccessSavesTheNewSnsId() throws Exception {
        NonmemberActivity top = Robolectric.buildActivity(NonmemberActivity.class).setup().get();
        top.findViewById(R.id.nonmember_top_transfer_button).performClick();
        ShadowLooper.idleMainLooper();
        // The transfer button runs the service check once before opening the game.
        assertEquals(1, server.getRequests("/api/service/check").size());
        Intent next = shadowOf(top).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());

        WebviewActivity game = Robolectric.buildActivity(WebviewActivity.class, next).setup().get();
        WebView webView = game.findViewById(R.id.webView);
        // The game opens the transfer start page on the platform base, with the app id appended.
        assertEquals(PlatformRoutes.BASE + "/jsg/transfer/start?app_id=tenka", shadowOf(webView).getLastLoadedUrl());

        // call_back_type starts with the name call_back, and comes first.
        String response = game.getString(R.string.jsg_transfer_start_response_url) + "?status=0&call_back_type=1&call_back="
                + java.net.URLEncoder.encode(PlatformRoutes.START_URL, "UTF-8") + "&sns_id=31337";
        // Called directly, as the WebView would on following the page's redirect to the response
        // URL.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, response);
        JsgCommonHelper saved = new JsgCommonHelper(App.getInstance());
        Preference.loadAppStartData(saved);
        // status=0 makes the screen save the sns_id from the URL and the decoded call_back as the
        // start URL, then show the success alert.
        assertEquals("31337", saved.getAppSnsId());
        assertEquals(PlatformRoutes.START_URL, Preference.getStartUrl());
        assertEquals("認証成功", shadowOf(latestAlert()).getTitle().toString());
    }

    @Test
    public void storedBannerIdsOpenTheBannersAndClosingMarksThemRead() throws Exception {
        File banners = new File(server.getFilesRoot(), "img/popup_banner");
        // The banner images are files under the server's files root; a single byte each is enough,
        // since only their names matter.
        assertTrue(banners.mkdirs());
        Files.write(new File(banners, "7.png").toPath(), new byte[] {1});
        Files.write(new File(banners, "3.png").toPath(), new byte[] {1});
        Preference.saveCallbackUrl(PlatformRoutes.START_URL);

        WebviewActivity game = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The stored ids come back as "3,7", although 7.png was written first.
        assertEquals("3,7", Preference.getPopupIds());
        Intent popup = shadowOf(game).getNextStartedActivity();
        assertEquals(PopupbannerActivity.class.getName(), popup.getComponent().getClassName());
        // The popup screen is told which screen opened it through activity_name.
        assertEquals("webview", popup.getStringExtra("activity_name"));

        // The screen is built with "logo" as activity_name; closing it below still starts
        // WebviewActivity.
        popup.putExtra("activity_name", "logo");
        PopupbannerActivity screen = Robolectric.buildActivity(PopupbannerActivity.class, popup).setup().get();
        // The banners are shown as HTML loaded with loadDataWithBaseURL, one image URL per stored
        // id.
        String html = shadowOf((WebView) screen.findViewById(R.id.popupbannerWebview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains(PlatformRoutes.BASE + "/img/popup_banner/3.png"));
        assertTrue(html, html.contains(PlatformRoutes.BASE + "/img/popup_banner/7.png"));

        // Taken before the click, so the saved read date must be at least this many milliseconds.
        long before = System.currentTimeMillis();
        screen.findViewById(R.id.popupbannerCloseButton).performClick();
        assertEquals("", Preference.getPopupIds());
        assertTrue(Long.parseLong(Preference.getPopupReadDate()) >= before);
        // Closing empties the stored ids and records the read time, so the banners are not due
        // again right away.
        assertFalse("read now: not due again", new JsgCommonHelper(App.getInstance()).checkPopupBannerRead());
        assertEquals(WebviewActivity.class.getName(), startedClass(screen));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void overSessionTimeDialogAfter120MinutesAwayReloadsTheTop() throws Exception {
        // Saved before the activity is built.
        Preference.saveCallbackUrl(PlatformRoutes.START_URL);
        ActivityController<WebviewActivity> controller = Robolectric.buildActivity(WebviewActivity.class).setup();
        WebviewActivity game = controller.get();
        WebView webView = game.findViewById(R.id.webView);
        // Loading another page changes the last loaded URL, so the reload after the alert is
        // visible.
        webView.loadUrl("about:blank");
        Field lastLoad = WebviewActivity.class.getDeclaredField("lastSiteLoadTime");
        lastLoad.setAccessible(true);
        // lastSiteLoadTime is private; setting it 121 minutes back puts the last site load one
        // minute past the 120-minute limit.
        lastLoad.setLong(game, System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(121));

        // Coming back from the background is when the screen compares the time away against the
        // limit.
        controller.pause().stop().restart().start().resume();
        AlertDialog alert = latestAlert();
        assertEquals("セッション切れ", shadowOf(alert).getTitle().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        // Confirming the alert reloads the start URL with the app id appended.
        assertEquals(PlatformRoutes.START_URL + "?app_id=tenka", shadowOf(webView).getLastLoadedUrl());
    }
}
