/*
 * Ties one BaseService instance to the WebView that receives its answer. The constructor builds
 * the service reflectively, passing the dto and the controller itself as its delegate. run starts
 * the service, and the service's onCompleted call hands the finished dto to WebDTO.call with this
 * WebView.
 */
package com.renralia.joshige.tenka.webapi;

import android.webkit.WebView;

import com.renralia.joshige.tenka.delegate.ServiceControlDelegate;

import java.lang.reflect.InvocationTargetException;

/**
 * Runs one web API service and hands its finished dto back to the page.
 */
public class WebServiceController implements ServiceControlDelegate {
    private final WebView webView;
    private final BaseService service;

    /**
     * Builds the service; its constructor's exception (e.g. a missing required parameter) is
     * thrown as is.
     */
    public WebServiceController(Class<? extends BaseService> serviceClass, WebDTO dto, WebView webView) throws Exception {
        this.webView = webView;
        try {
            // Every service class needs a public (WebDTO, ServiceControlDelegate) constructor.
            // Without one, getConstructor throws NoSuchMethodException, which reaches the caller
            // unwrapped.
            this.service = serviceClass.getConstructor(WebDTO.class, ServiceControlDelegate.class).newInstance(dto, this);
        } catch (InvocationTargetException e) {
            // Only an Exception cause is unwrapped. When the constructor fails with an Error, the
            // InvocationTargetException itself is rethrown.
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw e;
        }
    }

    public void run() {
        service.run();
    }

    @Override
    public void onCompleted(WebDTO dto) {
        dto.call(webView);
    }
}
