/*
 * Turns Java values into JSON text. wrap sorts a value into what the serializer handles: kept as
 * is, made a JSONArray2 from a collection or array, or reduced to its string. valueToString writes
 * JSON from that, recursing into Map values and quoting keys and strings through quote.
 */
package org.json.charles;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class JSONUtils {
	/** Stands for a JSON null inside a JSONArray2. */
	public static final Object NULL = new Object() {
		@Override
		public String toString() {
			return "null";
		}
	};

	public static Object wrap(Object o) {
		if (o == null) {
			return NULL;
		}
		if (o instanceof JSONArray2 || o == NULL || o instanceof JSONString || o instanceof String
				|| o instanceof Number || o instanceof Boolean || o instanceof Character || o instanceof Map) {
			return o;
		}
		try {
			if (o instanceof Collection) {
				return new JSONArray2((Collection) o);
			}
			if (o.getClass().isArray()) {
				return new JSONArray2(o);
			}
		} catch (JSONException e) {
			// A collection or array that JSONArray2 rejects becomes NULL instead of failing the
			// caller.
			return NULL;
		}
		return o.toString();
	}

	public static String valueToString(Object value) throws JSONException {
		if (value == null || value == NULL) {
			return "null";
		}
		if (value instanceof JSONString) {
			return ((JSONString) value).toJSONString();
		}
		if (value instanceof Number || value instanceof Boolean || value instanceof JSONArray2) {
			return value.toString();
		}
		if (value instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Iterator it = ((Map) value).entrySet().iterator(); it.hasNext(); ) {
				Map.Entry entry = (Map.Entry) it.next();
				sb.append(quote(String.valueOf(entry.getKey()))).append(':').append(valueToString(entry.getValue()));
				if (it.hasNext()) {
					sb.append(',');
				}
			}
			return sb.append('}').toString();
		}
		// Strings and Characters reach this point too; wrap keeps them as they are, so they fall
		// through to quote below.
		Object wrapped = wrap(value);
		if (wrapped instanceof JSONArray2) {
			return wrapped.toString();
		}
		return quote(value.toString());
	}

	private static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < ' ') {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.append('"').toString();
	}
}
