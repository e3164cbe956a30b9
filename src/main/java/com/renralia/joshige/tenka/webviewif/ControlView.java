/*
 * Declares how other classes show or hide the screen's lock view and its footer.
 */
package com.renralia.joshige.tenka.webviewif;

/**
 * What the web screen lets others do with its views.
 */
public interface ControlView {
    void hideLockView();

    void showLockView();

    void setFooterVisibility(boolean flag);
}
