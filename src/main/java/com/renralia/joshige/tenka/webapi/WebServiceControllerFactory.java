package com.renralia.joshige.tenka.webapi;

import android.net.Uri;
import android.webkit.WebView;

/**
 * Makes the controller for a URL that names a web API service.
 */
public class WebServiceControllerFactory {
    private final Uri uri;

    public WebServiceControllerFactory(Uri uri) {
        this.uri = uri;
    }

    public WebServiceController createFromAppCall(WebView webView) throws Exception {
        return null;
    }

    public WebServiceController createFromNativeApp(WebView webView) throws Exception {
        return null;
    }
}
