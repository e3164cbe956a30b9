/*
 * Keeps the last availability answer in fields that serviceCheck and its inner CheckTask share: a
 * fresh enough answer is replayed at once through onResult, otherwise the request runs on a
 * background thread and onPostExecute stores the new answer before replaying it.
 * initJsgServiceCheck sets the app id, the dialog icon and the server choice used by every later
 * check. At most one dialog is kept in the dialog field; it is dismissed when an available answer
 * comes or before another is shown.
 */
package com.renralia.joshige.common.servicecheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;

import com.renralia.joshige.tenka.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the platform server whether the service is available: GET service/check on the platform
 * API server (the test server when debug), with app_id, sns_id and the caller's user agent; the
 * answer is JSON {"available": boolean, "message": text}. Within CHECK_INTERVAL_MILLIS of the last
 * answer the last answer is used again, unless onceForceCheck() asked for a new one. Available →
 * onCompleteCheck(); not available → a dialog with the icon and the message, and no callback.
 * A request that fails does not hold the game up.
 */
public class JsgServiceCheck {
    /**
     * Sixty seconds: with an answer stored at time t, calls up to t + 59999 ms reuse it.
     */
    private static final long CHECK_INTERVAL_MILLIS = 60 * 1000;
    private static final String CHECK_PATH = "service/check";

    public interface CompleteCheckInterface {
        void onCompleteCheck();
    }

    private String appId = "";
    private Drawable icon;
    private boolean debug;
    private boolean forceCheck = false;
    /**
     * Zero means no answer yet; its difference from the current epoch time is then far above the
     * interval, so the first call always asks the server.
     */
    private long lastCheckTime = 0;
    /**
     * Together with message, holds the last readable answer only; a failed request leaves both as
     * they were.
     */
    private boolean available = true;
    private String message = "";
    private AlertDialog dialog;

    public void initJsgServiceCheck(String appId, Drawable icon, boolean debug) {
        this.appId = appId;
        this.icon = icon;
        this.debug = debug;
    }

    /** The next serviceCheck asks the server whatever the time since the last answer. */
    public void onceForceCheck() {
        forceCheck = true;
    }

    public void serviceCheck(Activity activity, String userAgent, String snsId, CompleteCheckInterface callback) {
        // Example: last answer at 1000000 ms and a call at 1030000 ms give 30000 < 60000, so the
        // stored answer is replayed with no request.
        if (!forceCheck && System.currentTimeMillis() - lastCheckTime < CHECK_INTERVAL_MILLIS) {
            onResult(activity, callback);
            return;
        }
        // Cleared before the request, so one onceForceCheck covers exactly one request even if
        // that request fails.
        forceCheck = false;
        // The URL resource is joined straight to CHECK_PATH, so it has to end with a slash; a null
        // app id or sns id is sent as an empty parameter.
        String url = Uri.parse(activity.getString(debug ? R.string.joshige_test_api_url : R.string.joshige_api_url) + CHECK_PATH)
                .buildUpon()
                .appendQueryParameter("app_id", appId == null ? "" : appId)
                .appendQueryParameter("sns_id", snsId == null ? "" : snsId)
                .build().toString();
        // doInBackground runs off the main thread and onPostExecute back on it.
        new CheckTask(activity, userAgent, callback).execute(url);
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog was no longer showing, so an old reference is never reused.
        dialog = null;
    }

    private void onResult(Activity activity, CompleteCheckInterface callback) {
        // An available answer closes a dialog left from an earlier unavailable one before the game
        // goes on.
        if (available) {
            dismissDialog();
            callback.onCompleteCheck();
            return;
        }
        // A finishing activity gets neither a dialog nor the callback, so the check simply ends.
        if (activity.isFinishing()) {
            return;
        }
        dismissDialog();
        // The dialog has no buttons and cannot be cancelled, so it stays until dismissDialog or a
        // later available answer; its title is the app's label.
        dialog = new AlertDialog.Builder(activity)
                .setIcon(icon)
                .setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
                .setMessage(message)
                .setCancelable(false)
                .create();
        dialog.show();
    }

    /**
     * Not static, so onPostExecute writes the outer check's available, message and lastCheckTime
     * directly.
     */
    private class CheckTask extends AsyncTask<String, Void, String> {
        private final Activity activity;
        private final String userAgent;
        private final CompleteCheckInterface callback;

        CheckTask(Activity activity, String userAgent, CompleteCheckInterface callback) {
            this.activity = activity;
            this.userAgent = userAgent;
            this.callback = callback;
        }

        /** The answer's body, or null when the request failed. */
        @Override
        protected String doInBackground(String... urls) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(urls[0]).openConnection();
                // No caching, so each check reaches the server.
                conn.setUseCaches(false);
                conn.setRequestProperty("User-Agent", userAgent);
                // Any status but 200 counts as a failed request.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                try (InputStream in = conn.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[2048];
                    int n;
                    // Copies the body in 2048-byte chunks until read reports the end.
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                    return out.toString("UTF-8");
                }
            } catch (Exception e) {
                // Any error, from a bad URL to a timeout or a read failure, gives null.
                return null;
            } finally {
                if (conn != null) {
                    // Runs on every path, including the early return for a bad status.
                    conn.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject json = new JSONObject(result);
                // getBoolean throws when available is missing or not a boolean, and a null or
                // unreadable body throws as well; in each case none of the three fields change.
                available = json.getBoolean("available");
                message = json.optString("message");
                lastCheckTime = System.currentTimeMillis();
            } catch (Exception e) {
                // A failed check lets the game go on without touching the stored answer, and since
                // lastCheckTime stays old the next call asks again.
                callback.onCompleteCheck();
                return;
            }
            onResult(activity, callback);
        }
    }
}
