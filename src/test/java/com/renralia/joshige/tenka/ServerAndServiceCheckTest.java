/*
 * Robolectric tests that drive WebviewActivity, NonmemberActivity and BaseHttpRequest against a
 * StandInServer started fresh for each test over a new temporary files directory. setUp saves
 * START as the callback URL and grants PermissionHelper's permissions before any activity is
 * built. open() then builds a WebviewActivity, and pageStarted feeds onPageStarted straight to
 * that activity's WebViewClient, as a real navigation would. Assertions read what the server
 * recorded per path through getRequests, and the Preference flags the code under test sets.
 * Requests finish off the test thread, so tests wait through Await.until, or idle the main looper
 * and sleep briefly before counting requests.
 */
package com.renralia.joshige.tenka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;

import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.Adjust;
import com.google.firebase.iid.FirebaseInstanceId;
import com.renralia.joshige.common.adv.VLinkHelper;
import com.renralia.joshige.tenka.task.BaseHttpRequest;
import com.renralia.joshige.tenka.task.HttpRequestUrlType;
import com.renralia.joshige.tenka.task.RequestMethod;
import com.renralia.joshige.tenka.util.JsgCommonHelper;
import com.renralia.joshige.tenka.util.PermissionHelper;
import com.renralia.joshige.tenka.util.Preference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.List;

import standin.server.StandInServer;

/**
 * The service check, the push-token and ad-id registration on the first site page, and the page's
 * Adjust events, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerAndServiceCheckTest {
    /**
     * The callback URL and first page of every test here; appending "/mypage" gives a second page
     * of the same site.
     */
    private static final String START = "http://localhost:18765/site/start";

    private StandInServer server;
    private ActivityController<WebviewActivity> controller;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        // A new temporary directory per test keeps files written in one test out of the next.
        server = StandInServer.start(Files.createTempDirectory("files").toFile());
        // Saved before any activity is built in a test, so each WebviewActivity starts with it
        // already stored.
        Preference.saveCallbackUrl(START);
        // Granted up front so the screens find PermissionHelper's permissions already held.
        shadowOf(App.getInstance()).grantPermissions(PermissionHelper.getArrayPermission());
    }

    @After
    public void tearDown() {
        // Paired with the start in setUp: each test gets its own server, whose request lists begin
        // empty.
        server.stop();
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so the WebView and its
        // client exist before the test touches them.
        controller = Robolectric.buildActivity(WebviewActivity.class).setup();
        webView = controller.get().findViewById(R.id.webView);
    }

    private void pageStarted(String url) {
        // The favicon argument is null, as it is for a page without one.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
    }

    /**
     * Stores a player as a finished start would, so a test can skip NonmemberActivity; the tests
     * here pass an empty start time.
     */
    private static void savePlayer(String snsId, String startTime) {
        JsgCommonHelper helper = new JsgCommonHelper(App.getInstance());
        helper.setAppSnsId(snsId);
        helper.setAppStartTime(startTime);
        Preference.saveAppStartData(helper);
    }

    @Test
    public void unavailableServiceShowsTheDialogUntilACheckAfterRestartFindsItAvailable() throws Exception {
        Drawable icon = App.getInstance().getDrawable(R.drawable.icon_push);
        // The app id given here is the one the check must send, and the icon is the instance the
        // dialog must show.
        App.getJsgServiceCheck().initJsgServiceCheck("tenka", icon, false);
        server.platform().setServiceAvailable(false);
        open();
        // The dialog appears only after the check's answer is handled on the main thread.
        Await.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // assertSame: the dialog must show this very Drawable, not merely an equal one.
        assertSame(icon, ((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
        assertEquals("tenka", server.getRequests("/api/service/check").get(0).params.get("app_id"));
        assertTrue("the game resumed", WebviewActivity.popupBannerActive);

        // a page start within the interval reuses the answer: no request, the game stays held
        pageStarted(START + "?app_id=tenka");
        // Running posted work first means the count below would see a request that a page start
        // had queued.
        ShadowLooper.idleMainLooper();
        assertEquals(1, server.getRequests("/api/service/check").size());
        assertTrue(WebviewActivity.popupBannerActive);

        // back from the background: the check is forced and now finds the service available
        server.platform().setServiceAvailable(true);
        // Pausing, stopping and restarting mimics leaving for the background and coming back,
        // which is what forces a new check.
        controller.pause().stop().restart().start().resume();
        // popupBannerActive goes false only once the forced check's answer says available.
        Await.until(() -> !WebviewActivity.popupBannerActive);
        assertEquals(2, server.getRequests("/api/service/check").size());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void firstSitePageAfterANewPlayersStartRegistersThePushTokenOnceAndTheAdId() throws Exception {
        // The start button makes a new player, whose SNS id and start time the registrations below
        // must carry.
        NonmemberActivity top = Robolectric.buildActivity(NonmemberActivity.class).setup().get();
        top.findViewById(R.id.nonmember_top_start_button).performClick();
        Await.until(top::isFinishing);
        JsgCommonHelper player = new JsgCommonHelper(App.getInstance());
        Preference.loadAppStartData(player);
        // The start time itself is the failure message, so a wrong format shows its value; it must
        // be exactly fourteen digits.
        assertTrue(player.getAppStartTime(), player.getAppStartTime().matches("\\d{14}"));
        open();
        // The token is read after open(), the same one both the request and isRegisterToken are
        // checked against.
        String token = FirebaseInstanceId.getInstance().getToken();
        pageStarted(START + "?app_id=tenka");
        // Both registrations are done when isRegisterToken stops reporting this token and
        // checkAdIdRegist reports the ad id sent.
        Await.until(() -> !Preference.isRegisterToken(token) && Preference.checkAdIdRegist());

        StandInServer.Request push = server.getRequests("/api/push/token").get(0);
        assertEquals(player.getAppSnsId(), push.params.get("sns_id"));
        assertEquals(token, push.params.get("token"));
        StandInServer.Request adId = server.getRequests("/site/adid/register").get(0);
        assertEquals(player.getAppSnsId(), adId.params.get("sns_id"));
        // The ad id sent is VLinkHelper.getVLinkAccd(), and the install date is the start time
        // saved by the start button.
        assertEquals(VLinkHelper.getVLinkAccd(), adId.params.get("ad_id"));
        assertEquals(player.getAppStartTime(), adId.params.get("install_date"));

        // A second page of the same site after both registrations succeeded.
        pageStarted(START + "/mypage");
        ShadowLooper.idleMainLooper();
        // Idling and the short sleep give any new request time to reach the server before the
        // counts are read, so one of each proves neither was sent again.
        Thread.sleep(200);
        assertEquals(1, server.getRequests("/api/push/token").size());
        assertEquals(1, server.getRequests("/site/adid/register").size());
    }

    @Test
    public void aTokenTheServerDidNotTakeIsSentAgainOnTheNextPage() throws Exception {
        // A result of "0" is an answer the client must not count as registered.
        server.route("/api/push/token", r -> StandInServer.Response.text("{\"result\":\"0\"}"));
        savePlayer("100777", "");
        open();
        pageStarted(START);
        // The first send has reached the server; the sleep and idle let its answer be handled
        // before the next page starts.
        Await.until(() -> server.getRequests("/api/push/token").size() == 1);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        pageStarted(START + "/mypage");
        Await.until(() -> server.getRequests("/api/push/token").size() == 2);
        // After two refused sends, isRegisterToken still reports the token as unregistered.
        assertTrue(Preference.isRegisterToken(FirebaseInstanceId.getInstance().getToken()));
    }

    @Test
    @Config(application = DeviceApp.class)
    public void pageAdjustEventReachesAdjustWithItsCallbackParameters() throws Exception {
        savePlayer("100777", "");
        Adjust.setOfflineMode(true); // queued, not sent
        open();
        // The bridge object is looked up by the name the page uses to call it.
        WebviewActivity.connectWebService bridge =
                (WebviewActivity.connectWebService) shadowOf(webView).getJavascriptInterface("connectWebService");
        JSONObject params = new JSONObject().put("token", "evt001")
                .put("param", new JSONObject().put("stage", "3"));
        // The page's call: the action as the host, the event as URL-encoded JSON in params, and
        // the callback name.
        bridge.accessWebService("tenka-api://AdvertisingAdjustTrackEvent?params="
                + Uri.encode(params.toString()) + "&callback=onTrack");

        // With offline mode on, Adjust keeps its packages in this file as one serialized list,
        // which the poll below reads back.
        File queue = new File(App.getInstance().getFilesDir(), "AdjustIoPackageQueue");
        // A one-element array, because the lambda cannot assign a local variable.
        JSONObject[] sent = new JSONObject[1];
        Await.until(() -> {
            if (queue.exists()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(queue))) {
                    for (Object o : (List<?>) in.readObject()) {
                        ActivityPackage p = (ActivityPackage) o;
                        // Only an /event package with this event's token counts; its
                        // callback_params hold the values the app attached, as a JSON string.
                        if ("/event".equals(p.getPath()) && "evt001".equals(p.getParameters().get("event_token"))) {
                            sent[0] = new JSONObject(p.getParameters().get("callback_params"));
                        }
                    }
                } catch (java.io.EOFException e) {
                    // being written
                }
            }
            return sent[0] != null;
        });
        // VID joins AVID1, an empty middle field and AVID3 with commas, hence the two adjacent
        // commas.
        assertEquals(VLinkHelper.getAVID1() + ",," + VLinkHelper.getAVID3(), sent[0].getString("VID"));
        assertEquals("1", sent[0].getString("platform_id"));
        assertEquals("tenka", sent[0].getString("contents_id"));
        assertEquals("100777", sent[0].getString("sns_id"));
        // The page's token and its "stage" parameter travel alongside the fixed keys platform_id,
        // contents_id and sns_id.
        assertEquals("evt001", sent[0].getString("token"));
        assertEquals("3", sent[0].getString("stage"));
    }

    /** A device grants INTERNET at install, before the app starts; Robolectric grants nothing. */
    public static class DeviceApp extends App {
        @Override
        public void onCreate() {
            // Granted before super.onCreate, so App's own startup already finds the permission
            // held.
            shadowOf(this).grantPermissions(Manifest.permission.INTERNET);
            super.onCreate();
        }
    }

    @Test
    public void aLongAnswerKeepsEveryMultiByteCharacter() {
        // Each of these characters takes three bytes in UTF-8, so the 3000-byte answer would
        // mangle any character split between two reads of the stream.
        String text = "あ".repeat(1000);
        server.route("/api/long", request -> StandInServer.Response.text(text));
        // execute() runs on the test thread and returns the body, requested from the JOSHIGE_API
        // base plus "long", which the route above answers.
        assertEquals(text, new BaseHttpRequest(RequestMethod.GET, HttpRequestUrlType.JOSHIGE_API, "long").execute());
    }
}
