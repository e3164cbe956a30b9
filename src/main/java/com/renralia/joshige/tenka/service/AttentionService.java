/*
 * Runs AppVersionCheckTask and passes its result map unchanged to the caller's delegate, from the
 * task's own completion callback.
 */
package com.renralia.joshige.tenka.service;

import com.renralia.joshige.tenka.delegate.ActivityServiceDelegate;
import com.renralia.joshige.tenka.delegate.TaskDelegate;
import com.renralia.joshige.tenka.task.AppVersionCheckTask;

import java.util.HashMap;

/**
 * Asks the server for the latest version of the app. The delegate gets "version" and "updateType".
 */
public class AttentionService {
    public void execute(final ActivityServiceDelegate<HashMap<String, Integer>> delegate) {
        new AppVersionCheckTask().execute(new TaskDelegate<HashMap<String, Integer>>() {
            @Override
            public void onCompleted(HashMap<String, Integer> result) {
                delegate.onCompleted(result);
            }
        });
    }
}
