/*
 * Plays a voice clip named by the required audioName parameter, applying a volume to VoicePlayer
 * first only when the request has one.
 */
package com.renralia.joshige.tenka.webapi;

import com.renralia.joshige.tenka.bgm.VoicePlayer;
import com.renralia.joshige.tenka.delegate.ServiceControlDelegate;

/**
 * Voice再生サービス
 *
 * @access public
 */
public class VoicePlayService extends BaseService {

        /**
     * 音声名
     */
    private String audioName = "";

        /**
     * 音量の設定
     */
    private boolean hasVolume = false;

        /**
     * ボリューム
     */
    private float volume = 1.0f;


    /**
     * コンストラクタ
     *
     * @access public
     */
    public VoicePlayService(WebDTO dto, ServiceControlDelegate serviceControlDelegate) throws Exception {
        super(dto, serviceControlDelegate);

        // リクエストに渡された引数を取得
        this.setParams(dto);
    }


        /**
     * メイン処理
     *
     */
    public void run() {

        if(this.audioName.equals("")) {
            this.onError(WebApiStatus.PARAM_ERROR);

            return;
        }

        // hasVolume records whether the key is present, so a request without volume keeps
        // VoicePlayer's current level instead of resetting it to 1.0.
        if(hasVolume) {
            VoicePlayer.getInstance().setVolume(this.volume);
        }

        VoicePlayer.getInstance().startPlay(this.audioName);
        this.onCompleted();
    }

    private void setParams(WebDTO dto) throws Exception {
        // Construction fails when audioName is absent because getString throws; a present but
        // empty name becomes PARAM_ERROR in run.
        this.audioName = dto.getParams().getString("audioName");
        this.hasVolume = dto.getParams().has("volume");
        if(this.hasVolume) this.volume = (float)dto.getParams().getDouble("volume");
    }
}
