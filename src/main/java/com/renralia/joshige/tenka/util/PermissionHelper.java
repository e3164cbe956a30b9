/*
 * Chooses the storage permissions to request, and the matching request text, for the running
 * Android version, and interprets the grant results of a permission request. getArrayPermission
 * and getPermissionText use the same API 33 cutoff, so the text shown matches the permissions
 * requested.
 */
package com.renralia.joshige.tenka.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * パーミッション管理クラス
 */
public class PermissionHelper {
    public static String PERMISSION_ANNOUNCE = "本アプリをプレイするには、「設定画面＞許可」からストレージへのアクセスを許可してください。";

    public static String PERMISSION_ANNOUNCE_33 = "本アプリをプレイするには、「設定画面＞許可」から写真と動画へのアクセスを許可してください。";

    //権限要求
    //ストレージ権限
    //Android12(API31)以下までの権限
    public final static String PermissionsRequiresApi31[] = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    //Android13(API33)以降のストレージ権限
    public final static String PermissionsRequiresApi33[] = {
            Manifest.permission.READ_MEDIA_IMAGES
    };

    /**
     * パーミッション結果判定
     *
     * @param grantResults パーミッション結果
     * @param requestCode  リクエストコード
     * @return true:拒否あり false:すべて許可、または対象外のリクエストコード
     */
    public static boolean isCheckPermissionGranted(int grantResults[], int requestCode) {
        switch (requestCode) {
            case 1:
                // Request code 1 expects the two-entry API 31 set, so grantResults must hold at
                // least two entries in that order; if either is denied the result is true.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    //許可：問題なし
                    return false;
                }
                return true;
            case 2:
                // Request code 2 checks only the single media-images entry.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //許可：問題なし
                    return false;
                }
                return true;
        }
        // Any other request code, such as 3, reports no denial.
        return false;
    }

    /**
     * 実行するAPIバージョンに応じて、リクエスト権限を取得する
     *
     * @return 対象のパーミッション
     */
    public static String[] getArrayPermission() {
        // TIRAMISU is API 33; below it, for example on API 32, the read/write external storage
        // pair is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            //Android13(API33)以降の権限を返す
            return PermissionsRequiresApi33;
        }
        //Android12(API31)以下までの権限を返す
        return PermissionsRequiresApi31;

    }

    /**
     * パーミッション情報のテキストを取得する
     * アプリに表示するパーミッション依頼のテキスト
     *
     * @return パーミッションのテキスト
     */
    public static String getPermissionText() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            //Android13(API33)以降のテキストを返す
            return PERMISSION_ANNOUNCE_33;
        }
        //Android12(API31)以下のテキストを返す
        return PERMISSION_ANNOUNCE;

    }
}
