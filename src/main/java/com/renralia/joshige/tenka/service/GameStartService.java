/*
 * Requests the app-start data with the app id and cookie, then parses sns_id and call_back from
 * the answer on the UI thread. It saves the callback URL, sets the sns id and a start time on the
 * helper, and saves the helper's data. It then registers the install ad event when
 * advertisement_flag is "0" and replaces the current activity with WebviewActivity. Any exception
 * on that path shows the nonmember connection error instead.
 */
package com.renralia.joshige.tenka.service;

import android.app.Activity;
import android.content.Intent;

import com.renralia.joshige.common.adv.AdvHelper;
import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.NonmemberActivity;
import com.renralia.joshige.tenka.R;
import com.renralia.joshige.tenka.WebviewActivity;
import com.renralia.joshige.tenka.dialog.alert.NonmemberConnectionErrorDialog;
import com.renralia.joshige.tenka.task.BaseHttpRequest;
import com.renralia.joshige.tenka.task.BaseHttpRequestTask;
import com.renralia.joshige.tenka.task.HttpRequestUrlType;
import com.renralia.joshige.tenka.task.RequestMethod;
import com.renralia.joshige.tenka.util.JsgCommonHelper;
import com.renralia.joshige.tenka.util.Preference;

import org.json.JSONObject;

/**
 * Starts the game for a new player: the app-start data (sns_id, call_back) is fetched and saved,
 * then WebviewActivity opens on that start URL. A failed request shows the connection error and
 * frees the screen again.
 */
public class GameStartService extends BaseJsgStartService {

    public GameStartService(Activity activity) {
        this.context = activity;
        // The helper is built on the application context rather than the activity.
        mJoshigeCommonIf = new JsgCommonHelper(App.getInstance());
    }

    @Override
    public void executeTask() {
        BaseHttpRequest request = new BaseHttpRequest(RequestMethod.GET, HttpRequestUrlType.JOSHIGE_API, context.getString(R.string.jsg_app_start_url));
        request.addParams("app_id", App.getEnvironmentHelper().getAppId());
        request.setAddCookie();
        BaseHttpRequestTask task = new BaseHttpRequestTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                try {
                    JSONObject json = new JSONObject(result);
                    // getString throws when a key is missing, which takes the error path before
                    // anything is saved.
                    String snsId = json.getString("sns_id");
                    String callbackUrl = json.getString("call_back");

                    Preference.saveCallbackUrl(callbackUrl);
                    mJoshigeCommonIf.setAppSnsId(snsId);
                    mJoshigeCommonIf.setAppStartTime(mJoshigeCommonIf.getTimeStamp());
                    // The start data is saved after the sns id and start time are set on the
                    // helper, so the saved copy includes both.
                    Preference.saveAppStartData(mJoshigeCommonIf);

                    if (context.getString(R.string.advertisement_flag).equals("0")) {
                        new AdvHelper().registerInstall();
                    }

                    context.startActivity(new Intent(context, WebviewActivity.class));
                    // Finishing takes the nonmember screen off the back stack, so Back from the
                    // game does not return to it.
                    context.finish();
                } catch (Exception e) {
                    // An exception from any step above lands here, even one thrown after some data
                    // was saved. The screen is unlocked so that the user can start again.
                    NonmemberActivity.isDisplayLock = false;
                    NonmemberActivity.alertDialog = new NonmemberConnectionErrorDialog(context);
                    NonmemberActivity.alertDialog.show();
                }
            }
        };
        task.execute(request);
    }
}
