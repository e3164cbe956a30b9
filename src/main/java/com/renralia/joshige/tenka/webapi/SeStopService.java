/*
 * Stops sound effect playback on SePlayer and reports completion without reading any request
 * parameters.
 */
package com.renralia.joshige.tenka.webapi;

import com.renralia.joshige.tenka.bgm.SePlayer;
import com.renralia.joshige.tenka.delegate.ServiceControlDelegate;

/**
 * SE停止サービス
 *
 * @access public
 */
public class SeStopService extends BaseService {

    /**
     * コンストラクタ
     *
     * @access public
     */
    public SeStopService(WebDTO dto, ServiceControlDelegate serviceControlDelegate) throws Exception {
        super(dto, serviceControlDelegate);
    }

        /**
     * メイン処理
     *
     */
    public void run() {
        // Completion is reported right after stopPlay returns; there is no error path.
        SePlayer.getInstance().stopPlay();
        this.onCompleted();
    }
}
