/*
 * Names the two HTTP methods a BaseHttpRequest can use, each holding the exact method string
 * returned by getMethodName.
 */
package com.renralia.joshige.tenka.task;

/**
 * The HTTP method of a BaseHttpRequest.
 */
public enum RequestMethod {
    GET("GET"),
    POST("POST");

    private final String methodName;

    RequestMethod(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }
}
