/*
 * Sets the background music volume from a required numeric volume parameter and rejects values
 * outside 0 to 1 with PARAM_ERROR.
 */
package com.renralia.joshige.tenka.webapi;

import com.renralia.joshige.tenka.bgm.BgmPlayer;
import com.renralia.joshige.tenka.delegate.ServiceControlDelegate;

/**
 * BGM音量設定サービス
 *
 * @access public
 */
public class BgmSetVolumeService extends BaseService {

    /**
     * ボリューム
     */
    private float volume = 1.0f;

    /**
     * コンストラクタ
     *
     * @access public
     */
    public BgmSetVolumeService(WebDTO dto, ServiceControlDelegate serviceControlDelegate) throws Exception {
        super(dto, serviceControlDelegate);

        this.setAudioVolume(dto);
    }

    /**
     * メイン処理
     *
     */
    public void run() {

        // 0.0~1.0以外の値が送られた場合はエラーとする
        if( this.volume < 0 || this.volume > 1) {

			/* エラーコールバック */
            this.onError(WebApiStatus.PARAM_ERROR);

		/* 正常処理 */
        } else {

            // ボリュームの設定
            BgmPlayer.getInstance().setVolume(this.volume);

			/* コールバック */
            this.onCompleted();
        }
    }

    private void setAudioVolume(WebDTO dto) throws Exception {
        // getDouble throws when volume is missing or not numeric, which fails construction. The
        // bounds in run are inclusive, so 0 and 1 pass while 1.5 or -0.1 reach the error branch.
        this.volume = (float) dto.getParams().getDouble("volume");
    }
}
