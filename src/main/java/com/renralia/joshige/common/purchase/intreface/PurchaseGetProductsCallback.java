/*
 * Receives the store's product list as one JSON object.
 */
package com.renralia.joshige.common.purchase.intreface;

import org.json.JSONObject;

/**
 * A purchase step's callback.
 */
public interface PurchaseGetProductsCallback {
    void callbackGetProducts(JSONObject products);
}
