/*
 * Callbacks for a purchase ending in a result or a cancelled incomplete settlement.
 */
package com.renralia.joshige.common.purchase.intreface;

/**
 * A purchase step's callback.
 */
public interface PurchaseActionCallback {
    void callbackPurchaseResult();

    void callbackCanceledIncompleteSettlement();
}
