/*
 * Starts the account-transfer path: execute defers to the base class's
 * executeTaskAfterServiceCheck, and executeTask opens WebviewActivity and finishes the current
 * activity so it leaves the back stack.
 */
package com.renralia.joshige.tenka.service;

import android.app.Activity;
import android.content.Intent;

import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.WebviewActivity;
import com.renralia.joshige.tenka.util.JsgCommonHelper;

public class TransferStartService extends BaseJsgStartService {

    public TransferStartService(Activity activity) {
        this.context = activity;
        mJoshigeCommonIf = new JsgCommonHelper(App.getInstance());
    }

    @Override
    public void execute() {
        executeTaskAfterServiceCheck();
    }

    @Override
    public void executeTask() {
        Intent intent = new Intent(context, WebviewActivity.class);
        context.startActivity(intent);
        context.finish();
    }
}
