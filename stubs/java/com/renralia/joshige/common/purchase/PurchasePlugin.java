package com.renralia.joshige.common.purchase;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.renralia.joshige.common.purchase.intreface.PurchaseFailedCallback;
import com.renralia.joshige.common.purchase.intreface.PurchaseGetProductsCallback;
import com.renralia.joshige.common.purchase.intreface.PurchaseSuccessCallback;

import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the store billing library (the store cannot be reached here). It keeps the store's
 * side in memory: the purchases that are owned and not yet consumed. It answers unpaid: a purchase
 * attempt fails with {@link #ERROR_BILLING_UNAVAILABLE}, so nothing is ever purchased, and products
 * come back without store details. Only a test's own call to {@link #answerPurchasesForTest(int)}
 * changes how a purchase attempt is answered. Every answer arrives later on the main thread, as a
 * store's does.
 *
 * Answers (the JSON that PurchaseService reads):
 * checkPurchased: {"results": {id: {"purchased": true, "purchaseData", "dataSignature"}}} for the
 * owned ones of the ids asked, and {} when none is owned;
 * startPurchase: callbackPurchased {"productId", "purchaseData", "dataSignature", "restore"} or
 * callbackFailed {"errorCode"}; finishPurchase: callbackFinishPurchase;
 * getProducts: {"products": {}}.
 */
public class PurchasePlugin {
    public static final int RESPONSE_OK = 0;
    public static final int ERROR_BILLING_UNAVAILABLE = 3;
    public static final int ERROR_ITEM_NOT_OWNED = 8;

    private static int purchaseAnswer = ERROR_BILLING_UNAVAILABLE;
    // productId -> {purchaseData, dataSignature}: the store's records outlive one plugin
    private static final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
    private static int orderCount = 0;

    private final PurchaseSuccessCallback successCallback;
    private final PurchaseFailedCallback failedCallback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public PurchasePlugin(PurchaseSuccessCallback successCallback, PurchaseFailedCallback failedCallback) {
        this.successCallback = successCallback;
        this.failedCallback = failedCallback;
    }

    /**
     * For tests only: how purchase attempts are answered from now on. RESPONSE_OK makes them
     * succeed (paid); any other value is the error code they fail with.
     */
    public static void answerPurchasesForTest(int responseCode) {
        purchaseAnswer = responseCode;
    }

    public void initPurchase(boolean debug, Activity activity) {
        // no store connection to set up
    }

    public void checkPurchased(String productIdsJson, Activity activity) {
        final JSONObject answer = new JSONObject();
        try {
            JSONObject results = new JSONObject();
            JSONArray ids = new JSONArray(productIdsJson);
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.getString(i);
                if (owned.containsKey(id)) {
                    results.put(id, new JSONObject().put("purchased", true)
                            .put("purchaseData", owned.get(id).getString("purchaseData"))
                            .put("dataSignature", owned.get(id).getString("dataSignature")));
                }
            }
            // nothing purchased: no results
            if (results.length() > 0) {
                answer.put("results", results);
            }
        } catch (JSONException e) {
            // no product list: no results
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                successCallback.callbackCheckPurchased(answer);
            }
        });
    }

    public void startPurchase(final String productId, String snsId, Activity activity) {
        final JSONObject answer = new JSONObject();
        try {
            if (owned.containsKey(productId)) {
                // an owned purchase is delivered again
                answer.put("productId", productId);
                answer.put("purchaseData", owned.get(productId).getString("purchaseData"));
                answer.put("dataSignature", owned.get(productId).getString("dataSignature"));
                answer.put("restore", true);
            } else if (purchaseAnswer == RESPONSE_OK) {
                JSONObject purchase = new JSONObject();
                purchase.put("orderId", "STANDIN." + (++orderCount));
                purchase.put("packageName", activity.getPackageName());
                purchase.put("productId", productId);
                purchase.put("purchaseTime", System.currentTimeMillis());
                purchase.put("purchaseState", 0);
                purchase.put("developerPayload", snsId);
                String purchaseData = purchase.toString();
                String signature = Base64.encodeToString(
                        MessageDigest.getInstance("SHA-256").digest(purchaseData.getBytes("UTF-8")), Base64.NO_WRAP);
                owned.put(productId, new JSONObject().put("purchaseData", purchaseData).put("dataSignature", signature));
                answer.put("productId", productId);
                answer.put("purchaseData", purchaseData);
                answer.put("dataSignature", signature);
                answer.put("restore", false);
            } else {
                answer.put("errorCode", purchaseAnswer);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (answer.has("errorCode")) {
                    failedCallback.callbackFailed(answer);
                } else {
                    successCallback.callbackPurchased(answer);
                }
            }
        });
    }

    public void finishPurchase(String itemId, boolean consume, Activity activity) {
        final boolean wasOwned = owned.containsKey(itemId);
        if (consume) {
            owned.remove(itemId);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (wasOwned) {
                    successCallback.callbackFinishPurchase();
                } else {
                    JSONObject error = new JSONObject();
                    try {
                        error.put("errorCode", ERROR_ITEM_NOT_OWNED);
                    } catch (JSONException e) {
                    }
                    failedCallback.callbackFailed(error);
                }
            }
        });
    }

    public void getProducts(String productIdsJson, Activity activity, final PurchaseGetProductsCallback callback) {
        final JSONObject answer = new JSONObject();
        try {
            // no store, so no product has store details (title, price)
            answer.put("products", new JSONObject());
        } catch (JSONException e) {
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.callbackGetProducts(answer);
            }
        });
    }
}
