/*
 * Maps product IDs to product JSON objects and reads price, currency code and title from them. An
 * absent ID or a missing field gives 0 or an empty string instead of an exception.
 */
package com.renralia.joshige.tenka.util;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemInfo extends Hashtable<String, JSONObject> {

	public int getItemPrice(String productId) {
		try {
			JSONObject itemInfo = get(productId);
			if (itemInfo == null) {
				return 0;
			}
			// "price_amount_micros":5990000000
			long microsPrice = itemInfo.getLong("price_amount_micros");
			// Price is stored in millionths of a unit: 5990000000 / 1000000 = 5990, and long
			// division truncates any fraction.
			return (int) (microsPrice / 1000000L);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return 0;
	}

	public String getPriceCurrencyCode(String productId) {
		try {
			JSONObject itemInfo = get(productId);
			if (itemInfo == null) {
				return "";
			}
			return itemInfo.getString("price_currency_code");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return "";
	}

	public String getTitle(String productId) {
		try {
			JSONObject itemInfo = get(productId);
			if (itemInfo == null) {
				return "";
			}

			return itemInfo.getString("title");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return "";
	}
}
