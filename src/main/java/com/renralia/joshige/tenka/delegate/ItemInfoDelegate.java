/*
 * Gets product details on success, or onError with no details on failure.
 */
package com.renralia.joshige.tenka.delegate;

import com.renralia.joshige.tenka.util.ItemInfo;

/**
 * Receives the store's product details, or an error.
 */
public interface ItemInfoDelegate {
    void onLoaded(ItemInfo itemInfo);

    void onError();
}
