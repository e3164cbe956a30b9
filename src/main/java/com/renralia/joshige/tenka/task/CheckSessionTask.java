/*
 * Checks the app session with the API by POSTing the call kind and the saved session id with the
 * WebView cookies. For kind "0" the JSON reply is read: when both status and member_status are
 * "0", the WebView cookies, every listed preference group and the VLink ad data are wiped. The
 * delegate is then called in every case. For kind "1" the request is sent, its reply is dropped
 * and the delegate is never called; any other kind sends nothing.
 */
package com.renralia.joshige.tenka.task;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.renralia.joshige.common.adv.VLinkHelper;
import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.R;
import com.renralia.joshige.tenka.delegate.TaskDelegate;
import com.renralia.joshige.tenka.util.Preference;

import org.json.JSONObject;

public class CheckSessionTask {
    /**
     * The only call kind whose reply is processed and whose delegate is notified.
     */
    private static final String CALL_KIND_APP_START = "0";
    private static final String CALL_KIND_TRANSFER = "1";

    private String callKind;
    

    public CheckSessionTask(String kind) {
        this.callKind = kind;
        // createInstance has to come before CookieSyncManager.getInstance, which otherwise throws
        // IllegalStateException.
        CookieSyncManager.createInstance(App.getInstance());
        CookieSyncManager.getInstance().startSync();
    }
    
    public void execute(final TaskDelegate<Void> delegate) {
        BaseHttpRequest request = new BaseHttpRequest(
        		RequestMethod.POST, 
        		HttpRequestUrlType.JOSHIGE_API, 
        		App.getInstance().getString(R.string.session_check_url));
        request.addParams("call_kind", callKind);
        request.addParams("app_session_id", Preference.getSessionId());
        request.setAddCookie();

        if(callKind.equals(CALL_KIND_APP_START)) {
            BaseHttpRequestTask task = new BaseHttpRequestTask() {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    try {

                        // An empty reply means the request failed. The return still runs the
                        // finally block, so the delegate is notified.
                        if(result.equals("")) {
                            return;
                        }

                        JSONObject json = new JSONObject(result);
                        String status = json.getString("status");
                        String memberStatus = json.getString("member_status");

                        // Local data is wiped only when both fields are "0"; any other values
                        // leave it as it is.
                        if(status.equals("0") && memberStatus.equals("0")) {

                            //Cookieの削除
                            CookieManager manager = CookieManager.getInstance();
                            // These are the same WebView cookies that BaseHttpRequest attaches
                            // under setAddCookie, so later requests of that kind send none of
                            // them.
                            manager.removeAllCookie();

                            //起動情報の破棄
                            Preference.clearPreferences(App.getInstance().getString(R.string.preference_name_app_start_data));
                            //非会員起動情報の破棄
                            Preference.clearPreferences(App.getInstance().getString(R.string.preference_name_recovery));
                            //ログイン情報の破棄
                            Preference.clearPreferences(App.getInstance().getString(R.string.preference_name_login));
                            //課金履歴の破棄
                            Preference.clearPreferences(App.getInstance().getString(R.string.preference_name_charge));
                            //joshige_log情報の破棄
                            Preference.clearPreferences(App.getInstance().getString(R.string.preference_name_joshigelog));
                            //KPI情報の破棄
                            Preference.clearPreferences(App.getInstance().getString(R.string.preference_name_kpi));
                            //ポップアップバナー情報の破棄
                            Preference.clearPreferences(App.getInstance().getString(R.string.preference_name_popup_bannaer));
                            //広告ID登録情報の破棄
                            Preference.clearPreferences(App.getInstance().getString(R.string.preference_name_ad_id_regist));
                            //アドストア情報の破棄
                            Preference.clearPreferences(App.getInstance().getString(R.string.preference_name_adstore));
                            //トークン情報の破棄
                            Preference.clearPreferences(App.getInstance().getString(R.string.preference_name_token));
                            
                            //広告情報の破棄
                            VLinkHelper.deleteVLinkData();
                        }
                    } catch(Exception e) {
                    } finally {
                    	// Passes null because the delegate type is Void; callers learn only that
                    	// the check finished, not what it found.
                    	delegate.onCompleted(null);
                    }
                }
            };
            task.execute(request);
        } else if(callKind.equals(CALL_KIND_TRANSFER)) {
            // No onPostExecute override here, so the reply is discarded and no delegate is called.
            BaseHttpRequestTask task = new BaseHttpRequestTask() {

            };
            task.execute(request);
        }
	}
}
