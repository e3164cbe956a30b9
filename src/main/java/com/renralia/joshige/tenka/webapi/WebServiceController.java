package com.renralia.joshige.tenka.webapi;

/**
 * Runs one web API service.
 */
public class WebServiceController {
    private final BaseService service;

    public WebServiceController(BaseService service) {
        this.service = service;
    }

    public void run() {
        service.run();
    }
}
