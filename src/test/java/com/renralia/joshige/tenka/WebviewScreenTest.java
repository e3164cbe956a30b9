/*
 * Tests WebviewActivity under Robolectric without real pages. Each test stores a start URL in
 * preferences and builds the activity through open(). It then calls the registered WebViewClient,
 * key events, menu items and dialog buttons directly. Results are read from the shadow WebView's
 * recorded loads, reloads and back calls, or from the intent the activity starts next. Dialog
 * helpers idle the main looper before reading the latest dialog, so posted dialog work has run.
 * WebviewActivity.transfer and chargeErrorReponseCode are statics shared by every test, so a test
 * that changes them must put them back.
 */
package com.renralia.joshige.tenka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renralia.joshige.tenka.util.Preference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * WebviewActivity's own jobs: the start page, the back key, the menu, load errors, the keyboard,
 * the page's links and the charge error dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class WebviewScreenTest {
    /**
     * The start URL saved before each test. The first load is expected to be this URL with
     * "?app_id=tenka" appended, so the activity adds that query itself.
     */
    private static final String START = "http://localhost:18765/site/start";

    /**
     * Reassigned by every open() call, so after a second open() the assertions refer to the newest
     * activity and its WebView.
     */
    private ActivityController<WebviewActivity> controller;
    private WebviewActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        // Runs before every test so that open() finds a start URL; the no-start-URL test clears
        // the preference again afterwards.
        Preference.saveCallbackUrl(START);
    }

    private void open() {
        // setup() runs create, start and resume, so the first page load has already been requested
        // when this returns.
        controller = Robolectric.buildActivity(WebviewActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        // The client the activity registered on its WebView; tests call its callbacks by hand to
        // simulate page errors, finished pages and link clicks.
        client = shadowOf(webView).getWebViewClient();
        ShadowLooper.idleMainLooper();
    }

    private AlertDialog latestAlert() {
        // The looper is idled first because the dialog may be shown from a posted task; the cast
        // assumes the newest dialog is an AlertDialog.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void clickPositive() {
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void opensTheStartUrlWithAppIdCookiesAndUserAgent() {
        // Saved before open() so the activity can hand the cookie to CookieManager while starting;
        // it is then read back for the app_id URL.
        Preference.saveCookie("sid=abc");
        open();
        assertEquals(START + "?app_id=tenka", shadowOf(webView).getLastLoadedUrl());
        // Only the app's marker inside the user agent is checked; the rest of the string depends
        // on the WebView.
        assertTrue(webView.getSettings().getUserAgentString().contains("; VoltageWebviewAndroid/"));
        assertTrue(CookieManager.getInstance().getCookie(START + "?app_id=tenka").contains("sid=abc"));
    }

    @Test
    public void withoutAStartUrlTheAppSaysSoAndExits() {
        // Clearing the login preference file also removes the saved start URL, so the activity
        // starts without one.
        Preference.clearPreferences(App.getInstance().getString(R.string.preference_name_login));
        open();
        AlertDialog alert = latestAlert();
        assertEquals("起動URLが不明です。", shadowOf(alert).getMessage().toString());
        // Confirming the dialog is what finishes the activity.
        clickPositive();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyGoesBackInHistoryAndLeavesTransferWithout() {
        open();
        // Two history entries give the shadow something to go back to; one back press must give
        // exactly one goBack call.
        shadowOf(webView).pushEntryToHistory(START);
        shadowOf(webView).pushEntryToHistory(START + "/second");
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // With the static transfer flag set, the back key is expected to start NonmemberActivity
        // instead of going back; finally clears it so later tests see false.
        WebviewActivity.transfer = true;
        try {
            // A new activity is opened while the flag is set, and the intent is read from that
            // activity.
            open();
            pressBack();
            assertEquals(NonmemberActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            WebviewActivity.transfer = false;
        }
    }

    private void pressBack() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void optionsMenuReloadsAndExits() {
        open();
        // Menu items are picked by item id: the test expects id 0x00 to reload the page and id
        // 0x01 to finish the screen.
        activity.onOptionsItemSelected(new RoboMenuItem(0x00));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        activity.onOptionsItemSelected(new RoboMenuItem(0x01));
        assertTrue(activity.isFinishing());
        // Takes the finishing activity through pause, stop and destroy so it does not stay
        // resumed.
        controller.pause().stop().destroy();
    }

    @Test
    public void connectionErrorShowsADialogThatReloads() {
        open();
        // A connection error from the client must show a dialog with the expected title, and its
        // positive button must reload exactly once.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "down", START);
        AlertDialog alert = latestAlert();
        assertEquals("通信エラー", shadowOf(alert).getTitle().toString());
        clickPositive();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void redirectLoopWithoutHistoryGoesToTheStartUrl() {
        open();
        // Makes about:blank the last loaded URL, so the check below proves the start URL was
        // loaded again. No history was pushed, so the activity has nowhere to go back to.
        webView.loadUrl("about:blank");
        client.onReceivedError(webView, WebViewClient.ERROR_REDIRECT_LOOP, "loop", START);
        assertEquals(START + "?app_id=tenka", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aDeviceWithoutMobileRadioIsOnlineOnWifi() {
        open();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null mobile entry models a device with no mobile radio; IsNetwork must still report
        // true when only Wi-Fi is connected.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(activity.IsNetwork());
    }

    @Test
    public void keyboardHidesAndShowsTheFooter() {
        open();
        View footer = activity.findViewById(R.id.menuBarLayout);
        // Keyboard shown hides the footer bar (GONE), keyboard hidden shows it again (VISIBLE).
        activity.onKeyboardVisibilityChanged(true);
        assertEquals(View.GONE, footer.getVisibility());
        activity.onKeyboardVisibilityChanged(false);
        assertEquals(View.VISIBLE, footer.getVisibility());
    }

    @Test
    public void linksOpenTheStoreTheSchemeAndTheWeb() {
        open();
        // App links are link_key followed by "@key=value", and the key picks the action. For
        // example, "@app_start=com.example.other" opens the store page for that package while it
        // is missing, and its LogoActivity once it is installed.
        String link = activity.getString(R.string.link_key);
        assertTrue(client.shouldOverrideUrlLoading(webView, link + "@app_start=com.example.other"));
        assertEquals("market://details?id=com.example.other",
                shadowOf(activity).getNextStartedActivity().getData().toString());
        // Registers the package with the shadow PackageManager so the next app_start link finds it
        // installed.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.other";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        shadowOf(activity.getPackageManager()).installPackage(installed);
        client.shouldOverrideUrlLoading(webView, link + "@app_start=com.example.other");
        assertEquals("com.example.other.LogoActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // url_scheme and web_access links hand their value on as the intent data, and play_movie
        // starts MoviePlayerActivity.
        client.shouldOverrideUrlLoading(webView, link + "@url_scheme=othergame://open");
        assertEquals("othergame://open", shadowOf(activity).getNextStartedActivity().getData().toString());
        client.shouldOverrideUrlLoading(webView, link + "@web_access=http://localhost:18765/news");
        assertEquals("http://localhost:18765/news", shadowOf(activity).getNextStartedActivity().getData().toString());
        client.shouldOverrideUrlLoading(webView, link + "@play_movie=1");
        assertEquals(MoviePlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mailLinkOpensAMailAppWithSubjectAndBody() {
        open();
        // The mailto link is handled (returns true). Its subject and body query parameters become
        // extras, and the intent data keeps only the address part.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@example.com?subject=Hi&body=Yo"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getData().toString());
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Yo", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void chargeErrorPageOffersHelpByErrorCode() {
        open();
        // When this page finishes, the activity reacts to the static chargeErrorReponseCode, which
        // is set before each call to choose the dialog.
        String errorPage = "http://joshige/charge/chargeResponseError";
        WebviewActivity.chargeErrorReponseCode = 7;
        // Code 7: confirming the dialog is expected to load a billing_help page.
        client.onPageFinished(webView, errorPage);
        clickPositive();
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("billing_help"));

        WebviewActivity.chargeErrorReponseCode = 60;
        // Code 60 shows a dialog with the expected title that is not clicked; the next call opens
        // a newer dialog, and latestAlert returns that one.
        client.onPageFinished(webView, errorPage);
        assertEquals("購入処理を保留しました。", shadowOf(latestAlert()).getTitle().toString());

        WebviewActivity.chargeErrorReponseCode = 3;
        // Code 3: confirming leads to a contact page, and afterwards the static code is expected
        // to be reset to 0.
        client.onPageFinished(webView, errorPage);
        clickPositive();
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("contact"));
        assertEquals(0, WebviewActivity.chargeErrorReponseCode);
    }
}
