package com.renralia.joshige.tenka.service;

import android.app.Activity;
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

    protected void executeTaskAfterServiceCheck() {
        executeTask();
    }

    protected void failedRecovery() {
    }
}
