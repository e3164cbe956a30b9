/*
 * Holds one exchange's state as it passes from the factory, through a service, to the WebView. The
 * params arrive once in the constructor, data and status build up while a service runs, and call
 * is the last step, reading them to build the script. Nothing is cleared afterwards, so a second
 * call sends the same answer again.
 */
package com.renralia.joshige.tenka.webapi;

import android.webkit.WebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call between the page and the app: the API name, its parameters and the answer.
 *
 * The app's own call (no status) runs the page's function apiName(params). A service's answer
 * (status set) runs the page's callback apiName({"status":code,"data":[...]}), where data holds
 * what the service added with addParamas.
 */
public class WebDTO {
    private final String apiName;
    private final JSONObject params;
    /**
     * Starts empty and only grows. It reaches the page only when a status has been set.
     */
    private final JSONArray data = new JSONArray();
    private WebApiStatus status;

    public WebDTO(String apiName, JSONObject params) {
        this.apiName = apiName;
        this.params = params;
    }

    public JSONObject getParams() {
        return params;
    }

    /**
     * Adds response data; the elements of a JSONArray are added one by one.
     */
    public void addParamas(Object data) {
        // Flattening keeps data one level deep: adding [1,2] and then "x" gives [1,2,"x"], not
        // [[1,2],"x"].
        if (data instanceof JSONArray) {
            JSONArray array = (JSONArray) data;
            for (int i = 0; i < array.length(); i++) {
                this.data.put(array.opt(i));
            }
        } else {
            this.data.put(data);
        }
    }

    public void setStatus(WebApiStatus status) {
        this.status = status;
    }

    public void call(WebView webView) {
        // A service call without a callback, or a screen whose WebView is gone, has nobody to answer.
        if (webView == null || apiName == null || apiName.length() == 0) {
            return;
        }
        JSONObject arg = params;
        if (status != null) {
            arg = new JSONObject();
            try {
                arg.put("status", status.getCode());
                arg.put("data", data);
            } catch (JSONException e) {
            }
        }
        // The argument is the object's JSON text, so a callback named cb runs as
        // cb({"status":0,"data":[]}). apiName is inserted verbatim as the function expression.
        webView.evaluateJavascript(apiName + "(" + arg + ")", null);
    }
}
