/*
 * Each call starts the app-start task and registers the app-start ad event when advertisement_flag
 * is "0". It then either finishes at once or fetches the ids of the popup banners to show. The
 * delegate is called exactly once on either path. It is called directly when banners are off or
 * JsgCommonHelper.checkPopupBannerRead returns false, and otherwise after the request ends.
 */
package com.renralia.joshige.tenka.service;

import android.app.Activity;

import com.renralia.joshige.common.adv.AdvHelper;
import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.R;
import com.renralia.joshige.tenka.delegate.ActivityServiceDelegate;
import com.renralia.joshige.tenka.task.AppStartingTask;
import com.renralia.joshige.tenka.task.BaseHttpRequest;
import com.renralia.joshige.tenka.task.BaseHttpRequestTask;
import com.renralia.joshige.tenka.task.HttpRequestUrlType;
import com.renralia.joshige.tenka.task.RequestMethod;
import com.renralia.joshige.tenka.util.JsgCommonHelper;
import com.renralia.joshige.tenka.util.Preference;

import org.json.JSONObject;

/**
 * What runs each time the game screen comes back: the app-start data, the app-start ad event and,
 * when banners are due, the ids of the popup banners to show. The delegate runs after the ids are
 * stored (or at once when no banners are due).
 */
public class AppStartingService {
    private final Activity activity;
    private final boolean popupBannerActive;

    public AppStartingService(Activity activity, boolean popupBannerActive) {
        this.activity = activity;
        this.popupBannerActive = popupBannerActive;
    }

    public void execute(final ActivityServiceDelegate<Void> delegate) {
        // Runs on its own; nothing below waits for it.
        new AppStartingTask().execute();

        if (App.getInstance().getString(R.string.advertisement_flag).equals("0")) {
            new AdvHelper().registerAppStart();
        }

        // Both conditions must hold before the request is made; when popupBannerActive is false,
        // the helper is never asked.
        if (!popupBannerActive || !new JsgCommonHelper(activity).checkPopupBannerRead()) {
            delegate.onCompleted(null);
            return;
        }

        // The answer is {"popup_ids":"<id>,<id>"}; an empty list means no banners.
        BaseHttpRequest request = new BaseHttpRequest(RequestMethod.GET, HttpRequestUrlType.JOSHIGE_API, activity.getString(R.string.popup_banner_ids_url));
        request.addParams("app_id", App.getEnvironmentHelper().getAppId());
        request.setAddCookie();
        BaseHttpRequestTask task = new BaseHttpRequestTask() {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                try {
                    // Only the string under popup_ids is saved, unchanged; a missing key or an
                    // answer that is not JSON throws before anything is saved.
                    Preference.savePopupIds(new JSONObject(result).getString("popup_ids"));
                } catch (Exception e) {
                    // No answer: nothing is shown this time.
                } finally {
                    // The finally block calls the delegate whether or not the ids were saved, so
                    // the caller always goes on.
                    delegate.onCompleted(null);
                }
            }
        };
        task.execute(request);
    }
}
