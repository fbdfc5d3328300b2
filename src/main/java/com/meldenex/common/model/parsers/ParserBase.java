/*
 * Static helpers that turn org.json values into Java strings, maps, arrays and booleans, plus
 * accent stripping for text. Each one handles a null input in its own way, as noted at its method.
 */
package com.meldenex.common.model.parsers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Conversions from JSON that the parsers share.
 */
public class ParserBase {

	protected ParserBase() {
	}

	/** A missing object gives an empty map; null values are left out. */
	protected static Map<String, String> objectAsStringMap(JSONObject jObject) throws JSONException {
		Map<String, String> result = new HashMap<>();
		if (jObject == null) return result;
		for (Iterator<String> keys = jObject.keys(); keys.hasNext(); ) {
			String key = keys.next();
			// isNull is true for missing keys and JSON null alike, so a null value never enters
			// the map.
			if (!jObject.isNull(key)) result.put(key, jObject.getString(key));
		}
		return result;
	}

	/** true, a non-zero number, or "true", "1" or "yes". */
	protected static boolean parseBoolean(Object value) {
		if (value instanceof Boolean) return (Boolean) value;
		// Any non-zero number counts, fractions included: 0.5 gives true, while 0 and 0.0 give
		// false.
		if (value instanceof Number) return ((Number) value).doubleValue() != 0;
		if (value instanceof String) {
			String s = ((String) value).trim();
			// The text is trimmed, and the words ignore case: " Yes " is true, while "2" and "on"
			// are false.
			return s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes");
		}
		return false;
	}

	protected static String[] arrayAsStringArray(JSONArray jArray) throws JSONException {
		// Unlike the two array helpers below, a missing array gives null rather than an empty
		// result.
		if (jArray == null) return null;
		String[] result = new String[jArray.length()];
		for (int i = 0; i < result.length; i++) {
			result[i] = jArray.getString(i);
		}
		return result;
	}

	protected static long[] arrayAsLongArray(JSONArray jArray) throws JSONException {
		long[] result = new long[jArray == null ? 0 : jArray.length()];
		for (int i = 0; i < result.length; i++) {
			result[i] = jArray.getLong(i);
		}
		return result;
	}

	protected static List<Integer> arrayAsIntArray(JSONArray jArray) throws JSONException {
		List<Integer> result = new ArrayList<>();
		for (int i = 0; jArray != null && i < jArray.length(); i++) {
			result.add(jArray.getInt(i));
		}
		return result;
	}

	protected static String removeAccentsFromString(String text) {
		if (text == null) return "";
		// NFD splits each accented letter into its base letter and combining marks, and the regex
		// removes the marks, so "café" becomes "cafe".
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}
}
