/*
 * One callback for the session-expired dialog's OK press.
 */
package com.renralia.joshige.tenka.delegate;

/**
 * Called when the user confirms the session-expired dialog.
 */
public interface OverSessionDialogDelegate {
    void onClickPositiveButton();
}
