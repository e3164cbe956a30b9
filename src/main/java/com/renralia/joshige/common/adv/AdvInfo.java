/*
 * Gathers the price, currency, name, type and order ID that an Adjust event reports, taken from
 * ItemInfo, from product tables defined in resources, or from web payment values. Each instance
 * first fills two tables, one for regular products and one for Google Play point products, from
 * numbered resources. The purchase constructor picks a table with PurchaseService.isGppItem and
 * falls back to it when ItemInfo lacks a price, currency or name. ReportAdjust reads the getters
 * and sends revenue only when the price is above zero and a currency is set.
 */
package com.renralia.joshige.common.adv;

import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.R;
import com.renralia.joshige.tenka.service.PurchaseService;
import com.renralia.joshige.tenka.util.ItemInfo;
import com.renralia.joshige.tenka.util.ResGetter;

import java.util.HashMap;
import java.util.Map;

/**
 * AdvInfo
 * 各AdvSdkへ送るイベント計測に必要なデータ（購入情報など）を取得する 
 *
 */

public class AdvInfo {
	/*
	 * イベント計測に使用するローカルsubscribe情報（商品情報）
	 */
	public Map<String, Map<String, String>> defaultItems = new HashMap<String, Map<String,String>>() {{
		// Reads entries 1 to product_quantity, using resource names such as the product_id text
		// plus _2 for the second. Inner keys are the strings named by product_price, product_name
		// and product_type, and a repeated ID overwrites the earlier entry. getString here is
		// AdvInfo's helper, because this initializer runs for every AdvInfo created, general
		// events included.
		for (int i = 1; i <= ResGetter.getInteger("product_quantity"); i++) {
			String id = ResGetter.getStr(getString(R.string.product_id) + "_" + String.valueOf(i));
			String price = String.valueOf(ResGetter.getInteger(getString(R.string.product_price) + "_" + String.valueOf(i)));
			String name = ResGetter.getStr(getString(R.string.product_name) + "_" + String.valueOf(i));
			String type = ResGetter.getStr(getString(R.string.product_type) + "_" + String.valueOf(i));
			put(id, new HashMap<String, String>());
			get(id).put(ResGetter.getStr(getString(R.string.product_price)), price);
			get(id).put(ResGetter.getStr(getString(R.string.product_name)), name);
			get(id).put(ResGetter.getStr(getString(R.string.product_type)), type);
		}
	}};
	
	/**
	 * Same layout as defaultItems, read from the product_gpp resources up to product_gpp_quantity.
	 */
	public Map<String, Map<String, String>> defaultGppItems = new HashMap<String, Map<String,String>>() {{
		for (int i = 1; i <= ResGetter.getInteger("product_gpp_quantity"); i++) {
			String id = ResGetter.getStr(getString(R.string.product_gpp_id) + "_" + String.valueOf(i));
			String price = String.valueOf(ResGetter.getInteger(getString(R.string.product_gpp_price) + "_" + String.valueOf(i)));
			String name = ResGetter.getStr(getString(R.string.product_gpp_name) + "_" + String.valueOf(i));
			String type = ResGetter.getStr(getString(R.string.product_gpp_type) + "_" + String.valueOf(i));
			put(id, new HashMap<String, String>()); 
			get(id).put(ResGetter.getStr(getString(R.string.product_gpp_price)), price);
			get(id).put(ResGetter.getStr(getString(R.string.product_gpp_name)), name);
			get(id).put(ResGetter.getStr(getString(R.string.product_gpp_type)), type);
		}
	}};
	
	private int price;
	private String currencyCode;
    private String type;
	private String name;
	private String orderId;
	
    /*
     * 一般イベント用コンストラクタ
     */
    public AdvInfo() {
        /*
         * 購入以外の一般イベント時
         */
        price = 0;
        // A price of 0 with an empty currency makes ReportAdjust.trackEvent send the event without
        // revenue or order ID.
        currencyCode = "";
    }
    /*
     * 購入イベント用コンストラクタ
     */
	public AdvInfo(String productId, ItemInfo itemInfo, String orderId) {
		/*
		 * 購入イベント時
		 */
		if (PurchaseService.isGppItem(productId)) {
			// GooglePlayポイント決済
			Map<String, String> item = defaultGppItems.get(productId);
			// A product ID missing from the table throws, and registerPurchase then discards the
			// exception.
			if (item == null) {
				throw new NullPointerException("gpp_product price map not found");
			}
			type = item.get(ResGetter.getStr(getString(R.string.product_gpp_type)));
			price = Integer.parseInt(item.get(ResGetter.getStr(getString(R.string.product_gpp_price))));
			// Point products always report the table price in JPY.
			currencyCode = "JPY";
			name = item.get(ResGetter.getStr(getString(R.string.product_gpp_name)));
			this.orderId = orderId;
		} else {
			// 通常（GooglePlayクレジット決済）
	        price = itemInfo.getItemPrice(productId);
	        currencyCode = itemInfo.getPriceCurrencyCode(productId);
	        name = itemInfo.getTitle(productId);
	        this.orderId = orderId;
	        
	        // The table is consulted even when ItemInfo supplied every value, so a product absent
	        // from defaultItems still throws here.
	        Map<String, String> item = defaultItems.get(productId);
	        if (item == null) {
	                throw new NullPointerException("product price map not found");
	        }
			type = item.get(ResGetter.getStr(getString(R.string.product_type)));
	        // Example: an ItemInfo price of 0 with currency USD gives the table price in JPY, and
	        // a price of 120 with an empty currency also switches to the table price and JPY.
	        if (price == 0 || currencyCode == null || currencyCode.length() == 0) {
	        	price = Integer.parseInt(item.get(ResGetter.getStr(getString(R.string.product_price))));
	        	currencyCode = "JPY";
	        }
	        if (name == null || name.length() == 0) {
	        	name = item.get(ResGetter.getStr(getString(R.string.product_name)));
	        }
		}
	}
	
	/*
	 * WEB決済用コンストラクタ
	 */
	public AdvInfo(String orderId, String price) {
		// A non-numeric price throws NumberFormatException, and name and type stay null.
		this.price = Integer.parseInt(price);
		this.currencyCode = "JPY";
		this.orderId = orderId;
	}
	
	/**
	 * Resolves a string resource through the application instance; the table initializers use it
	 * too.
	 */
	private String getString(int resId) {
		return App.getInstance().getString(resId);
	}
	
	public int getPrice() {
		return price;
	}
	
	public String getCurrencyCode() {
		return currencyCode;
	}
	
	public String getOrderId() {
		return orderId;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

}
