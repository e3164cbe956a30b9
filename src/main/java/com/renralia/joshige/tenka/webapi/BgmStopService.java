/*
 * Stops background music either at once or with a fade-out, chosen by the optional fadeOut flag,
 * and reports completion in both cases.
 */
package com.renralia.joshige.tenka.webapi;

import com.renralia.joshige.tenka.bgm.BgmPlayer;
import com.renralia.joshige.tenka.delegate.ServiceControlDelegate;

/**
 * BGM停止サービス
 *
 * @access public
 */
public class BgmStopService extends BaseService {

    /**
     * フェードアウト、ストップ
     */
    boolean isFadeOut = true;

    /**
     * コンストラクタ
     *
     * @access public
     */
    public BgmStopService(WebDTO dto, ServiceControlDelegate serviceControlDelegate) throws Exception {
        super(dto, serviceControlDelegate);

        this.setFadeOut(dto);
    }

    /**
     * メイン処理
     *
     */
    public void run() {

        // Only an explicit false stops playback immediately; every other case fades out.
        if(!isFadeOut) {
            BgmPlayer.getInstance().stopPlay();
            this.onCompleted();
        } else {
            BgmPlayer.getInstance().fadeOutStop();
            this.onCompleted();
        }
    }

    /**
     * Exceptions are caught here rather than thrown, so a request without fadeOut still constructs
     * the service.
     */
    private void setFadeOut(WebDTO dto)  {
        try {
            this.isFadeOut = dto.getParams().getBoolean("fadeOut");
        } catch (Exception e) {
            // フェードアウトを設定しない場合は
            // 全パターンフェードアウトとする
            this.isFadeOut = true;
        }
    }
}
