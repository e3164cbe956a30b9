/*
 * Receives the error details, as JSON, of a purchase step that failed.
 */
package com.renralia.joshige.common.purchase.intreface;

import org.json.JSONObject;

/**
 * A purchase step's callback.
 */
public interface PurchaseFailedCallback {
    void callbackFailed(JSONObject errorInfo);
}
