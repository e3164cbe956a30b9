/*
 * Base of the game-start services. A subclass constructor must set context and mJoshigeCommonIf,
 * and executeTask does the work. execute runs executeTask at once, while
 * executeTaskAfterServiceCheck runs it only from the platform check's completion callback.
 */
package com.renralia.joshige.tenka.service;

import android.app.Activity;

import com.renralia.joshige.common.servicecheck.JsgServiceCheck;
import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.util.JsgCommonHelper;

/**
 * A start of the game from the non-member screen.
 */
public abstract class BaseJsgStartService {
    protected Activity context;
    protected JsgCommonHelper mJoshigeCommonIf;

    public void execute() {
        executeTask();
    }

    public abstract void executeTask();

    /**
     * Asks the platform whether the service is available; executeTask runs only when it is.
     */
    protected void executeTaskAfterServiceCheck() {
        // Reads the user agent and the app's sns id from the helper, so the subclass must have set
        // mJoshigeCommonIf before this call.
        App.getJsgServiceCheck().serviceCheck(context, mJoshigeCommonIf.getUA(), mJoshigeCommonIf.getAppSnsId(), new JsgServiceCheck.CompleteCheckInterface() {
            @Override
            public void onCompleteCheck() {
                executeTask();
            }
        });
    }

    /**
     * Runs when a data recovery did not succeed.
     */
    protected void failedRecovery() {
    }
}
