/*
 * Starts any AsyncTask on AsyncTask.THREAD_POOL_EXECUTOR instead of the default serial executor,
 * so tasks started through it can run at the same time.
 */
package com.renralia.joshige.tenka.task;

import android.os.AsyncTask;

/**
 * Runs an AsyncTask on the thread pool, so one long task does not hold up the others.
 */
public class TaskExecutor {
    @SafeVarargs
    public static <Params, Progress, Result> void execute(AsyncTask<Params, Progress, Result> task, Params... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
