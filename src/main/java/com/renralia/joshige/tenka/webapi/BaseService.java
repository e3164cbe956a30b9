/*
 * Holds the request WebDTO and the delegate for one call. Subclasses implement run and finish
 * through onCompleted or onError, which both hand the same dto to the delegate's onCompleted.
 * addParams appends response data to that dto beforehand.
 */
package com.renralia.joshige.tenka.webapi;

import com.renralia.joshige.tenka.delegate.ServiceControlDelegate;

public abstract class BaseService {
    /**
     * WEBDTOオブジェクト
     */
    private WebDTO dto;

    /**
     * デリゲートオブジェクト
     */
    private ServiceControlDelegate serviceControlDelegate;

    /**
     * コンストラクタ
     *
     * @access public
     */
    public BaseService(WebDTO dto, ServiceControlDelegate serviceControlDelegate) {
        this.dto = dto;
        this.serviceControlDelegate = serviceControlDelegate;
    }

    /**
     * レスポンスデータ追加
     *
     */
    protected  void addParams(Object params) {
        this.dto.addParamas(params);
    }

    /**
     * 成功コールバック
     *
     */
    protected void onCompleted() {

		/* WebDTO格納 */
        this.serviceControlDelegate.onCompleted(this.dto);
    }

    /**
     * エラーコールバック
     *
     */
    protected void onError(WebApiStatus status) {
        // The status set here is what marks the dto as an error, since both paths call the same
        // delegate method.
        this.dto.setStatus(status);
		/* ステータスをWebDTOに格納 */
        this.serviceControlDelegate.onCompleted(this.dto);
    }
    /**
     * サービス開始処理
     *
     */
    abstract public void run();
}
