/*
 * Reports an app start to the API with the app id and WebView cookies, then handles the JSON reply
 * on the main thread. Whenever the reply parses, the callback URL it carries is saved. The reply's
 * sns_id is stored only when no SNS id has been saved yet, so the first id received is kept on
 * later starts. Any failure is swallowed and leaves stored data as it was.
 */
package com.renralia.joshige.tenka.task;

import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.R;
import com.renralia.joshige.tenka.util.JsgCommonHelper;
import com.renralia.joshige.tenka.util.JsgLogHelper;
import com.renralia.joshige.tenka.util.Preference;

import org.json.JSONObject;

public class AppStartingTask {
	
    public void execute() {

        BaseHttpRequest request = new BaseHttpRequest(RequestMethod.GET, HttpRequestUrlType.JOSHIGE_API, App.getInstance().getString(R.string.jsg_app_start_url));
        request.addParams("app_id", App.getEnvironmentHelper().getAppId());
        
        request.setAddCookie();
        BaseHttpRequestTask task = new BaseHttpRequestTask() {
        	@Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                JsgCommonHelper joshigeCommonIf = new JsgCommonHelper(App.getInstance());

                try {
                    // BaseHttpRequest.execute returns "" on any connection failure, so that case
                    // stops before JSON parsing.
                    if(result.equals("")) {
                    	return;
                    }

                    JSONObject json = new JSONObject(result);
                    JsgLogHelper joshigeLogIf = new JsgLogHelper(
                    		App.getInstance(),
                    		App.getEnvironmentHelper().getAppId(),
                    		App.getInstance().getString(R.string.advertisement_flag),
                    		App.getInstance().getString(R.string.advertisement_type));
                    
                    // getString throws if sns_id or call_back is missing; the catch then swallows
                    // it before anything is saved.
                    String snsId = json.getString("sns_id");
                    String callbackUrl = json.getString("call_back");
                    Preference.saveCallbackUrl(callbackUrl);
                    
                    Preference.loadAppStartData(joshigeCommonIf);
                    String savedSnsId = joshigeCommonIf.getAppSnsId();
                    String savedStartTime = joshigeCommonIf.getAppStartTime();
                    // An empty saved id is the only case that writes start data. The start time
                    // written back is the one just loaded, so it stays unchanged.
                    if(savedSnsId.equals("")) {
                        joshigeCommonIf.setAppSnsId(snsId);
                        joshigeCommonIf.setAppStartTime(savedStartTime);
                        Preference.saveAppStartData(joshigeCommonIf);
                    }

                } catch (Exception e) {
                }
            }
        };
        task.execute(request);
    }
}
