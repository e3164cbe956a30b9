/*
 * Sends a purchase-result JSON to the charge callback URL held by the helper, along with the
 * WebView cookies, and hands the raw reply ("" on failure) to the delegate.
 */
package com.renralia.joshige.tenka.task;

import android.util.Base64;

import com.renralia.joshige.tenka.delegate.TaskDelegate;
import com.renralia.joshige.tenka.util.JsgChargeHelper;

import org.json.JSONObject;

public class CheckPurchasedAsyncTask {
    private final JSONObject results;
    private final JsgChargeHelper jsgChargeHelper;
    
    public CheckPurchasedAsyncTask(
            JsgChargeHelper helper,
            JSONObject results) {
        this.jsgChargeHelper = helper;
        this.results = results;
    }

    public void execute(final TaskDelegate<String> delegate) {

    	BaseHttpRequest request = new BaseHttpRequest(
    			RequestMethod.GET, 
    			HttpRequestUrlType.CHARGE, 
    			jsgChargeHelper.getCallBackUrl());
        // The JSON is Base64-encoded on one line (NO_WRAP), and each '+' is replaced by '_'.
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        request.addParams("send_data", Base64.encodeToString(results.toString().getBytes(), Base64.NO_WRAP).replace("+", "_"));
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
