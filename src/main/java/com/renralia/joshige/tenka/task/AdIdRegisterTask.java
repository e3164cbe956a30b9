/*
 * Registers the device's advertising identifiers with the site. A GET request carries the stored
 * SNS id and install time plus two ids from VLinkHelper, and sends the WebView cookies. On the
 * main thread, a JSON reply whose "result" is "1" records success through
 * Preference.saveAdIdResistResult.
 */
package com.renralia.joshige.tenka.task;

import com.renralia.joshige.common.adv.VLinkHelper;
import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.R;
import com.renralia.joshige.tenka.util.JsgCommonHelper;
import com.renralia.joshige.tenka.util.Preference;

import org.json.JSONObject;

public class AdIdRegisterTask {

    public void execute() {
        final JsgCommonHelper joshigeCommonIf = new JsgCommonHelper(App.getInstance());
        BaseHttpRequest request = new BaseHttpRequest(RequestMethod.GET, HttpRequestUrlType.SITE, App.getInstance().getString(R.string.ad_id_regist_request_url));
        // Fills the helper with the saved start data so that getAppSnsId and getAppStartTime below
        // return stored values.
        Preference.loadAppStartData(joshigeCommonIf);
        request.addParams(App.getInstance().getString(R.string.ad_id_regist_param_sns_id), joshigeCommonIf.getAppSnsId());
        request.addParams(App.getInstance().getString(R.string.ad_id_regist_param_ad_id), VLinkHelper.getVLinkAccd());
        request.addParams(App.getInstance().getString(R.string.ad_id_regist_param_terminal_key), VLinkHelper.getAVID3());
        request.addParams(App.getInstance().getString(R.string.ad_id_regist_param_install_date), joshigeCommonIf.getAppStartTime());
        // Copies the WebView cookies for the request URL into the Cookie header when execute runs.
        request.setAddCookie();

        BaseHttpRequestTask task = new BaseHttpRequestTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // A reply that is empty, not JSON, or lacks "result" throws and is swallowed here,
                // so the success flag stays unsaved and no caller is told.
                try {
                    JSONObject json = new JSONObject(result);
                    if(json.getString("result").equals("1")) {
                        Preference.saveAdIdResistResult(true);
                    }
                } catch (Exception e) {
                }
            }
        };
        task.execute(request);
    }
}
