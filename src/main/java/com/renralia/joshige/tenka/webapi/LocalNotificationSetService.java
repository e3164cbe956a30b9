/*
 * Builds a LocalNotificationSetter from the wrapped request parameters and reports PARAM_ERROR
 * when it fails, or completion when it succeeds. An invalid LocalNotificationSetting
 * short-circuits before the parameters are used.
 */
package com.renralia.joshige.tenka.webapi;

import com.renralia.joshige.tenka.delegate.ServiceControlDelegate;
import com.renralia.joshige.tenka.notification.LocalNotificationSetter;
import com.renralia.joshige.tenka.notification.LocalNotificationSetting;
import com.renralia.joshige.tenka.util.JSONObjectWrapper;

/**
 * ローカル通知セットサービス
 *
 * @access public
 */
public class LocalNotificationSetService extends BaseService {
    /**
     * リクエスト引数
     */
    private JSONObjectWrapper params;

    /**
     * コンストラクタ
     *
     * @access public
     */
    public LocalNotificationSetService(WebDTO dto, ServiceControlDelegate serviceControlDelegate) throws Exception {
        super(dto, serviceControlDelegate);
        this.params = new JSONObjectWrapper(dto.getParams());
    }


    /**
     * メイン処理
     *
     */
    public void run() {

        // ローカル通知処理
        LocalNotificationSetting localNotificationSetting = LocalNotificationSetting.getInstance();
        // When the setting is not valid, nothing is scheduled and the call completes.
        if(!localNotificationSetting.isValid()) {
            this.onCompleted();
            return;
        }

        // The success flag is checked only after set, and the return keeps onCompleted from also
        // firing after onError.
        LocalNotificationSetter setter = new LocalNotificationSetter(this.params);
        setter.set();
        if(!setter.isSuccess()) {
            this.onError(WebApiStatus.PARAM_ERROR);
            return;
        }
        this.onCompleted();
    }

}
