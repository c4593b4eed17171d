/*
 * Converts between org.json trees and plain Java maps, lists and arrays, in both directions.
 * Toward JSON, arrayToJson, collectionToJson and mapToJson pass every element through wrapValue,
 * which calls back into them for nested containers. Back from JSON, jsonObjectToMap and
 * jsonArrayToList call each other for nested objects and arrays.
 */
package net.pridabex.pagomovilsms;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class JsonConverter {

	static JSONArray arrayToJson(Object object) throws JSONException {
		// Uses reflection, so primitive arrays such as int[] work as well as object arrays. A
		// non-array argument throws JSONException.
		if (!object.getClass().isArray()) {
			throw new JSONException("Not a primitive data: " + object.getClass());
		}
		int length = Array.getLength(object);
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < length; ++i) {
			jsonArray.put(wrapValue(Array.get(object, i)));
		}
		return jsonArray;
	}

	static JSONArray collectionToJson(Collection collection) {
		JSONArray json = new JSONArray();
		// A null collection yields an empty array.
		if (collection != null) {
			for (Object object : collection) {
				json.put(wrapValue(object));
			}
		}
		return json;
	}

	static Map jsonToMap(JSONObject jsonObject) throws JSONException {
		Map<String, Object> outputMap = new HashMap<>();

		// The JSONObject.NULL sentinel yields an empty HashMap; any other object is converted
		// recursively.
		return (jsonObject != JSONObject.NULL) ? jsonObjectToMap(jsonObject) : outputMap;
	}

	static JSONObject mapToJson(Map map) {
		JSONObject ret = new JSONObject();
		for (Map.Entry<String, Object> entry : ((Map<String, Object>) map).entrySet()) {
			String key = entry.getKey();
			// A null key throws NullPointerException and ends the whole conversion.
			if (key == null) {
				throw new NullPointerException("key == null");
			}
			try {
				ret.put(key, wrapValue(entry.getValue()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	static List jsonArrayToList(JSONArray jsonArray) throws JSONException {
		List<Object> list = new ArrayList<>();
		for (int i = 0; i < jsonArray.length(); i++) {
			// Values other than nested arrays and objects, including JSONObject.NULL, are stored
			// exactly as returned.
			Object value = jsonArray.get(i);
			if (value instanceof JSONArray) {
				value = jsonArrayToList((JSONArray) value);
			} else if (value instanceof JSONObject) {
				value = jsonObjectToMap((JSONObject) value);
			}
			list.add(value);
		}
		return list;
	}

	static Map jsonObjectToMap(JSONObject jsonObject) throws JSONException {
		Map<String, Object> map = new HashMap<>();
		Iterator<String> keys = jsonObject.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = jsonObject.get(key);
			if (value instanceof JSONArray) {
				value = jsonArrayToList((JSONArray) value);
			} else if (value instanceof JSONObject) {
				value = jsonObjectToMap((JSONObject) value);
			}
			map.put(key, value);
		}
		return map;
	}

	private static Object wrapValue(Object object) {
		if (object == null) {
			return null;
		}
		// Values that are already JSON pass through unchanged. Containers recurse, and boxed
		// primitives and strings are kept as they are.
		if (object instanceof JSONArray || object instanceof JSONObject) {
			return object;
		}
		try {
			if (object instanceof Collection) {
				return collectionToJson((Collection) object);
			} else if (object.getClass().isArray()) {
				return arrayToJson(object);
			} else if (object instanceof Map) {
				return mapToJson((Map) object);
			} else if (object instanceof Boolean ||
			           object instanceof Byte ||
			           object instanceof Character ||
			           object instanceof Double ||
			           object instanceof Float ||
			           object instanceof Integer ||
			           object instanceof Long ||
			           object instanceof Short ||
			           object instanceof String) {
				return object;
			} else if (object.getClass().getPackage().getName().startsWith("java.")) {
				return object.toString();
			}
		} catch (Exception ignored) {
		}
		return null;
	}
}
