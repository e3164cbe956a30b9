/*
 * Fits a 9:16 (width:height) portrait area inside the device's real screen size and records the
 * blank margins around it. Everything is computed once in the constructor, and the getters only
 * return those stored values. If the screen is relatively wider than 9:16, the area takes the full
 * height and leaves equal side blanks. Otherwise it takes the full width, and half of the leftover
 * height is stored as the bottom blank.
 */
package com.renralia.joshige.tenka.util;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 画面サイズの比率計算クラス
 * 縦：横＝16：9の比率で計算
 */
public class DisplayHelper {

    // ディスプレイサイズを取得
    private float displayWidth;
    private float displayHeight;

    // リサイズ時の横幅縦幅
    private float resizedHeight;
    private float resizedWidth;

    // 16:9の場合の横幅縦幅
    private final float wideWidth = 9;
    private final float wideHeight = 16;

    // 上下左右のブランク
    private float bottomBlank = 0;
    private float sideBlank = 0;

    /**
     * コンストラクタ
     *
     * @param activity Acitivity
     */
    public DisplayHelper(Activity activity) {

        // ディスプレイサイズ取得
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics reports the full display size, including system bars, rather than only
        // the app window.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

        // ディスプレイのサイズ取得
        displayWidth = displayMetrics.widthPixels;
        displayHeight = displayMetrics.heightPixels;

        // Example: a 1080x2400 screen has ratio 0.45, which is not above 0.5625. The else branch
        // then keeps width 1080, sets height 1080*16/9 = 1920 and bottom blank (2400-1920)/2 =
        // 240.
        if (isLargerThanWideResio()) {

            resizedHeight = displayHeight;
            // Example: a 1536x2048 screen has ratio 0.75 > 0.5625. Height stays 2048, width
            // becomes 2048*9/16 = 1152, and side blank is (1536-1152)/2 = 192.
            resizedWidth = resizedHeight * wideWidth / wideHeight;

            sideBlank = (displayWidth - resizedWidth) * 0.5f;
        } else {

            resizedWidth = displayWidth;
            resizedHeight = resizedWidth * wideHeight / wideWidth;

            bottomBlank = (displayHeight - resizedHeight) * 0.5f;
        }
    }

    /**
     * 画面サイズが16：9より大きいか
     *
     * @return 16：9より大きければtrueを返す
     */
    private boolean isLargerThanWideResio() {

        // wideWidth / wideHeight is 0.5625
        return wideWidth / wideHeight < displayWidth / displayHeight;
    }

    /**
     * ディスプレイの横幅取得(デスプレイサイズそのものなので計算していない)
     *
     * @return ディスプレイの横幅(px)
     */
    public float getDisplayWidth() {
        return displayWidth;
    }

    /**
     * ディスプレイの縦幅取得(デスプレイサイズそのものなので計算していない)
     *
     * @return ディスプレイの縦幅(px)
     */
    public float getDisplayHeight() {
        return displayHeight;
    }

    /**
     * 画面表示サイズを取得
     * 縦16:横9の比率を計算したもの
     *
     * @return 縦16:横9の比率を計算したもの
     */
    public float getAppScreenWidth() {
        return resizedWidth;
    }

    /**
     * 画面表示サイズを取得
     * 縦16:横9の比率を計算したもの
     *
     * @return 縦16:横9の比率を計算したもの
     */
    public float getAppScreenHeight() {
        return resizedHeight;
    }

    /**
     * 下のブランクのサイズ
     *
     * @return 上下にブランクがあるときに下のブランクを返す
     */
    public float getBottomBlank() {
        return bottomBlank;
    }

    /**
     * 横のブランクのサイズ
     *
     * @return 左右にブランクがあるときに左右対称のブランクを返す
     */
    public float getSideBlank() {
        return sideBlank;
    }
}
