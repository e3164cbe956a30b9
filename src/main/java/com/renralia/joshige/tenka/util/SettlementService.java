/*
 * Holds one store purchase request. checkRequestError stores the raw JSON and, when the charge
 * helper's action is 0, parses it and sets the action to 3 on bad input or to 6 on success.
 * loadSettlementData restores the fields from the stored request, and returnParamList combines
 * them with the helper's response data into a Base64 result. The request is kept in
 * SharedPreferences, so it outlives this object until resetData clears it.
 */
package com.renralia.joshige.tenka.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.R;

import java.net.URLDecoder;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 決済用サービス
 * ストア決済状態の管理
 */

public class SettlementService {
    private String snsId = "";
    private String paymentId = "";
    private String productId = "";
    /**
     * コールバックURL
     */
    private String callbackUrl = "";
    /**
     * Shared charge-state holder: its action code gates parsing, and its response code and
     * purchase data feed the result.
     */
    private final JsgChargeHelper jsgChargeHelper;

    public SettlementService(JsgChargeHelper jsgChargeHelper) {
        this.jsgChargeHelper = jsgChargeHelper;
    }

    /**
     * リクエストデータ検証
     *
     * @param requestData リクエストされたデータ
     */
    public void checkRequestError(String requestData) {
        // The raw request is stored before any check, so it is saved even when the action is not 0
        // or the JSON is invalid.
        saveSettlementRequestData(requestData);
        if (jsgChargeHelper.getAction() == 0) {
            boolean isError = false;
            {
                try {
                    JSONObject json = new JSONObject(requestData);
                    // All four keys must be present; a missing key, a non-JSON string or a failed
                    // URL decode each end with isError set.
                    if (!(json.length() > 0)
                            || !json.has("sns_id")
                            || !json.has("settlement_id")
                            || !json.has("product_id")
                            || !json.has("call_back_url")
                    ) {
                        isError = true;
                    } else {
                        snsId = json.getString("sns_id");
                        paymentId = json.getString("settlement_id");
                        productId = json.getString("product_id");
                        callbackUrl = URLDecoder.decode(json.getString("call_back_url"), "utf-8");
                    }
                } catch (Exception e) {
                    isError = true;
                }
            }
            if (isError) {
                jsgChargeHelper.setAction(3);
            } else {
                //データ取込成功したら決済開始する
                //ここではデータの存在チェックのみ
                jsgChargeHelper.setAction(6);
            }
        }
        // saveData runs on every path, including when parsing was skipped.
        jsgChargeHelper.saveData();
    }

    /**
     * 決済リクエスト受信データ保存
     *
     * @param resquestData 受信データ
     */
    private void saveSettlementRequestData(String resquestData) {
        SharedPreferences shared = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_settlement),
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("SettlementRequestData", resquestData);
        editor.commit();
    }

    /**
     * データリセット
     */
    public void resetData() {
        snsId = "";
        paymentId = "";
        productId = "";
        callbackUrl = "";
        SharedPreferences shared = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_settlement),
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = shared.edit();
        // The stored request becomes an empty string, which loadSettlementData then fails to
        // parse, so the cleared fields stay empty.
        editor.putString("SettlementRequestData", "");
        editor.commit();
    }

    /**
     * データをpreferenceから読み込み
     */
    public void loadSettlementData() {
        SharedPreferences shared = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_settlement),
                Context.MODE_PRIVATE
        );
        String requestData = shared.getString("SettlementRequestData", "");

        String sidSnsId = "";
        String sidPaymentId = "";
        String sidProductId = "";
        String sidCallbackUrl = "";
        {
            // 取得に失敗した項目以降は空のまま
            try {
                JSONObject json = new JSONObject(requestData);
                // Keys are read in order and the first missing one throws; a request without
                // product_id still yields the SNS and settlement IDs, but no product or callback.
                sidSnsId = json.getString("sns_id");
                sidPaymentId = json.getString("settlement_id");
                sidProductId = json.getString("product_id");
                sidCallbackUrl = json.getString("call_back_url");
            } catch (Exception e) {
            }
        }

        // A value is applied only when non-empty, so a failed read keeps the current field; here
        // the callback URL is used as stored, without decoding.
        if (!StringUtils.isEmpty(sidSnsId)) {
            snsId = sidSnsId;
        }
        if (!StringUtils.isEmpty(sidPaymentId)) {
            paymentId = sidPaymentId;
        }
        if (!StringUtils.isEmpty(sidProductId)) {
            productId = sidProductId;
        }
        if (!StringUtils.isEmpty(sidCallbackUrl)) {
            callbackUrl = sidCallbackUrl;
        }
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getSnsId() {
        return snsId;
    }

    public String getProductId() {
        return productId;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    /**
     * 購入時に取得したデータ返却
     *
     * @return Base64エンコードしたデータ
     */
    public String returnParamList() {
        int resultCode = jsgChargeHelper.getResponseCode();
        // Both loads run before the result is built, so stored data refreshes the fields first.
        jsgChargeHelper.loadResponseData();
        loadSettlementData();

        int result_code = 0;
        // Store codes map to 0 for success, 1 for cancel and 2 for anything else: a response code
        // of 5 becomes settlement_status 2, while store_error_code keeps 5.
        if (resultCode == 0) {
            //成功
            result_code = 0;
        } else if (resultCode == 1) {
            //キャンセル
            result_code = 1;
        } else {
            //失敗
            result_code = 2;
        }

        String jsonString = "";
        // The JSON is built only when the action is 7; for any other action the empty string is
        // encoded, giving an empty result.
        if (jsgChargeHelper.getAction() == 7) {
            JSONObject json = new JSONObject();
            try {
                json.put("settlement_id", paymentId);

                //検証用データ
                json.put("signature_data", jsgChargeHelper.getSignatureData());
                json.put("signed_data", jsgChargeHelper.getPurchaseDate());

                //ストア決済結果
                json.put("store_error_code", resultCode);

                //AppId
                json.put("app_id", App.getEnvironmentHelper().getAppId());
                json.put("sns_id", snsId);
                //結果
                json.put("settlement_status", result_code);
                json.put("product_id", productId);
                //復元判定
                json.put("restore", jsgChargeHelper.getIsRestore());

                jsonString = json.toString();
            } catch (JSONException e) {
            }
        }
        // NO_WRAP keeps the output on one line, and each '+' becomes '_'; '/' and '=' padding are
        // left unchanged.
        return Base64.encodeToString(jsonString.getBytes(), Base64.NO_WRAP).replace("+", "_");
    }
}
