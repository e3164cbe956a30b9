/*
 * Sends events to the Adjust SDK. trackEvent builds an event with fixed callback parameters, adds
 * any extra ones from a JSON object, attaches revenue and order ID when the AdvInfo carries them,
 * and submits it. purchace builds the purchase AdvInfo and routes it through trackEvent.
 */
package com.renralia.joshige.common.adv;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.R;
import com.renralia.joshige.tenka.util.ItemInfo;
import com.renralia.joshige.tenka.util.JsgCommonHelper;
import com.renralia.joshige.tenka.util.Preference;
import com.renralia.joshige.tenka.util.ResGetter;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ReportAdjust adjust　連携に対応するイベント送信処理
 *
 */
public class ReportAdjust {
	/**
	 * Shared across calls and overwritten by every trackEvent, so it holds the last event's
	 * currency.
	 */
	private static String currencyCode = "";
	
	public static void trackEvent(String adjustToken, AdvInfo adv, JSONObject callbackParams) {
		double revenue = adv.getPrice();
		currencyCode = adv.getCurrencyCode();
		AdjustEvent event = getAdjustEvent(adjustToken);
		event = addAdjustParam(event, callbackParams);
		// Revenue needs both a positive price and a currency. General events from the no-argument
		// AdvInfo carry 0 and an empty code, so they go out without revenue or order ID.
		if (revenue > 0 && !currencyCode.equals("")) {
			event.setRevenue(revenue, currencyCode);
			event.setOrderId(adv.getOrderId());
		}
		Adjust.trackEvent(event);
	}
	/**
	 * 購入イベント送信
	 * @param productId
	 * @param itemInfo
	 * @param orderId
	 * @throws Exception
	 */
	public static void purchace(String productId, ItemInfo itemInfo, String orderId) throws Exception{
        // Exceptions from AdvInfo, such as a product not in its table, propagate to the caller.
        AdvInfo advinfo = new AdvInfo(productId, itemInfo, orderId);
        trackEvent(ResGetter.getStr("adjust_purchase"), advinfo, new JSONObject());
	}
	/**
	 * AdjustEvent取得
	 * @param token
	 * @return AdjustEvent
	 */
	public static AdjustEvent getAdjustEvent(String token) {
		
		JsgCommonHelper prefHelper = new JsgCommonHelper(App.getInstance());
		// Preferences are loaded before the SNS ID is read from prefHelper.
		Preference.loadAppStartData(prefHelper);
		
		AdjustEvent event = new AdjustEvent(token);
		// Joins the two VLink IDs with two commas, so A and B give A,,B.
		event.addCallbackParameter("VID", VLinkHelper.getAVID1() + ",," +VLinkHelper.getAVID3());
		event.addCallbackParameter("platform_id", App.getInstance().getString(R.string.plat_form_id));
		event.addCallbackParameter("contents_id", App.getInstance().getString(R.string.contents_id));
		event.addCallbackParameter("sns_id", prefHelper.getAppSnsId());
		event.addCallbackParameter("token", token);
		return event;
	}
	/**
	 * AdjustParam追加
	 * @param event
	 * @param callbackParams
	 * @return AdjustEvent
	 */
	private static AdjustEvent addAdjustParam(AdjustEvent event, JSONObject callbackParams) {
		// An empty object returns the event unchanged, and AdvHelper and purchace each pass an
		// empty one.
		if (callbackParams.length() <= 0) return event;
		
		Iterator<String> keys = callbackParams.keys();
		// A JSONException stops the loop, and parameters added before it stay on the event.
		try {
			while (keys.hasNext()) {
				String key = keys.next();
				event.addCallbackParameter(key, callbackParams.getString(key));
			}
		} catch (JSONException e) {
		}
		return event;
	}
	

}
