/*
 * Records the start of a charge. After reloading JsgChargeHelper's saved data, it POSTs a JSON
 * object with the charge info id, SNS id, app id and version code as send_data, together with the
 * WebView cookies. The reply is not used.
 */
package com.renralia.joshige.tenka.task;

import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.util.JsgChargeHelper;
import com.renralia.joshige.tenka.util.JsgCommonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargeStartHistoryTask {
	private JsgChargeHelper mJsgChargeHelper;

	public ChargeStartHistoryTask(
			JsgChargeHelper chargeHelper) {
		this.mJsgChargeHelper = chargeHelper; 
	}
	
    public void execute() {
    	BaseHttpRequest request = new BaseHttpRequest(
    			RequestMethod.POST,
    			HttpRequestUrlType.JOSHIGE,
    			"android_app/charge_start_history");
    	JsgCommonHelper joshigeCommonIf = new JsgCommonHelper(App.getInstance());
    	// Must run before the getters below so that they return the stored charge info.
    	mJsgChargeHelper.loadData();

        String sendData = "";
        try {
            JSONObject json = new JSONObject();
            json.put("u_charge_info_id", mJsgChargeHelper.getChargeInfoId());
            json.put("sns_id", mJsgChargeHelper.getSnsId());
            json.put("app_id", App.getEnvironmentHelper().getAppId());
            json.put("app_version", joshigeCommonIf.getVersionCode());
            sendData = json.toString();
        } catch(JSONException e) {
        }

        request.addParams("send_data", sendData);
        request.setAddCookie();

        BaseHttpRequestTask task = new BaseHttpRequestTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
            }
        };
        task.execute(request);
    }
}
