/*
 * A callback carrying a screen's start service result of type T.
 */
package com.renralia.joshige.tenka.delegate;

/**
 * Receives the result of a screen's start service.
 */
public interface ActivityServiceDelegate<T> {
    void onCompleted(T result);
}
