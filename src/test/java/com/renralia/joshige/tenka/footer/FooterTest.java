/*
 * Tests the footer bar the page orders through FooterOrder, the default footer on jsg pages, and
 * the support menu the footer opens. setUp writes seven PNGs whose widths (10 to 16 pixels) tell
 * them apart, serves them from StandInServer and opens WebviewActivity. footerOrder sends a
 * FooterOrder call through connectWebService the way the page does. Buttons are found by their
 * tag, which is the item's name. Images arrive later, so drawable widths are polled with Await;
 * links are checked against the URL the WebView last loaded.
 */
package com.renralia.joshige.tenka.footer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.Await;
import com.renralia.joshige.tenka.R;
import com.renralia.joshige.tenka.WebviewActivity;
import com.renralia.joshige.tenka.util.Preference;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.server.StandInServer;

/**
 * The footer that the page orders (FooterOrder), the default footer of the joshige pages, and the
 * support menu that the footer opens.
 */
@RunWith(RobolectricTestRunner.class)
public class FooterTest {
    private static final String HOST = "http://localhost:18765/";
    /**
     * Sent as every image's update_at; the image request is expected to carry it as a datatime
     * parameter in epoch milliseconds.
     */
    private static final String UPDATE_AT = "2024-04-01 12:00:00";
    /**
     * The order of the footer buttons, and also the tags they are found by.
     */
    private static final String[] NAMES = {"back", "support", "mypage", "top", "rules", "recommend"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;
    private WebviewActivity activity;
    private WebView webView;
    private LinearLayout footer;
    /**
     * Kept as Object so a test can send a number or a string; 2 is used unless a test changes it.
     */
    private Object subTitle = 2;

    @Before
    public void setUp() throws Exception {
        File img = new File(folder.getRoot(), "img/f");
        img.mkdirs();
        for (int i = 0; i < 7; i++) {
            // Image i is 10 + i pixels wide, so 0.png to 5.png are the six buttons (10 to 15) and
            // 6.png is the background (16).
            ImageIO.write(new BufferedImage(10 + i, 8, BufferedImage.TYPE_INT_RGB), "png", new File(img, i + ".png"));
        }
        server = StandInServer.start(folder.getRoot());

        Preference.saveCallbackUrl(HOST + "site/start");
        activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        footer = activity.findViewById(R.id.menuBarLayout);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static JSONObject image(int i) throws Exception {
        return new JSONObject().put("file_name", "f/" + i + ".png").put("update_at", UPDATE_AT);
    }

    /** The page's FooterOrder call, as connectWebService gets it. */
    private void footerOrder(int visibleFlag) throws Exception {
        // Pairs of url_type and id, one per item. For example, {"site","mypage"} leads to HOST +
        // "site/mypage?...", {"joshige","rules?app_id=tenka"} to HOST + "jsg/rules?app_id=tenka",
        // and {"recommend","rec?app_id="} to "jsg/rec?app_id=tenka" with the app id filled in.
        // back and support have no link.
        String[][] links = {{"", ""}, {"", ""}, {"site", "mypage"}, {"top", ""}, {"joshige", "rules?app_id=tenka"},
                {"recommend", "rec?app_id="}};
        JSONArray items = new JSONArray();
        for (int i = 0; i < 6; i++) {
            items.put(new JSONObject().put("name", NAMES[i]).put("image", image(i))
                    .put("url_type", links[i][0]).put("id", links[i][1]));
        }
        // Only the support item gets a sub_title.
        items.getJSONObject(1).put("sub_title", subTitle);
        JSONObject params = new JSONObject().put("visible_flag", visibleFlag)
                .put("background_image", image(6)).put("footer", items);
        ((WebviewActivity.connectWebService) shadowOf(webView).getJavascriptInterface("connectWebService"))
                .accessWebService("tenka-api://FooterOrder?params=" + Uri.encode(params.toString()) + "&callback=onFooter");
    }

    private static int width(Drawable drawable) {
        // Answers -1 for anything that is not a bitmap, so polling goes on until the downloaded
        // image is set.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
    }

    private ImageButton button(String name) {
        return (ImageButton) footer.findViewWithTag(name);
    }

    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void footerOrderShowsSixButtonsInOrderWithTheirImagesAndBackground() throws Exception {
        footerOrder(1);

        assertEquals(6, footer.getChildCount());
        for (int i = 0; i < 6; i++) {
            assertEquals(NAMES[i], footer.getChildAt(i).getTag());
            ImageButton button = (ImageButton) footer.getChildAt(i);
            // Copied into a local so the lambda can use it; each button must end up with the image
            // of its own index.
            int imageWidth = 10 + i;
            Await.until(() -> width(button.getDrawable()) == imageWidth);
        }
        Await.until(() -> width(footer.getBackground()) == 16);
        // The timestamp is parsed in the default time zone, so the test and the app must parse it
        // the same way for the datatime values to match.
        long millis = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(UPDATE_AT).getTime();
        assertEquals(String.valueOf(millis), server.getRequests("/img/f/6.png").get(0).params.get("datatime"));
    }

    @Test
    public void eachFooterButtonDoesItsJob() throws Exception {
        footerOrder(1);

        button("mypage").performClick();
        assertTrue(lastUrl().startsWith(HOST + "site/mypage?"));
        button("top").performClick();
        assertEquals(HOST + "site/start?app_id=tenka", lastUrl());
        button("rules").performClick();
        assertEquals(HOST + "jsg/rules?app_id=tenka", lastUrl());
        button("recommend").performClick();
        assertEquals(HOST + "jsg/rec?app_id=tenka", lastUrl());

        // Lets the shadow report back history, so the back button's goBack call is recorded.
        shadowOf(webView).setCanGoBack(true);
        button("back").performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // sub_title 2 is expected to give the menu header its colour and the second_season close
        // image.
        button("support").performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menupopupLayout).getVisibility());
        assertEquals(Color.parseColor("#5f5bba"),
                ((ColorDrawable) activity.findViewById(R.id.menupopHeader).getBackground()).getColor());
        Drawable close = ((ImageButton) activity.findViewById(R.id.closeButton)).getDrawable();
        assertEquals(R.drawable.second_season_close_support, shadowOf(close).getCreatedFromResId());
        // The season also reaches the contact page.
        activity.findViewById(R.id.contactButton).performClick();
        // The sub_title value is also added to the contact page URL.
        assertTrue(lastUrl().endsWith("&sub_title=2"));
    }

    @Test
    public void aSubTitleThatIsNoNumberGivesTheFirstSeasonAndTheWholeFooter() throws Exception {
        footerOrder(1);
        // The second order sends a string instead of a number; the footer still gets all six
        // buttons, and the support menu uses the first_season close image.
        subTitle = "spring";
        footerOrder(1);
        assertEquals(6, footer.getChildCount());
        button("support").performClick();
        Drawable close = ((ImageButton) activity.findViewById(R.id.closeButton)).getDrawable();
        assertEquals(R.drawable.first_season_close_support, shadowOf(close).getCreatedFromResId());
    }

    @Test
    public void visibleFlagZeroHidesTheFooter() throws Exception {
        footerOrder(1);
        assertEquals(View.VISIBLE, footer.getVisibility());
        // Makes "shown()" the last evaluated script, so the check below proves the hide request
        // sent its own callback.
        webView.evaluateJavascript("shown()", null);
        footerOrder(0);
        assertEquals(View.GONE, footer.getVisibility());
        assertEquals("the hide request is answered too", "onFooter({\"status\":0,\"data\":[]})",
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void aDotInAFolderOfAnImageNameIsNoExtension() {
        FooterImageSetting image = new FooterImageSetting();
        // A dot inside a folder name is not taken as an extension, so the whole path is kept. With
        // ".png" after the last slash, both the folder and the extension are dropped, giving
        // "back".
        image.setFileName("footer.v2/back");
        assertEquals("footer.v2/back", image.getBaseFileName());
        image.setFileName("footer.v2/back.png");
        assertEquals("back", image.getBaseFileName());
    }

    @Test
    public void aJoshigePageGetsTheDefaultFooter() throws Exception {
        // The ordered footer is hidden first; finishing a jsg page then brings back a two-button
        // default footer with back first, a 240-pixel-wide back image and a 480-pixel-wide
        // background.
        footerOrder(0);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, HOST + "jsg/rules?app_id=tenka");

        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals(2, footer.getChildCount());
        assertEquals("back", footer.getChildAt(0).getTag());
        assertEquals(240, width(button("back").getDrawable()));
        assertEquals(480, width(footer.getBackground()));
        button("support").performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menupopupLayout).getVisibility());
    }

    @Test
    public void buttonsAreEnabledByName() throws Exception {
        footerOrder(1);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, HOST + "site/mypage");
        shadowOf(webView).setCanGoBack(true);
        // A charge step disables all the buttons, and the back key does nothing.
        activity.nonActiveButton(false);
        for (String name : NAMES) {
            assertFalse(name, button(name).isEnabled());
        }
        pressBack();
        assertEquals(0, shadowOf(webView).getGoBackInvocations());

        // activeButton(true) enables back but leaves support disabled, and the back key works
        // again.
        activity.activeButton(true);
        assertTrue(button("back").isEnabled());
        assertFalse(button("support").isEnabled());
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // The maintenance page leaves only support working.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, HOST + "jsg/maintenance");
        assertFalse(button("back").isEnabled());
        assertTrue(button("support").isEnabled());
    }

    private void pressBack() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void supportMenuButtonsDoTheirJobs() throws Exception {
        footerOrder(1);
        View menu = activity.findViewById(R.id.menupopupLayout);
        // Each menu button is paired with the URL prefix it must load at the same index.
        int[] pages = {R.id.rulesButton, R.id.deviceavailableButton, R.id.commercialtransactionButton,
                R.id.privacypolicyButton, R.id.transferButton, R.id.registerNameButton,
                R.id.purchaseHistoryButton, R.id.playButton};
        String[] urls = {"jsg/rules?app_id=tenka", "jsg/device?app_id=tenka", "jsg/commercial?app_id=tenka",
                "jsg/privacy?app_id=tenka", "jsg/transfer/top?app_id=tenka", "site/userinfo?",
                "site/purchasehistory?", "site/aboutplay?"};
        for (int i = 0; i < pages.length; i++) {
            button("support").performClick();
            assertEquals(View.VISIBLE, menu.getVisibility());
            activity.findViewById(pages[i]).performClick();
            assertTrue(lastUrl(), lastUrl().startsWith(HOST + urls[i]));
            // The menu is hidden by a task that runs later on the main looper, so one second is
            // idled before checking GONE.
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(View.GONE, menu.getVisibility());
        }

        button("support").performClick();
        View on = activity.findViewById(R.id.localPushOnButton);
        View off = activity.findViewById(R.id.localPushOffButton);
        // The local push buttons swap: turning on shows the off button, and turning off shows the
        // on button. The notification permission is granted before the second click.
        on.performClick();
        assertEquals(View.VISIBLE, off.getVisibility());
        assertEquals(View.GONE, on.getVisibility());
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        off.performClick();
        assertEquals(View.VISIBLE, on.getVisibility());
        assertEquals(View.GONE, off.getVisibility());

        // Reload reloads the WebView once and then hides the menu on the looper, like the page
        // buttons.
        activity.findViewById(R.id.reloadButton).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, menu.getVisibility());

        button("support").performClick();
        // Cache clear only shows a confirmation dialog; dismissing it deletes nothing. The close
        // button then hides the menu without finishing the activity.
        activity.findViewById(R.id.cacheClearButton).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        activity.findViewById(R.id.closeButton).performClick();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, menu.getVisibility());
        assertFalse(activity.isFinishing());
    }
}
