package com.renralia.joshige.common.purchase;

import android.app.Activity;

import com.renralia.joshige.common.purchase.intreface.PurchaseFailedCallback;
import com.renralia.joshige.common.purchase.intreface.PurchaseGetProductsCallback;
import com.renralia.joshige.common.purchase.intreface.PurchaseSuccessCallback;

/**
 * STAND-IN for the store billing library. It answers unpaid: nothing is purchased and a purchase
 * attempt fails.
 */
public class PurchasePlugin {
    private final PurchaseSuccessCallback successCallback;
    private final PurchaseFailedCallback failedCallback;

    public PurchasePlugin(PurchaseSuccessCallback successCallback, PurchaseFailedCallback failedCallback) {
        this.successCallback = successCallback;
        this.failedCallback = failedCallback;
    }

    public void initPurchase(boolean debug, Activity activity) {
    }

    public void checkPurchased(String productIdsJson, Activity activity) {
    }

    public void startPurchase(String productId, String snsId, Activity activity) {
    }

    public void finishPurchase(String itemId, boolean consume, Activity activity) {
    }

    public void getProducts(String productIdsJson, Activity activity, PurchaseGetProductsCallback callback) {
    }
}
