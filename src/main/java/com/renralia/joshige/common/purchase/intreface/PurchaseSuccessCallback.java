/*
 * Receives purchase progress as JSON: an item found already purchased, an item just bought, and
 * the end of the purchase.
 */
package com.renralia.joshige.common.purchase.intreface;

import org.json.JSONObject;

/**
 * A purchase step's callback.
 */
public interface PurchaseSuccessCallback {
    void callbackCheckPurchased(JSONObject purchasedItemInfo);

    void callbackPurchased(JSONObject purchasedItemInfo);

    void callbackFinishPurchase();
}
