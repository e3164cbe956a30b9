/*
 * A typed callback handing over a task's result of type T.
 */
package com.renralia.joshige.tenka.delegate;

/**
 * Receives the result of a background task on the UI thread.
 */
public interface TaskDelegate<T> {
    void onCompleted(T result);
}
