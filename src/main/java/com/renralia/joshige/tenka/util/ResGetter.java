package com.renralia.joshige.tenka.util;

import com.renralia.joshige.tenka.App;

/**
 * resource情報を返却するクラス
 */
public class ResGetter {
    /**
     * strings.xmlから文字列を取得する
     *
     * @param key string.xmlのキー
     * @return 取得した文字列
     */
    public static String getStr(String key) {
        // getIdentifier returns 0 for an unknown key, and getString(0) throws
        // Resources.NotFoundException. getInteger behaves the same.
        return App.getInstance().getString(ResIdGetter.toStrId(key));
    }

    /**
     * resファイルから整数値を取得する
     *
     * @param key resファイルのキー
     * @return 取得した値
     */
    public static int getInteger(String key) {
        return App.getInstance().getResources().getInteger(ResIdGetter.getIntegerId(key));
    }

}
