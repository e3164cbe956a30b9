/*
 * Cancels local notifications using the request parameters wrapped as a ParameterHolder. It
 * reports PARAM_ERROR when the canceler says it did not succeed, and completion otherwise.
 */
package com.renralia.joshige.tenka.webapi;

import com.renralia.joshige.tenka.delegate.ServiceControlDelegate;
import com.renralia.joshige.tenka.notification.LocalNotificationCanceler;
import com.renralia.joshige.tenka.util.JSONObjectWrapper;
import com.renralia.joshige.tenka.util.ParameterHolder;

/**
 * ローカル通知キャンセルサービス
 *
 * @access public
 */
public class LocalNotificationCancelService extends BaseService {

    /**
     * リクエスト引数
     */
    private ParameterHolder params;

    /**
     * コンストラクタ
     *
     * @access public
     */
    public LocalNotificationCancelService(WebDTO dto, ServiceControlDelegate serviceControlDelegate) throws Exception {
        super(dto, serviceControlDelegate);

        // リクエストに渡された引数をParameterHolderとして取得
        params = new JSONObjectWrapper(dto.getParams());
    }


    /**
     * メイン処理
     *
     */
    public void run() {

        LocalNotificationCanceler canceler = new LocalNotificationCanceler(params);
        canceler.cancel();
        // isSuccess is read after cancel, so it reflects that call; the return keeps onCompleted
        // from running after onError.
        if(!canceler.isSuccess()) {
            this.onError(WebApiStatus.PARAM_ERROR);
            return;
        }

		/* コールバック */
        this.onCompleted();
    }
}
