/*
 * Sends the Firebase push token to the app's API server only when Preference.isRegisterToken says
 * it still needs sending. The request carries app_id, the SNS id from a freshly loaded
 * JsgCommonHelper and the token, and goes through a BaseHttpRequestTask. The response callback
 * then saves the token, so the next execute returns before building anything.
 */
package com.renralia.joshige.tenka.task;

import com.google.firebase.iid.FirebaseInstanceId;
import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.R;
import com.renralia.joshige.tenka.util.JsgCommonHelper;
import com.renralia.joshige.tenka.util.Preference;

import org.json.JSONObject;

/**
 * Sends the device's push token to the server when it has changed.
 */
public class FCMTokenRegisterTask {

    /**
     * Posts app_id, the saved SNS id and the token. The token is saved as registered only when
     * the response JSON has result "1", so a failed send is tried again on a later page.
     */
    public void execute() {
        final String token = FirebaseInstanceId.getInstance().getToken();
        // When Preference reports nothing to register, execute stops here: no helper is built and
        // no request is sent.
        if (!Preference.isRegisterToken(token)) {
            return;
        }
        JsgCommonHelper joshigeCommonIf = new JsgCommonHelper(App.getInstance());
        // The helper goes to Preference.loadAppStartData before getAppSnsId is read into the
        // request below, so this call has to come first.
        Preference.loadAppStartData(joshigeCommonIf);
        BaseHttpRequest request = new BaseHttpRequest(RequestMethod.POST, HttpRequestUrlType.JOSHIGE_API, App.getInstance().getString(R.string.push_token_regist_request_url));
        request.addParams("app_id", App.getEnvironmentHelper().getAppId());
        request.addParams("sns_id", joshigeCommonIf.getAppSnsId());
        request.addParams("token", token);
        request.setAddCookie();

        BaseHttpRequestTask task = new BaseHttpRequestTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                try {
                    JSONObject json = new JSONObject(result);
                    // A body that is not JSON throws in the constructor, and a missing "result"
                    // key throws in getString. Both end in the empty catch with the token left
                    // unsaved, as does any result other than "1".
                    if (json.getString("result").equals("1")) {
                        Preference.saveToken(token);
                    }
                } catch (Exception e) {
                }
            }
        };
        task.execute(request);
    }
}
