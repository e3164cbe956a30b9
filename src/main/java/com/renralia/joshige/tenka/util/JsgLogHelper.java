/*
 * Builds one JsgChargeHelper from the context, app ID, app version and SNS ID. Each
 * ChargeStartHistory call hands that helper to a new ChargeStartHistoryTask and executes it.
 */
package com.renralia.joshige.tenka.util;

import android.content.Context;

import com.renralia.joshige.tenka.task.ChargeStartHistoryTask;

/**
 * JSGバックエンド APIを呼び出すラッパークラス
 */
public class JsgLogHelper {

	public static final String PARAM_APP_ID = "app_id";
	public static final String PARAM_APP_VERSION = "app_version";
	public static final String PARAM_SNS_ID = "sns_id";
	public static final String PARAM_U_CHARGE_INFO_ID = "u_charge_info_id";

	/**
	 * JSGバックエンド ログ収集API用ログ出力スイッチ
	 * trueでデバッグモード
	 */
	private static final boolean JSG_LOG = true;
	// 決済処理関連のJSG側クラス
	private JsgChargeHelper jsgChargeIf;

	/**
	 * コンストラクタ
	 * @param context
	 * @param appId
	 * @param appVersion
	 * @param snsId
	 */
	public JsgLogHelper(Context context,String appId, String appVersion, String snsId) {
		jsgChargeIf =  new JsgChargeHelper(context,appId, appVersion, snsId);
	}

	/**
	 * ChargeStartAPI
	 * 決済処理を始めるログを送信
	 */
	public void ChargeStartHistory(){
		// Every task created here shares the helper built in the constructor, so all of them carry
		// the same IDs.
		new ChargeStartHistoryTask(jsgChargeIf).execute();
	}

}
