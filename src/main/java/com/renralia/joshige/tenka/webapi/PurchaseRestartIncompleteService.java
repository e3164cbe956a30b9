/*
 * Asks WebviewActivity to show the dialog for restarting an incomplete purchase and reports
 * completion at once. It reads no request parameters and does not wait for the dialog.
 */
package com.renralia.joshige.tenka.webapi;

import com.renralia.joshige.tenka.WebviewActivity;
import com.renralia.joshige.tenka.delegate.ServiceControlDelegate;

/**
 * 処理が途中で止まった課金情報リストアサービス
 *
 * @access public
 */
public class PurchaseRestartIncompleteService extends BaseService {

    /**
     * コンストラクタ
     *
     * @access public
     */
    public PurchaseRestartIncompleteService(WebDTO dto, ServiceControlDelegate serviceControlDelegate) throws Exception {
        super(dto, serviceControlDelegate);
    }

    /**
     * メイン処理
     *
     */
    public void run() {

        // 未完了課金の再開ダイアログの表示
        WebviewActivity.getInstance().showRestartIncompletePurchaseDialog();

		/* コールバック */
        this.onCompleted();
    }
}
