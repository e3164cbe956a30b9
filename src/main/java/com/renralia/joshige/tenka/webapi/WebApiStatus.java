/*
 * Pairs each answer status with the number WebDTO.call writes as "status" in the page callback: 0
 * for success, 1 for a parameter error.
 */
package com.renralia.joshige.tenka.webapi;

/**
 * The status a web API call reports to the page.
 */
public enum WebApiStatus {
    SUCCESS(0),
    PARAM_ERROR(1);

    private final int code;

    WebApiStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
