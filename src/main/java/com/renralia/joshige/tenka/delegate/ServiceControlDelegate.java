/*
 * One callback receiving the web API dto once its service ends.
 */
package com.renralia.joshige.tenka.delegate;

import com.renralia.joshige.tenka.webapi.WebDTO;

/**
 * Receives a web API call's dto once its service has finished, successfully or not.
 */
public interface ServiceControlDelegate {
    void onCompleted(WebDTO dto);
}
