/*
 * Sends the charge data from JsgChargeHelper as the send_data parameter to the next charge URL the
 * helper names, along with the WebView cookies. The raw reply is passed to the delegate on the
 * main thread, and it is "" if the request failed.
 */
package com.renralia.joshige.tenka.task;

import com.renralia.joshige.tenka.delegate.TaskDelegate;
import com.renralia.joshige.tenka.util.JsgChargeHelper;

public class ChargeAsyncTask {
	private JsgChargeHelper chargeHelper;

    public ChargeAsyncTask(
    		JsgChargeHelper chargeHelper) {
        this.chargeHelper = chargeHelper;
    }

    public void execute(final TaskDelegate<String> delegate) {
    	BaseHttpRequest request =  new BaseHttpRequest(
    			RequestMethod.GET,
    			HttpRequestUrlType.CHARGE,
    			chargeHelper.getResponseNextUrl());
    	request.addParams("send_data", chargeHelper.returnSiteParamList());
    	request.setAddCookie();
    	
    	BaseHttpRequestTask task = new BaseHttpRequestTask() {
			@Override
			protected void onPostExecute(String result) {
				delegate.onCompleted(result);
			}
		};
        task.execute(request);
    }

}
