package com.renralia.joshige.tenka.task;

import android.os.AsyncTask;

/**
 * Runs an AsyncTask.
 */
public class TaskExecutor {
    @SafeVarargs
    public static <Params, Progress, Result> void execute(AsyncTask<Params, Progress, Result> task, Params... params) {
        task.execute(params);
    }
}
