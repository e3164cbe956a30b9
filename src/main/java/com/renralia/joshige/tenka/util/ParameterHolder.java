/*
 * Gives read access to parameters by name; the getters may throw, so callers can check
 * containsParam before reading.
 */
package com.renralia.joshige.tenka.util;

import org.json.JSONObject;

public interface ParameterHolder {
	public String getString(String name) throws Exception;
	public int getInt(String name) throws Exception;
	public JSONObject getObject(String name) throws Exception;
	public boolean containsParam(String name);
}
