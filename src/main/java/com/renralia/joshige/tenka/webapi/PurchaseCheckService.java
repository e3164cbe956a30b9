/*
 * Decodes the Base64 send_data parameter into a string and asks WebviewActivity to show the
 * restore subscription dialog with it. Completion is reported right after the dialog is requested.
 */
package com.renralia.joshige.tenka.webapi;

import android.util.Base64;

import com.renralia.joshige.tenka.WebviewActivity;
import com.renralia.joshige.tenka.delegate.ServiceControlDelegate;

/**
 * 課金情報チェック
 *
 * @access public
 */
public class PurchaseCheckService extends BaseService {
    /**
     * 送信情報
     */
    private String sendData = "";

    /**
     *　WEBDTO
     */
    private WebDTO dto;

    /**
     * コンストラクタ
     *
     * @access public
     */
    public PurchaseCheckService(WebDTO dto, ServiceControlDelegate serviceControlDelegate) throws Exception {
        super(dto, serviceControlDelegate);
        this.setSendData(dto);
        this.dto = dto;
    }

    /**
     * メイン処理
     *
     */
    public void run() {

        // ダイアログの表示
        WebviewActivity.getInstance().showRestoreSubscriptionDialog(sendData);

		/* コールバック */
        this.onCompleted();
    }

    /**
     * 送信データのセット
     *
     */
    private void setSendData(WebDTO dto) {
        try {
            String base64 = dto.getParams().has("send_data") ? dto.getParams().getString("send_data") : "";
            // Underscores become plus signs before decoding, so "ab_c" is decoded as "ab+c". A
            // missing key yields an empty string, and any decode error also leaves sendData empty.
            base64 = base64.replace("_", "+");
            byte[] data = Base64.decode(base64, Base64.NO_WRAP);
            this.sendData = new String(data);
        } catch (Exception e) {
            this.sendData = "";
        }
    }
}
