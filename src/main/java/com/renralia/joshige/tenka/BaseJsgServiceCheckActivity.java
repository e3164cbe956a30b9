/*
 * Adds the JsgServiceCheck service check to every resume while the screen is unlocked. It passes
 * the UA and SNS id from the shared helper, then calls the onResumeAfterJsgServiceCheck hook once
 * the check reports completion. On restart it first dismisses any check dialog that is still open;
 * if the screen is unlocked, it calls onceForceCheck before onResume runs the regular check.
 */
package com.renralia.joshige.tenka;

import android.app.KeyguardManager;
import android.os.PowerManager;

import com.renralia.joshige.common.servicecheck.JsgServiceCheck;

public class BaseJsgServiceCheckActivity extends BaseActivity {

    @Override
    protected void onRestart() {
        super.onRestart();

        // The dismissal happens before the lock test, so a stale dialog closes even when the
        // screen is locked.
        App.getJsgServiceCheck().dismissDialog();

        if(isScreenLocked()) {
            return;
        }

        App.getJsgServiceCheck().onceForceCheck();

    }

    @Override
    protected void onResume() {
        super.onResume();

        if(isScreenLocked()) {
            return;
        }

        App.getJsgServiceCheck().serviceCheck(this, mJoshigeCommonIf.getUA(), mJoshigeCommonIf.getAppSnsId(), new JsgServiceCheck.CompleteCheckInterface() {
            @Override
            public void onCompleteCheck() {
                onResumeAfterJsgServiceCheck();
            }
        });
    }

    /**
     * サービスチェック処理を終えた後のResume処理。子クラスでOverrideするためにprotectedにしている。
     */
    protected void onResumeAfterJsgServiceCheck()
    {

    }

    protected boolean isScreenLocked(){
        PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
        KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);

        // The screen counts as locked when it is off or when the keyguard restricts input; in
        // either case, both callers skip the check.
        return !pm.isScreenOn() || km.inKeyguardRestrictedInputMode();

    }
}
