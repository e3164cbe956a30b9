/*
 * Decodes the Base64 send_data parameter into a string and hands it to
 * WebviewActivity.settlementRequest; run does not report to the delegate itself.
 */
package com.renralia.joshige.tenka.webapi;

import android.util.Base64;

import com.renralia.joshige.tenka.WebviewActivity;
import com.renralia.joshige.tenka.delegate.ServiceControlDelegate;

public class SettlementRequestService extends BaseService {
    /**
     * 送信情報
     */
    private String sendData = "";
    private WebDTO dto;

    /**
     * コンストラクタ
     *
     * @access public
     */
    public SettlementRequestService(WebDTO dto, ServiceControlDelegate serviceControlDelegate) throws Exception {
        super(dto, serviceControlDelegate);
        this.setSendData(dto);
        this.dto = dto;
    }

    /**
     * メイン処理
     *
     */
    public void run() {

        WebviewActivity.getInstance().settlementRequest(this.sendData);
    }

    /**
     * 送信データのセット
     *
     */
    private void setSendData(WebDTO dto) {
        try {
            String base64 = dto.getParams().has("send_data") ? dto.getParams().getString("send_data") : "";
            // Underscores are turned into plus signs before decoding. A missing send_data or a
            // decode error leaves sendData as an empty string, which is still passed on.
            base64 = base64.replace("_", "+");
            byte[] data = Base64.decode(base64, Base64.NO_WRAP);
            this.sendData = new String(data);
        } catch (Exception e) {
            this.sendData = "";
        }
    }
}
