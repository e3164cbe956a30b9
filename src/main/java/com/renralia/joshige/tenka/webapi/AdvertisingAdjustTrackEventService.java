/*
 * Reads a required token and an optional param object from the request, then passes both with a
 * new AdvInfo to ReportAdjust.trackEvent and reports completion, or PARAM_ERROR for an empty
 * token.
 */
package com.renralia.joshige.tenka.webapi;

import com.renralia.joshige.common.adv.AdvInfo;
import com.renralia.joshige.common.adv.ReportAdjust;
import com.renralia.joshige.tenka.delegate.ServiceControlDelegate;

import org.json.JSONObject;

public class AdvertisingAdjustTrackEventService extends BaseService {
    private String token = "";
    private JSONObject param = new JSONObject();

    public AdvertisingAdjustTrackEventService(WebDTO dto, ServiceControlDelegate serviceControlDelegate) throws Exception {
        super(dto, serviceControlDelegate);
        this.setToken(dto);
        this.setParam(dto);
    }

    public void run() {
        // A missing token already made getString throw during construction, so this only catches a
        // token that is present but empty.
        if (this.token.equals("")) {
            this.onError(WebApiStatus.PARAM_ERROR);
        } else {
            ReportAdjust.trackEvent(this.token, new AdvInfo(), this.param);
            this.onCompleted();

        }
    }

    private void setToken(WebDTO dto) throws Exception {
        this.token = dto.getParams().getString("token");
    }

    private void setParam(WebDTO dto) throws Exception {
        // Without a param key, the empty JSONObject from the field initializer is sent.
        if (dto.getParams().has("param")) {
            this.param = dto.getParams().getJSONObject("param");
        }
    }
}
