/*
 * Runs in-app billing for one WebviewActivity by wrapping a PurchasePlugin whose success and
 * failure callbacks, registered once in the constructor, do the follow-up work. Each public entry
 * point sets mode flags and asks the plugin which products are already owned.
 * callbackCheckPurchased then reads those flags and the action value stored in JsgChargeHelper to
 * decide whether to restore, resume, start a purchase, finish one, or just report back. Purchase
 * state (product id, action, response code, receipt, signature) lives in JsgChargeHelper and is
 * saved at each step. Flows end by calling PurchaseActionCallback or by showing an alert dialog.
 */
package com.renralia.joshige.tenka.service;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.renralia.joshige.common.adv.AdvHelper;
import com.renralia.joshige.common.purchase.PurchaseDao;
import com.renralia.joshige.common.purchase.PurchasePlugin;
import com.renralia.joshige.common.purchase.intreface.PurchaseActionCallback;
import com.renralia.joshige.common.purchase.intreface.PurchaseFailedCallback;
import com.renralia.joshige.common.purchase.intreface.PurchaseGetProductsCallback;
import com.renralia.joshige.common.purchase.intreface.PurchaseSuccessCallback;
import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.R;
import com.renralia.joshige.tenka.WebviewActivity;
import com.renralia.joshige.tenka.delegate.ItemInfoDelegate;
import com.renralia.joshige.tenka.delegate.TaskDelegate;
import com.renralia.joshige.tenka.task.CheckPurchasedAsyncTask;
import com.renralia.joshige.tenka.util.ItemInfo;
import com.renralia.joshige.tenka.util.JsgChargeHelper;
import com.renralia.joshige.tenka.util.JsgCommonHelper;
import com.renralia.joshige.tenka.util.JsgLogHelper;
import com.renralia.joshige.tenka.util.ResGetter;
import com.renralia.joshige.tenka.util.SettlementService;

import java.net.URLDecoder;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseService {

    private final WebviewActivity activity;
    private final JsgChargeHelper mJoshigeChargeIf;
    private final PurchaseActionCallback actionCallback;
    private final SettlementService settlementService;
    private final JsgLogHelper mJoshigeLogIf;

    private PurchasePlugin purchasePlugin;
    /**
     * Created lazily by showProgressDialog and set back to null only when a showing dialog is
     * cancelled, so a later flow may build a fresh one.
     */
    private ProgressDialog dialog;

    /**
     * Mode flags read by callbackCheckPurchased; mIsRestartIncompletePurchase is set only by
     * startService, so it stays in force for later checks until startService runs again with
     * false.
     */
    private boolean mIsRestartIncompletePurchase = false;
    private boolean mIsPurchase = false;
    private boolean mIsOnlyCheckPurchased = false;

    public PurchaseService(
            WebviewActivity activity,
            JsgChargeHelper joshigeChargeIf,
            PurchaseActionCallback actionCallback,
            SettlementService settlementService) {

        this.activity = activity;
        this.mJoshigeChargeIf = joshigeChargeIf;
        this.actionCallback = actionCallback;
        this.settlementService = settlementService;
        // Used only for the charge-start log in startBuyFlow.
        this.mJoshigeLogIf = new JsgLogHelper(activity, App.getEnvironmentHelper().getAppId(),
                App.getInstance().getString(R.string.advertisement_flag),
                App.getInstance().getString(R.string.advertisement_type));
        // Every flow method calls purchasePlugin, so it is created and initialised before the
        // constructor returns.
        initPurchasePlugin();
    }

    /**
     * Identity comparison: true only for the very same activity instance.
     */
    public boolean isFor(WebviewActivity screen) {
        return activity == screen;
    }

    /**
     * Checks the regular catalogue (product_id_* resources); if nothing is owned, restart mode
     * shows an alert and clears the pending flag instead of buying, otherwise the stored action
     * decides.
     */
    public void startService(boolean isRestartIncompletePurchase) {
        showProgressDialog();
        mIsPurchase = false;
        mIsRestartIncompletePurchase = isRestartIncompletePurchase;
        purchasePlugin.checkPurchased(getProductIds(), activity);
    }

    /**
     * Restore mode: owned results go to CheckPurchasedAsyncTask and nothing is bought; this mode
     * is tested before restart mode in the callback, so it wins when both are set.
     */
    public void checkPurchased(String productId) {
        showProgressDialog();
        mIsOnlyCheckPurchased = true;
        purchasePlugin.checkPurchased(productId, activity);
    }

    /**
     * Checks GPP and regular ids together and shows no progress dialog; mIsPurchase makes
     * callbackFinishPurchase raise incompleteSettlementing, which turns the next startBuyFlow into
     * a cancel.
     */
    public void startProductService() {
        mIsPurchase = true;
        purchasePlugin.checkPurchased(getAllProductIds(), activity);
    }

    /**
     * Rebuilds the purchase from the saved receipt and signature to get its item id;
     * callbackFinishPurchase handles success, while a JSONException from PurchaseDao ends the flow
     * without finishing anything.
     */
    public void finishPurchaseFlow() {
        try {
            PurchaseDao temp = new PurchaseDao(this.mJoshigeChargeIf.getPurchaseDate(), mJoshigeChargeIf.getSignatureData());
            String itemId = temp.getItemId();
            purchasePlugin.finishPurchase(itemId, true, activity);
        } catch (JSONException e) {
            cancelProgressDialog();
            actionCallback.callbackPurchaseResult();
        }
    }

    /**
     * The ids are sent as JSON array text; the delegate gets onError if the reply cannot be turned
     * into ItemInfo, and onLoaded otherwise.
     */
    public void getProducts(JSONArray productId, final ItemInfoDelegate delegate) {

        purchasePlugin.getProducts(productId.toString(), activity,
                new PurchaseGetProductsCallback() {
                    @Override
                    public void callbackGetProducts(JSONObject jsonObject) {
                        ItemInfo itemInfo;
                        try {
                            itemInfo = getItemData(jsonObject);
                        } catch (Exception e) {
                            delegate.onError();
                            return;
                        }
                        delegate.onLoaded(itemInfo);
                    }
                });
    }


    /**
     * Same as getProducts but for the regular catalogue only, with no GPP ids; when none are
     * configured the plugin receives "".
     */
    public void getAllProducts(final ItemInfoDelegate delegate) {

        purchasePlugin.getProducts(getProductIds(), activity,
                new PurchaseGetProductsCallback() {
                    @Override
                    public void callbackGetProducts(JSONObject jsonObject) {
                        ItemInfo itemInfo;
                        try {
                            itemInfo = getItemData(jsonObject);
                        } catch (Exception e) {
                            delegate.onError();
                            return;
                        }
                        delegate.onLoaded(itemInfo);
                    }
                });
    }

    private void initPurchasePlugin() {

        purchasePlugin = new PurchasePlugin(new PurchaseSuccessCallback() {

            @Override
            public void callbackCheckPurchased(
                    JSONObject purchasedItemInfo) {

                // A reply without "results", or one whose parsing throws, goes on to the mode
                // checks below as if nothing were owned.
                if (purchasedItemInfo.has("results")) {
                    try {
                        JSONObject purchasedItemIds = purchasedItemInfo.getJSONObject("results");
                        // The whole results object is handed over, and action 8 is stored only
                        // after the task has been started.
                        if (mIsOnlyCheckPurchased) {
                            executeOnlyCheckPurchasedTask(purchasedItemIds);
                            mJoshigeChargeIf.setAction(8);
                            return;
                        }

                        // The first owned non-subscription product ends the loop, so at most one
                        // item is handled per check.
                        Iterator<String> tempPurchaseIds = purchasedItemIds.keys();

                        while (tempPurchaseIds.hasNext()) {

                            String productId = tempPurchaseIds.next();
                            JSONObject tmpitemInfo = purchasedItemIds.getJSONObject(productId);

                            if (tmpitemInfo.getBoolean("purchased")) {
                                // The dialog is cancelled for any owned item, including a
                                // subscription that is skipped just below.
                                cancelProgressDialog();
                                String mSnsId = mJoshigeChargeIf.getSnsId();

                                //サブスクリプションの処理は任せる
                                if (isSubscriptionItem(productId)) {
                                    continue;
                                }

                                // The owned but unprocessed item is recorded as if a purchase had
                                // just succeeded (response code 0), so that it can be completed.
                                mJoshigeChargeIf.setProductId(productId);
                                // 未消費
                                mJoshigeChargeIf.setAction(2);
                                // 決済結果を保存
                                mJoshigeChargeIf.setResponseCode(0);
                                mJoshigeChargeIf.saveResponseData();

                                // レシートデータ、データのシグネチャを保存
                                mJoshigeChargeIf.setPurchaseDate(tmpitemInfo.getString("purchaseData"));
                                mJoshigeChargeIf.setSignatureData(tmpitemInfo.getString("dataSignature"));
                                mJoshigeChargeIf.saveData();
                                mJoshigeChargeIf.saveSiteResultData();

                                // Ids ending in ".rew" are reported straight to the caller; any
                                // other id goes back to the plugin's startPurchase with the stored
                                // SNS id.
                                if (isGppItem(productId)) {
                                    mIsPurchase = false;
                                    WebviewActivity.chargeErrorReponseCode = 0;
                                    actionCallback.callbackPurchaseResult();
                                } else {
                                    purchasePlugin.startPurchase(productId, mSnsId, activity);
                                }
                                return;
                            }
                        }
                    } catch (Exception e) {
                        // Do nothing
                    }
                }

                // Reached in restore mode only when the reply had no "results" or parsing threw,
                // since a parsed reply returns earlier.
                if (mIsOnlyCheckPurchased) {
                    mIsOnlyCheckPurchased = false;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelProgressDialog();
                            finishAfterShowDialogMessage("復元できる購入情報はありません");
                        }
                    });
                    return;
                }

                // Restart mode with nothing owned: the pending flag is cleared right away, while
                // the alert is posted to the UI thread.
                if (mIsRestartIncompletePurchase) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelProgressDialog();
                            finishAfterShowDialogMessage("中断された購入がありません");
                        }
                    });
                    // 未処理の課金がない場合は従来のAlertを表示してPending状態を初期化
                    mJoshigeChargeIf.saveIsPending(false);
                } else if (mJoshigeChargeIf.getAction() == 1 || mJoshigeChargeIf.getAction() == 6) {
                    // 課金要求をリクエストします。
                    startBuyFlow();
                } else if (mJoshigeChargeIf.getAction() == 4) {
                    // Action 4 finishes the purchase whose receipt was saved earlier.
                    finishPurchaseFlow();
                } else {
                    // Any other action value ends the flow without a plugin call.
                    cancelProgressDialog();
                    actionCallback.callbackPurchaseResult();
                }
            }

            @Override
            public void callbackPurchased(JSONObject productId) {
                try {
                    // A missing productId, purchaseData, dataSignature or restore key throws, and
                    // the catch then skips every later step, including the result callback.
                    mJoshigeChargeIf.setResponseCode(0);
                    mJoshigeChargeIf.saveResponseData();
                    WebviewActivity.chargeErrorReponseCode = 0;
                    // Ids containing "subscribe" are stored with action 7, all others with 2.
                    if (isSubscriptionItem(productId.getString("productId"))) {
                        mJoshigeChargeIf.setAction(7);
                    } else {
                        mJoshigeChargeIf.setAction(2);
                    }
                    mJoshigeChargeIf.setPurchaseDate(productId.getString("purchaseData")); //レシート
                    mJoshigeChargeIf.setSignatureData(productId.getString("dataSignature"));
                    mJoshigeChargeIf.setRestore(productId.getBoolean("restore")); //復元可能な商品かどうか
                    mJoshigeChargeIf.saveData();
                    mJoshigeChargeIf.saveSiteResultData();
                    // Clears the pending state that error code 60 sets in callbackFailed.
                    mJoshigeChargeIf.saveIsPending(false);

                    actionCallback.callbackPurchaseResult();
                } catch (Exception ignore) {
                    // Do nothing
                }
            }

            @Override
            public void callbackFinishPurchase() {
                try {
                    cancelProgressDialog();
                    // Order and item ids come from the receipt saved before finishPurchase was
                    // called.
                    final PurchaseDao purchase = new PurchaseDao(mJoshigeChargeIf.getPurchaseDate(), mJoshigeChargeIf.getSignatureData());
                    final String orderId = purchase.getOrderId();
                    final JSONArray requestId = new JSONArray();
                    requestId.put(purchase.getItemId());
                    // GPPアイテム以外
                    if (!isGppItem(mJoshigeChargeIf.getProductId())) {
                        // アイテム情報の取得
                        getProducts(requestId, new ItemInfoDelegate() {

                            @Override
                            public void onLoaded(ItemInfo itemInfo) {
                                // 課金情報を登録する
                                try {
                                    // requestId holds only the item id put above, so get(0) is
                                    // that id; the catch path registers the same id read from the
                                    // purchase.
                                    new AdvHelper(requestId.get(0).toString(), itemInfo).registerPurchase(orderId);
                                } catch (JSONException e) {
                                    // 課金情報を登録する
                                    new AdvHelper(purchase.getItemId(), itemInfo).registerPurchase(orderId);
                                }
                            }

                            @Override
                            public void onError() {
                                try {
                                    // The lookup failed, so the purchase is registered with an
                                    // empty ItemInfo.
                                    new AdvHelper(requestId.get(0).toString(), new ItemInfo()).registerPurchase(orderId);
                                } catch (JSONException e) {
                                    new AdvHelper(purchase.getItemId(), new ItemInfo()).registerPurchase(orderId);
                                }
                            }
                        });
                    } else {
                        // GPP items skip the lookup and use the stored product id rather than the
                        // receipt's item id.
                        new AdvHelper(mJoshigeChargeIf.getProductId(), new ItemInfo()).registerPurchase(orderId);
                    }
                } catch (Exception e) {
                    // Do nothing
                }
                // Set only when the flow began in startProductService; the raised static flag
                // makes the next startBuyFlow cancel instead of buying.
                if (mIsPurchase) {
                    WebviewActivity.incompleteSettlementing = true;
                    mIsPurchase = false;
                }

                // 決済完了時
                mJoshigeChargeIf.setAction(5);
                // The state update runs even when registration above threw, because that exception
                // is caught first.
                mJoshigeChargeIf.saveData();
                mJoshigeChargeIf.saveSiteResultData();
                actionCallback.callbackPurchaseResult();
            }

        }, new PurchaseFailedCallback() {
            @Override
            public void callbackFailed(JSONObject mJSONArray) {
                cancelProgressDialog();
                // The default of 1 means a reply without a readable errorCode is still recorded as
                // a non-zero failure.
                int errorCode = 1;
                try {
                    errorCode = mJSONArray.getInt("errorCode");
                    // エラーコード60の場合はPending状態として保存する。
                    if (errorCode == 60) {
                        mJoshigeChargeIf.saveIsPending(true);
                    }
                } catch (Exception ignore) {
                    // Do nothing
                }

                mJoshigeChargeIf.setResponseCode(errorCode);
                mJoshigeChargeIf.saveResponseData();
                // The static copy is reset to 0 by the success paths.
                WebviewActivity.chargeErrorReponseCode = errorCode;

                // Action 6 becomes 7 and any other value becomes 2; the receipt and signature are
                // blanked so later reads see none from an earlier purchase.
                if (6 == mJoshigeChargeIf.getAction()) {
                    mJoshigeChargeIf.setAction(7);
                } else {
                    mJoshigeChargeIf.setAction(2);
                }
                mJoshigeChargeIf.setPurchaseDate("");
                mJoshigeChargeIf.setSignatureData("");
                mJoshigeChargeIf.saveData();
                mJoshigeChargeIf.saveSiteResultData();
                actionCallback.callbackPurchaseResult();
            }

        });
        purchasePlugin.initPurchase(false, activity);
    }

    private void startBuyFlow() {

        // Raised by callbackFinishPurchase after startProductService; the flag is consumed here,
        // the request URL and action 0 are saved, and the caller is told the incomplete settlement
        // was cancelled.
        if (WebviewActivity.incompleteSettlementing) {

            WebviewActivity.incompleteSettlementing = false;

            mJoshigeChargeIf.saveRequestUrl("");
            mJoshigeChargeIf.setAction(0);
            mJoshigeChargeIf.saveData();
            mJoshigeChargeIf.saveSiteResultData();

            actionCallback.callbackCanceledIncompleteSettlement();
            return;
        }

        WebviewActivity.retryMessage = true;
        // Action 6 takes the product and SNS ids from SettlementService; other actions log a
        // charge start and use the ids stored in the charge helper.
        if (mJoshigeChargeIf.getAction() == 6) {
            purchasePlugin.startPurchase(settlementService.getProductId(), settlementService.getSnsId(), activity);
        } else {
            // ログ保存
            mJoshigeLogIf.ChargeStartHistory();
            purchasePlugin.startPurchase(mJoshigeChargeIf.getProductId(), mJoshigeChargeIf.getSnsId(), activity);
        }
    }

    /**
     * Reads product_id_1 through product_id_N, where N is the product_quantity resource; N = 2
     * gives a two-element array in that order, while N of 0 or less gives "" rather than "[]".
     */
    private String getProductIds() {
        JSONArray productIdArray = new JSONArray();
        for (int i = 1; i <= ResGetter.getInteger("product_quantity"); i++) {
            productIdArray.put(ResGetter.getStr("product_id_" + String.valueOf(i)));
        }

        if (productIdArray.length() == 0) {
            return "";
        } else {
            return productIdArray.toString();
        }
    }

    private String getGppProductIds() {
        JSONArray productIdArray = new JSONArray();
        for (int i = 1; i <= ResGetter.getInteger("product_gpp_quantity"); i++) {
            productIdArray.put(ResGetter.getStr("product_gpp_id_" + String.valueOf(i)));
        }

        if (productIdArray.length() == 0) {
            return "";
        } else {
            return productIdArray.toString();
        }
    }

    /**
     * GPP ids come first and regular ids follow; an empty result is "" just as in getProductIds.
     */
    private String getAllProductIds() {
        JSONArray productIdArray = new JSONArray();
        for (int i = 1; i <= ResGetter.getInteger("product_gpp_quantity"); i++) {
            productIdArray.put(ResGetter.getStr("product_gpp_id_" + String.valueOf(i)));
        }
        for (int i = 1; i <= ResGetter.getInteger("product_quantity"); i++) {
            productIdArray.put(ResGetter.getStr("product_id_" + String.valueOf(i)));
        }

        if (productIdArray.length() == 0) {
            return "";
        } else {
            return productIdArray.toString();
        }
    }

    /**
     * The OK button has no listener, so it only dismisses the non-cancelable alert.
     */
    private void finishAfterShowDialogMessage(String resultMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(resultMsg);
        builder.setPositiveButton("OK", null);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Each entry of the reply's "products" object is copied into ItemInfo under its product id;
     * entries that are not JSON objects are skipped, while a missing "products" key throws to the
     * caller.
     */
    private ItemInfo getItemData(JSONObject arr) throws Exception {

        JSONObject items = arr.getJSONObject("products");
        Iterator tempPurchaseIds = items.keys();

        ItemInfo itemInfoObj = new ItemInfo();

        while (tempPurchaseIds.hasNext()) {
            String productId = (String) tempPurchaseIds.next();

            try {
                itemInfoObj.put(productId, items.getJSONObject(productId));
            } catch (JSONException e) {
                continue;
            }
        }
        return itemInfoObj;
    }

    /**
     * A dialog already held is reused, so repeated calls show the same spinner.
     */
    private void showProgressDialog() {
        if (dialog == null) {
            dialog = new ProgressDialog(activity);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage("処理中・・・");
        }

        dialog.show();
    }

    /**
     * Only a showing dialog is cancelled and dropped; one that was created but is hidden is kept
     * for reuse.
     */
    public void cancelProgressDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
            dialog = null;
        }
    }

    /**
     * Suffix test: "x.rew" counts and "x.rew2" does not; a null id throws NullPointerException.
     */
    public static boolean isGppItem(String productId) {
        return productId.endsWith(".rew");
    }

    /**
     * Returns the name resource at the same index as the matching product_gpp_id_ entry, or ""
     * when none matches.
     */
    public String getGppItemName(String productId) {
        for (int i = 1; i <= ResGetter.getInteger("product_gpp_quantity"); i++) {
            if (productId.equals(ResGetter.getStr("product_gpp_id_" + String.valueOf(i)))) {
                return ResGetter.getStr("product_gpp_name_" + String.valueOf(i));
            }
        }
        return "";
    }

    /**
     * Case-sensitive substring test, so "monthly_subscribe_a" counts as a subscription.
     */
    public static boolean isSubscriptionItem(String productId) {
        return productId.contains("subscribe");
    }

    /**
     * On completion the restore flag, request URL and action (reset to 0) are cleared, and the
     * task result's "call_back" parameter picks between loading a page and showing the completion
     * alert.
     */
    private void executeOnlyCheckPurchasedTask(JSONObject purchasedItemIds) {
        CheckPurchasedAsyncTask task = new CheckPurchasedAsyncTask(mJoshigeChargeIf, purchasedItemIds);
        task.execute(new TaskDelegate<String>() {
            @Override
            public void onCompleted(String result) {
                //復元終了後に復元完了のメッセージを出す。　
                mIsOnlyCheckPurchased = false;
                mJoshigeChargeIf.saveRequestUrl("");
                mJoshigeChargeIf.setAction(0);
                JsgCommonHelper jsgCommonHelper = new JsgCommonHelper(activity);
                final String callbackUrl = jsgCommonHelper.get_json_parameter(result, "call_back");

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelProgressDialog();
                        try {
                            boolean doesRisePopup = true;
                            if (!StringUtils.isEmpty(callbackUrl)) {
                                // A non-empty callback is URL-decoded as UTF-8 and loaded in the
                                // web view instead of the alert.
                                String targetUrl = URLDecoder.decode(callbackUrl, "UTF-8");
                                activity.loadUrl(targetUrl);
                                doesRisePopup = false;
                            }
                            // If decoding or loading throws, this return is skipped and the
                            // completion alert below is shown.
                            if (!doesRisePopup) return;
                        } catch (Exception e) {
                            // Do nothing
                        }
                        finishAfterShowDialogMessage("課金情報のチェックが完了しました");
                    }
                });
            }
        });
    }
}
