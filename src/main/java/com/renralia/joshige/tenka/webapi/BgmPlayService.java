/*
 * Plays background music named by the request, setting the player volume first; the name is
 * required, and the volume is optional with a default of 0.6.
 */
package com.renralia.joshige.tenka.webapi;

import com.renralia.joshige.tenka.bgm.BgmPlayer;
import com.renralia.joshige.tenka.delegate.ServiceControlDelegate;

/**
 * BGM再生サービス
 *
 * @access public
 */
public class BgmPlayService extends BaseService {
    /**
     * 音声名
     */
    private String audioName = "";

    /**
     * ボリューム
     */
    private float volume = 0.6f;

    /**
     * コンストラクタ
     *
     * @access public
     */
    public BgmPlayService(WebDTO dto, ServiceControlDelegate serviceControlDelegate) throws Exception {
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
        } else {
            // The volume is set on the shared BgmPlayer before startPlay, so the track starts at
            // that level; without a volume key, 0.6 is applied each time.
            BgmPlayer.getInstance().setVolume(this.volume);
            BgmPlayer.getInstance().startPlay(this.audioName);
            this.onCompleted();
        }
    }

    private void setParams(WebDTO dto) throws Exception {
        // getString throws when audioName is absent, which aborts construction; only an empty name
        // reaches the check in run.
        this.audioName = dto.getParams().getString("audioName");
        if (dto.getParams().has("volume")) {
            this.volume = (float)dto.getParams().getDouble("volume");
        }
    }
}
