package com.renralia.joshige.tenka.task;

import com.renralia.joshige.tenka.delegate.TaskDelegate;

/**
 * Fetches a text file from the server.
 */
public class LoadFileTask {
    public void execute(String path, TaskDelegate<String> delegate) {
        delegate.onCompleted("");
    }
}
