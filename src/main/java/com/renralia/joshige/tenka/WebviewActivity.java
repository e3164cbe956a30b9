/*
 * Hosts the site in a full-screen WebView and connects it to native services: navigation, a
 * support menu popup, local notifications, account transfer and in-app purchase. The WebView
 * client inspects every URL. Charge URLs and link URLs are intercepted and sent to native
 * handlers. Each finished page drives the footer state, the session-expiry dialogs and the
 * resumption of interrupted purchases. Purchases run through startJsgChargeFlow, a state machine
 * keyed on the action stored in mJoshigeChargeIf that re-enters itself after each asynchronous
 * step. The inherited transfer flag switches the screen between the transfer login flow and normal
 * use, and static fields share purchase and notification state with other screens.
 */
package com.renralia.joshige.tenka;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.renralia.joshige.common.adv.AdvHelper;
import com.renralia.joshige.common.adv.VLinkHelper;
import com.renralia.joshige.common.notification.NotificationPermission;
import com.renralia.joshige.common.notification.NotificationPermissionInterface;
import com.renralia.joshige.common.permission.PermissionManager;
import com.renralia.joshige.common.purchase.intreface.PurchaseActionCallback;
import com.renralia.joshige.common.servicecheck.JsgServiceCheck;
import com.renralia.joshige.tenka.delegate.ActivityServiceDelegate;
import com.renralia.joshige.tenka.delegate.GppItemDownloadDelegate;
import com.renralia.joshige.tenka.delegate.OverSessionDialogDelegate;
import com.renralia.joshige.tenka.delegate.TaskDelegate;
import com.renralia.joshige.tenka.dialog.alert.GppItemDownloadedDialog;
import com.renralia.joshige.tenka.dialog.alert.OverSessionTimeDialog;
import com.renralia.joshige.tenka.download.resource.io.ResourceInfoIO;
import com.renralia.joshige.tenka.footer.FooterBackgroundFactory;
import com.renralia.joshige.tenka.footer.FooterButtonSetter;
import com.renralia.joshige.tenka.footer.FooterHelper;
import com.renralia.joshige.tenka.footer.FooterType;
import com.renralia.joshige.tenka.movie.PlayMovieManager;
import com.renralia.joshige.tenka.notification.LocalNotificationCanceler;
import com.renralia.joshige.tenka.notification.LocalNotificationSetterFromUrl;
import com.renralia.joshige.tenka.notification.LocalNotificationSetting;
import com.renralia.joshige.tenka.service.AppStartingService;
import com.renralia.joshige.tenka.service.PurchaseService;
import com.renralia.joshige.tenka.support.SupportMenuSetter;
import com.renralia.joshige.tenka.task.AdIdRegisterTask;
import com.renralia.joshige.tenka.task.ChargeAsyncTask;
import com.renralia.joshige.tenka.task.CheckSessionTask;
import com.renralia.joshige.tenka.task.FCMTokenRegisterTask;
import com.renralia.joshige.tenka.task.SaveImageAsyncTask;
import com.renralia.joshige.tenka.task.SettlementAsyncTask;
import com.renralia.joshige.tenka.util.DisplayHelper;
import com.renralia.joshige.tenka.util.JsgChargeHelper;
import com.renralia.joshige.tenka.util.LoadingViewHelper;
import com.renralia.joshige.tenka.util.MailHelper;
import com.renralia.joshige.tenka.util.PermissionHelper;
import com.renralia.joshige.tenka.util.Preference;
import com.renralia.joshige.tenka.util.SeasonType;
import com.renralia.joshige.tenka.util.SettlementService;
import com.renralia.joshige.tenka.util.UriWrapper;
import com.renralia.joshige.tenka.webapi.WebDTO;
import com.renralia.joshige.tenka.webapi.WebServiceController;
import com.renralia.joshige.tenka.webapi.WebServiceControllerFactory;
import com.renralia.joshige.tenka.webviewif.ControlButton;
import com.renralia.joshige.tenka.webviewif.ControlUrl;
import com.renralia.joshige.tenka.webviewif.ControlView;
import com.renralia.joshige.tenka.webviewif.OnKeyboardVisibilityListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class WebviewActivity extends BaseJsgServiceCheckActivity implements ControlButton,
        ControlUrl, ControlView, OnKeyboardVisibilityListener {

    /**
     * Most recently created instance, returned by getInstance so other code can reach the screen.
     * It is set in onCreate and never cleared, so it can point at a destroyed activity.
     */
    private static WebviewActivity instance;
    /**
     * Limit for restarting the purchase service when a JSG response has response code 0 and no
     * signature data. It is compared with the pre-incremented googleConnectionCount, so five
     * restarts run and the sixth attempt gives up.
     */
    private static final int RETRY_COUNT = 5;
    private static final int SIGNATURE_RETRY_COUNT = 5;
    /**
     * Limit for reposting the charge callback after error status JSG_RES_ERR_STATUS_ERR_PARAM.
     * With pre-increment, three reposts run, and the fourth occurrence abandons the charge and
     * resets the counter.
     */
    private static final int JSG_CHARGE_RESPONSE_COUNT = 3;
    /**
     * Options menu item ids: A reloads the page, and B destroys the WebView and finishes the
     * activity.
     */
    private static final int MENU_SELECT_A = 0x00;
    private static final int MENU_SELECT_B = 0x01;

    /**
     * Design-time size of the support popup. Its real height is the design height scaled by the
     * ratio of the actual display width to this width, which keeps the design aspect ratio.
     */
    private static final int SUPPORT_BUTTON_WIDTH = 550;
    private static final int SUPPORT_BUTTON_HEIGHT = 470;

    /**
     * Edge length of the close button at design width SUPPORT_BUTTON_WIDTH, scaled the same way as
     * the support popup.
     */
    private static final int CLOSE_BUTTON_SIZE = 70;

    /**
     * Design-time footer size; the real footer height is displayWidth / FOOTER_WIDTH *
     * FOOTER_HEIGHT.
     */
    private static final int FOOTER_WIDTH = 480;
    private static final int FOOTER_HEIGHT = 89;

    /**
     * Design height for the site content. On tablets the WebView's initial scale fits the space
     * above the footer to this height.
     */
    private static final int SITE_WEBVIEW_SIZE = 488;

    private WebView webView;
    private ProgressBar progressBar;
    private View reloadView;
    private View menupopbackView;
    private RelativeLayout menupopupLayout;

    /**
     * Start page for this screen. In transfer mode it is the transfer start request URL; otherwise
     * it is the saved start URL plus the app id parameter. Session dialogs and error paths reload
     * it, and errorComfirmDialog and onReceivedError rebuild it from the saved start URL.
     */
    private String topUrl;
    private String accessErrorUrl;
    private String contactUrl;

    private float displayWidth;
    private float displayHeight;

    private Animation inAnimation;
    private Animation outAnimation;
    private Animation backviewOutAnimation;

    public static final String CALL_KIND_APP_START = "0";
    public static final String CALL_KIND_TRANSFER = "1";

    /**
     * Set when a network-level load error is reported and cleared by the error dialog's OK button.
     * While it is set, page start and page finish keep the WebView hidden.
     */
    private Boolean ErrorFlag = false;
    /**
     * Set for unknown errors and redirect loops. While set, the back key does nothing and the
     * options menu stays visible even under the lock view. The next finished page restores the
     * overlay colour and clears the flag.
     */
    private Boolean NotFoundErrorFlag = false;

    /**
     * Counts purchase service restarts for a JSG response without signature data. It is reset to
     * zero when a charge URL is intercepted, when a settlement request arrives and when an
     * interrupted purchase is resumed.
     */
    private int googleConnectionCount = 0;
    /**
     * Counts reposts after a parameter error status; it is reset only once the limit is exceeded.
     */
    private int jsgChargeResponseCount = 0;
    /**
     * Error code read by onPageFinished. When a callback page or charge-error page finishes and
     * the code is neither 0 nor 1, a dialog is shown and the code is reset to 0.
     */
    public static int chargeErrorReponseCode;

    /**
     * Flags shared with other screens. retryMessage decides whether the restart confirmation and
     * the cancellation toast appear. startNotify gates the startup work in
     * onResumeAfterJsgServiceCheck, and clearing it skips that work for one resume.
     * incompleteSettlementing marks that a purchase is being resumed from a saved request URL.
     */
    public static boolean retryProcess = true;
    public static boolean retryMessage = true;
    public static boolean startNotify = true;
    public static boolean incompleteSettlementing;
    /**
     * True while showLockView has raised the backdrop; onPrepareOptionsMenu hides its items then.
     */
    private boolean isDisplayLock = false;

    private LinearLayout menuBarLayout;

    private ImageButton closeButton;
    private ImageButton aboutPlayButton;
    private ImageButton localPushOnButton;
    private ImageButton localPushOffButton;
    private ImageButton reloadButton;
    private ImageButton cacheClearButton;
    private Button contactButton;
    private Button registerNameButton;
    private Button transferButton;
    private Button deviceavailableButton;
    private Button rulesButton;
    private Button commercialtransactionButton;
    private Button privacypolicyButton;
    private Button purchasehistoryButton;

    private JsgChargeHelper mJoshigeChargeIf;
    private SettlementService settlementService;
    private MailHelper mMailHelper;
    private FooterHelper mFooterIf;

    private RelativeLayout supportButtonLayout;

    /**
     * Season type sent as sub_title in the contact URL and passed to the loading view;
     * setSupportType changes it.
     */
    private int supportType = SeasonType.FIRST_SEASON.getType();
    LoadingViewHelper loadingViewHelper = null;
    /**
     * True from onCreate until the first resume. Only that resume, and only if it runs the startup
     * work, passes true to AppStartingService.
     */
    public static boolean popupBannerActive;

    /**
     * The six footer button parameters accepted by setFooterParams, null until then. Every
     * FooterHelper call in this class sits in a catch that ignores failures, so the footer stays
     * as it was.
     */
    private ArrayList<String> footerParams;

    private NotificationPermission notificationPermission;

    /**
     * Time of the last finished site page in milliseconds, or 0 when unknown. It is compared with
     * the session limit on resume and on each site page finish to detect an expired session.
     */
    private long lastSiteLoadTime = 0;

    // セッション切れの後、サイトのページ読み込み完了時(onPageFinished)に商品情報の取得を行うためのフラグ
    private boolean needsGppCheckAfterPageLoad = false;


    /**
     * Builds the screen in a fixed order: helpers, the start URL, layout and sizes, WebView
     * settings and the JavaScript bridge, button wiring, footer, user agent and cookies, then the
     * first load. findViews must run after the display size is read, and the client and bridge
     * must be attached before loadUrl.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // VLinkHelper is contacted on every creation, and again after a successful transfer.
        VLinkHelper.accessVLinkAPI();

        instance = this;

        accessErrorUrl = App.getEnvironmentHelper().getJoshigeUrl() + getString(R.string.access_error_url);

        // The charge helper is created first because SettlementService and the purchase service
        // created later are both built on it.
        mJoshigeChargeIf = new JsgChargeHelper(WebviewActivity.this, App.getEnvironmentHelper().getAppId(),
                getString(R.string.advertisement_flag), getString(R.string.advertisement_type));

        settlementService = new SettlementService(mJoshigeChargeIf);
        mMailHelper = new MailHelper(this);
        mFooterIf = new FooterHelper(this);

        // transfer comes from the base class. In transfer mode the start page is the transfer
        // start request for this app id, so no saved start URL is needed.
        if (transfer) {
            topUrl = App.getEnvironmentHelper().getJoshigeUrl()
                    + getString(R.string.jsg_transfer_start_request_url)
                    + App.getEnvironmentHelper().getAppId();
        } else {
            topUrl = Preference.getStartUrl();
            // With no saved start URL the only way forward is a non-cancelable alert whose button
            // finishes the activity. The URL is still built below, but the early return before
            // loadUrl keeps it from loading.
            if (topUrl.equals("") && !transfer) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage("起動URLが不明です。");
                alert.setPositiveButton("App Exit", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });
                alert.setCancelable(false);
                alert.create().show();
            }
            topUrl = topUrl + "?" + getString(R.string.jsg_access_param_app_id) + App.getEnvironmentHelper().getAppId();
        }
        // The layout must be in place before any findViewById call below.
        setContentView(R.layout.activity_webview);
        popupBannerActive = true;

        // Raw display size in pixels. It is read before findViews because the tablet scale and
        // every scaled control size below depend on it.
        Display display = getWindowManager().getDefaultDisplay();
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();

        findViews();

        webView.setWebViewClient(new CustomWebViewClient());

        menupopbackView = findViewById(R.id.menupopbackView);
        menupopbackView.setVisibility(View.GONE);

        menupopupLayout = findViewById(R.id.menupopupLayout);
        menupopupLayout.setVisibility(View.GONE);

        loadingViewHelper = new LoadingViewHelper(WebviewActivity.this);

        // Site DOM storage is backed by a private app directory named localstorage.
        String databaseDirPath = getApplicationContext().getDir("localstorage", Context.MODE_PRIVATE).getPath();

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabasePath(databaseDirPath);

        setKeyboardVisibilityListener(this);

        // Exposes connectWebService to the JavaScript of every page under that name. The bridge
        // method re-checks the page origin on the UI thread before doing anything.
        webView.addJavascriptInterface(new connectWebService(), "connectWebService");

        // Both overlays were set to GONE just above, so this always shows the WebView;
        // onPageFinished repeats the same check after each load.
        if ((menupopbackView.getVisibility() == View.VISIBLE) ||
                (menupopupLayout.getVisibility() == View.VISIBLE)) {
            webView.setVisibility(View.GONE);
        } else {
            webView.setVisibility(View.VISIBLE);
        }

		/*
         * webViewのタッチイベントを殺す
		 */
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returning true consumes the touch, so the page gets no input while the backdrop
                // or the popup is visible. This covers the open menu, the lock view and the
                // transparent backdrop raised for load errors.
                return (menupopbackView.getVisibility() == View.VISIBLE) ||
                        (menupopupLayout.getVisibility() == View.VISIBLE);
            }
        });

        RelativeLayout.LayoutParams supportLayoutParams;
        // Example: a 1080 px wide display gives 1080 / 550 * 470 ≈ 922.9, which the cast truncates
        // to 922 px of popup height.
        int height = (int) ((displayWidth / SUPPORT_BUTTON_WIDTH) * SUPPORT_BUTTON_HEIGHT);
        supportLayoutParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height);

        supportButtonLayout = findViewById(R.id.supportBottomLayout);
        supportLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        supportButtonLayout.setLayoutParams(supportLayoutParams);

        RelativeLayout.LayoutParams footerLayoutParams;
        // Example: a 1080 px wide display gives 1080 / 480 * 89 = 200.25, truncated to a 200 px
        // footer.
        int menuHeight = (int) ((displayWidth / FOOTER_WIDTH) * FOOTER_HEIGHT);
        footerLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                menuHeight);

        menuBarLayout = findViewById(R.id.menuBarLayout);
        footerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        menuBarLayout.setLayoutParams(footerLayoutParams);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        reloadView = findViewById(R.id.reloadView);
        reloadView.setVisibility(View.GONE);

        try {
            // footerParams is still null at this point, so a failure here is ignored and the
            // footer keeps its layout state.
            mFooterIf.setAllbuttonEnable(footerParams, false);
        } catch (Exception e) {
        }

        // The slide-in animation hides the WebView when it ends, so the page disappears behind the
        // opened menu. The two slide-out animations hide the popup and the backdrop only when they
        // finish, so they play out visibly.
        inAnimation = AnimationUtils.loadAnimation(this, R.anim.slidein_anim);
        inAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                webView.setVisibility(View.GONE);
            }
        });

        outAnimation = AnimationUtils.loadAnimation(this, R.anim.slideout_anim);
        outAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                menupopupLayout.setVisibility(View.GONE);
            }
        });

        backviewOutAnimation = AnimationUtils.loadAnimation(this, R.anim.backview_slideout_anim);
        backviewOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                menupopbackView.setVisibility(View.GONE);
            }
        });

        // Example: a 1080 px wide display gives 1080 / 550 * 70 ≈ 137 px, for a square button
        // aligned to the end of its row.
        int closeButtonSize = (int) ((displayWidth / SUPPORT_BUTTON_WIDTH) * CLOSE_BUTTON_SIZE);
        closeButton = findViewById(R.id.closeButton);
        LinearLayout.LayoutParams closeButtonLp = new LinearLayout.LayoutParams(
                closeButtonSize, closeButtonSize);
        closeButtonLp.gravity = Gravity.END;
        closeButton.setLayoutParams(closeButtonLp);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CloseButton_OnClick();
            }
        });

        aboutPlayButton = findViewById(R.id.playButton);
        aboutPlayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AboutplayButton_OnClick();
            }
        });

        localPushOnButton = findViewById(R.id.localPushOnButton);
        localPushOnButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LocalPushOnButton_OnClick();
            }
        });

        localPushOffButton = findViewById(R.id.localPushOffButton);
        localPushOffButton.setVisibility(View.GONE);
        localPushOffButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LocalPushOffButton_OnClick();
            }
        });

        reloadButton = findViewById(R.id.reloadButton);
        reloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reload();
            }
        });

        cacheClearButton = findViewById(R.id.cacheClearButton);
        cacheClearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Asks for confirmation first. On confirm, the resource cache is removed and a
                // completion alert follows even if removal threw; the exception is only logged,
                // and only when it carries a message.
                AlertDialog.Builder cacheRemove = new AlertDialog.Builder(WebviewActivity.this);
                cacheRemove.setMessage("キャッシュ削除した場合、\n一時的にページの読み込みに\n時間がかかることがございます。");
                cacheRemove.setPositiveButton("削除", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            ResourceInfoIO.removeAll();
                        } catch (Exception e) {
                            if (!StringUtils.isEmpty(e.getMessage())) {
                                Log.d("cacheRemoveException", e.getMessage());
                            }
                        }

                        AlertDialog.Builder cacheRemoveCheck = new AlertDialog.Builder(WebviewActivity.this);
                        cacheRemoveCheck.setTitle("削除完了");
                        cacheRemoveCheck.setPositiveButton("OK", null);
                        cacheRemoveCheck.show();
                    }
                });
                cacheRemove.setNegativeButton("キャンセル", null);
                cacheRemove.show();
            }
        });

        // The off button starts hidden. If the app-level setting is off, the pair is swapped so
        // the off button shows.
        if (!LocalNotificationSetting.getInstance().isAppSetting()) {
            setLocalPushSettingButtonImage(false);
        }

        contactButton = findViewById(R.id.contactButton);
        contactButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ContactButton_OnClick();
            }
        });

        registerNameButton = findViewById(R.id.registerNameButton);
        registerNameButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RegisterNameButton_OnClick();
            }
        });

        transferButton = findViewById(R.id.transferButton);
        transferButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TransferButton_OnClick();
            }
        });

        deviceavailableButton = findViewById(R.id.deviceavailableButton);
        deviceavailableButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DeviceAvailableButton_OnClick();
            }
        });

        rulesButton = findViewById(R.id.rulesButton);
        rulesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RulesButton_OnClick();
            }
        });

        commercialtransactionButton = findViewById(R.id.commercialtransactionButton);
        commercialtransactionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CommercialTransactionButton_OnClick();
            }
        });

        privacypolicyButton = findViewById(R.id.privacypolicyButton);
        privacypolicyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PrivacyPolicyButton_OnClick();
            }
        });

        purchasehistoryButton = findViewById(R.id.purchaseHistoryButton);
        purchasehistoryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PurchaseHistoryButton_OnClick();
            }
        });

        // The footer type starts as TRANSFER in transfer mode and ETC otherwise; onPageFinished
        // later sets the type from each URL.
        try {
            if (transfer) {
                mFooterIf.setFooter(FooterType.TRANSFER);
            } else {
                mFooterIf.setFooter(FooterType.ETC);
            }
        } catch (Exception e) {
        }

        String UA = mJoshigeCommonIf.getUA();

        // The extra text from getUA is appended directly to the WebView's default agent string,
        // with no separator added here.
        String orignalUA = webView.getSettings().getUserAgentString();
        webView.getSettings().setUserAgentString(orignalUA + UA);

        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            intent.getData();
        }

        // Saved cookies are restored for the start URL before the first request goes out.
        loadCookie(topUrl);

        webView.getSettings().setJavaScriptEnabled(true);
        // The WebView cache, disk files included, is cleared on every creation.
        webView.clearCache(true);
        webView.setVerticalScrollbarOverlay(true);

        // Two specific device models render the WebView with a software layer instead of hardware.
        if ("SC-04E".equals(Build.MODEL)) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else if ("L-05E".equals(Build.MODEL)) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Phones get a centred WebView sized to the app screen with overview mode. Tablets instead
        // got an initial zoom in findViews.
        if (!mJoshigeCommonIf.checkIsTablet()) {
            resizeWebview(new DisplayHelper(this));
        }

        // 起動URLが不明な場合は終了ダイアログのみで、読み込まない
        if (!transfer && Preference.getStartUrl().equals("")) {
            return;
        }
        loadUrl(topUrl);
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Base-class hook run on resume. When startup work is armed and transfer mode is off, it
     * either flags an expired session or fetches product info right away. It then runs the startup
     * service, which may open the popup banner screen. Otherwise it only rearms startNotify for
     * the next resume.
     */
    @Override
    protected void onResumeAfterJsgServiceCheck() {

        if (startNotify && !transfer) {
            if (mJoshigeCommonIf.isOverSessionTime(lastSiteLoadTime)) {
                // セッション切れの場合、商品情報の取得はサイトのページ読み込み完了後に行う
                needsGppCheckAfterPageLoad = true;
                // Zeroing the load time keeps onPageFinished from raising a second expiry dialog
                // on the reload. The needsGppCheckAfterPageLoad branch is taken first on that page
                // anyway.
                lastSiteLoadTime = 0;

                new OverSessionTimeDialog(this, new OverSessionDialogDelegate() {
                    @Override
                    public void onClickPositiveButton() {
                        loadUrl(topUrl);
                    }
                }).show();
            } else {
                getPurchaseService().startProductService();
            }

            // The service learns whether this is the first resume since creation. When it
            // completes, a non-empty saved popup id string opens PopupbannerActivity, tagged as
            // launched from this screen.
            AppStartingService service = new AppStartingService(this, popupBannerActive);
            service.execute(new ActivityServiceDelegate<Void>() {
                @Override
                public void onCompleted(Void e) {
                    if (!Preference.getPopupIds().equals("")) {
                        Intent intent = new Intent(WebviewActivity.this, PopupbannerActivity.class);
                        intent.putExtra("activity_name", "webview");
                        startActivity(intent);
                    }
                }
            });
        } else {
            startNotify = true;
        }
        popupBannerActive = false;

        // Every notification this app has posted is dismissed each time this hook runs.
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (notificationPermission != null) {
            notificationPermission.clearAlert();
            notificationPermission = null;
        }
        // the kept PurchaseService calls back into its own screen: a later screen makes its own
        if (App.getPurchaseService() != null && App.getPurchaseService().isFor(this)) {
            App.setPurchaseService(null);
        }

        // Destroys the WebView. clearWebView does nothing if the exit menu item already tore it
        // down.
        clearWebView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // When local notification settings are not valid, every scheduled local notification is
        // cancelled on each pause.
        if (!LocalNotificationSetting.getInstance().isValid()) {
            new LocalNotificationCanceler().cancelAllLocalNotification();
        }

        if (!transfer) {
            // Tells the page through the native API bridge to stop sound and story auto play; this
            // is skipped in transfer mode.
            callNativeApi("NativeCooperation.stopSound", new JSONObject());
            callNativeApi("UiStoryPlay.stopStoryAutoPlay", new JSONObject());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // When the permission check returns true, AttentionActivity opens and startNotify is
        // cleared. The resume after returning from it then skips the startup work once.
        if (PermissionManager.isCheckPermission(this, PermissionHelper.getArrayPermission())) {
            Intent intent = new Intent(this, AttentionActivity.class);
            startNotify = false;
            startActivity(intent);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Toggles the support popup. An open popup closes. Otherwise SupportMenuSetter fills its
     * images for menuType, then the backdrop and the popup slide in, and the WebView is hidden
     * when the animation ends.
     */
    public void MenuButton_OnClick(int menuType) {
        if (menupopupLayout.getVisibility() == View.VISIBLE) {
            menupopClose();
        } else {
            SupportMenuSetter menuSetter = new SupportMenuSetter(this, menuType);
            menuSetter.setImages();

            menupopbackView.setVisibility(View.VISIBLE);
            menupopupLayout.setVisibility(View.VISIBLE);
            menupopbackView.startAnimation(inAnimation);
            menupopupLayout.startAnimation(inAnimation);
        }
    }

    private void CloseButton_OnClick() {
        menupopClose();
    }

    private void AboutplayButton_OnClick() {
        // In transfer mode the member pages are blocked with the unavailable alert. The name
        // registration, transfer and purchase history buttons follow the same pattern.
        if (transfer) {
            enableButtonAleat();
        } else {
            loadUrl(mJoshigeCommonIf.getAccessUrlForContents(getString(R.string.aboutplay_url)));
        }
    }

    private void LocalPushOnButton_OnClick() {
        // Turning local push off takes effect at once. Turning it on, in
        // LocalPushOffButton_OnClick, waits for the notification permission.
        setLocalPushSettingButtonImage(false);
        LocalNotificationSetting.getInstance().setAppSetting(false);
    }

    private void LocalPushOffButton_OnClick() {
        // The permission helper is created once and kept so onDestroy can dismiss any alert it
        // still shows. Only the granted callback switches the setting on; cancel and
        // go-to-settings leave it off.
        if (notificationPermission == null) {
            notificationPermission = new NotificationPermission();
        }

        notificationPermission.checkPermission(this, new NotificationPermissionInterface() {

            @Override
            public void onHasPermission() {
                setLocalPushSettingButtonImage(true);
                LocalNotificationSetting.getInstance().setAppSetting(true);
            }

            @Override
            public void onClickCancel() {
            }

            @Override
            public void onClickToSetting() {
            }
        });
    }

    /**
     * true shows the on button, meaning local push is enabled; false shows the off button. Exactly
     * one of the pair is visible after each call.
     */
    private void setLocalPushSettingButtonImage(boolean isSetting) {
        if (isSetting) {
            localPushOffButton.setVisibility(View.GONE);
            localPushOnButton.setVisibility(View.VISIBLE);
        } else {
            localPushOnButton.setVisibility(View.GONE);
            localPushOffButton.setVisibility(View.VISIBLE);
        }
    }

    private void ContactButton_OnClick() {
        menupopClose();
        // The contact URL is rebuilt from the current supportType on every tap.
        loadUrl(getContactUrl());
    }

    private void RegisterNameButton_OnClick() {
        if (transfer) {
            enableButtonAleat();
        } else {
            loadUrl(mJoshigeCommonIf.getAccessUrlForContents(getString(R.string.userinfo_url)));
        }
    }

    private void TransferButton_OnClick() {
        if (transfer) {
            enableButtonAleat();
        } else {
            loadUrl(App.getEnvironmentHelper().getJoshigeUrl()
                    + getString(R.string.jsg_transfer_top_url)
                    + App.getEnvironmentHelper().getAppId());
        }
    }

    private void DeviceAvailableButton_OnClick() {
        loadUrl(App.getEnvironmentHelper().getJoshigeUrl()
                + getString(R.string.jsg_device_available_url)
                + App.getEnvironmentHelper().getAppId());
    }

    private void RulesButton_OnClick() {
        loadUrl(App.getEnvironmentHelper().getJoshigeUrl()
                + getString(R.string.jsg_rules_url)
                + App.getEnvironmentHelper().getAppId());
    }

    private void CommercialTransactionButton_OnClick() {
        loadUrl(App.getEnvironmentHelper().getJoshigeUrl()
                + getString(R.string.jsg_commercial_transaction_url)
                + App.getEnvironmentHelper().getAppId());
    }

    private void PrivacyPolicyButton_OnClick() {
        loadUrl(App.getEnvironmentHelper().getJoshigeUrl()
                + getString(R.string.jsg_privacy_policy_url)
                + App.getEnvironmentHelper().getAppId());
    }

    private void PurchaseHistoryButton_OnClick() {
        if (transfer) {
            enableButtonAleat();
        } else {
            loadUrl(mJoshigeCommonIf.getAccessUrlForContents(getString(R.string.purchasehistory_url)));
        }
    }

    /**
     * Informational alert with a no-op OK button. It is not cancelable, so only OK dismisses it.
     */
    private void enableButtonAleat() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("現在このボタンはご利用できません。");
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.setCancelable(false);
        alert.create().show();
    }

    /**
     * Must run after displayWidth and displayHeight are read. Example: a 1200 × 1920 tablet gets a
     * footer of 1200 / 480 * 89 ≈ 222 px, then a scale of (1920 − 222) / 488 * 100 ≈ 347, which
     * setInitialScale takes as a percentage.
     */
    public void findViews() {
        webView = findViewById(R.id.webView);
        if (mJoshigeCommonIf.checkIsTablet()) {
            int menuHeight = (int) ((displayWidth / FOOTER_WIDTH) * FOOTER_HEIGHT);
            float scale = (displayHeight - menuHeight) / SITE_WEBVIEW_SIZE * 100;
            webView.getSettings().setSupportZoom(true);
            webView.setInitialScale((int) scale);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed, so it never leaves the activity by the default path. During a
        // not-found error it is ignored entirely; otherwise back() decides what happens.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!NotFoundErrorFlag) {
                back();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_SELECT_A, 0, "再読込み");
        menu.add(0, MENU_SELECT_B, 0, "終了");
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides reload and exit while the lock view is up, except during a not-found error. In
        // that case the backdrop is reused as a transparent shield and the menu must stay usable.
        if (isDisplayLock && !NotFoundErrorFlag) {
            menu.findItem(MENU_SELECT_A).setVisible(false);
            menu.findItem(MENU_SELECT_B).setVisible(false);
        } else {
            menu.findItem(MENU_SELECT_A).setVisible(true);
            menu.findItem(MENU_SELECT_B).setVisible(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SELECT_A:
                reload();
                return true;
            case MENU_SELECT_B:
                // Exit destroys the WebView before finishing; the guard skips a second teardown.
                if (!isWebViewCleared()) {
                    clearWebView();
                }
                finish();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Sizes the WebView container to the app screen area reported by DisplayHelper and centres it
     * both ways. The page is allowed a wide viewport, zoomed out to fit.
     */
    private void resizeWebview(DisplayHelper displayHelper) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                (int) displayHelper.getAppScreenWidth(),
                (int) displayHelper.getAppScreenHeight());
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        findViewById(R.id.webview_layout).setLayoutParams(layoutParams);

        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
    }

    /**
     * Both restart dialogs are posted to the UI thread, so either can be called from any thread.
     * Confirming sets the app SNS id and getJoshigeUrl() as the default callback on
     * mJoshigeChargeIf, then restarts the purchase service with true.
     */
    public void showRestartIncompletePurchaseDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder confirmDialog = new AlertDialog.Builder(WebviewActivity.this);
                confirmDialog.setMessage("購入したアイテムが反映されていないなどの問題がある場合、\n" +
                        "中断された購入に対して完了処理を実行します。よろしいですか？");
                confirmDialog.setPositiveButton("実行する", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String defaltCallBack = App.getEnvironmentHelper().getJoshigeUrl();
                        mJoshigeChargeIf.setDefaultSnsIdAndCallBackUrl(mJoshigeCommonIf.getAppSnsId(), defaltCallBack);
                        getPurchaseService().startService(true);
                    }
                });

                confirmDialog.setNegativeButton("やめる", null);
                confirmDialog.show();
            }
        });
    }

    public void showRestartPendingPurchaseDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder confirmDialog = new AlertDialog.Builder(WebviewActivity.this);
                confirmDialog.setMessage("購入が保留になっているアイテムがあります。\n完了処理を実行します。よろしいですか？");
                confirmDialog.setPositiveButton("実行する", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String defaltCallBack = App.getEnvironmentHelper().getJoshigeUrl();
                        mJoshigeChargeIf.setDefaultSnsIdAndCallBackUrl(mJoshigeCommonIf.getAppSnsId(), defaltCallBack);
                        getPurchaseService().startService(true);
                    }
                });

                confirmDialog.setNegativeButton("やめる", null);
                confirmDialog.show();
            }
        });
    }

    /**
     * sendData must be a JSON object holding call_back_url and product_id_list. An empty object, a
     * missing key or a parse error drops the request without notice. Otherwise the callback URL is
     * stored before the purchase service checks the listed products.
     */
    public void showRestoreSubscriptionDialog(final String sendData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder confirmDialog = new AlertDialog.Builder(WebviewActivity.this);
                confirmDialog.setMessage("月額プランの復元処理を実行します。よろしいですか？");
                confirmDialog.setPositiveButton("実行する", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            JSONObject jsonSendData = new JSONObject(sendData);
                            if (jsonSendData.length() <= 0)
                                return;

                            if (!jsonSendData.has("call_back_url") ||
                                    !jsonSendData.has("product_id_list")) {
                                return;
                            }

                            mJoshigeChargeIf.setCallbackUrl(jsonSendData.getString("call_back_url"));
                            getPurchaseService().checkPurchased(jsonSendData.getString("product_id_list"));
                        } catch (Exception e1) {

                        }
                    }
                });

                confirmDialog.setNegativeButton("やめる", null);
                confirmDialog.show();
            }
        });
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
        // Hides the footer while setKeyboardVisibilityListener estimates the soft keyboard is up,
        // and shows it again once the keyboard is gone.
        View view = findViewById(R.id.menuBarLayout);
        if (keyboardVisible) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    public boolean IsNetwork() {
        // Only the CONNECTED state counts. Connecting, suspended and missing networks all report
        // false, and either mobile or wifi being connected is enough.
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // A device without a mobile radio (e.g. a wifi-only tablet) has no mobile NetworkInfo.
        NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo.State s1 = mobile == null ? null : mobile.getState();
        NetworkInfo.State s2 = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

        boolean nw3G = (s1 == NetworkInfo.State.CONNECTED);
        boolean nwWifi = (s2 == NetworkInfo.State.CONNECTED);

        return (nw3G || nwWifi);
    }

    public void onNetworkErrorDialog() {
        // Not cancelable. OK clears ErrorFlag before reloading, so the next page start shows the
        // WebView again, then shows the loading indicator.
        AlertDialog.Builder alert = new AlertDialog.Builder(WebviewActivity.this);
        alert.setIcon(R.drawable.icon_push);
        alert.setTitle("通信エラー");
        alert.setMessage("通信エラーが発生しました。\n電波の良い所で再度試してください。");
        alert.setCancelable(false);
        alert.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ErrorFlag = false;
                        reload();
                        setLoadingButton();
                    }
                });

        alert.show();
    }

    /**
     * Resumes an interrupted purchase. A confirmation naming the charge info id, or the payment id
     * when that is empty, appears only when retryMessage is set and the saved response code is 0.
     * Its OK unlocks the screen before re-entering the flow. In every other case the flow resumes
     * without asking.
     */
    private void reStartComfirmDialog() {
        if (retryMessage) {
            if (0 == mJoshigeChargeIf.getResponseCode()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(WebviewActivity.this);

                alert.setMessage("前回の購入処理を再開します(-" +
                        (StringUtils.isEmpty(mJoshigeChargeIf.getChargeInfoId()) ?
                                mJoshigeChargeIf.getResponsePaymentId() :
                                mJoshigeChargeIf.getChargeInfoId())
                        + ")");
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideLockView();
                        activeButton(true);
                        startJsgChargeFlow();
                    }
                });

                alert.setCancelable(false);
                alert.create().show();
            } else {
                startJsgChargeFlow();
            }
        } else {
            startJsgChargeFlow();
        }
    }

    private void errorComfirmDialog() {
        // Error alert naming the same id. Retry unlocks the screen and re-enters the flow with the
        // saved state. Cancel returns to the site callback URL, or to a rebuilt start URL when
        // none is stored. It then clears the saved request URL and settlement data so
        // onPageFinished stops resuming this purchase.
        AlertDialog.Builder alert = new AlertDialog.Builder(WebviewActivity.this);
        alert.setMessage("エラーが発生しました(-" +
                (StringUtils.isEmpty(mJoshigeChargeIf.getChargeInfoId()) ?
                        mJoshigeChargeIf.getResponsePaymentId() : mJoshigeChargeIf.getChargeInfoId())
                + ")");
        alert.setPositiveButton("リトライ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideLockView();
                activeButton(true);
                startJsgChargeFlow();
            }
        });
        alert.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideLockView();
                activeButton(true);
                if (!mJoshigeChargeIf.getSiteCallBackUrl().equals("")) {
                    loadUrl(mJoshigeChargeIf.getSiteCallBackUrl());
                } else {
                    topUrl = Preference.getStartUrl() + "?" + getString(R.string.jsg_access_param_app_id) + App.getEnvironmentHelper().getAppId();
                    loadUrl(Preference.getStartUrl() + "?" + getString(R.string.jsg_access_param_app_id) + App.getEnvironmentHelper().getAppId());
                }
                mJoshigeChargeIf.saveRequestUrl("");
                settlementService.resetData();
            }
        });
        alert.setCancelable(false);
        alert.create().show();
    }

    /**
     * Purchase state machine. Each call reloads persisted state from mJoshigeChargeIf and acts on
     * the stored action. Requests start the purchase service, and JSG responses are posted to the
     * site callback. Site and settlement responses go through async tasks whose results re-enter
     * this method, notices finish the flow, and completion returns to the site. Callers include UI
     * handlers, task callbacks and the purchase service, so most WebView and dialog steps are
     * posted with runOnUiThread.
     */
    private void startJsgChargeFlow() {
        // Charge and settlement data are reloaded from storage unless the action is already
        // SITE_RESPONSE; response data and site result data are reloaded every time.
        if (JsgChargeHelper.ACTION_CHARGE_SITE_RESPONSE != mJoshigeChargeIf.getAction()) {
            mJoshigeChargeIf.loadData();
            settlementService.loadSettlementData();
        }

        mJoshigeChargeIf.loadResponseData();
        mJoshigeChargeIf.loadSiteResultData();

        switch (mJoshigeChargeIf.getAction()) {
            case JsgChargeHelper.ACTION_CHARGE_REQUEST:
            case JsgChargeHelper.ACTION_SETTLEMENT_REQUEST:
                getPurchaseService().startService(false);
                // Cleared so the next resume skips the session and banner work once.
                startNotify = false;
                break;
            case JsgChargeHelper.ACTION_CHARGE_JSG_RESPONSE:
                // Response code 0 with no signature data restarts the purchase service up to
                // RETRY_COUNT times. On the sixth attempt it returns to the callback page, or
                // reloads, then unlocks the screen and dismisses the progress dialog.
                if ((0 == mJoshigeChargeIf.getResponseCode())
                        && ("" == mJoshigeChargeIf.getSignatureData())) {
                    if (RETRY_COUNT >= ++googleConnectionCount) {
                        getPurchaseService().startService(false);
                    } else {
                        if (!mJoshigeChargeIf.getSiteCallBackUrl().equals("")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadUrl(mJoshigeChargeIf.getSiteCallBackUrl());
                                }
                            });
                        } else {
                            reload();
                        }
                        hideLockView();
                        activeButton(true);
                        getPurchaseService().cancelProgressDialog();
                    }
                } else {
                    // Any other JSG response locks the screen and disables the whole footer,
                    // support included, while the result is posted.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLockView();
                        }
                    });
                    nonActiveButton(false);

                    // A parameter error status is retried by reposting up to
                    // JSG_CHARGE_RESPONSE_COUNT times, clearing the status before each post. On
                    // the fourth occurrence the counter and error data are reset, the callback
                    // page is shown and the result is set to cancelled.
                    if (JsgChargeHelper.JSG_RES_ERR_STATUS_ERR_PARAM == mJoshigeChargeIf.getErrorStatus()) {
                        if (JSG_CHARGE_RESPONSE_COUNT >= ++jsgChargeResponseCount) {
                            mJoshigeChargeIf.setErrorStatus(0);

                            // Items that PurchaseService.isGppItem recognises use the GPP callback
                            // URL and parameter list; other items use the defaults. Both post to a
                            // URL built from getJoshigeUrl(), with a body built from getSiteUrl().
                            if (PurchaseService.isGppItem(mJoshigeChargeIf.getProductId())) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        postUrl(
                                                mJoshigeChargeIf.getGppCallbackUrl
                                                        (App.getEnvironmentHelper().getJoshigeUrl()),
                                                mJoshigeChargeIf.returnGppParamList
                                                        (App.getEnvironmentHelper().getSiteUrl()).getBytes());
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        postUrl(
                                                mJoshigeChargeIf.getDefaultCallbackUrl
                                                        (App.getEnvironmentHelper().getJoshigeUrl()),
                                                mJoshigeChargeIf.returnParamList
                                                        (App.getEnvironmentHelper().getSiteUrl()).getBytes());
                                    }
                                });
                            }
                        } else {
                            if (!mJoshigeChargeIf.getSiteCallBackUrl().equals("")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadUrl(mJoshigeChargeIf.getSiteCallBackUrl());
                                    }
                                });
                            } else {
                                reload();
                            }
                            hideLockView();
                            activeButton(true);
                            getPurchaseService().cancelProgressDialog();
                            jsgChargeResponseCount = 0;
                            mJoshigeChargeIf.clearErrorData();
                            setResult(RESULT_CANCELED, null);
                        }
                    } else {
                        mJoshigeChargeIf.setErrorStatus(0);

                        if (PurchaseService.isGppItem(mJoshigeChargeIf.getProductId())) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    postUrl(
                                            mJoshigeChargeIf.getGppCallbackUrl
                                                    (App.getEnvironmentHelper().getJoshigeUrl()),
                                            mJoshigeChargeIf.returnGppParamList
                                                    (App.getEnvironmentHelper().getSiteUrl()).getBytes());
                                }
                            });
                        } else if (mJoshigeChargeIf.isPending()) {
                            // A pending purchase is parked. The request URL is cleared, the action
                            // is set to WAIT and saved with the site results, and settlement data
                            // is reset. A non-cancelable notice follows, and the footer buttons
                            // switch to their in-progress state.
                            mJoshigeChargeIf.saveRequestUrl("");
                            mJoshigeChargeIf.setAction(JsgChargeHelper.ACTION_CHARGE_WAIT);
                            mJoshigeChargeIf.saveData();
                            mJoshigeChargeIf.saveSiteResultData();
                            settlementService.resetData();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder pendingDialog = new AlertDialog.Builder(WebviewActivity.this);
                                    pendingDialog.setTitle("購入処理は保留となりました。");
                                    pendingDialog.setMessage("再度お試しください。");
                                    pendingDialog.setCancelable(false);
                                    pendingDialog.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    pendingDialog.show();
                                    hideLockView();
                                }
                            });

                            try {
                                mFooterIf.setAllButtonEnableForProgress(footerParams);
                            } catch (Exception e) {
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    postUrl(
                                            mJoshigeChargeIf.getDefaultCallbackUrl
                                                    (App.getEnvironmentHelper().getJoshigeUrl()),
                                            mJoshigeChargeIf.returnParamList
                                                    (App.getEnvironmentHelper().getSiteUrl()).getBytes());
                                }
                            });
                        }
                    }
                }
                // Cleared on every JSG response path so the next resume skips the startup work
                // once.
                startNotify = false;
                break;
            case JsgChargeHelper.ACTION_CHARGE_SITE_RESPONSE:
                // Sends the site response off the UI thread and classifies the result with
                // chargeNotice. Success sets retryProcess and re-enters the flow with whatever
                // action the helper now holds. Error opens the retry dialog and restart opens the
                // resume dialog; any other result ends the flow.
                ChargeAsyncTask chargeAsyncTask = new ChargeAsyncTask(mJoshigeChargeIf);
                chargeAsyncTask.execute(new TaskDelegate<String>() {

                    @Override
                    public void onCompleted(String result) {
                        switch (mJoshigeChargeIf.chargeNotice(result)) {
                            case JsgChargeHelper.JSG_HANDLING_SUCCESS:
                                retryProcess = true;
                                startJsgChargeFlow();
                                break;
                            case JsgChargeHelper.JSG_HANDLING_ERROR:
                                errorComfirmDialog();
                                break;
                            case JsgChargeHelper.JSG_HANDLING_RESTART:
                                reStartComfirmDialog();
                                break;
                        }
                    }
                });
                break;
            case JsgChargeHelper.ACTION_CHARGE_NOTICE:
                getPurchaseService().finishPurchaseFlow();
                break;
            case JsgChargeHelper.ACTION_CHARGE_COMPLETE:
                // Completion clears the saved request URL and settlement data first, so a later
                // top or mypage load doesn't resume this purchase.
                mJoshigeChargeIf.saveRequestUrl("");
                settlementService.resetData();

                // A GPP item with response code 0 gets a download-finished dialog showing its item
                // name. The callback page loads only after that dialog completes, and only if a
                // callback URL is stored.
                if (PurchaseService.isGppItem(mJoshigeChargeIf.getProductId()) &&
                        (0 == mJoshigeChargeIf.getResponseCode())) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String itemName = getPurchaseService().getGppItemName(mJoshigeChargeIf.getProductId());
                            GppItemDownloadedDialog dialog = new GppItemDownloadedDialog(WebviewActivity.this, itemName,
                                    new GppItemDownloadDelegate() {
                                        @Override
                                        public void onCompleted() {
                                            String callBackUrl = mJoshigeChargeIf.getSiteCallBackUrl();
                                            if (!StringUtils.isEmpty(callBackUrl)) {
                                                loadUrl(callBackUrl);
                                            }
                                        }
                                    }
                            );
                            dialog.show();
                        }
                    });
                } else {
                    // A normal completion returns to the callback page or reloads. While an
                    // interrupted purchase is being resumed, the page is left alone. Once no
                    // request URL remains, a success alert (response code 0 only) sends the user
                    // to the top page, and the resume flag and progress dialog are cleared.
                    if (!incompleteSettlementing) {
                        if (!mJoshigeChargeIf.getSiteCallBackUrl().equals("")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadUrl(mJoshigeChargeIf.getSiteCallBackUrl());
                                }
                            });
                        } else {
                            reload();
                        }
                    }

                    if (incompleteSettlementing && mJoshigeChargeIf.loadRequestUrl().equals("")) {
                        if (0 == mJoshigeChargeIf.getResponseCode()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(WebviewActivity.this);
                                    alert.setMessage("ダウンロードできていなかったアイテムをダウンロードしました。");
                                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            hideLockView();
                                            activeButton(true);

                                            loadUrl(topUrl);
                                            setLoadingButton();
                                        }
                                    });

                                    alert.setCancelable(false);
                                    alert.create().show();
                                }
                            });
                        }

                        incompleteSettlementing = false;
                        getPurchaseService().cancelProgressDialog();
                    }
                }
                // Every completion ends by parking the action at WAIT and saving, so reloading the
                // state later doesn't replay the completion.
                mJoshigeChargeIf.setAction(JsgChargeHelper.ACTION_CHARGE_WAIT);
                mJoshigeChargeIf.saveData();
                mJoshigeChargeIf.saveSiteResultData();
                break;
            case JsgChargeHelper.ACTION_SETTLEMENT_RESPONSE:
                // Same handling as the site response case, except that SettlementAsyncTask sends
                // the data through the settlement service.
                SettlementAsyncTask settlementAsyncTask = new SettlementAsyncTask(settlementService);
                settlementAsyncTask.execute(new TaskDelegate<String>() {
                    @Override
                    public void onCompleted(String result) {
                        switch (mJoshigeChargeIf.chargeNotice(result)) {
                            case JsgChargeHelper.JSG_HANDLING_SUCCESS:
                                retryProcess = true;
                                startJsgChargeFlow();
                                break;
                            case JsgChargeHelper.JSG_HANDLING_ERROR:
                                errorComfirmDialog();
                                break;
                            case JsgChargeHelper.JSG_HANDLING_RESTART:
                                reStartComfirmDialog();
                                break;
                        }
                    }
                });
                break;
            default:
                // Unknown actions are only logged and no state changes.
                mJoshigeChargeIf.logPurchaseError("invalid error");
                break;
        }
    }

    /**
     * Restores cookies only when the WebView has none for url. The saved string is split on "; "
     * and each piece is set on its own. For example, "a=1; b=2" becomes setCookie(url, "a=1; ")
     * and then setCookie(url, "b=2; "), with a sync after each.
     */
    private void loadCookie(String url) {
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();

        String cookie = CookieManager.getInstance().getCookie(url);
        if (null == cookie || cookie.equals("")) {
            String savedcookie = Preference.getLoadCookie();
            if (0 != savedcookie.length()) {
                String[] cookies = savedcookie.split("; ", 0);
                for (int i = 0; i < cookies.length; i++) {
                    CookieManager.getInstance().setCookie(url, cookies[i] + "; ");
                    CookieSyncManager.getInstance().sync();
                }
            }
        }
    }

    private void menupopClose() {
        // Animates only when something is open. The WebView is made visible first so the page
        // shows while the popup slides away, and each animation hides its view when it ends.
        if ((menupopbackView.getVisibility() == View.VISIBLE)
                || (menupopupLayout.getVisibility() == View.VISIBLE)) {
            webView.setVisibility(View.VISIBLE);
            menupopbackView.startAnimation(backviewOutAnimation);
            menupopupLayout.startAnimation(outAnimation);
        }
    }

    //-------------------------------------------------------------------------------------------
    // [ControlView]
    public void hideLockView() {
        // isDisplayLock mirrors the backdrop state so onPrepareOptionsMenu can hide the menu while
        // the lock is up.
        isDisplayLock = false;
        menupopbackView.setVisibility(View.GONE);
    }

    public void showLockView() {
        isDisplayLock = true;
        menupopbackView.setVisibility(View.VISIBLE);
    }

    public void setFooterVisibility(boolean flag) {
        if (flag) {
            menuBarLayout.setVisibility(View.VISIBLE);
        } else {
            menuBarLayout.setVisibility(View.GONE);
        }
    }

    //-------------------------------------------------------------------------------------------
    // [ControlUrl]
    public void loadUrl(String url) {
        // Null and empty URLs are ignored. A real load shows the loading indicator and closes any
        // open menu.
        if (null != url) {
            if (0 != url.length()) {
                webView.loadUrl(url);
                setLoadingButton();
                menupopClose();
            }
        }
    }

    public void reload() {
        // Reloads in place and closes any menu. The loading indicator comes later from
        // onPageStarted.
        webView.reload();
        menupopClose();
    }

    public void postUrl(String url, byte[] postData) {
        // Posts raw bytes with no loading indicator and no menu handling; the charge flow uses it
        // while the screen is locked.
        webView.postUrl(url, postData);
    }

    /**
     * A second call returns at the null check. Loading stops and both clients are detached before
     * destroy, so no callback reaches this activity afterwards. webView is null from then on, so
     * methods that use it must not run; isWebViewCleared reports this state.
     */
    public void clearWebView() {
        if (null == webView) {
            return;
        }

        webView.clearCache(true);
        webView.clearHistory();
        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.destroy();
        webView = null;
    }

    public boolean isWebViewCleared() {
        return null == webView;
    }

    /**
     * A disabled footer back button blocks navigation, while footer errors are ignored and
     * navigation proceeds. With history the WebView goes back. At the root, transfer mode clears
     * all cookies, destroys the WebView and opens NonmemberActivity; in normal mode nothing
     * happens.
     */
    public void back() {
        try {
            if (!mFooterIf.isButtonEnabled(footerParams, "back")) {
                return;
            }
        } catch (Exception e) {
        }
        if (webView.canGoBack()) {
            webView.goBack();

            menupopClose();
        } else {
            if (transfer) {
                CookieManager.getInstance().removeAllCookie();

                if (!isWebViewCleared()) {
                    clearWebView();
                }

                Intent intent = new Intent(WebviewActivity.this,
                        NonmemberActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    //-------------------------------------------------------------------------------------------
    // [ControlButton]
    public void callNativeApi(String api_name, JSONObject params) {
        // Wraps the API name and parameters in a WebDTO, which calls into the page through the
        // WebView; any open menu closes afterwards.
        WebDTO dto = new WebDTO(api_name, params);
        dto.call(webView);

        menupopClose();
    }

    public void activeButton(boolean flag) {
        // For the TRANSFER and JSG footer types, the footer is shown again with its asset
        // background and rebuilt. For every type only the back button follows flag. Footer errors
        // leave the footer as it was, but the progress and reload views always hide.
        try {
            if (FooterType.getFooterType() == FooterType.TRANSFER
                    || FooterType.getFooterType() == FooterType.JSG) {
                this.setFooterVisibility(true);
                FooterBackgroundFactory backGround = new FooterBackgroundFactory(this);
                backGround.setBackGroundFromAssets();

                mFooterIf.setFooter(FooterType.getFooterType());
            }

            mFooterIf.setButtonEnabled(footerParams, flag, "back");
        } catch (Exception e) {
        }

        progressBar.setVisibility(View.GONE);
        reloadView.setVisibility(View.GONE);
    }

    public void nonActiveButton(boolean isError) {
        // Disables every footer button, then re-enables support only when isError is true, so
        // maintenance and error pages still offer support.
        try {
            mFooterIf.setAllbuttonEnable(footerParams, false);
        } catch (Exception e) {
        }

        try {
            mFooterIf.setButtonEnabled(footerParams, isError, "support");
        } catch (Exception e) {
        }

        progressBar.setVisibility(View.GONE);
        reloadView.setVisibility(View.GONE);
    }

    public void setLoadingButton() {
        // Shows the progress bar and reload view; activeButton and nonActiveButton hide both
        // again.
        progressBar.setVisibility(View.VISIBLE);
        reloadView.setVisibility(View.VISIBLE);
    }

    public boolean isButtonEnable(Button button) {
        return button.isEnabled();
    }

    public void setFooterParams(ArrayList<String> params) {
        // Only a non-null list with exactly six entries replaces footerParams. Anything else is
        // ignored, and the previous list, possibly null, stays.
        if (null == params) {
            return;
        }

        if (6 != params.size()) {
            return;
        }

        this.footerParams = params;
    }

    private void createFooterButton() throws Exception {
        FooterButtonSetter buttonFactory = new FooterButtonSetter(this);
        try {
            buttonFactory.createFooterForParams(footerParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the last created instance. This is null before the first onCreate and may be an
     * activity that was already destroyed.
     */
    public static WebviewActivity getInstance() {
        return instance;
    }

    public void setSupportType(int subTitleId) {
        // Stores the SeasonType mapping of the given id, not the id itself.
        this.supportType = SeasonType.getType(subTitleId);
    }

    public int getSupportType() {
        return supportType;
    }

    // 会員のお問い合わせURL
    private String getContactUrl() {
        // Example: supportType 2 ends the URL with &sub_title=2, after the app id.
        return App.getEnvironmentHelper().getJoshigeUrl()
                + getString(R.string.jsg_contact_url)
                + App.getEnvironmentHelper().getAppId()
                + "&sub_title=" + String.valueOf(supportType);
    }

    /**
     * Estimates keyboard visibility on each layout pass. The keyboard counts as shown when the
     * root view is taller than the visible window frame by at least 148 dp on Lollipop and later,
     * or 100 dp before. Example: at density 3, 148 dp is 444 px; a 2400 px root with a 1400 px
     * frame differs by 1000 px, so the keyboard is shown.
     */
    private void setKeyboardVisibilityListener(final OnKeyboardVisibilityListener onKeyboardVisibilityListener) {
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            private final int defaultKeyboardHeightDP = 100;
            private final int EstimatedKeyboardDP =
                    defaultKeyboardHeightDP + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 48 : 0);

            private final Rect rect = new Rect();

            private boolean alreadyOpen;

            @Override
            public void onGlobalLayout() {

                final int keyboardHeight = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        EstimatedKeyboardDP,
                        webView.getResources().getDisplayMetrics());

                webView.getWindowVisibleDisplayFrame(rect);
                final boolean isShown = webView.getRootView().getHeight() - (rect.bottom - rect.top) >= keyboardHeight;

                // alreadyOpen starts false, so layouts without a keyboard report nothing until the
                // keyboard first appears. After that, only changes reach the listener.
                if (isShown == alreadyOpen) {
                    return;
                }

                alreadyOpen = isShown;
                onKeyboardVisibilityListener.onKeyboardVisibilityChanged(isShown);

            }
        });
    }

    /**
     * The service lives on App so it outlasts this activity. It is created lazily, bound to this
     * activity and its charge helper, and onDestroy releases it only if it still belongs here.
     */
    private PurchaseService getPurchaseService() {
        if (App.getPurchaseService() == null) {
            App.setPurchaseService(createInstancePurchaseService());
        }
        return App.getPurchaseService();
    }

    private PurchaseService createInstancePurchaseService() {
        // Purchase results re-enter startJsgChargeFlow. A cancelled incomplete settlement shows a
        // long, centred toast, but only when retryMessage is set.
        return new PurchaseService(this, mJoshigeChargeIf, new PurchaseActionCallback() {
            @Override
            public void callbackPurchaseResult() {
                startJsgChargeFlow();
            }

            @Override
            public void callbackCanceledIncompleteSettlement() {
                if (retryMessage) {
                    Toast toast = Toast.makeText(App.getInstance(), "処理がキャンセルされました。", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }, settlementService);
    }

    public void settlementRequest(String requestUrl) {
        // Entry point for a settlement request URL. Retries start from zero, the request is
        // checked for errors, and then the state machine runs with whatever action that check
        // left.
        googleConnectionCount = 0;
        settlementService.checkRequestError(requestUrl);
        startJsgChargeFlow();
    }

    /**
     * Only a page of the site or of the platform (the scheme, host and port of site_url or
     * joshige_url) may run the native services.
     */
    private boolean isAppPage(String pageUrl) {
        // Both configured URLs are reduced the same way before comparing, so any paths they carry
        // don't matter.
        String origin = getOrigin(pageUrl);
        return origin.equals(getOrigin(App.getEnvironmentHelper().getSiteUrl()))
                || origin.equals(getOrigin(App.getEnvironmentHelper().getJoshigeUrl()));
    }

    /**
     * The origin is the scheme, "://", then the host and any port; path, query and fragment are
     * dropped. A null, empty or relative URL has no scheme or authority, which concatenation
     * renders as the word null, so it matches no configured absolute URL.
     */
    private static String getOrigin(String url) {
        Uri uri = Uri.parse(url == null ? "" : url);
        return uri.getScheme() + "://" + uri.getAuthority();
    }

    /**
     * JavaScript bridge object. Its methods run on a WebView background thread, so the work is
     * posted to the UI thread, where webView.getUrl() may be read.
     */
    public class connectWebService {

        @JavascriptInterface
        public void accessWebService(final String url) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The origin is read when the task runs, so a page that navigated away in the
                    // meantime is judged by its new URL.
                    if (!isAppPage(webView.getUrl())) {
                        return;
                    }
                    try {
                        // WebServiceControllerFactory turns the URL into a controller. An
                        // unrecognised URL gives null and is ignored, and a failure is logged only
                        // when it carries a message.
                        Uri uri = Uri.parse(url);

                        WebServiceControllerFactory factory = new WebServiceControllerFactory(uri);
                        WebServiceController controller = factory.createFromAppCall(webView);
                        if (null != controller) {
                            controller.run();
                        }
                    } catch (Exception e) {
                        if (!StringUtils.isEmpty(e.getMessage())) {
                            Log.e("accessWebService", e.getMessage());
                        }
                    }
                }
            });
        }
    }

    /**
     * Installed in onCreate and detached by clearWebView. Its callbacks run on the UI thread and
     * read the activity's fields directly.
     */
    class CustomWebViewClient extends WebViewClient {

        // レンダラープロセス終了時もアプリを終了させない
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // The overlay is shown only if it isn't already visible, so redirects don't stack it;
            // onPageFinished hides it.
            if (loadingViewHelper != null && !loadingViewHelper.isLoadingViewVisible()) {
                loadingViewHelper.showLoadingViewLayout(supportType);
            }

            if (StringUtils.isEmpty(mJoshigeCommonIf.getAppSnsId())) {
                Preference.loadAppStartData(mJoshigeCommonIf);
            }

            // A service check runs on every page start with the current user agent and SNS id; its
            // completion callback does nothing.
            App.getJsgServiceCheck().serviceCheck(WebviewActivity.this, webView.getSettings().getUserAgentString(), mJoshigeCommonIf.getAppSnsId(),
                    new JsgServiceCheck.CompleteCheckInterface() {
                        @Override
                        public void onCompleteCheck() {

                        }
                    });

            // For the transfer start request outside transfer mode, the rest of the page-start
            // work is skipped.
            if (checkExceptionalTransition(url)) {
                return;
            }

            loadCookie(url);

            if (ErrorFlag) {
                webView.setVisibility(View.GONE);
            } else {
                webView.setVisibility(View.VISIBLE);
            }

            setLoadingButton();

            // Site pages only. App start data is refreshed, and the FCM token is registered
            // whenever an SNS id exists. AdIdRegisterTask runs once VLinkHelper.getVLinkAccd(),
            // the SNS id and the start time are all present and no registration is recorded. Local
            // pushes are scheduled from the URL, and a pending purchase is offered for completion
            // on the shop or purchase history page.
            if (UriWrapper.containsPath(url, App.getEnvironmentHelper().getSiteUrl())) {
                final String vlinkAccd = VLinkHelper.getVLinkAccd();
                Preference.loadAppStartData(mJoshigeCommonIf);
                final String snsId = mJoshigeCommonIf.getAppSnsId();
                final String appStartTime = mJoshigeCommonIf.getAppStartTime();

                if (!snsId.equals("")) {
                    FCMTokenRegisterTask fcmTokenRegisterTask = new FCMTokenRegisterTask();
                    fcmTokenRegisterTask.execute();
                }

                if (!vlinkAccd.equals("") && !snsId.equals("") && !appStartTime.equals("") && !Preference.checkAdIdRegist()) {
                    AdIdRegisterTask adIdRegisterTask = new AdIdRegisterTask();
                    adIdRegisterTask.execute();
                }

                LocalNotificationSetting setting = LocalNotificationSetting.getInstance();
                if (setting.isValid()) {
                    LocalNotificationSetterFromUrl setterFromUrl = new LocalNotificationSetterFromUrl();
                    setterFromUrl.setLocalPush(url);
                }

                if (mJoshigeChargeIf.isPending()) {
                    if (UriWrapper.containsPath(url, getString(R.string.shop_url))
                            || UriWrapper.containsPath(url, getString(R.string.buy_history_url))) {
                        showRestartPendingPurchaseDialog();
                    }
                }
            }

            // Every started URL is also offered to createFromNativeApp. A recognised URL runs its
            // controller, and any failure is swallowed.
            try {
                final Uri uri = Uri.parse(url);
                WebServiceControllerFactory factory = new WebServiceControllerFactory(uri);
                WebServiceController controller = factory.createFromNativeApp(webView);
                if (null != controller) {
                    controller.run();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A charge URL resets the retry counter. handlingJsgUrl then decides between running
            // the state machine, the error dialog and the restart dialog.
            if (mJoshigeChargeIf.checkJsgUrl(url)) {
                googleConnectionCount = 0;

                if (url.startsWith("http://joshige/chargeRequest?send_data=")
                        && -1 != url.indexOf("?")) {
                    byte[] bs;
                    String enc = url.substring(url.indexOf('=') + 1);
                    String tmp = enc.replace("_", "+");
                    try {
                        bs = Base64.decode(tmp, Base64.NO_WRAP);
                        new String(bs).replace("{", "").replace("}", "").replaceAll("\"", "");
                    } catch (IllegalArgumentException e) {
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }

                switch (mJoshigeChargeIf.handlingJsgUrl(url)) {
                    case JsgChargeHelper.JSG_HANDLING_SUCCESS:
                        retryProcess = true;
                        startJsgChargeFlow();
                        break;
                    case JsgChargeHelper.JSG_HANDLING_ERROR:
                        errorComfirmDialog();
                        break;
                    case JsgChargeHelper.JSG_HANDLING_RESTART:
                        reStartComfirmDialog();
                        break;
                }
                return true;
            }

            // A link_key URL can carry several actions, each read from the remainder by its own
            // key, and every non-empty one fires. The actions are launching or installing an app,
            // opening a custom scheme, saving an image, opening another app for a web URL and
            // playing R.raw.opmv.
            if (url.startsWith(getString(R.string.link_key))) {
                final String params =
                        url.replace(getString(R.string.link_key), "");

                final String package_name = mJoshigeCommonIf.get_link_value(params, getString(R.string.app_start_access_key));
                if (!StringUtils.isEmpty(package_name)) {
                    try {
                        // getApplicationInfo throws NameNotFoundException when the package isn't
                        // installed; in that case the store details page opens through the market
                        // scheme instead. An installed app is started at its LogoActivity in a new
                        // task.
                        getPackageManager().getApplicationInfo(package_name, PackageManager.GET_META_DATA);

                        Intent intent = new Intent();
                        intent.setClassName(package_name, package_name + ".LogoActivity");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                    } catch (PackageManager.NameNotFoundException e) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }

                final String custom_scheme = mJoshigeCommonIf.get_link_value(params, getString(R.string.url_scheme_access_key));
                if (!StringUtils.isEmpty(custom_scheme)) {
                    // A failure to open the custom scheme, such as no app handling it, is ignored.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(custom_scheme));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                }

                final String save_image_url =
                        mJoshigeCommonIf.get_link_value(params, getString(R.string.save_image_access_key));
                if (!StringUtils.isEmpty(save_image_url)) {
                    SaveImageAsyncTask saveImageAsyncTask = new SaveImageAsyncTask(WebviewActivity.this, save_image_url);
                    saveImageAsyncTask.execute();
                }

                final String processed_url =
                        mJoshigeCommonIf.get_link_value(params, getString(R.string.web_access_key));
                if (!StringUtils.isEmpty(processed_url)) {
                    Uri processed_uri = Uri.parse(processed_url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, processed_uri);
                    startActivity(intent);
                }

                final String play_movie = mJoshigeCommonIf.get_link_value(params, getString(R.string.play_movie));
                if (!StringUtils.isEmpty(play_movie)) {
                    PlayMovieManager manager = new PlayMovieManager(WebviewActivity.this, false);
                    manager.playMovie(R.raw.opmv, true);
                }

                return true;
            }

            // A URL that maps to an app-call controller is always consumed, but its controller
            // runs only when the current page is a site or platform page. A URL that throws while
            // parsing or building is consumed too, so it never reaches the WebView.
            try {
                final Uri uri = Uri.parse(url);
                WebServiceControllerFactory factory = new WebServiceControllerFactory(uri);
                WebServiceController controller = factory.createFromAppCall(webView);
                if (null != controller) {
                    if (isAppPage(view.getUrl())) {
                        controller.run();
                    }
                    return true;
                }
            } catch (Exception e) {
                return true;
            }

            // The transfer start response carries status, call_back and sns_id. Status 0 adopts
            // the new SNS id, clears the start time and saves the callback and cookie. It then
            // starts a session check of kind CALL_KIND_TRANSFER, and its alert's OK loads the
            // saved start page. Any other status offers a retry of topUrl, or a move to
            // NonmemberActivity with cookies cleared and the WebView destroyed.
            if (url.startsWith(getString(R.string.jsg_transfer_start_response_url))) {
                String params = url.replace(getString(R.string.jsg_transfer_start_response_url), "");

                final String status = mJoshigeCommonIf.get_parameter(params, "status");
                String callBackUrl = mJoshigeCommonIf.get_parameter(params, "call_back");
                final String snsId = mJoshigeCommonIf.get_parameter(params, "sns_id");

                if (status.equals("0")) {
                    try {
                        // call_back arrives URL-encoded; if UTF-8 decoding throws, the raw value
                        // is kept.
                        callBackUrl = URLDecoder.decode(callBackUrl, "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                    }

                    if (getString(R.string.advertisement_flag).equals("0")) {
                        new AdvHelper().registerInstall();
                    }

                    mJoshigeCommonIf.setAppSnsId(snsId);
                    mJoshigeCommonIf.setAppStartTime("");

                    Preference.saveAppStartData(mJoshigeCommonIf);

                    VLinkHelper.accessVLinkAPI();

                    Preference.saveCallbackUrl(callBackUrl);
                    Preference.saveWebviewCookie(callBackUrl);

                    CheckSessionTask session = new CheckSessionTask(CALL_KIND_TRANSFER);
                    session.execute(new TaskDelegate<Void>() {
                        @Override
                        public void onCompleted(Void result) {
                        }
                    });

                    AlertDialog.Builder alert = new AlertDialog.Builder(WebviewActivity.this);
                    alert.setTitle("認証成功");
                    alert.setMessage("データ引継に成功しました。\nゲームを再開します。");
                    alert.setCancelable(false);

                    // Cleared before the alert appears, so button handlers and footer logic treat
                    // the screen as normal use from then on.
                    transfer = false;
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadUrl(Preference.getStartUrl() + "?" + getString(R.string.jsg_access_param_app_id)
                                    + App.getEnvironmentHelper().getAppId());
                        }
                    });
                    alert.show();
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(WebviewActivity.this);
                    alert.setTitle("認証エラー");
                    alert.setMessage("IDまたはパスワードに誤りがあります。再入力しますか？");
                    alert.setCancelable(false);
                    alert.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadUrl(topUrl);
                        }
                    });
                    alert.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CookieManager.getInstance().removeAllCookie();

                            if (!isWebViewCleared()) {
                                clearWebView();
                            }

                            Intent intent = new Intent(WebviewActivity.this, NonmemberActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    alert.show();
                }
                return true;
            }

            // Mail URLs are handed to MailHelper instead of the WebView.
            if (mMailHelper.checkMailUrl(url)) {
                mMailHelper.startMail(url);
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (loadingViewHelper != null && loadingViewHelper.isLoadingViewVisible()) {
                loadingViewHelper.hideLoadingViewLayout();
            }

            webView.scrollTo(0, 0);

            // The callback URL is re-read from saved site results, so a URL stored during this
            // load is matched below.
            mJoshigeChargeIf.loadSiteResultData();
            String callBackUrl = mJoshigeChargeIf.getSiteCallBackUrl();

            FooterType.setFooterType(url);

            hideLockView();
            activeButton(true);

            if (UriWrapper.containsPath(url, App.getEnvironmentHelper().getJoshigeUrl()
                    + getString(R.string.maintenance_url))) {
                // Maintenance page: every button is off except support.
                hideLockView();
                nonActiveButton(true);
            } else if ((!callBackUrl.equals("") && UriWrapper.containsPath(url, callBackUrl))
                    || url.startsWith("http://joshige/charge/chargeResponseError")) {
                // Callback or charge-error page: the footer is active with back disabled. A code
                // other than 0 or 1 raises a dialog whose details button opens the billing help
                // page for code 7, or the contact page otherwise; code 60 gets its own title and
                // message. onPageFinished runs on the UI thread, so runOnUiThread executes the
                // dialog code at once, before the code is reset to 0.
                hideLockView();
                activeButton(false);

                if (0 != chargeErrorReponseCode && 1 != chargeErrorReponseCode) {
                    runOnUiThread(new Runnable() {

                        public void run() {
                            if (chargeErrorReponseCode == 7) {
                                contactUrl = App.getEnvironmentHelper().getJoshigeUrl()
                                        + getString(R.string.jsg_billing_help_url)
                                        + App.getEnvironmentHelper().getAppId();
                            } else {
                                contactUrl = getContactUrl();
                            }

                            String title;
                            String message;

                            if (60 == chargeErrorReponseCode) {
                                title = "購入処理を保留しました。";
                                message = "承認された後、再度お試しください。";
                            } else {
                                title = "課金エラー";
                                message = "追加購入できませんでした。\n" +
                                        "【 よくある質問 】をご確認の上、お問い合わせ下さい。";
                            }

                            AlertDialog.Builder alert = new AlertDialog.Builder(WebviewActivity.this);
                            alert.setTitle(title);
                            alert.setMessage(message);
                            alert.setCancelable(false);
                            alert.setPositiveButton("詳細", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    loadUrl(contactUrl);
                                }
                            });
                            alert.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                            alert.show();
                        }
                    });
                    chargeErrorReponseCode = 0;
                }
            } else if (UriWrapper.containsPath(url, App.getEnvironmentHelper().getSiteUrl())) {

                // Site page. A session expiry flagged on resume only triggers the product fetch
                // now. Otherwise, an expiry since the last site load raises the dialog and defers
                // the fetch until the reload finishes.
                if (needsGppCheckAfterPageLoad) {
                    // セッション切れ後の再読み込み完了時に商品情報を取得する
                    needsGppCheckAfterPageLoad = false;
                    getPurchaseService().startProductService();
                } else if (lastSiteLoadTime > 0 && mJoshigeCommonIf.isOverSessionTime(lastSiteLoadTime)) {
                    needsGppCheckAfterPageLoad = true;
                    new OverSessionTimeDialog(App.getActivity(), new OverSessionDialogDelegate() {
                        @Override
                        public void onClickPositiveButton() {
                            loadUrl(topUrl);
                        }
                    }).show();
                } else if ((!incompleteSettlementing && UriWrapper.containsPath(url, topUrl) ||
                        UriWrapper.containsPath(url, App.getEnvironmentHelper().getSiteUrl() + getString(R.string.mypage_url))) &&
                        !mJoshigeChargeIf.loadRequestUrl().equals("")) {
                    // A purchase resumes when a saved request URL exists and the page is either
                    // the top URL while not already resuming, or the mypage URL in any state,
                    // because && binds tighter than ||. The saved request goes back through
                    // handlingJsgUrl as if the page had followed it.
                    incompleteSettlementing = true;
                    googleConnectionCount = 0;

                    switch (mJoshigeChargeIf.handlingJsgUrl(mJoshigeChargeIf.loadRequestUrl())) {
                        case JsgChargeHelper.JSG_HANDLING_SUCCESS:
                            startJsgChargeFlow();
                            break;
                        case JsgChargeHelper.JSG_HANDLING_ERROR:
                            errorComfirmDialog();
                            break;
                        case JsgChargeHelper.JSG_HANDLING_RESTART:
                            reStartComfirmDialog();
                            break;
                    }
                }

                // Every finished site page restarts the session clock, including pages that raised
                // the expiry dialog.
                lastSiteLoadTime = System.currentTimeMillis();
            }

            // A network error keeps the page hidden; otherwise the page hides only behind an open
            // menu or backdrop.
            if (ErrorFlag) {
                webView.setVisibility(View.GONE);
            } else {
                if ((menupopbackView.getVisibility() == View.VISIBLE) ||
                        (menupopupLayout.getVisibility() == View.VISIBLE)) {
                    webView.setVisibility(View.GONE);
                } else {
                    webView.setVisibility(View.VISIBLE);
                }
            }

            /* ページ読み込みエラー後の表示を戻す */
            if (NotFoundErrorFlag) {
                // Recovery from a not-found error: the transparent backdrop is removed and its
                // grey colour at alpha 127 of 255 is restored for the lock view and menu.
                menupopbackView.setVisibility(View.GONE);
                menupopbackView.setBackgroundColor(Color.argb(127, 128, 128, 128));
                NotFoundErrorFlag = false;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            switch (errorCode) {
                case ERROR_TIMEOUT: // -8
                case ERROR_HOST_LOOKUP: // -2
                case ERROR_CONNECT: // -6
                    ErrorFlag = true;

                    onNetworkErrorDialog();
                    break;

                case ERROR_UNKNOWN: // -1
                case ERROR_REDIRECT_LOOP: // -9
                    menupopbackView.setBackgroundColor(Color.argb(0, 128, 128, 128));
                    menupopbackView.setVisibility(View.VISIBLE);
                    NotFoundErrorFlag = true;

                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        topUrl = Preference.getStartUrl()
                                + "?" + getString(R.string.jsg_access_param_app_id)
                                + App.getEnvironmentHelper().getAppId();
                        loadUrl(topUrl);
                    }
                    break;
            }
        }

        /**
         * goForward has an effect only when forward history exists. Either way, returning true
         * makes onPageStarted return early for this URL.
         */
        private boolean checkExceptionalTransition(String url) {

            // 引き継ぎ中でないときに引き継ぎ開始URLへ遷移しようとした場合は読み込まずに進む
            if (!transfer && UriWrapper.containsPath(url, App.getEnvironmentHelper().getJoshigeUrl()
                    + getString(R.string.jsg_transfer_start_request_url)
                    + App.getEnvironmentHelper().getAppId())) {
                webView.goForward();
                return true;
            }

            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }
    }
}
