/*
 * Checks WebviewActivity's path from the page to the services and back. A tenka-api URL reaches
 * the services through the activity's connectWebService interface, through
 * shouldOverrideUrlLoading or through onPageStarted, and its answer reaches the page as
 * callback({"status":N,"data":[...]}). access() calls the interface, runs the main looper and
 * returns null when this call evaluated nothing on the page. That null separates "no answer" from
 * an error answer, where 0 means success and 1 means a parameter error. A page of another origin
 * gets no service.
 */
package com.renralia.joshige.tenka.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renralia.joshige.tenka.R;
import com.renralia.joshige.tenka.WebviewActivity;
import com.renralia.joshige.tenka.util.Preference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page's calls reach the services through WebviewActivity's own connectWebService and
 * WebViewClient, and the answers reach the page.
 */
@RunWith(RobolectricTestRunner.class)
public class WebApiBridgeTest {
    private WebviewActivity activity;
    private WebView webView;
    private ShadowWebView page;

    @Before
    public void setUp() {
        // Saved before the activity is built. The page it opens sets the origin that later calls
        // are judged against.
        Preference.saveCallbackUrl("http://localhost:18765/site/start");
        activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        page = shadowOf(webView);
    }

    private static String api(String name, String params) {
        return "tenka-api://" + name + "?params=" + Uri.encode(params) + "&callback=onDone";
    }

    /** Drives WebviewActivity's own JavascriptInterface and returns the JS that reached the page. */
    private String access(String url) {
        WebviewActivity.connectWebService con =
                (WebviewActivity.connectWebService) page.getJavascriptInterface("connectWebService");
        String before = page.getLastEvaluatedJavascript();
        con.accessWebService(url);
        ShadowLooper.idleMainLooper();
        String after = page.getLastEvaluatedJavascript();
        // Identity is compared, not text, so an answer repeating the previous text still counts as
        // new when it is a different string object. Null means this call evaluated nothing.
        return after == before ? null : after;
    }

    @Test
    public void serviceRunsAndItsResultReachesThePage() {
        // Services such as BgmSetVolume that add nothing answer with empty data.
        assertEquals("onDone({\"status\":0,\"data\":[]})", access(api("BgmSetVolume", "{\"volume\":0.5}")));
        // What a service adds with addParams travels as data.
        assertEquals("onDone({\"status\":0,\"data\":[{\"status\":2}]})",
                access(api("ResourceDownload", "{\"fileList\":[]}")));
    }

    @Test
    public void badValueGivesParamErrorAndMissingParameterNothing() {
        // An out-of-range volume is answered with status 1. A missing volume, or a URL with no
        // params at all, gets no answer whatever.
        assertEquals("onDone({\"status\":1,\"data\":[]})", access(api("BgmSetVolume", "{\"volume\":2.0}")));
        assertNull(access(api("BgmSetVolume", "{}")));
        assertNull(access("tenka-api://BgmSetVolume?callback=onDone"));
    }

    @Test
    public void otherUrlsRunNothing() {
        assertNull(access("http://localhost:18765/site/start"));
        // An unknown service name answers nothing.
        assertNull(access(api("NoSuch", "{}")));
    }

    @Test
    public void navigationRunsTheServiceAndOrdinaryPagesLoad() {
        WebViewClient client = page.getWebViewClient();
        // true keeps the WebView from loading the URL. No looper idling comes before the next
        // check, so on this path the answer is evaluated before the method returns.
        assertTrue(client.shouldOverrideUrlLoading(webView, api("BgmSetVolume", "{\"volume\":0.5}")));
        assertEquals("onDone({\"status\":0,\"data\":[]})", page.getLastEvaluatedJavascript());
        // false lets an ordinary page of the site load.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:18765/site/top"));
        assertTrue("an unknown name is cancelled", client.shouldOverrideUrlLoading(webView, api("NoSuch", "{}")));

        // onPageStarted runs a tenka-api URL too; a volume of 3 is refused with status 1.
        client.onPageStarted(webView, api("BgmSetVolume", "{\"volume\":3}"), null);
        assertEquals("onDone({\"status\":1,\"data\":[]})", page.getLastEvaluatedJavascript());
    }

    @Test
    public void aPageOfAnotherOriginRunsNoService() {
        // Another port is another origin. From that page, the bridge stays silent and navigation
        // to an api URL is cancelled with nothing evaluated.
        webView.loadUrl("http://localhost:18766/site/start");
        assertNull(access(api("BgmSetVolume", "{\"volume\":0.5}")));
        String before = page.getLastEvaluatedJavascript();
        assertTrue("cancelled", page.getWebViewClient().shouldOverrideUrlLoading(webView, api("BgmSetVolume", "{\"volume\":0.5}")));
        assertEquals(before, page.getLastEvaluatedJavascript());
    }

    @Test
    public void appCallRunsThePageFunctionWithParams() throws Exception {
        activity.callNativeApi("NativeCooperation.stopSound", new JSONObject("{\"a\":1}"));
        // The app's call is evaluated on the page as the function name applied to the JSON
        // parameters.
        assertEquals("NativeCooperation.stopSound({\"a\":1})", page.getLastEvaluatedJavascript());
    }
}
