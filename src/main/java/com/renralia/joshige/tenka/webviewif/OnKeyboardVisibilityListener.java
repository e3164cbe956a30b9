/*
 * Single callback that receives the keyboard's new visibility, true when it is shown.
 */
package com.renralia.joshige.tenka.webviewif;

/**
 * Told when the soft keyboard shows or hides.
 */
public interface OnKeyboardVisibilityListener {
    void onKeyboardVisibilityChanged(boolean visible);
}
