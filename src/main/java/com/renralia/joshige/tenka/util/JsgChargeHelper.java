/*
 * Tracks one in-app charge flow that is driven by URLs intercepted from a web page and by JSON
 * passed in from script, and persists that flow in a single SharedPreferences file so it can
 * resume after a restart. handlingJsgUrl sorts an intercepted URL into a request, a response or an
 * error, parses its parameters and advances mAction. chargeNotice then checks the script's result
 * against the stored purchase and signature data and moves mAction to notice or complete. The
 * returnParamList family builds outgoing payloads, filling in the JSON only when mAction holds the
 * expected step. State changes are followed by saveData and saveSiteResultData, and the
 * constructor reloads everything; calls that arrive out of order get JSG_HANDLING_RESTART.
 */
package com.renralia.joshige.tenka.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.renralia.joshige.tenka.R;
import com.renralia.joshige.tenka.WebviewActivity;
import com.renralia.joshige.tenka.service.PurchaseService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance mirrors the persisted flow; separate instances stay in step only through the
 * preference keys written and read below.
 */
public class JsgChargeHelper {
    // Joshigeからのpf.joshigeコール種別
    public static final int JSG_CALLBACK_TYPE_TO_SITE = 1; // サイトへリクエスト
    public static final int JSG_CALLBACK_TYPE_TO_APP = 2; // アプリへリクエスト
    // Joshigeからpf.joshigeへのコール処理結果
    public static final int JSG_HANDLING_SUCCESS = 1;
    public static final int JSG_HANDLING_ERROR = 2;
    public static final int JSG_HANDLING_RESTART = 3;
    // 決済ステータス
    public static final int JSG_SETTLEMENT_COMPLETE = 0;
    public static final int JSG_SETTLEMENT_CANCEL = 1;
    public static final int JSG_SETTLEMENT_ERROR_APP = 2;
    // 決済結果ステータス
    public static final int JSG_RESULT_SUCCESS = 1;
    public static final int JSG_RESULT_CANCEL = 2;
    public static final int JSG_RESULT_ERROR_SIGNATURE = 3;
    public static final int JSG_RESULT_ERROR_SYSTEM = 4;
    public static final int JSG_RESULT_HAVING_ITEM = 5;
    public static final int JSG_RESULT_SUBSCRIPTION_HAS_PAST = 6;
    // レスポンスエラーの種類
    public static final int JSG_RES_ERR_STATUS_ERR_PARAM = 1;
    public static final int JSG_RES_ERR_STATUS_INCORRECT_PARAM = 2;
    // 各種actionステータス
    public static final int ACTION_CHARGE_WAIT = 0; // 待機状態
    public static final int ACTION_CHARGE_REQUEST = 1; // Joshige→pf.joshigeへ課金リクエスト
    public static final int ACTION_CHARGE_JSG_RESPONSE = 2; // pf.joshige→Joshigeへレスポンス
    public static final int ACTION_CHARGE_SITE_RESPONSE = 3; // Joshige→pf.joshige→サイトへレスポンス
    public static final int ACTION_CHARGE_NOTICE = 4; // pf.joshige→アプリへ課金通知
    public static final int ACTION_CHARGE_COMPLETE = 5; // アプリ→pf.joshigeへ課金完了通知
    public static final int ACTION_SETTLEMENT_REQUEST = 6; // pf.joshige→アプリへリクエスト
    public static final int ACTION_SETTLEMENT_RESPONSE = 7; // アプリ→pf.joshigeへレスポンス
    public static final int ACTION_SETTLEMENT_CHECK = 8; // アプリ起動時の決済チェック

    // JoshigeよりpfjoshigeへのリクエストURL
    public static final String JSG_URL_CHARGE_REQUEST = "http://joshige/chargeRequest?send_data=";
    // JoshigeへのpfjoshigeからのレスポンスURL
    public static final String JSG_URL_CHARGE_RESPONSE = "http://joshige/chargeCompNotify?send_data=";
    // JoshigeへのpfjoshigeからのエラーレスポンスURL
    public static final String JSG_URL_CHARGE_RESPONSE_ERROR = "http://joshige/charge/chargeResponseError";
    // パラメータ要素名
    public static final String JSG_PARAM_SNS_ID = "sns_id:";
    public static final String JSG_PARAM_CHARGE_INFO_ID = "u_charge_info_id:";
    public static final String JSG_PARAM_PRODUCT_ID = "product_id:";
    public static final String JSG_PARAM_CALL_BACK = "call_back:";
    public static final String SITE_PARAM_RESULT = "result=";
    public static final String SITE_PARAM_CALL_BACK = "call_back=";
    public static final String RESPONSE_PARAM_STATUS = "status";
    public static final String RESPONSE_PARAM_SETTLEMENT_STATUS = "settlement_status";
    public static final String RESPONSE_PARAM_SETTLEMENT_ID = "settlement_id";
    public static final String RESPONSE_PARAM_SNS_ID = "sns_id";
    public static final String RESPONSE_PARAM_NEXT_GET_URL = "next_get_url";
    public static final String RESPONSE_PARAM_CHARGE_INFO_ID = "u_charge_info_id";
    public static final String RESPONSE_PARAM_PRODUCT_ID = "product_id";
    public static final String RESPONSE_PARAM_PURCHASE = "signed_data";
    public static final String RESPONSE_PARAM_SIGNATURE = "signature_data";
    public static final String RESPONSE_PARAM_PLAY_STORE_ERROR_CODE = "play_store_error_code";
    public static final String RESPONSE_PARAM_APP_ID = "app_id";
    public static final String RESPONSE_PARAM_CALLBACK_TYPE = "call_back_type";
    public static final String RESPONSE_PARAM_CALL_BACK_URL = "call_back_url";
    public static final String RESPONSE_PARAM_IFRS_FLAG = "ifrs_flag";
    public static final String RESPONSE_PARAM_PAYMENT_ID = "payment_id";
    /**
     * The error URL's query pieces are compared with the equals sign included, so status=2 yields
     * the substring 2.
     */
    public static final String RESPONSE_ERROR_PARAM_STATUS = "status=";
    public static final String RESPONSE_ERROR_PARAM_CHARGE_INFO_ID = "u_charge_info_id=";

    /**
     * Appended straight after the domain with no separator, so the domainUrl passed in needs its
     * own trailing slash.
     */
    private static final String CALLBACK_CHARGE_RESPONSE = "charge/chargeResponse";
    private static final String CALLBACK_CHARGE_GPP_RESPONSE = "charge/chargeGppResponse";
    /**
     * Unlike the two constants above, this one starts with a slash and is followed by the product
     * id in returnGppParamList.
     */
    private static final String GPP_SITE_CALLBACK_URL = "/callback_payment/gppItem/";

    Context mContext;

    /**
     * Static, so every instance shares one value; init, loadData and setSignatureData on any
     * instance overwrite it for all of them.
     */
    public static String mSignatureData = ""; // 署名データ

    private String mUrl = "";
    private String mChargeInfoId = "";
    private String mSnsId = "";
    private String mProductId = "";
    private String mCallBackUrl = "";
    private String mSiteCallBackUrl = "";
    /**
     * Holds a JSG_RESULT_* code; 0 means none has been parsed yet, and checkNoticeErrorParam
     * rejects it through its default case.
     */
    private int mResult = 0;
    private int mSettlementStatus = 0;
    private String mSettlementId = "";
    private String mResponseStatus = "";
    private String mResponseSettlementStatus = "";
    private String mResponseSettlemtId = "";
    private String mResponseSnsId = "";
    private String mResponseNextUrl = "";
    private String mResponseIfrsFlag = "";
    private String mPaymentId = "";
    /**
     * 0 means complete and 1 means cancel; any other value is sent as play_store_error_code by
     * returnParamList.
     */
    private int mResponseCode = 0;
    private int mErrorStatus = 0;
    private String mErrorChargeInfoId = "";
    /**
     * Current step, one of the ACTION_* constants.
     */
    private int mAction = 0;
    private String mItemType = "";
    private String mPurchaseData = ""; // 電文
    private boolean isRestore = false; // リストアフラグ

    private String appId = "";
    private String advertisementFlag = "";
    private String advertisementType = "";
    /**
     * Filled only by setDefaultSnsIdAndCallBackUrl and never cleared by init, so these fallbacks
     * outlive each flow.
     */
    private String mDefaultSnsId = ""; // デフォルトsnsid
    private String mDefaultCallBackUrl = ""; // デフォルトコールバックurl
    public String getUrl() { return mUrl; }
    public String getChargeInfoId() { return mChargeInfoId; }

    /**
     * The fallback lets checkErrorParam pass a request that carries no sns_id, as long as a
     * default was set first.
     */
    public String getSnsId() {
        if (mSnsId.isEmpty()) return mDefaultSnsId;
        return mSnsId;
    }
    public boolean getIsRestore() { return isRestore; }
    public String getProductId() { return mProductId; }
    /**
     * Same fallback rule as getSnsId, using the default built from the domain in
     * setDefaultSnsIdAndCallBackUrl.
     */
    public String getCallBackUrl() {
        if (mCallBackUrl.isEmpty()) return mDefaultCallBackUrl;
        return mCallBackUrl;
    }
    /**
     * Ignores the stored default and builds the fallback from the domain given here, so the result
     * depends on the caller's domain rather than on earlier setup.
     */
    public String getDefaultCallbackUrl (String domainUrl) {
        if (mCallBackUrl.isEmpty()) return domainUrl + CALLBACK_CHARGE_RESPONSE;
        return mCallBackUrl;
    }
    public String getGppCallbackUrl (String domainUrl) {
        return domainUrl + CALLBACK_CHARGE_GPP_RESPONSE;
    }

    public String getSiteCallBackUrl() {
        return mSiteCallBackUrl;
    }

    public int getResult() { return mResult; }
    public int getSettlementStatus() { return mSettlementStatus; }
    public int getAction() { return mAction; }
    public String getItemType() { return mItemType; }
    /**
     * Returns the purchase payload that is sent as signed_data and checked for emptiness in
     * checkNoticeErrorParam.
     */
    public String getPurchaseDate() { return mPurchaseData; }
    public String getSignatureData() { return mSignatureData; }

    public int getErrorStatus() { return mErrorStatus; }
    public int getResponseCode() { return mResponseCode; }

    public void setAction(int action) { mAction = action; }
    public void setPurchaseDate(String purchaseData) { mPurchaseData = purchaseData; }
    public void setSignatureData(String signatureData) { mSignatureData = signatureData; }
    public void setRestore(boolean bRestore) { isRestore = bRestore; }
    public void setErrorStatus(int status) { mErrorStatus = status; }
    public void setResponseCode(int code) { mResponseCode = code; }
    public void setProductId(String productId) { mProductId = productId; }

    /**
     * domainUrl must end with a slash, since CALLBACK_CHARGE_RESPONSE is appended directly.
     */
    public void setDefaultSnsIdAndCallBackUrl(String defaultSnsId, String domainUrl) {
        mDefaultSnsId = defaultSnsId;
        mDefaultCallBackUrl = domainUrl + CALLBACK_CHARGE_RESPONSE;
    }
    public void setCallbackUrl(String callbackUrl) { mCallBackUrl = callbackUrl; }

    public String getResponseStatus() { return mResponseStatus; }
    public String getResponseSettlementStatus() { return mResponseSettlementStatus; }
    public String getResponseSettlementId() { return mResponseSettlemtId; }
    public String getResponseSnsId() { return mResponseSnsId; }
    public String getResponseNextUrl() { return mResponseNextUrl; }
    public String getResponseIfrsFlag() { return mResponseIfrsFlag; }
    public String getResponsePaymentId() { return mPaymentId; }

    /**
     * The three loads restore any flow that is still in progress; they run before appId and the
     * advertisement values are set, and none of them reads those fields.
     */
    public JsgChargeHelper(Context context, String appId, String advertisementFlag, String advertisementType) {
        mContext = context;
        loadData();
        loadSiteResultData();
        loadResponseData();
        this.appId = appId;
        this.advertisementFlag = advertisementFlag;
        this.advertisementType = advertisementType;
    }

    /**
     * True for any URL that handlingJsgUrl would act on; a caller can use it to decide whether to
     * hand the URL over rather than load it.
     */
    public boolean checkJsgUrl(String url){
        if(url.startsWith(JSG_URL_CHARGE_REQUEST)==true){
            return true;
        }else if(url.startsWith(JSG_URL_CHARGE_RESPONSE)==true){
            return true;
        }else if(url.startsWith(JSG_URL_CHARGE_RESPONSE_ERROR)==true){
            return true;
        }
        return false;
    }

    /**
     * Returns JSG_HANDLING_RESTART when a URL arrives in the wrong step and JSG_HANDLING_SUCCESS
     * otherwise, including for a URL that matches no prefix, which leaves the state unchanged.
     */
    public int handlingJsgUrl(String url){
        if(url.startsWith(JSG_URL_CHARGE_REQUEST)==true){ //コールパターン(Joshige→pf.joshige)
            // Stored before the action check, so a request that is rejected because a flow is busy
            // is still kept under RequestUrl and can be read back with loadRequestUrl.
            saveRequestUrl(url);

            // A flow that is already running blocks the new request; reloading from preferences
            // drops whatever saveRequestUrl and earlier calls left in memory.
            if(getAction()!=0){
                //Actionが完了していないため処理中止
                //レスポンスデータをロード
                loadData();
                loadSiteResultData();
                return JSG_HANDLING_RESTART;
            }
            //データー初期化
            init();
            //アドレスに紐づくアクション部分を判断しactionステータスを更新
            mUrl = url;
            // Must follow the assignment of mUrl, because splitUrlParam parses mUrl and fills the
            // sns, charge info, product and callback fields.
            splitUrlParam();

            // When a required value is missing the flow skips the purchase and goes straight to
            // the response step, so returnParamList can report back without purchase data.
            if(checkErrorParam()){
                //パラメータが不足しているためjsgへレスポンス
                setAction(ACTION_CHARGE_JSG_RESPONSE);
            }else{
                setAction(ACTION_CHARGE_REQUEST);
            }

            //レスポンスデータの保存
            saveData();
            // saveData persists only the Url and not the split fields; loadData recovers them
            // later by parsing this Url again.
            saveSiteResultData();
        }else if(url.startsWith(JSG_URL_CHARGE_RESPONSE)==true){
            // The completion URL is accepted only after returnParamList's step; any other state
            // reloads and asks for a restart.
            if(ACTION_CHARGE_JSG_RESPONSE!=getAction()){
                //Actionが完了していないため処理中止
                //レスポンスデータをロード
                loadData();
                loadSiteResultData();
                return JSG_HANDLING_RESTART;
            }
            JsgCommonHelper jh = new JsgCommonHelper(mContext);
            // Leaves only the URL-encoded JSON after the prefix; if decoding were to fail, the
            // encoded text would be parsed as it is.
            String json = url.replace(JSG_URL_CHARGE_RESPONSE, "");
            try {
                json = URLDecoder.decode(json, "UTF-8");
            }catch(UnsupportedEncodingException e){}

            mResponseStatus = jh.get_json_parameter(json, RESPONSE_PARAM_STATUS);
            mResponseSettlementStatus = jh.get_json_parameter(json, RESPONSE_PARAM_SETTLEMENT_STATUS);
            mResponseSettlemtId = jh.get_json_parameter(json, RESPONSE_PARAM_SETTLEMENT_ID);
            mResponseSnsId = jh.get_json_parameter(json, RESPONSE_PARAM_SNS_ID);
            mResponseNextUrl = jh.get_json_parameter(json, RESPONSE_PARAM_NEXT_GET_URL);
            mResponseIfrsFlag = jh.get_json_parameter(json, RESPONSE_PARAM_IFRS_FLAG);
            // Uses mProductId as loaded from preferences, so payment_id is kept only for products
            // that PurchaseService.isGppItem accepts; for other products any earlier payment id is
            // cleared.
            if (PurchaseService.isGppItem(getProductId())) {
                mPaymentId = jh.get_json_parameter(json, RESPONSE_PARAM_PAYMENT_ID);
            } else {
                mPaymentId = "";
            }
            // The site response goes under its own SiteResponse* keys, which loadSiteResponseData
            // reads back in chargeNotice when there is an error.
            saveSiteResponseData();

            setAction(ACTION_CHARGE_SITE_RESPONSE);

        }else if(url.startsWith(JSG_URL_CHARGE_RESPONSE_ERROR)==true){
            // The error URL carries only a status and a charge info id, so the rest of the flow is
            // first restored from preferences.
            loadData();
            loadSiteResultData();

            splitErrorUrlParam(url);

            if(JSG_RES_ERR_STATUS_INCORRECT_PARAM == mErrorStatus) {
                setAction(ACTION_CHARGE_COMPLETE);
            } else {
                setAction(ACTION_CHARGE_JSG_RESPONSE);
            }
            // Clearing the stored request URL marks that no request is waiting to be replayed.
            saveRequestUrl("");
            saveData();
            saveSiteResultData();
            logPurchaseError ("pf.joshige response error");
        }
        return JSG_HANDLING_SUCCESS;
    }

    /**
     * 署名、支払い結果をチェックする
     * @param resData javascriptから受け取るJson文字列
     * @return 1 : 成功, 2 : パラメータエラー, 3 : Actionエラー
     */
    public int chargeNotice(String resData){
        // A notice is valid only after a site response or a settlement response; the reload throws
        // away any changes held only in memory.
        if (ACTION_CHARGE_SITE_RESPONSE != getAction()
            && ACTION_SETTLEMENT_RESPONSE != getAction()) {

            // Actionが完了していないため処理中止
            loadData();
            loadSiteResultData();

            return JSG_HANDLING_RESTART; //action error
        }

        // エラーチェック
        if (checkNoticeErrorParam(resData)) {
            // checkNoticeErrorParam has already saved the new result and callback, so this reload
            // restores only the site response and core fields in memory, not those saved values.
            loadSiteResponseData();
            loadData();
            logPurchaseError("params error");
            return JSG_HANDLING_ERROR;
        }

        // These results carry purchase and signature data, which checkNoticeErrorParam required to
        // be non-empty, so the flow moves on to the notice step.
        if (JSG_RESULT_SUCCESS == getResult() || JSG_RESULT_HAVING_ITEM == getResult()
                || JSG_RESULT_SUBSCRIPTION_HAS_PAST == getResult()
            ) {
            setAction(ACTION_CHARGE_NOTICE);
        } else if(JSG_RESULT_CANCEL == getResult() || JSG_RESULT_ERROR_SIGNATURE == getResult()) {
            // A cancel or signature failure ends the flow, and clearing RequestUrl stops it from
            // being replayed.
            setAction(ACTION_CHARGE_COMPLETE);

            if (JSG_RESULT_ERROR_SIGNATURE == getResult()) {
                logPurchaseError("signature error");
            }

            saveRequestUrl("");
        } else {
            if (WebviewActivity.incompleteSettlementing) {
                WebviewActivity.incompleteSettlementing = false;
                setAction(ACTION_CHARGE_WAIT);
            } else if (WebviewActivity.retryProcess) {
                WebviewActivity.retryProcess = false;
                WebviewActivity.retryMessage = false;
                return JSG_HANDLING_RESTART;
            } else {
                setAction(ACTION_CHARGE_COMPLETE);
                saveRequestUrl("");
            }
        }

        // Both saves are needed because mAction lives under saveData's keys while the result and
        // callback live under saveSiteResultData's keys.
        saveData();
        saveSiteResultData();
        return JSG_HANDLING_SUCCESS;
    }

    /**
     * Resets only the per-request fields; the site response fields, mResponseCode, isRestore,
     * appId and the default sns id and callback URL are left as they are.
     */
    public void init(){
        mUrl = "";
        mChargeInfoId = "";
        mSnsId = "";
        mProductId = "";
        mCallBackUrl = "";
        mSiteCallBackUrl = "";
        mResult = 0;
        mAction = 0;
        mItemType = "";
        mPurchaseData = "";
        mSignatureData = "";
        mSettlementStatus = 0;
        mErrorStatus = 0;
        mErrorChargeInfoId = "";
        mSettlementId = "";
    }

    /**
     * Resets the fields filled from the completion URL; loadSiteResponseData calls it before
     * reading them back.
     */
    private void siteResponseInit() {
        mResponseStatus = "";
        mResponseSettlementStatus = "";
        mResponseSettlemtId = "";
        mResponseSnsId = "";
        mResponseNextUrl = "";
        mResponseIfrsFlag = "";
        mPaymentId = "";
    }

    /**
     * Parses the send_data value of mUrl, which returnParamList's encoding mirrors: the
     * underscores are turned back into plus signs, the value is Base64-decoded, and braces and
     * quotes are removed. For example, a value that decodes to {"sns_id":"a","product_id":"p"}
     * becomes sns_id:a,product_id:p, which fills mSnsId with a and mProductId with p. An empty
     * mUrl has no equals sign, so every field stays as it was.
     */
    private void splitUrlParam(){
        if(-1!=mUrl.indexOf('=')){
            int idx = mUrl.indexOf('=');
            String param = mUrl.substring(idx + 1);
            param = param.replace("_", "+");

            try {
                // 受け取った値を復号してパラメータの配列を取得
                byte[] b64data = Base64.decode(param, Base64.NO_WRAP);
                // Decodes with the platform's default charset.
                param = new String(b64data);
                param = param.replace("{", "");
                param = param.replace("}", "");
                param = param.replaceAll("\"", "");
            } catch(IllegalArgumentException e) {

            } catch(Exception e) {
                throw new RuntimeException(e);
            }

            // Splitting on commas means a value that itself contains a comma is cut short, and its
            // remainder matches no prefix and is dropped.
            if (-1 != param.indexOf(',')) {
                String[] params = param.split(",");

                for(int idx2 = 0; idx2 < params.length; idx2++){
                    if(params[idx2].startsWith(JSG_PARAM_SNS_ID)){
                        mSnsId = params[idx2].substring(JSG_PARAM_SNS_ID.length());
                    }else if(params[idx2].startsWith(JSG_PARAM_CHARGE_INFO_ID)){
                        mChargeInfoId = params[idx2].substring(JSG_PARAM_CHARGE_INFO_ID.length());
                    }else if(params[idx2].startsWith(JSG_PARAM_PRODUCT_ID)){
                        mProductId = params[idx2].substring(JSG_PARAM_PRODUCT_ID.length());
                    }else if(params[idx2].startsWith(JSG_PARAM_CALL_BACK)){
                        try {
                            // In the multi-pair case the callback is URL-decoded, while in the
                            // single-pair branch below it is kept as it is.
                            mCallBackUrl = URLDecoder.decode(params[idx2].substring(JSG_PARAM_CALL_BACK.length()), "utf-8");
                        } catch(UnsupportedEncodingException e) {
                        }
                    }
                }
            } else {
                // A single pair that matches no known prefix sets nothing.
                if (param.startsWith(JSG_PARAM_SNS_ID)) {
                    mSnsId = param.substring(JSG_PARAM_SNS_ID.length());
                } else if (param.startsWith(JSG_PARAM_CHARGE_INFO_ID)){
                    mChargeInfoId = param.substring(JSG_PARAM_CHARGE_INFO_ID.length());
                } else if (param.startsWith(JSG_PARAM_PRODUCT_ID)){
                    mProductId = param.substring(JSG_PARAM_PRODUCT_ID.length());
                } else if (param.startsWith(JSG_PARAM_CALL_BACK)) {
                    mCallBackUrl = param.substring(JSG_PARAM_CALL_BACK.length());
                }
            }
        }
    }

    /**
     * Parses status and u_charge_info_id from the query string after the question mark; a status
     * that is not numeric makes Integer.parseInt throw NumberFormatException, which leaves
     * handlingJsgUrl uncaught.
     */
    private void splitErrorUrlParam(String url) {
        if (-1 != url.indexOf('?')) {
            int idx = url.indexOf('?');
            String param = url.substring(idx + 1);
            if(-1 != param.indexOf('&')) {
                String[] params = param.split("&");

                for(int idx2 = 0; idx2 < params.length; idx2++){
                    if(params[idx2].startsWith(RESPONSE_ERROR_PARAM_STATUS)){
                        mErrorStatus = Integer.parseInt(params[idx2].substring(RESPONSE_ERROR_PARAM_STATUS.length()));
                    }else if(params[idx2].startsWith(RESPONSE_ERROR_PARAM_CHARGE_INFO_ID)){
                        mErrorChargeInfoId = params[idx2].substring(RESPONSE_ERROR_PARAM_CHARGE_INFO_ID.length());
                    }
                }
            } else {
                if (param.startsWith(RESPONSE_ERROR_PARAM_STATUS)){
                    mErrorStatus = Integer.parseInt(param.substring(RESPONSE_ERROR_PARAM_STATUS.length()));
                } else if (param.startsWith(RESPONSE_ERROR_PARAM_CHARGE_INFO_ID)) {
                    mErrorChargeInfoId = param.substring(RESPONSE_ERROR_PARAM_CHARGE_INFO_ID.length());
                }
            }
        }
    }

    /**
     * True when any of the four required request values is empty, judged through the getters, so
     * the default sns id and default callback URL count as present.
     */
    private boolean checkErrorParam(){
        if(mUrl.startsWith(JSG_URL_CHARGE_REQUEST)){
            if(getSnsId().length()==0){
                return true;
            }
            if(getChargeInfoId().length()==0){
                return true;
            }
            if(getProductId().length()==0){
                return true;
            }
            if(getCallBackUrl().length()==0){
                return true;
            }
        }
        return false;
    }

    /**
     * Side effects come first: mResult and mSiteCallBackUrl are set from resData and saved before
     * validation, so even input that fails the check is persisted.
     */
    private boolean checkNoticeErrorParam(String resData) {
        JsgCommonHelper jh = new JsgCommonHelper(mContext);
        String resultStr = jh.get_json_parameter(resData, "result");
        mSiteCallBackUrl = jh.get_json_parameter(resData, "call_back");
        // An empty "result" keeps the current mResult, which is usually the value loaded from
        // preferences; a value that is not numeric throws NumberFormatException.
        if ( ! resultStr.equals("")) {
            mResult = Integer.parseInt(resultStr);
        }

        try {
            mSiteCallBackUrl = URLDecoder.decode(mSiteCallBackUrl, "UTF-8");
        } catch(UnsupportedEncodingException e) {}
        saveSiteResultData();

        // A missing call_back is always an error, whatever the result.
        if(getSiteCallBackUrl().length() == 0){
            return true;
        }

        // Checks the stored purchase and signature data against the result: a cancel needs both
        // empty, success, owned item and past subscription need both present, and a signature
        // error is rejected only when both are present.
        switch (getResult()) {
            case JSG_RESULT_CANCEL:
                if(getPurchaseDate().length() != 0
                        || getSignatureData().length() != 0) {
                    return true;
                }
                break;
            case JSG_RESULT_SUCCESS:
                if(getPurchaseDate().length() == 0
                        || getSignatureData().length() == 0) {
                    return true;
                }
                break; // 正常なパラメータ
            case JSG_RESULT_ERROR_SIGNATURE:
                if(getPurchaseDate().length() != 0
                        && getSignatureData().length() != 0) {
                    return true;
                }
                break;
            case JSG_RESULT_HAVING_ITEM:
            case JSG_RESULT_SUBSCRIPTION_HAS_PAST:
                if (getPurchaseDate().length() == 0
                        || getSignatureData().length() == 0) {
                    return true;
                }
                break;
            // Any other value, including 0 and JSG_RESULT_ERROR_SYSTEM, counts as a parameter
            // error.
            default:
                return true;
        }
        return false;
    }

    /**
     * リクエストパラメータを取得する
     * @param domain ドメイン名
     * @return Join形式のパラメータ文字列
     */
    public String returnParamList(String domain) {
        // Takes ResponseCode from preferences when it was saved; otherwise the in-memory
        // mResponseCode is kept. For example, code 3 gives settlement status 2 and
        // play_store_error_code 3, while code 0 gives status 0 and error code 0.
        loadResponseData();

        int playStoreErrorCode = 0;
        if (mResponseCode == 0) {
            mSettlementStatus = JSG_SETTLEMENT_COMPLETE;
        } else if (mResponseCode == 1) {
            mSettlementStatus = JSG_SETTLEMENT_CANCEL;
        } else {
            mSettlementStatus = JSG_SETTLEMENT_ERROR_APP;
            playStoreErrorCode = getResponseCode();
        }

        // The derived settlement status is persisted even when the action check below leaves the
        // JSON empty.
        saveData();
        saveSiteResultData();

        String jsonStr = "";
        // Outside the response step jsonStr stays empty, so the result is just send_data= with
        // nothing after it.
        if (getAction() == ACTION_CHARGE_JSG_RESPONSE) {
            try {
                JSONObject json = new JSONObject();

                json.put(RESPONSE_PARAM_CHARGE_INFO_ID, getChargeInfoId());
                json.put(RESPONSE_PARAM_SIGNATURE, getSignatureData());
                json.put(RESPONSE_PARAM_PURCHASE, getPurchaseDate());
                json.put(RESPONSE_PARAM_PLAY_STORE_ERROR_CODE, playStoreErrorCode);
                json.put(RESPONSE_PARAM_APP_ID, appId);
                json.put(RESPONSE_PARAM_SNS_ID, getSnsId());
                json.put(RESPONSE_PARAM_SETTLEMENT_STATUS, getSettlementStatus());
                json.put(RESPONSE_PARAM_CALLBACK_TYPE, JSG_CALLBACK_TYPE_TO_APP);
                // The product-specific callback URL is built from the domain here; the callback
                // URL taken from the request is not used in this payload.
                json.put(RESPONSE_PARAM_CALL_BACK_URL, domain + "/callback_payment/item/" + getProductId());
                json.put(RESPONSE_PARAM_PRODUCT_ID, getProductId());

                jsonStr = json.toString();
            } catch (JSONException e) {

            }
        }

        // パラメータリストの作成
        String params = "send_data=";
        // Base64 of the UTF-8-independent default-charset bytes; NO_WRAP keeps it on one line for
        // use in a query string.
        params += Base64.encodeToString(jsonStr.getBytes(), Base64.NO_WRAP);
        // Plus signs become underscores so they survive as a URL parameter; splitUrlParam reverses
        // this, while slashes and equals padding are left unchanged.
        params = params.replace("+", "_");
        return params;
    }

    /**
     * GPPアイテム用のリクエストパラメータを取得する
     * @param domain ドメイン名
     * @return Join形式のパラメータ文字列
     */
    public String returnGppParamList(String domain) {
        // Unlike returnParamList, this does not derive or save a settlement status, and it sends
        // only the sns id, signature, purchase data, app id and callback.
        loadResponseData();
        String jsonStr = "";
        if (getAction() == ACTION_CHARGE_JSG_RESPONSE) {
            try {
                JSONObject json = new JSONObject();

                json.put(RESPONSE_PARAM_SNS_ID, getSnsId());
                json.put(RESPONSE_PARAM_SIGNATURE, getSignatureData());
                json.put(RESPONSE_PARAM_PURCHASE, getPurchaseDate());
                json.put(RESPONSE_PARAM_APP_ID, appId);
                json.put(RESPONSE_PARAM_CALL_BACK_URL, domain + GPP_SITE_CALLBACK_URL + getProductId());

                jsonStr = json.toString();
            } catch (JSONException e) {

            }
        }

        // パラメータリストの作成
        String params = "send_data=";
        params += Base64.encodeToString(jsonStr.getBytes(), Base64.NO_WRAP);
        params = params.replace("+", "_");
        return params;
    }

    /**
     * Returns plain JSON, not Base64, built from the completion URL's fields, or an empty string
     * outside ACTION_CHARGE_SITE_RESPONSE.
     */
    public String returnSiteParamList() {
        if (getAction() == ACTION_CHARGE_SITE_RESPONSE) {
            try {
                JSONObject json = new JSONObject();

                json.put(RESPONSE_PARAM_STATUS, getResponseStatus());
                json.put(RESPONSE_PARAM_SETTLEMENT_STATUS, getResponseSettlementStatus());
                json.put(RESPONSE_PARAM_SETTLEMENT_ID, getResponseSettlementId());
                json.put(RESPONSE_PARAM_SNS_ID, getResponseSnsId());
                json.put(RESPONSE_PARAM_IFRS_FLAG, getResponseIfrsFlag());
                // ペイメントIDの出力
                if ( ! StringUtils.isEmpty(getResponsePaymentId())) {
                    json.put(RESPONSE_PARAM_PAYMENT_ID, getResponsePaymentId());
                }
                return json.toString();
            } catch (JSONException e) {

            }
        }
        return "";
    }

    /**
     * Writes the core flow fields; the sns id, charge info id and callback URL are not stored on
     * their own but are rebuilt from Url by loadData.
     */
    public void saveData() {
        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("Url", getUrl());
        editor.putInt("Action", getAction());
        editor.putString("ItemType", getItemType());
        editor.putInt("SettlementStatus", getSettlementStatus());
        editor.putString("PurchaseDate", getPurchaseDate());
        editor.putString("Signature", getSignatureData());
        editor.putInt("ErrorStatus", getErrorStatus());
        editor.putString("ProductId", getProductId());
        editor.putBoolean("Restore", getIsRestore());

        // commit writes synchronously, so the state is on disk before the next step reads it in
        // another instance.
        editor.commit();
    }

    /**
     * Replaces the in-memory core state with the stored one, starting from init so that no field
     * from an earlier flow survives.
     */
    public void loadData() {
        init();

        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
        mUrl = preferences.getString("Url", "");
        mAction = preferences.getInt("Action", 0);
        mItemType = preferences.getString("ItemType", "");
        mSettlementStatus = preferences.getInt("SettlementStatus", 0);
        mPurchaseData = preferences.getString("PurchaseDate", "");
        mSignatureData = preferences.getString("Signature", "");
        mErrorStatus = preferences.getInt("ErrorStatus", 0);
        mProductId = preferences.getString("ProductId", "");
        isRestore = preferences.getBoolean("Restore", false);

        // init has just cleared mSnsId, so this app-level sns id is read on every load and may
        // then be replaced by the sns_id parsed from Url.
        if (StringUtils.isEmpty(mSnsId)) {
            JsgCommonHelper jh = new JsgCommonHelper(mContext);
            Preference.loadAppStartData(jh);
            mSnsId = jh.getAppSnsId();
        }

        // GPP products skip URL parsing, so their charge info id and callback URL stay empty after
        // a load.
        if(!PurchaseService.isGppItem(mProductId)) {
            splitUrlParam();
        }
    }

    /**
     * Kept apart from saveData's keys so that the completion response can be restored on its own
     * in chargeNotice.
     */
    public void saveSiteResponseData() {
        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("SiteResponseStatus", getResponseStatus());
        editor.putString("SiteResponseSettlementStatus", getResponseSettlementStatus());
        editor.putString("SiteResponseSettlementId", getResponseSettlementId());
        editor.putString("SiteResponseSnsId", getResponseSnsId());
        editor.putString("SiteResponseNextGetUrl", getResponseNextUrl());
        editor.putString("SiteResponseIfrsFlag", getResponseIfrsFlag());
        editor.putString("SiteResponsePaymentId", getResponsePaymentId());

        editor.commit();
    }

    public void loadSiteResponseData() {
        siteResponseInit();

        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
        mResponseStatus = preferences.getString("SiteResponseStatus", "");
        mResponseSettlementStatus = preferences.getString("SiteResponseSettlementStatus", "");
        mResponseSettlemtId = preferences.getString("SiteResponseSettlementId", "");
        mResponseSnsId = preferences.getString("SiteResponseSnsId", "");
        mResponseNextUrl = preferences.getString("SiteResponseNextGetUrl", "");
        // The IFRS flag falls back to "1" rather than empty when nothing was saved.
        mResponseIfrsFlag = preferences.getString("SiteResponseIfrsFlag", "1");
        mPaymentId = preferences.getString("SiteResponsePaymentId", "");
    }

    public void saveResponseData() {
        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("ResponseCode", mResponseCode);
        editor.commit();
    }

    /**
     * The -1 default marks a code that was never saved, and in that case the in-memory
     * mResponseCode is left untouched.
     */
    public void loadResponseData() {
        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
        // 未保存の場合は-1
        int code = preferences.getInt("ResponseCode", -1);
        if (code != -1) {
            mResponseCode = code;
        }
    }

    /**
     * An empty string is written to mark that no request is waiting; loadRequestUrl returns the
     * same empty string when the key was never written.
     */
    public void saveRequestUrl(String url) {
        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("RequestUrl", url);
        editor.commit();

    }
    public String loadRequestUrl() {
        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
        return preferences.getString("RequestUrl", "");

    }

    public void saveSiteResultData() {
        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("Result", getResult());
        editor.putString("CallBackUrl", getSiteCallBackUrl());
        editor.commit();
    }

    /**
     * Resetting first makes the defaults of 0 and empty apply whenever the keys are missing.
     */
    public void loadSiteResultData() {
        mResult = 0;
        mSiteCallBackUrl = "";

        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
        mResult = preferences.getInt("Result", 0);
        mSiteCallBackUrl = preferences.getString("CallBackUrl", "");
    }

    /**
     * Returns the flow to the wait state so that handlingJsgUrl will accept a new request, and
     * clears the incomplete-settlement flag and the stored request URL.
     */
    public void clearErrorData() {
        WebviewActivity.incompleteSettlementing = false;
        saveRequestUrl("");
        setAction(JsgChargeHelper.ACTION_CHARGE_WAIT);
        saveData();
        saveSiteResultData();
    }

    /**
     * Stored under its own key, which none of the load methods read, so only isPending exposes it.
     */
    public void saveIsPending(boolean flag) {
        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("IsPending", flag);
        editor.commit();
    }

    public boolean isPending() {
        SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.preference_name_charge), Context.MODE_PRIVATE);
        return preferences.getBoolean("IsPending", false);
    }

    public void logPurchaseError(String detail) {
    }
}
