/*
 * Adapts an org.json JSONObject to ParameterHolder. Its getters throw when a key is missing or has
 * the wrong type, so callers can check containsParam first.
 */
package com.renralia.joshige.tenka.util;

import org.json.JSONObject;

public class JSONObjectWrapper implements ParameterHolder {
	private JSONObject json;

	public JSONObjectWrapper(JSONObject json) {
		this.json = json;
	}

	public JSONObjectWrapper(String jsonString) throws Exception {
		this.json = new JSONObject(jsonString);
	}

	public String getString(String name) throws Exception {
		// Strings are returned trimmed of surrounding whitespace; the other getters return values
		// as stored.
		return json.getString(name).trim();
	}

	public int getInt(String name) throws Exception {
		return json.getInt(name);
	}

	public JSONObject getObject(String name) throws Exception {
		return json.getJSONObject(name);
	}

	public boolean containsParam(String name) {
		return json.has(name);
	}
}
