/*
 * Wraps the request parameters in a ParameterHolder at construction, and run reports completion or
 * PARAM_ERROR from the boolean that analyticsTrack returns. The private getters each read a typed
 * value by key from a holder. They fall back to a default when the key is absent or the read
 * throws. When the debug_flag string resource equals "1" and the exception has a message, the
 * exception is also logged.
 */
package com.renralia.joshige.tenka.webapi;

import android.util.Log;

import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.R;
import com.renralia.joshige.tenka.delegate.ServiceControlDelegate;
import com.renralia.joshige.tenka.util.JSONObjectWrapper;
import com.renralia.joshige.tenka.util.ParameterHolder;

import org.apache.commons.lang3.StringUtils;

/**
 * Analytics応答サービス
 *
 * @access public
 */
public class AnalyticsTrackService extends BaseService {

    /**
     * リクエスト引数
     */
    private ParameterHolder params;

    /**
     * コンストラクタ
     *
     * @access public
     */
    public AnalyticsTrackService(WebDTO dto, ServiceControlDelegate serviceControlDelegate) throws Exception {
        super(dto, serviceControlDelegate);

        // リクエストに渡された引数をParameterHolderとして取得
        params = new JSONObjectWrapper(dto.getParams());
    }


    /**
     * メイン処理
     *
     */
    public void run() {

        // ログ送信処理の実行結果に応じてレスポンスを変更
        if (analyticsTrack()) {
            this.onCompleted();
        } else {
            this.onError(WebApiStatus.PARAM_ERROR);
        }
    }


    /**
     * ログ送信処理
     *
     */
    private boolean analyticsTrack() {
        return false;
    }

    /**
     * パラメータより数値を取得する
     *
     */
    private int getIntAtParams(ParameterHolder params, String key) {
        // Defaults to 0, so a missing key and a stored 0 look the same to the caller.
        return this.getIntAtParams(params, key, 0);
    }
    private int getIntAtParams(ParameterHolder params, String key, int initVal) {
        int val = initVal;

        if (!params.containsParam(key)) {
            return val;
        }

        // A failed read, such as a non-numeric value, leaves val at initVal instead of propagating
        // the exception.
        try {
            val = params.getInt(key);
        } catch (Exception e) {
            // デバッグ環境ではログを出力
            if (App.getInstance().getString(R.string.debug_flag).equals("1") && !StringUtils.isEmpty(e.getMessage())) Log.e("AnalyticsTrackException", e.getMessage(), e);
        }

        return val;
    }

    /**
     * パラメータより文字列を取得する
     *
     */
    private String getStringAtParams(ParameterHolder params, String key) {
        // Defaults to null, which lets a caller tell a missing or unreadable key from a stored
        // empty string.
        return this.getStringAtParams(params, key, null);
    }
    private String getStringAtParams(ParameterHolder params, String key, String initVal) {
        String val = initVal;

        if (!params.containsParam(key)) {
            return val;
        }

        try {
            val = params.getString(key);
        } catch (Exception e) {
            // デバッグ環境ではログを出力
            if (App.getInstance().getString(R.string.debug_flag).equals("1") && !StringUtils.isEmpty(e.getMessage())) Log.e("AnalyticsTrackException", e.getMessage(), e);
        }

        return val;
    }

    /**
     * パラメータよりオブジェクトを取得する
     *
     */
    private ParameterHolder getObjectAtParams(ParameterHolder params, String key) {
        // Null is returned both when the key is absent and when the value cannot be read as an
        // object. On success the value is wrapped in a new JSONObjectWrapper, so it can be read
        // with the same getters.
        ParameterHolder val = null;

        if (!params.containsParam(key)) {
            return val;
        }

        try {
            val = new JSONObjectWrapper(params.getObject(key));
        } catch (Exception e) {
            // デバッグ環境ではログを出力
            if (App.getInstance().getString(R.string.debug_flag).equals("1") && !StringUtils.isEmpty(e.getMessage())) Log.e("AnalyticsTrackException", e.getMessage(), e);
        }

        return val;
    }

}
