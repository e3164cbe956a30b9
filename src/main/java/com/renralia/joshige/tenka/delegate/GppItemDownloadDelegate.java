/*
 * One callback for the delivered-item dialog's OK press.
 */
package com.renralia.joshige.tenka.delegate;

/**
 * Called when the user closes the dialog that tells of a delivered item.
 */
public interface GppItemDownloadDelegate {
    void onCompleted();
}
