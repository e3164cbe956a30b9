/*
 * Static wrappers around VLinkManager and VLinkUtil, each passing the current activity and, where
 * needed, the platform and contents IDs from resources. ReportAdjust reads getAVID1 and getAVID3
 * to build its VID callback parameter. accessGetUniqueID clears a stored unique_id before its
 * request.
 */
package com.renralia.joshige.common.adv;

import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.R;
import com.renralia.joshige.tenka.util.JsgCommonHelper;
import com.renralia.joshige.tenka.util.Preference;
import com.renralia.vlink.sdk.VLinkManager;
import com.renralia.vlink.sdk.VLinkUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * VLinkHelper VLink連携に対応するヘルパー
 * 
 */
public class VLinkHelper {
	
	/**
	* VLinkサーバAPIアクセス用メソッド
	*
	*/
	public static void accessVLinkAPI() {

		JsgCommonHelper prefHelper = new JsgCommonHelper(App.getInstance());
		Preference.loadAppStartData(prefHelper);
		String sns_id = prefHelper.getAppSnsId();
		
		// Without a stored SNS ID the API call is skipped.
		if (sns_id.length() <= 0) {
			return;
		}

		VLinkManager.accessVLinkAPI(App.getActivity(), App.getInstance().getString(R.string.plat_form_id), App.getInstance().getString(R.string.contents_id),sns_id);
	}
	
	/**
	* サーバサイド側での一意識別子発行用ハンドラー
	*/
	public static void accessGetUniqueID(){
		// Clears any saved unique_id preference before requesting a new identifier.
		deletePreferenceIdIfNeeded();
		VLinkManager.accessGetUniqueID(App.getActivity(), App.getInstance().getString(R.string.plat_form_id), App.getInstance().getString(R.string.contents_id));
	}
	
	/**
	* VLink端末識別子取得用メソッド
	*/
	public static String getAVID1(){
		// ReportAdjust places this terminal key first in the VID parameter.
		return VLinkManager.getTerminalKey(App.getActivity());
	}

	public static String getAVID3(){
		return VLinkManager.getVIDv3(App.getActivity());
	}
	/**
	* VLinkアクセストークン取得用メソッド
	*/
	public static String getVLinkAccd(){
		return VLinkManager.getVLinkAccd(App.getActivity());
	}
	
	/**
	* VLinkデータ削除用メソッド
	*/
	public static void deleteVLinkData(){
		// Removes both the saved API result and the access code.
		VLinkManager.deleteAccessVLinkAPIResult(App.getActivity());
		VLinkManager.deleteVLinkAccd(App.getActivity());
	}
	
	
	/**
	 * 保存されていたUniqueIdを削除します。
	 */
	private static void deletePreferenceIdIfNeeded() {
		// Deletes only when a non-empty value is stored, since StringUtils.isEmpty treats null and
		// empty alike.
		if (!StringUtils.isEmpty(VLinkUtil.getPreferences(App.getActivity(), "unique_id"))) {
			VLinkUtil.deletePreferences(App.getActivity(), "unique_id");
		}
	}	
	
}
