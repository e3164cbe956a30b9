/*
 * Builds one GET from a SettlementService, using its callback URL and result parameters, and sends
 * it with the WebView cookies through BaseHttpRequestTask. The response text goes straight to the
 * caller's delegate, which does any parsing.
 */
package com.renralia.joshige.tenka.task;

import com.renralia.joshige.tenka.delegate.TaskDelegate;
import com.renralia.joshige.tenka.util.SettlementService;

/**
 * Reports a settlement to its callback URL.
 */
public class SettlementAsyncTask {
    private final SettlementService settlementService;

    public SettlementAsyncTask(SettlementService settlementService) {
        this.settlementService = settlementService;
    }

    /**
     * GET to the settlement's callback URL with the settlement result as send_data and the WebView
     * cookies. The delegate gets the raw result, or "" on failure.
     */
    public void execute(final TaskDelegate<String> delegate) {
        // With CHARGE, HttpRequestUrlType returns the callback URL unchanged, so the service must
        // supply an absolute URL.
        BaseHttpRequest request = new BaseHttpRequest(
                RequestMethod.GET,
                HttpRequestUrlType.CHARGE,
                settlementService.getCallbackUrl());
        request.addParams("send_data", settlementService.returnParamList());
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
