/*
 * Reads one JSON object or array from a Reader entry by entry, without building the whole tree.
 * The constructor classifies the top-level container from its first character, hasMore peeks for
 * its close, nextKey reads a key with its ':', and nextValue parses a value or the skip methods
 * scan past it. Each value read or skipped also eats the ',' after it, so the next call starts at
 * a key, an element or the closing bracket. parseWith runs this loop and passes each key or index
 * to a Filter, which may read or skip that entry once.
 */
package org.json.charles;

import java.io.Reader;

/**
 * 纯文本逐个解析器，不需要把完整对象装载到内存，就可以访问任意节点和一遍遍历所有节点，
 * 并且在遍历过程中，可以略过不需要的节点的精确解析。
 */
public class JSONParser {
	private JSONTokener tokener;
	private String key;
	private boolean needComma = false;

	/**
	 * type=1是对象<br>
	 * type=2是数组<br>
	 */
	private int type;

	public JSONParser(Reader reader) throws JSONException {
		super();
		tokener = new JSONTokener(reader);
		type = typeOf(tokener.nextClean());
	}

	/**
	 * Kinds: 1 object, 2 array, 3 string in either quote, 4 anything else, such as numbers,
	 * literals or a zero char at end of input.
	 */
	protected int typeOf(char ch) {
		switch (ch) {
			case '{':
				return 1;
			case '[':
				return 2;
			case '"':
			case '\'':
				return 3;
		}
		return 4;
	}

	public int nextType() throws JSONException {
		char ch = tokener.nextClean();
		tokener.back();
		return typeOf(ch);
	}

	private boolean ended = false;
	/**
	 * Count of values read or skipped so far; parseWith passes it to the filter as the array
	 * index.
	 */
	private int index = 0;

	public boolean hasMore() throws JSONException {
		if (ended) {
			return false;
		}
		char ch = tokener.nextClean();
		// A zero char means the input ran out, which also counts as no more entries.
		if (ch == '\0') {
			return false;
		}
		boolean b;
		if (type == 2) {
			b = ch != ']';
		} else if (type == 1) {
			b = ch != '}';
		} else {
			b = true;
		}
		if (b) {
			tokener.back();
		} else {
			ended = true;
			if (needComma) {
				nextSeparator(',');
			}
		}
		return b;
	}

	protected void assertMore() throws JSONException {
		if (!hasMore()) {
			tokener.syntaxError("Have reached end of document.");
		}
	}

	public String nextKey() throws JSONException {
		assertMore();
		if (type != 1) {
			tokener.syntaxError("Json is not a JSONObject.");
		}
		key = tokener.nextValue().toString();
		char ch = tokener.nextClean();
		if (ch != ':') {
			tokener.back();
			tokener.syntaxError("Excepted a ':' but get a " + ch);
		}
		return key;
	}

	public void skipValue() throws JSONException {
		switch (nextType()) {
			case 1:
				skipObject();
				break;
			case 2:
				skipArray();
				break;
			case 3:
				skipString();
				break;
			case 4:
				skipUnquoted();
				break;
		}
		index++;
	}

	protected void skipString() throws JSONException {
		char quote = tokener.nextClean();
		if (quote != '\'' && quote != '"') {
			tokener.syntaxError("Excepted a ' or \".");
		}
		do {
			char c = tokener.next();
			switch (c) {
				// A backslash consumes the next character, so an escaped quote does not end the
				// string.
				case '\\':
					tokener.next();
					break;
				default:
					if (c == quote || c == 0) {
						nextSeparator(',');
						return;
					}
					break;
			}
		} while (true);
	}

	protected void skipUnquoted() throws JSONException {
		char c;
		// Stops at a control character or a delimiter; the delimiter is pushed back for
		// nextSeparator, so for "12,5" it skips 12 and then eats the comma.
		for (c = tokener.next(); c >= ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0; c = tokener.next()) {
			;
		}
		tokener.back();
		nextSeparator(',');
	}

	protected void skipObject() throws JSONException {
		if (tokener.nextClean() != '{') {
			throw tokener.syntaxError("A JSONObject text must begin with '{'");
		}
		do {
			switch (tokener.nextClean()) {
				case 0:
					throw tokener.syntaxError("A JSONObject text must end with '}'");
				case '}':
					nextSeparator(',');
					return;
			}
			tokener.back();
			tokener.nextValue();
			switch (tokener.nextClean()) {
				// Accepts ':', '=' or '=>' after a key; for a lone '=' the next character is
				// pushed back for the value.
				case '=':
					if (tokener.next() != '>') {
						tokener.back();
					}
					break;
				case ':':
					break;
				default:
					throw tokener.syntaxError("Expected a ':' after a key");
			}
			switch (nextType()) {
				case 1:
					skipObject();
					break;
				case 2:
					skipArray();
					break;
				case 3:
					skipString();
					break;
				case 4:
					skipUnquoted();
					break;
			}
		} while (true);
	}

	protected void skipArray() throws JSONException {
		if (tokener.nextClean() != '[') {
			tokener.syntaxError("Excepted a ' or \".");
		}
		do {
			// each element's skip takes the ',' after it, as skipObject does with its values
			char c = tokener.nextClean();
			if (c == 0 || c == ']') {
				nextSeparator(',');
				return;
			}
			tokener.back();
			switch (nextType()) {
				case 1:
					skipObject();
					break;
				case 2:
					skipArray();
					break;
				case 3:
					skipString();
					break;
				case 4:
					skipUnquoted();
					break;
				default:
					return;
			}
		} while (true);
	}

	public Object nextValue() throws JSONException {
		assertMore();
		Object result = null;
		if (type == 2) {
			char ch = tokener.nextClean();
			tokener.back();
			// An immediate ',' is an empty slot: in "[1,,3]" the second call returns null and then
			// eats that comma.
			if (ch != ',') {
				result = tokener.nextValue();
			}
		} else {
			// This local shadows the field and holds the value's kind, so an unquoted null becomes
			// Java null while the quoted string "null" is kept.
			int type = nextType();
			Object obj = tokener.nextValue();
			if (type != 4 || !"null".equals(obj)) {
				result = obj;
			}
		}
		if (tokener.nextClean() != ',') {
			tokener.back();
		}
		index++;

		return result;
	}

	public void skipRemaining() throws JSONException {
		if (type == 2) {
			while (hasMore()) {
				skipValue();
			}
		} else {
			while (hasMore()) {
				nextKey();
				skipValue();
			}
		}
		nextSeparator(',');
	}

	protected boolean nextSeparator(char separatorChar) throws JSONException {
		char ch = tokener.nextClean();
		if (ch == '\0' || ch == separatorChar) {
			return true;
		}
		tokener.back();
		return false;
	}

	public void parseWith(Filter filter) throws JSONException {
		if (filter == null) {
			skipRemaining();
			return;
		}
		JSONParser.FilterContext context = new JSONParser.FilterContext();
		if (type == 1) {
			while (hasMore()) {
				filter.filter(nextKey(), context);
				// A filter that neither read nor skipped the entry leaves it in the input, so it
				// is skipped here to keep the tokener at the next key.
				if (!context.consumed) {
					context.skip();
				}
				context.consumed = false;
			}
		} else if (type == 2) {
			while (hasMore()) {
				filter.filter(index, context);
				if (!context.consumed) {
					context.skip();
				}
				context.consumed = false;
			}
		} else {
			throw new JSONException("输入既不是数组也不是对象，请直接读取输入字符串。");
		}
	}

	public interface Filter {
		void filter(Object key, JSONParser.FilterContext context) throws JSONException;

	}

	public class FilterContext {
		private boolean consumed = false;

		/**
		 * Guards each entry against a second read; calling value or skip twice for the same entry
		 * throws.
		 */
		private void markConsumed() {
			if (consumed) {
				throw new IndexOutOfBoundsException("数据已经被跳过或读取。");
			}
			consumed = true;
		}

		public void skip() throws JSONException {
			markConsumed();
			skipValue();
		}

		public Object value() throws JSONException {
			markConsumed();
			return nextValue();
		}
	}
}
