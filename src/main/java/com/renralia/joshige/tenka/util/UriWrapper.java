package com.renralia.joshige.tenka.util;

import android.net.Uri;

import org.json.JSONObject;

/**
 * URIのパラメーターを取得するラッパー
 */
public class UriWrapper implements ParameterHolder {
    private Uri uri;

    public UriWrapper(Uri uri) {
        this.uri = uri;
    }

    public UriWrapper(String uriString) {
        this.uri = Uri.parse(uriString);
    }

    /**
     * 文字列取得
     *
     * @param key 取得先key
     * @return 文字列
     * @throws Exception 例外
     */
    @Override
    public String getString(String key) throws Exception {
        // getQueryParameter returns null when the key is absent, so trim throws
        // NullPointerException, which the throws clause covers.
        return uri.getQueryParameter(key).trim();
    }

    /**
     * 数値取得
     *
     * @param key 取得先key
     * @return 数値
     * @throws Exception 例外
     */
    @Override
    public int getInt(String key) throws Exception {
        // No trim here, so " 5" throws NumberFormatException even though getString would accept
        // it.
        return Integer.parseInt(uri.getQueryParameter(key));
    }

    /**
     * JSONObject取得
     *
     * @param key 取得先key
     * @return JSONObject
     * @throws Exception 分解例外
     */
    @Override
    public JSONObject getObject(String key) throws Exception {
        return new JSONObject(uri.getQueryParameter(key));
    }

    /**
     * Uriのパラメーターが含まれているかを判定する
     *
     * @param key 対象のパラメーターのキー
     * @return true 含まれている
     */
    @Override
    public boolean containsParam(String key) {
        // An empty value such as "?k=" still counts as present.
        return uri.getQueryParameter(key) != null;
    }

    /**
     * mUrlのホスト+パスにrUrlのホスト+パスが含まれているかを判定する
     */
    public static boolean containsPath(String mUrl, String rUrl) {
        String ruPath = Uri.parse(rUrl).getHost() != null ? Uri.parse(rUrl).getHost() : "";
        ruPath += Uri.parse(rUrl).getPath();
        String muPath = Uri.parse(mUrl).getHost() + Uri.parse(mUrl).getPath();
        return muPath.contains(ruPath);
    }
}
