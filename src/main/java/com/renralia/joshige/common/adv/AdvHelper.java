/*
 * Collects the arguments for ad-measurement reporting and hands them to ReportAdjust. One
 * constructor takes a payment ID and total for web payments, and the other takes a product ID and
 * ItemInfo for in-app purchases. Each register method sends one tracked event. Only the fields of
 * the chosen constructor are set, so registerPurchase needs the product constructor and
 * registerWebPayment the payment one.
 */
package com.renralia.joshige.common.adv;

import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.R;
import com.renralia.joshige.tenka.util.ItemInfo;
import com.renralia.joshige.tenka.util.ResGetter;

import org.json.JSONObject;

/**
 * AdvHelper　広告連携に必要な引数を書く
 *
 */
public class AdvHelper {

	private String productId;
	private ItemInfo itemInfo;
	private String paymentId;
	private String sumPrice;
	
	public AdvHelper() {
		super();
	}
	
	/**
	 * アプリ外決済（Web決済）呼び出し
	 * 
	 * @param paymentId 支払いID
	 * @param sumPrice 合計金額
	 */
	public AdvHelper(
			String paymentId,
			String sumPrice
			) {
		super();
		this.paymentId = paymentId;
		this.sumPrice = sumPrice;
	}
	
	/**
	 * 通常アプリ内決済呼び出し
	 * 
	 * @param productId プロダクトID
	 * @param itemInfo ItemInfo
	 */
	public AdvHelper(
			String productId,
			ItemInfo itemInfo
			) {
		super();
		this.productId =  productId;
		this.itemInfo = itemInfo;
	}
	
	/**
	 * 決済情報登録
	 * 
	 * @param orderId オーダーID
	 * @throws なし
	 */
	public void registerPurchase(String orderId){
		
		// When the advertisement_flag resource equals "1", no purchase event is sent.
		if(App.getInstance().getString(R.string.advertisement_flag).equals("1")){
			return;
		}
		
		// Any exception from building or sending is discarded, so the purchase event is skipped.
		// One example is AdvInfo throwing for a product missing from its table.
		try {
			ReportAdjust.purchace(productId, itemInfo, orderId);
		} catch( Exception e) {}
	}
	
	public void registerInstall() {
		ReportAdjust.trackEvent(App.getInstance().getString(R.string.adjust_install), new AdvInfo(), new JSONObject());
	}
	
	/**
	 * アプリ起動イベント通知
	 */
	public void registerAppStart() {
		ReportAdjust.trackEvent(App.getInstance().getString(R.string.adjust_app_start), new AdvInfo(), new JSONObject());
	}
	
	/**
	 * アプリ外決済（Web決済）イベント呼び出し
	 */
	public void registerWebPayment(){
		// The payment ID becomes the event's order ID, and sumPrice must parse as an int or
		// AdvInfo throws.
		ReportAdjust.trackEvent(ResGetter.getStr("adjust_purchase"), new AdvInfo(paymentId, sumPrice), new JSONObject());
	}

}
