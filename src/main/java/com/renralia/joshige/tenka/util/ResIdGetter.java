package com.renralia.joshige.tenka.util;

import com.renralia.joshige.tenka.App;

/**
 * id情報を返却するクラス
 */
public class ResIdGetter {
    /**
     * リソースのkeyからドローアブルのリソースIDへ変換する
     *
     * @param key ドローアブルのキー名
     * @return res id
     */
    public static int toImgId(String key) {
        // Looks resources up by name at run time. If no resource of that name and type exists the
        // result is 0, which callers must check before use.
        return App.getInstance().getResources().getIdentifier(
                key, "drawable", App.getInstance().getPackageName());
    }

    /**
     * リソースのkeyからstringsのリソースIDへ変換する
     *
     * @param key 文字列のキー名
     * @return res id
     */
    public static int toStrId(String key) {
        return App.getInstance().getResources().getIdentifier(
                key, "string", App.getInstance().getPackageName());
    }

    /**
     * リソースのkeyからidのリソースIDへ変換する
     *
     * @param key idのキー名
     * @return res id
     */
    public static int getlayoutId(String key) {
        // Resolves resource type "id" (view ids), not layout resources.
        return App.getInstance().getResources().getIdentifier(
                key, "id", App.getInstance().getPackageName());
    }

    /**
     * リソースのkeyからbgmのリソースIDへ変換する
     *
     * @param key bgm名
     * @return res id
     */
    public static int getBgmId(String key) {
        // BGM files are looked up in res/raw.
        return App.getInstance().getResources().getIdentifier(
                key, "raw", App.getInstance().getPackageName());
    }

    /**
     * resファイルからIntegerのリソースIDへ変換する
     *
     * @param key resファイルのキー
     * @return res id
     */
    public static int getIntegerId(String key) {
        return App.getInstance().getResources().getIdentifier(
                key, "integer", App.getInstance().getPackageName());
    }
}
