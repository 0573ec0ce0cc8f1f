/*
 * Converts between flat JSON objects and string maps for the push messages. Any JSONException is
 * wrapped in an IllegalArgumentException, so callers need not catch a checked exception.
 */
package com.zenlevex.otp.push.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 报文 JSON 与 Map 互转 (flat objects of strings)
 */
public class JsonTool {

	/** A null value is written as JSON null. */
	public static String MapToJson(Map<String, String> map) {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				// A plain null would make put drop the key, so JSONObject.NULL keeps the key
				// present.
				json.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return json.toString();
	}

	/** Every value is read back as a string, numbers included; JSON null as null. */
	public static Map<String, String> jsonToMap(String jsonStr) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			JSONObject json = new JSONObject(jsonStr);
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// isNull is tested first so that a JSON null maps to null instead of a string:
				// {"a":1,"b":null} gives a="1" and b=null.
				map.put(key, json.isNull(key) ? null : json.getString(key));
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return map;
	}
}
