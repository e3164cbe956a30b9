/*
 * Declares the navigation operations a web screen offers others: loading, posting, reloading,
 * going back and clearing its WebView.
 */
package com.renralia.joshige.tenka.webviewif;

/**
 * What the web screen lets others do with its pages.
 */
public interface ControlUrl {
    void loadUrl(String url);

    void reload();

    void postUrl(String url, byte[] postData);

    void clearWebView();

    boolean isWebViewCleared();

    void back();
}
