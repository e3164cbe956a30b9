/*
 * Runs WebviewActivity under Robolectric against a StandInServer and drives purchases as the page
 * would. joshige charge URLs go through the activity's WebViewClient, and tenka-api service URLs
 * go through the connectWebService JavaScript bridge. PostingWebView records the WebView's POST,
 * which the test then sends to the server itself, and RecordingAdjust collects tracked events.
 * PurchasePlugin's test answer decides how the store responds. The charge SharedPreferences, the
 * dialogs and the last loaded URL show where each flow ended.
 */
package com.renralia.joshige.tenka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.webkit.WebView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.renralia.joshige.common.purchase.PurchasePlugin;
import com.renralia.joshige.tenka.util.Preference;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import standin.server.ChargeRoutes;
import standin.server.StandInServer;

/**
 * The purchase and settlement flows, driven as the page drives them: the JSG charge URLs through
 * WebviewActivity's WebViewClient, the purchase services through connectWebService, the stand-in
 * server answering the charge steps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PurchaseFlowTest.PostingWebView.class, PurchaseFlowTest.RecordingAdjust.class})
public class PurchaseFlowTest {
    // The local server base shared by every saved callback and result URL in these tests.
    private static final String BASE = "http://localhost:18765";
    private static final String PRODUCT = "tenka.coin.100";

    /** The WebView's POST, which Robolectric's WebView leaves out. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Null until the activity posts; charge() polls this field to know the post has happened.
         */
        String postedUrl;
        byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    /** Adjust itself, recording each event it is given. */
    @Implements(Adjust.class)
    public static class RecordingAdjust {
        /**
         * Static because trackEvent is static, and cleared in setUp because the list outlives each
         * test.
         */
        static final List<AdjustEvent> events = new ArrayList<>();

        @Implementation
        protected static void trackEvent(AdjustEvent event) {
            events.add(event);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;
    private ActivityController<WebviewActivity> controller;
    private WebviewActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(folder.getRoot());
        Preference.saveCallbackUrl(BASE + "/site/start");
        // App and WebviewActivity keep static state across tests in one JVM, so each piece is
        // reset before the screen opens and no flag from an earlier test carries over.
        App.setPurchaseService(null);
        // By default every purchase answers ERROR_BILLING_UNAVAILABLE. A test gets a paid purchase
        // only by setting RESPONSE_OK, or another code, before acting.
        PurchasePlugin.answerPurchasesForTest(PurchasePlugin.ERROR_BILLING_UNAVAILABLE);
        WebviewActivity.incompleteSettlementing = false;
        WebviewActivity.retryProcess = true;
        WebviewActivity.retryMessage = true;
        WebviewActivity.chargeErrorReponseCode = 0;
        RecordingAdjust.events.clear();
        openGameScreen();
    }

    private void openGameScreen() {
        // Builds a new WebviewActivity and refreshes activity and webView, so the helpers below
        // always act on the current screen.
        controller = Robolectric.buildActivity(WebviewActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        App.setPurchaseService(null);
        PurchasePlugin.answerPurchasesForTest(PurchasePlugin.ERROR_BILLING_UNAVAILABLE);
        server.stop();
    }

    private PostingWebView web() {
        return (PostingWebView) shadowOf(webView);
    }

    private boolean navigate(String url) {
        // Calls the activity's WebViewClient as a page navigation would. true means the client
        // took the URL instead of the WebView loading it.
        return web().getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private void callApp(String name, JSONObject sendData) throws Exception {
        // Encodes send_data the way the page does and wraps it as {"send_data":...}, or sends {}
        // when there is none. The result is URL-encoded into params and passed with callback cb to
        // accessWebService, which is the bridge method page script calls.
        String params = sendData == null ? "{}" : new JSONObject().put("send_data", base64(sendData.toString())).toString();
        ((WebviewActivity.connectWebService) web().getJavascriptInterface("connectWebService"))
                .accessWebService("tenka-api://" + name + "?params=" + URLEncoder.encode(params, "UTF-8") + "&callback=cb");
        ShadowLooper.idleMainLooper();
    }

    private static String base64(String s) {
        // Standard Base64 without line breaks, with every '+' written as '_'. For example, text
        // that encodes to "a+b=" travels as "a_b="; unbase64 swaps the characters back before
        // decoding.
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP).replace("+", "_");
    }

    private static JSONObject unbase64(String s) throws Exception {
        return new JSONObject(new String(Base64.decode(s.replace("_", "+"), Base64.NO_WRAP)));
    }

    private SharedPreferences charge() {
        // The charge preferences file where the activity keeps flags such as IsPending and Action.
        return activity.getSharedPreferences(activity.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
    }

    private String dialogText() {
        ShadowLooper.idleMainLooper();
        // Idles first so that a dialog shown from a posted task exists before the latest dialog is
        // read.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String chargeRequest(String productId) throws Exception {
        // The callback URL is URL-encoded inside the JSON before the whole object is
        // Base64-encoded into send_data.
        JSONObject data = new JSONObject().put("sns_id", "100001").put("u_charge_info_id", "C7")
                .put("product_id", productId).put("call_back", URLEncoder.encode(BASE + ChargeRoutes.CHARGE_RESPONSE, "UTF-8"));
        return "http://joshige/chargeRequest?send_data=" + base64(data.toString());
    }

    /**
     * The page's charge request up to the app's post of the store result; then the WebView's post
     * to the platform, whose answer the app takes on to the site result. Returns what was posted.
     */
    private JSONObject charge(String productId, String resultPath) throws Exception {
        // true shows that the client intercepted the joshige URL rather than loading it.
        assertTrue(navigate(chargeRequest(productId)));
        // The post follows asynchronous store and server steps, so the test polls until the shadow
        // has recorded it.
        Await.until(() -> web().postedUrl != null);
        // The path depends on the product: CHARGE_RESPONSE for PRODUCT and CHARGE_GPP_RESPONSE for
        // the point item.
        assertEquals(BASE + resultPath, web().postedUrl);
        String body = new String(web().postedData);
        // The body is send_data=<URL-encoded Base64 JSON>. Stripping the prefix and reversing both
        // encodings gives the object the app posted.
        JSONObject posted = unbase64(URLDecoder.decode(body.substring("send_data=".length()), "UTF-8"));

        HttpURLConnection post = (HttpURLConnection) new URL(web().postedUrl).openConnection();
        // Redirects are not followed, so the Location header the server answers with can be read.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(web().postedData);
        }
        String notice = post.getHeaderField("Location");
        // The server answers the post with a redirect to the app's chargeCompNotify URL. The
        // assertion message is the header itself, so a failure shows what came back.
        assertTrue(notice, notice.startsWith("http://joshige/chargeCompNotify?send_data="));
        // Passing that URL to the client takes the flow on to the result page, as the WebView
        // would.
        assertTrue(navigate(notice));
        return posted;
    }

    private void waitForResultPage() throws Exception {
        // String.valueOf turns a missing URL into "null", so the poll keeps waiting instead of
        // throwing before anything has loaded.
        Await.until(() -> String.valueOf(web().getLastLoadedUrl()).startsWith(ChargeRoutes.RESULT_PAGE));
        // Action 0 is what the charge preferences hold once a flow reaches the result page, and
        // every finished flow checks it.
        assertEquals(0, charge().getInt("Action", -1));
    }

    @Test
    public void unpaidChargeRequestPostsTheStoreErrorAndEndsOnTheSitesCallbackPage() throws Exception {
        JSONObject posted = charge(PRODUCT, ChargeRoutes.CHARGE_RESPONSE);
        waitForResultPage();
        assertEquals("C7", posted.getString("u_charge_info_id"));
        // 2 is the status asserted for the unpaid path here, 0 for the paid path below.
        assertEquals(2, posted.getInt("settlement_status"));
        assertEquals(PurchasePlugin.ERROR_BILLING_UNAVAILABLE, posted.getInt("play_store_error_code"));
        assertEquals("", posted.getString("signed_data"));
        // Exactly one start-history request reaches the server for one charge.
        assertEquals(1, server.getRequests("/jsg/android_app/charge_start_history").size());
        assertTrue(web().getLastLoadedUrl().endsWith("result=2"));
        // An unpaid charge records no Adjust event.
        assertTrue(RecordingAdjust.events.isEmpty());
    }

    @Test
    public void chargeOnAReopenedGameScreenRunsOnThatScreen() throws Exception {
        charge(PRODUCT, ChargeRoutes.CHARGE_RESPONSE);
        waitForResultPage();
        // The first screen is destroyed before a new one opens. The second charge must then
        // complete on the new activity's WebView.
        controller.pause().stop().destroy();

        openGameScreen();
        assertEquals(2, charge(PRODUCT, ChargeRoutes.CHARGE_RESPONSE).getInt("settlement_status"));
        waitForResultPage();
        assertTrue(web().getLastLoadedUrl().endsWith("result=2"));
    }

    @Test
    public void paidChargeRequestFinishesThePurchaseAndSendsThePurchaseEvent() throws Exception {
        PurchasePlugin.answerPurchasesForTest(PurchasePlugin.RESPONSE_OK);
        JSONObject posted = charge(PRODUCT, ChargeRoutes.CHARGE_RESPONSE);
        waitForResultPage();
        assertEquals(0, posted.getInt("settlement_status"));
        // signed_data carries the purchase JSON as a string; it is empty on the unpaid path.
        JSONObject purchase = new JSONObject(posted.getString("signed_data"));
        assertEquals(PRODUCT, purchase.getString("productId"));
        assertTrue(web().getLastLoadedUrl().endsWith("result=1"));

        // The event arrives asynchronously, so the test polls for it after the result page.
        Await.until(() -> !RecordingAdjust.events.isEmpty());
        AdjustEvent event = RecordingAdjust.events.get(0);
        assertEquals(activity.getString(R.string.adjust_purchase), event.eventToken);
        // Revenue and currency are checked as fixed values for PRODUCT, and the order id must
        // match the purchase's.
        assertEquals(120.0, event.revenue, 0);
        assertEquals("JPY", event.currency);
        assertEquals(purchase.getString("orderId"), event.orderId);
    }

    @Test
    public void paidPointItemIsReportedAsDelivered() throws Exception {
        PurchasePlugin.answerPurchasesForTest(PurchasePlugin.RESPONSE_OK);
        String item = activity.getString(R.string.product_gpp_id_1);
        JSONObject posted = charge(item, ChargeRoutes.CHARGE_GPP_RESPONSE);
        assertEquals(item, new JSONObject(posted.getString("signed_data")).getString("productId"));
        // The expected dialog is built from the item's name resource, so it follows that
        // resource's text.
        String delivered = "「" + activity.getString(R.string.product_gpp_name_1) + "」を受け取りました。";
        Await.until(() -> delivered.equals(dialogText()));
        // The result page loads only after the delivery dialog is confirmed.
        clickPositive();
        waitForResultPage();
    }

    @Test
    public void storeErrorSixtyLeavesThePurchasePendingAndTheShopOffersToRestartIt() throws Exception {
        // With store code 60 the request stops before any post, leaving IsPending set and a dialog
        // shown.
        PurchasePlugin.answerPurchasesForTest(60);
        assertTrue(navigate(chargeRequest(PRODUCT)));
        ShadowLooper.idleMainLooper();
        assertEquals("再度お試しください。", dialogText());
        assertTrue(charge().getBoolean("IsPending", false));
        assertNull(web().postedUrl);

        // Starting a site page, here the shop, makes the client notice the pending flag and show
        // its restart dialog.
        web().getWebViewClient().onPageStarted(webView, BASE + "/site/shop", null);
        assertTrue(dialogText().startsWith("購入が保留になっているアイテムがあります。"));
    }

    @Test
    public void restoreWithNothingPurchasedSaysSo() throws Exception {
        // product_id_list is a JSON array written as text inside the JSON object, the form the
        // page sends.
        callApp("PurchaseCheck", new JSONObject().put("call_back_url", BASE + "/jsg/restore")
                .put("product_id_list", "[\"" + PRODUCT + "\"]"));
        assertEquals("月額プランの復元処理を実行します。よろしいですか？", dialogText());
        // After the confirmation, the store still answers ERROR_BILLING_UNAVAILABLE, so nothing is
        // found to restore.
        clickPositive();
        assertEquals("復元できる購入情報はありません", dialogText());
    }

    @Test
    public void restartIncompleteWithNothingInterruptedSaysSoAndClearsPending() throws Exception {
        // commit writes the flag synchronously, so it is stored before the service reads it.
        charge().edit().putBoolean("IsPending", true).commit();
        callApp("PurchaseRestartIncomplete", null);
        assertTrue(dialogText().startsWith("購入したアイテムが反映されていないなどの問題がある場合"));
        clickPositive();
        assertEquals("中断された購入がありません", dialogText());
        // A default of true makes the check fail if the key were missing rather than cleared to
        // false.
        assertEquals(false, charge().getBoolean("IsPending", true));
    }

    @Test
    public void settlementRequestBuysAndReportsToItsCallbackUrl() throws Exception {
        callApp("SettlementRequest", new JSONObject().put("sns_id", "100001").put("settlement_id", "P9")
                .put("product_id", PRODUCT).put("call_back_url", BASE + ChargeRoutes.SETTLEMENT_RESPONSE));
        waitForResultPage();
        List<StandInServer.Request> reports = server.getRequests(ChargeRoutes.SETTLEMENT_RESPONSE);
        assertEquals(1, reports.size());
        // The server records the report's query parameters; send_data arrives Base64-encoded like
        // the page's own data.
        JSONObject report = unbase64(reports.get(0).params.get("send_data"));
        assertEquals("P9", report.getString("settlement_id"));
        assertEquals(PRODUCT, report.getString("product_id"));
        // The store error and status 2 match the unpaid charge, because purchases still answer
        // ERROR_BILLING_UNAVAILABLE.
        assertEquals(PurchasePlugin.ERROR_BILLING_UNAVAILABLE, report.getInt("store_error_code"));
        assertEquals(2, report.getInt("settlement_status"));
    }

    @Test
    public void aLaterAnswerFieldWhoseNameStartsWithCallBackLeavesThePageAsIs() throws Exception {
        String page = ChargeRoutes.RESULT_PAGE + "?settlement_id=P9&result=2";
        // The route is overridden to answer with a call_back page URL followed by call_back_type.
        // Its name also starts with call_back, yet the loaded URL must still equal page, so that
        // later field must not replace the URL.
        server.route(ChargeRoutes.SETTLEMENT_RESPONSE, request -> StandInServer.Response.text("{\"result\":2,\"call_back\":\""
                + URLEncoder.encode(page, "UTF-8") + "\",\"call_back_type\":\"1\"}"));
        callApp("SettlementRequest", new JSONObject().put("sns_id", "100001").put("settlement_id", "P9")
                .put("product_id", PRODUCT).put("call_back_url", BASE + ChargeRoutes.SETTLEMENT_RESPONSE));
        waitForResultPage();
        assertEquals(page, web().getLastLoadedUrl());
    }

    @Test
    public void settlementRequestWithoutItsKeysGoesToTheSiteResponseStep() throws Exception {
        callApp("SettlementRequest", new JSONObject().put("sns_id", "100001"));
        // Without settlement_id, product_id or call_back_url, Action becomes 3 at once, so it is
        // checked before any waiting.
        assertEquals(3, charge().getInt("Action", -1));
        Await.until(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(dialogText().startsWith("エラーが発生しました"));
        // Nothing is reported, since no callback URL was given.
        assertTrue(server.getRequests(ChargeRoutes.SETTLEMENT_RESPONSE).isEmpty());
    }
}
