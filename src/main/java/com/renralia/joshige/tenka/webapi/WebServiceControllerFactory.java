/*
 * Both public entry points go through create and differ only in the caller they serve. create
 * resolves the service class from the URL host by reflection, parses the params query into a new
 * WebDTO and marks it successful. It then passes the class, dto and WebView to the
 * WebServiceController constructor, which builds the service.
 */
package com.renralia.joshige.tenka.webapi;

import android.net.Uri;
import android.webkit.WebView;
import org.json.JSONObject;

/**
 * Makes the controller for a URL that names a web API service:
 * tenka-api://NAME?params=URL-ENCODED-JSON-OBJECT&amp;callback=JS-FUNCTION-NAME
 * where NAME is a service class of this package without "Service"; another NAME throws. A URL of
 * another scheme gives null.
 */
public class WebServiceControllerFactory {
    private static final String SCHEME = "tenka-api";

    private final Uri uri;

    public WebServiceControllerFactory(Uri uri) {
        this.uri = uri;
    }

    /**
     * The page's call (connectWebService) or a navigation to the URL.
     */
    public WebServiceController createFromAppCall(WebView webView) throws Exception {
        return create(webView);
    }

    /**
     * A page start at the URL (e.g. one the app loaded itself); the same form and answer.
     */
    public WebServiceController createFromNativeApp(WebView webView) throws Exception {
        return create(webView);
    }

    private WebServiceController create(WebView webView) throws Exception {
        // A null URI or any other scheme yields null rather than an exception, so callers can
        // treat the URL as an ordinary page.
        if (uri == null || !SCHEME.equals(uri.getScheme())) {
            return null;
        }
        // a name that is no service throws, as a bad call does, so that the URL is not loaded
        Class<?> serviceClass = Class.forName(getClass().getPackage().getName() + "." + uri.getHost() + "Service");
        // A class that exists here but is not a BaseService throws ClassNotFoundException carrying
        // the host, just like an unknown name.
        if (!BaseService.class.isAssignableFrom(serviceClass)) {
            throw new ClassNotFoundException(uri.getHost());
        }
        String params = uri.getQueryParameter("params");
        // A missing or empty params gives an empty object; any other text must parse as a JSON
        // object, or the JSONException reaches the caller. A missing callback leaves apiName null,
        // so WebDTO.call answers nobody.
        WebDTO dto = new WebDTO(uri.getQueryParameter("callback"),
                params == null || params.length() == 0 ? new JSONObject() : new JSONObject(params));
        // A service's answer starts as a success; onError replaces the status.
        dto.setStatus(WebApiStatus.SUCCESS);
        return new WebServiceController(serviceClass.asSubclass(BaseService.class), dto, webView);
    }
}
