/*
 * Wraps the app's SharedPreferences files for login state, push token, recovery and app-start
 * data, popup banner read state, ad ID registration and the login cookie. Each method opens a file
 * named by a string resource through the App singleton, so App.getInstance() must be available
 * before any call. Writes use commit(), which persists synchronously before returning; its success
 * result is ignored. The stored cookie feeds getSessionId, which parses out the JSG_LOGIN_SESSION
 * value, and saveCallbackUrl feeds checkFirstLogin and getStartUrl.
 */
package com.renralia.joshige.tenka.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Preference 管理クラス
 */
public class Preference {
    /**
     * Preference keys
     */
    public static final String PREFERENCE_KEY_CALLBACKURL = "CallbackUrl";

    /**
     * Recovery keys are read and written only in the file named by preference_name_recovery; the
     * SnsId key name is also used for app-start data, but only through that other file.
     */
    private static final String PREFERENCE_KEY_RECOVERY_STATUS = "Status";
    private static final String PREFERENCE_KEY_RECOVERY_CONFIRM = "ConfirmStatus";
    private static final String PREFERENCE_KEY_RECOVERY_SNSID = "SnsId";

    private static final String PREFERENCE_KEY_APP_SNS_ID = "SnsId";
    private static final String PREFERENCE_KEY_APP_START_TIME = "AppStartTime";

    public static final String PREFERENCE_KEY_COOKIE = "Cookie";
    /**
     * Cookie name whose value getSessionIdFromCookieStr extracts from the stored cookie string.
     */
    private static final String JSG_LOGIN_SESSION_KEY = "JSG_LOGIN_SESSION";
    private static final String PREFERENCE_KEY_POPUP_ID = "PopupIds";
    private static final String PREFERENCE_KEY_POPUP_READ_DATE = "PopupReadDate";

    /**
     * 最初のログインか否か
     *
     * @return コールバックURLが未保存(初回ログイン)の場合はtrue
     */
    public static boolean checkFirstLogin() {
        SharedPreferences shared = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_login),
                Context.MODE_PRIVATE
        );
        // An absent key and a stored empty string both count as a first login; saveCallbackUrl
        // never writes an empty URL, so true means the URL was never saved or was cleared.
        return (shared.getString(PREFERENCE_KEY_CALLBACKURL, "").length() == 0);
    }

    /**
     * 保存したコールバックURLを取得する
     *
     * @return コールバックURL
     */
    public static String getStartUrl() {
        SharedPreferences shared = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_login),
                Context.MODE_PRIVATE
        );

        return shared.getString(PREFERENCE_KEY_CALLBACKURL, "");
    }

    /**
     * トークン保存
     */
    public static void saveToken(String token) {
        SharedPreferences shared = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_token),
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = shared.edit();
        // Overwrites any previously saved token; isRegisterToken compares against this value.
        editor.putString(App.getInstance().getString(R.string.preference_key_token), token);
        editor.commit();
    }

    /**
     * トークン登録済みか否か
     *
     * @param target 判定するトークン
     * @return 未登録の場合はtrue
     */
    public static boolean isRegisterToken(String target) {
        // An empty or null target is never reported as unregistered.
        if (StringUtils.isEmpty(target)) {
            return false;
        }

        SharedPreferences shared = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_token),
                Context.MODE_PRIVATE
        );
        String savedToken = shared.getString(App.getInstance().getString(R.string.preference_key_token), "");
        //一致しない場合未登録
        return !(savedToken.equals(target));
    }

    /**
     * リカバリーデータ保存
     *
     * @param h 共通フレームワークヘルパー
     */
    public static void saveRecoveryData(JsgCommonHelper h) {
        SharedPreferences shared = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_recovery),
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = shared.edit();
        // All three recovery values are written in one editor and committed together.
        editor.putString(PREFERENCE_KEY_RECOVERY_STATUS, h.getStatus());
        editor.putString(PREFERENCE_KEY_RECOVERY_CONFIRM, h.getConfirmStatus());
        editor.putString(PREFERENCE_KEY_RECOVERY_SNSID, h.getRecoverySnsId());
        editor.commit();
    }

    /**
     * リカバリーデータ読み込み
     *
     * @param h 共通フレームワークヘルパー
     */
    public static void loadRecoveryData(JsgCommonHelper h) {
        // init() runs before the stored values are applied, so whatever it sets for these three
        // fields is overwritten; keys that were never saved become empty strings.
        h.init();
        SharedPreferences shared = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_recovery),
                Context.MODE_PRIVATE
        );
        h.setStatus(shared.getString(PREFERENCE_KEY_RECOVERY_STATUS, ""));
        h.setConfirmStatus(shared.getString(PREFERENCE_KEY_RECOVERY_CONFIRM, ""));
        h.setRecoverySnsId(shared.getString(PREFERENCE_KEY_RECOVERY_SNSID, ""));
    }

    /**
     * APPデータ保存
     *
     * @param h 共通フレームワークヘルパー
     */
    public static void saveAppStartData(JsgCommonHelper h) {
        SharedPreferences shared = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_app_start_data),
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(PREFERENCE_KEY_APP_SNS_ID, h.getAppSnsId());
        editor.putString(PREFERENCE_KEY_APP_START_TIME, h.getAppStartTime());
        editor.commit();
    }

    /**
     * APPデータ読み込み
     *
     * @param h 共通フレームワークヘルパー
     */
    public static void loadAppStartData(JsgCommonHelper h) {
        SharedPreferences shared = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_app_start_data),
                Context.MODE_PRIVATE
        );
        // Missing keys fall back to h's mSnsId and mAppStartTime fields rather than to empty
        // strings.
        h.setAppSnsId(shared.getString(PREFERENCE_KEY_APP_SNS_ID, h.mSnsId));
        h.setAppStartTime(shared.getString(PREFERENCE_KEY_APP_START_TIME, h.mAppStartTime));
    }

    /**
     * コールバックURLを保存する
     *
     * @param callbackUrl コールバックURL
     */
    public static void saveCallbackUrl(String callbackUrl) {
        // An empty URL returns without writing, leaving any earlier callback URL in place.
        if (callbackUrl.length() == 0) return;
        SharedPreferences shared = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_login),
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(PREFERENCE_KEY_CALLBACKURL, callbackUrl);
        editor.commit();
    }

    /**
     * 認証用クッキーを保存する
     *
     * @param cookie クッキー情報
     */
    public static void saveCookie(String cookie) {
        SharedPreferences shared = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_login),
                Context.MODE_PRIVATE
        );
        //既に存在する場合はそのまま
        if (shared.getString(PREFERENCE_KEY_COOKIE, "").length() == 0) {
            //保存する
            SharedPreferences.Editor editor = shared.edit();
            // This is reached only when no cookie is stored yet, so a later call never replaces
            // the first cookie; clearPreferences on the login file must run before a new one can
            // be saved.
            editor.putString(PREFERENCE_KEY_COOKIE, cookie);
            editor.commit();
        }
    }

    /**
     * WebViewのクッキーを認証用クッキーとして保存する
     *
     * @param url クッキーを取得するURL
     */
    public static void saveWebviewCookie(String url) {
        SharedPreferences shared = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_login),
                Context.MODE_PRIVATE
        );
        //既に存在する場合はそのまま
        if (shared.getString(PREFERENCE_KEY_COOKIE, "").length() == 0) {
            // The WebView cookie for url is read only when nothing is stored yet, following the
            // same keep-first rule as saveCookie.
            String cookie = CookieManager.getInstance().getCookie(url);
            //保存する
            SharedPreferences.Editor editor = shared.edit();
            editor.putString(PREFERENCE_KEY_COOKIE, cookie);
            editor.commit();
        }
    }

    /**
     * 認証用クッキーを取得する
     *
     * @return クッキー情報
     */
    public static String getLoadCookie() {
        SharedPreferences shared = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_login),
                Context.MODE_PRIVATE
        );
        // Returns an empty string when no cookie has been saved.
        return shared.getString(PREFERENCE_KEY_COOKIE, "");
    }

    /**
     * セッションIDを取得する
     * 保存しているクッキー情報からセッションIDを抜き出す
     *
     * @return セッションID
     */
    public static String getSessionId() {
        String sessionId = "";
        String cookistr = Preference.getLoadCookie();

        // For an empty or missing cookie the parser is skipped and the empty default is returned.
        if (!StringUtils.isEmpty(cookistr))
            sessionId = Preference.getSessionIdFromCookieStr(cookistr);

        return sessionId;
    }

    /**
     * 文字列から特定のものだけを抜き出す
     *
     * @param cookieStr クッキー文字列
     * @return JSG_LOGIN_SESSION に設定された文字列
     */
    private static String getSessionIdFromCookieStr(String cookieStr) {
        // Every space is removed, including any inside values, so "a=1; JSG_LOGIN_SESSION=xyz"
        // becomes "a=1;JSG_LOGIN_SESSION=xyz" before matching.
        cookieStr = cookieStr.replace(" ", "");

        //正規表現のキー・バリューのパターン
        String pattern = "([^;=]+)=([^;]*)";
        // Each match is a name made of characters other than ';' and '=', then an '=', then a
        // value up to the next ';'; a segment with no '=' produces no match and is skipped.
        Pattern p = Pattern.compile(pattern);

        //キー・バリューのパターンで対象文字列のマッチング
        Matcher m = p.matcher(cookieStr);

        //キー・バリューを格納するマップ
        HashMap<String, String> hm = new HashMap<>();

        //キー・バリューを末尾までマッチングし、一組ずつマップに格納
        while (m.find()) {
            // A repeated name keeps its last value, so "JSG_LOGIN_SESSION=a;JSG_LOGIN_SESSION=b"
            // yields "b".
            hm.put(m.group(1), m.group(2));
        }

        if (!(hm.size() > 0)) return "";

        // A cookie without the session entry yields an empty string instead of null.
        if (!hm.containsKey(JSG_LOGIN_SESSION_KEY)) return "";

        return hm.get(JSG_LOGIN_SESSION_KEY);
    }

    /**
     * ポップアップバナーIDのリスト(既読対象)保存
     *
     * @param id IDリスト
     */
    public static void savePopupIds(String id) {
        SharedPreferences shared = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_popup_bannaer),
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = shared.edit();
        // The list is stored as one string exactly as given; nothing here splits it or merges it
        // with earlier IDs.
        editor.putString(PREFERENCE_KEY_POPUP_ID, id);
        editor.commit();
    }

    /**
     * 既読IDのリスト取得
     *
     * @return IDリスト
     */
    public static String getPopupIds() {
        SharedPreferences shared = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_popup_bannaer),
                Context.MODE_PRIVATE
        );
        return shared.getString(PREFERENCE_KEY_POPUP_ID, "");
    }

    /**
     * ポップアップバナーを最終閲覧日(既読対象)保存
     *
     * @param readDate 最終閲覧日の文字列
     */
    public static void savePopupReadDate(String readDate) {
        SharedPreferences shared = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_popup_bannaer),
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = shared.edit();
        // The date string is stored unparsed, in whatever format the caller uses.
        editor.putString(PREFERENCE_KEY_POPUP_READ_DATE, readDate);
        editor.commit();
    }

    /**
     * 既読最終閲覧日取得
     *
     * @return 最終閲覧日の文字列
     */
    public static String getPopupReadDate() {
        SharedPreferences shared = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_popup_bannaer),
                Context.MODE_PRIVATE
        );
        return shared.getString(PREFERENCE_KEY_POPUP_READ_DATE, "");
    }

    /**
     * 広告ID登録結果保存
     *
     * @param isResultSuccess 登録結果
     */
    public static void saveAdIdResistResult(boolean isResultSuccess) {
        SharedPreferences shared = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_ad_id_regist),
                Context.MODE_PRIVATE
        );
        SharedPreferences.Editor editor = shared.edit();
        // Only the latest result is kept, so a later failure overwrites an earlier success.
        editor.putBoolean(App.getInstance().getString(R.string.preference_key_ad_id_regist_result), isResultSuccess);
        editor.commit();
    }

    /**
     * 広告ID登録済み判定
     *
     * @return trueの場合は登録済み
     */
    public static boolean checkAdIdRegist() {
        SharedPreferences shared = App.getInstance().getSharedPreferences(
                App.getInstance().getString(R.string.preference_name_ad_id_regist),
                Context.MODE_PRIVATE
        );
        // Defaults to false, so a device that never saved a result counts as unregistered.
        return shared.getBoolean(App.getInstance().getString(R.string.preference_key_ad_id_regist_result), false);
    }

    /**
     * Preferenceデータを削除
     *
     * @param preference_name Preferenceのデータ名
     */
    public static void clearPreferences(String preference_name) {
        // Any exception while clearing is swallowed, so the caller gets no signal about whether
        // the file was emptied.
        try {
            //データ削除
            SharedPreferences shared = App.getInstance().getSharedPreferences(
                    preference_name,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = shared.edit();
            // clear() removes every key of the named file; passing the login preference name, for
            // example, drops both the callback URL and the cookie.
            editor.clear();
            editor.commit();
        } catch (Exception ignored) {
        }
    }

}
