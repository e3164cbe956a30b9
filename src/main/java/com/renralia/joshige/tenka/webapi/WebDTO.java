package com.renralia.joshige.tenka.webapi;

import android.webkit.WebView;
import org.json.JSONObject;

/**
 * One call between the page and the app: the API name, its parameters and the answer.
 */
public class WebDTO {
    private final String apiName;
    private final JSONObject params;

    public WebDTO(String apiName, JSONObject params) {
        this.apiName = apiName;
        this.params = params;
    }

    public JSONObject getParams() {
        return params;
    }

    public void addParamas(Object data) {
    }

    public void setStatus(WebApiStatus status) {
    }

    public void call(WebView webView) {
    }
}
