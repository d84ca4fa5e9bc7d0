/*
 * Keeps an ordered list of values that can be filled by parsing JSON text from a JSONTokener,
 * copied from a Collection or from any Java array, and grown with put. The parser accepts ';' as
 * well as ',' between elements, stores JSONUtils.NULL for an empty slot and allows a trailing
 * separator before ']'. join and toString render each element through JSONUtils.valueToString.
 */
package org.json.charles;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class JSONArray2 {
	private final ArrayList values = new ArrayList();

	public JSONArray2() {
	}

	public JSONArray2(JSONTokener tokener) throws JSONException {
		this();
		if (tokener.nextClean() != '[') {
			throw tokener.syntaxError("A JSONArray text must start with '['");
		}
		if (tokener.nextClean() != ']') {
			tokener.back();
			// A separator where a value should start marks an empty slot, so "[,1]" stores
			// JSONUtils.NULL and then 1.
			do {
				if (tokener.nextClean() == ',') {
					tokener.back();
					values.add(JSONUtils.NULL);
				} else {
					tokener.back();
					values.add(tokener.nextValue());
				}
				switch (tokener.nextClean()) {
				case ';':
				case ',':
					// A separator followed directly by ']' ends the array, so "[1,]" holds one
					// element.
					if (tokener.nextClean() == ']') {
						return;
					}
					tokener.back();
					break;
				case ']':
					return;
				default:
					throw tokener.syntaxError("Expected a ',' or ']'");
				}
			} while (true);
		}
	}

	public JSONArray2(Collection collection) {
		if (collection != null) {
			Object o;
			for (Iterator iterator = collection.iterator(); iterator.hasNext(); values
					.add(JSONUtils.wrap(o)))
				o = iterator.next();
		}
	}

	public JSONArray2(Object myArrayList) throws JSONException {
		this();
		if (!myArrayList.getClass().isArray()) {
			throw new JSONException(
					"JSONArray initial value should be a string or collection or array.");
		}
		// Reflection lets primitive arrays work too: an int[] holding 1 and 2 gives two wrapped,
		// boxed elements.
		int length = Array.getLength(myArrayList);
		for (int i = 0; i < length; i++) {
			put(JSONUtils.wrap(Array.get(myArrayList, i)));
		}
	}

	public String join(String separator) throws JSONException {
		int len = length();
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < len; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(JSONUtils.valueToString(values.get(i)));
		}
		return sb.toString();
	}

	public int length() {
		return values.size();
	}

	public JSONArray2 put(Object value) {
		values.add(value);
		return this;
	}

	@Override
	public String toString() {
		String s = null;
		try {
			s = '[' + join(",") + ']';
		} catch (Exception ignored) {
		}
		return s;
	}
}
