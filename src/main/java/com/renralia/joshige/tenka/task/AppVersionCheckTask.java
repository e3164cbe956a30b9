/*
 * Asks the API for the latest app version without following its redirect. The redirect's Location
 * URL carries version and update_type as query parameters, which are parsed to integers. The
 * delegate receives them in a map under the keys "version" and "updateType".
 */
package com.renralia.joshige.tenka.task;

import android.net.Uri;

import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.R;
import com.renralia.joshige.tenka.delegate.TaskDelegate;

import java.util.HashMap;

public class AppVersionCheckTask {

    public void execute(final TaskDelegate<HashMap<String, Integer>> delegate) {
        BaseHttpRequest request = new BaseHttpRequest(RequestMethod.GET, HttpRequestUrlType.JOSHIGE_API, App.getInstance().getString(R.string.latest_appversion_request_url));
        request.addParams("app_id", App.getEnvironmentHelper().getAppId());
        // Makes execute return the Location header instead of the response body.
        request.setResponseUrl();
        BaseHttpRequestTask task = new BaseHttpRequestTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                HashMap<String, Integer> info = new HashMap<String, Integer>();
                try {
                    Uri uri = Uri.parse(result);
                    String version = uri.getQueryParameter("version");
                    String updateType = uri.getQueryParameter("update_type");
                    info.put("version", Integer.parseInt(version));
                    info.put("updateType", Integer.parseInt(updateType));
                } catch(Exception e) {
                    info.put("version", 0);
                    info.put("updateType", 1);
                } finally {
                	// Placed in finally, so the delegate is called once whether parsing succeeded
                	// or not.
                	delegate.onCompleted(info);
                }
            }
        };
        task.execute(request);
    }
}
