/*
 * Reads the item and order ids out of a store purchase's JSON text once, at construction.
 */
package com.renralia.joshige.common.purchase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's purchase data: item id and order id.
 */
public class PurchaseDao {
    private final String itemId;
    private final String orderId;

    /**
     * Text that is not a JSON object makes the constructor throw JSONException; a missing key
     * gives an empty string through optString.
     */
    public PurchaseDao(String purchaseData, String signature) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        this.itemId = json.optString("productId");
        this.orderId = json.optString("orderId");
    }

    public String getItemId() {
        return itemId;
    }

    public String getOrderId() {
        return orderId;
    }
}
