/*
 * Restores a non-member's data from the server using the VLink device ids. The POST is answered
 * with a redirect whose Location URL carries a JSON send_data query value. With status "0", the
 * SNS id is saved with an empty start time, install registration may run, and then a dialog is
 * shown: success (after saving the callback URL and the request's cookies) or no data. Any other
 * status shows no dialog, while an empty reply or a parse error shows the recovery error dialog.
 * Each dialog is stored in NonmemberActivity.alertDialog, and the delegate is called once at the
 * end.
 */
package com.renralia.joshige.tenka.task;

import android.app.Activity;
import android.net.Uri;

import com.renralia.joshige.common.adv.AdvHelper;
import com.renralia.joshige.common.adv.VLinkHelper;
import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.NonmemberActivity;
import com.renralia.joshige.tenka.R;
import com.renralia.joshige.tenka.delegate.TaskDelegate;
import com.renralia.joshige.tenka.dialog.alert.NoDataDialog;
import com.renralia.joshige.tenka.dialog.alert.NonmemberConnectionErrorDialog;
import com.renralia.joshige.tenka.dialog.alert.RecoveryErrorDialog;
import com.renralia.joshige.tenka.dialog.alert.RecoverySuccessDialog;
import com.renralia.joshige.tenka.util.JsgCommonHelper;
import com.renralia.joshige.tenka.util.Preference;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

public class DataRecoveryTask {
    private static final String STATUS = "status";
    private static final String RECOVERY_STATUS = "recovery_status";
    private static final String CALL_BACK = "call_back";
    private static final String SNS_ID = "sns_id";

    private Activity context;

    public DataRecoveryTask(Activity context) {
        this.context = context;
    }
    
    public void execute(final TaskDelegate<Void> delegate) {
        final JsgCommonHelper joshigeCommonIf = new JsgCommonHelper(App.getInstance());

        // Kept final so the callback can read the cookies this request collected through
        // getCookie.
        final BaseHttpRequest request = new BaseHttpRequest(
        		RequestMethod.POST, 
        		HttpRequestUrlType.JOSHIGE_API, 
        		App.getInstance().getString(R.string.data_recovery_request_url));
        request.addParams("app_id", App.getEnvironmentHelper().getAppId());
        request.addParams("phone_identifier_key", VLinkHelper.getAVID3());
        request.addParams("vlink_key", VLinkHelper.getAVID1());
        request.setResponseUrl();

        BaseHttpRequestTask task = new BaseHttpRequestTask() {
        	@Override
        	protected void onPostExecute(String result) {
        		super.onPostExecute(result);

        		try {
        			if(result.equals("")) {
        				NonmemberActivity.alertDialog = new RecoveryErrorDialog(context);
        				NonmemberActivity.alertDialog.show();
        				return;
        			}

        			Uri uri = Uri.parse(result);
        			String sendData = uri.getQueryParameter("send_data");

        			JSONObject json = new JSONObject(sendData);
        			String status = json.getString(STATUS);
        			String recoveryStatus = json.getString(RECOVERY_STATUS);
        			String callBackUrl = json.getString(CALL_BACK);
        			String snsId = json.getString(SNS_ID);

        			if(status.equals("0")) {
        				joshigeCommonIf.setAppSnsId(snsId);
        				joshigeCommonIf.setAppStartTime("");

        				Preference.saveAppStartData(joshigeCommonIf);

        				// Install registration runs only when the advertisement_flag resource is
        				// "0".
        				if(App.getInstance().getString(R.string.advertisement_flag).equals("0")) {
        					AdvHelper advHelper = new AdvHelper();
        					advHelper.registerInstall();
        				}

        				//復旧ステータス(1:復旧成功)
        				if(recoveryStatus.equals("1")) {
        					//callBackUrlのデコードに失敗したら返却されたcallbackUrl
        					if(callBackUrl.length() > 0) {
        						// If decoding is reported unsupported, the connection error dialog
        						// is shown, but the undecoded URL is still saved and the success
        						// path continues.
        						try {
        							callBackUrl = URLDecoder.decode(callBackUrl, "UTF-8");
        						} catch (UnsupportedEncodingException e) {
        							new NonmemberConnectionErrorDialog(context).show();
        						}
        						
        					    Preference.saveCallbackUrl(callBackUrl);
        						
        					} else {
        						// An empty call_back falls back to the API base URL followed by
        						// the top page path.
        						Preference.saveCallbackUrl(App.getEnvironmentHelper().getJoshigeApiUrl() + context.getString(R.string.top_url));
        					}
        					//復旧と思われるクッキーを保持することに
        					Preference.saveCookie(request.getCookie());
        					
        					NonmemberActivity.alertDialog = new RecoverySuccessDialog(context);
        					NonmemberActivity.alertDialog.show();
        				} else {
        					NonmemberActivity.alertDialog = new NoDataDialog(context);
        					NonmemberActivity.alertDialog.show();
        				}
        			}
        		} catch(Exception e) {
        			// Reached when a JSON key is missing, send_data is not valid JSON, or
        			// URLDecoder throws IllegalArgumentException on a malformed % escape.
        			NonmemberActivity.alertDialog = new RecoveryErrorDialog(context);
        			NonmemberActivity.alertDialog.show();
        		} finally {
        			// Runs after whichever dialog was shown, including after the early return on
        			// an empty reply.
        			delegate.onCompleted(null);
        		}
        	}
		};
        task.execute(request);
    }

}
