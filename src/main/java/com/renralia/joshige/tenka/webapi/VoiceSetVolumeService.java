/*
 * Sets the voice volume on VoicePlayer from a required volume parameter and reports PARAM_ERROR
 * for any value below 0 or above 1.
 */
package com.renralia.joshige.tenka.webapi;

import com.renralia.joshige.tenka.bgm.VoicePlayer;
import com.renralia.joshige.tenka.delegate.ServiceControlDelegate;

/**
 * Voice音量設定サービス
 *
 * @access public
 */
public class VoiceSetVolumeService extends BaseService {

        /**
     * ボリューム
     */
    private float volume = 1.0f;

    /**
     * コンストラクタ
     *
     * @access public
     */
    public VoiceSetVolumeService(WebDTO dto, ServiceControlDelegate serviceControlDelegate) throws Exception {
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

            // エラーコールバック
            this.onError(WebApiStatus.PARAM_ERROR);

            return;
        }

        // ボリュームの設定
        VoicePlayer.getInstance().setVolume(this.volume);

        // コールバック
        this.onCompleted();

    }

    private void setAudioVolume(WebDTO dto) throws Exception {
        // getDouble throws on a missing or non-numeric volume, so construction fails. The double
        // is narrowed to float, and the bounds are inclusive, so 1 is accepted.
        this.volume = (float) dto.getParams().getDouble("volume");
    }
}
