/*
 * Turns JSON text from a Reader into Java values by recursive descent. nextValue looks at the
 * first non-blank character and hands off to nextString, nextObject or array parsing, which call
 * nextValue again for nested values. back lets each step return the one character it looked ahead
 * at. The end of input reads as the character 0, and every loop treats that as a stop.
 */
package org.json.charles;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads JSON text one character at a time from a Reader, with one character of look-back.
 * Objects come back as a Map, arrays as a JSONArray2, quoted text as a String; unquoted text
 * becomes a Boolean or a Number where it reads as one, else it stays the String it is (so
 * JSONParser can tell an unquoted null by its text).
 */
public class JSONTokener {
	private final Reader reader;
	private char previous;
	/**
	 * When true, next returns previous again instead of reading, and only one step back can be
	 * pending.
	 */
	private boolean usePrevious = false;
	/**
	 * Set when the reader runs out, so nextValue does not step back past the end.
	 */
	private boolean eof = false;
	private long position = 0;

	public JSONTokener(Reader reader) {
		this.reader = reader;
	}

	public void back() throws JSONException {
		// A second back before a next, or a back at the very start, would need a character that is
		// no longer kept.
		if (usePrevious || position <= 0) {
			throw new JSONException("Stepping back two steps is not supported");
		}
		usePrevious = true;
		position--;
		// The character stepped back over will be read again, so the end has not been reached yet.
		eof = false;
	}

	public char next() throws JSONException {
		char c;
		if (usePrevious) {
			usePrevious = false;
			c = previous;
		} else {
			int read;
			try {
				read = reader.read();
			} catch (IOException e) {
				throw new JSONException(e.getMessage());
			}
			if (read < 0) {
				eof = true;
				// End of input becomes char 0, so callers can test for it in the returned
				// character.
				read = 0;
			}
			c = (char) read;
		}
		position++;
		previous = c;
		return c;
	}

	public char nextClean() throws JSONException {
		for (;;) {
			char c = next();
			// Skips spaces and all control characters but returns 0, so the end of input is never
			// skipped.
			if (c == 0 || c > ' ') {
				return c;
			}
		}
	}

	public Object nextValue() throws JSONException {
		char c = nextClean();
		switch (c) {
			case '"':
			case '\'':
				return nextString(c);
			case '{':
				// The opening bracket is pushed back because nextObject and the array constructor
				// each read it themselves.
				back();
				return nextObject();
			case '[':
				back();
				return new JSONArray2(this);
		}
		StringBuilder sb = new StringBuilder();
		// Collects an unquoted token until a control character, including the end-of-input 0, or a
		// delimiter. For input "12," it collects "12" and stops at the comma.
		while (c >= ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0) {
			sb.append(c);
			c = next();
		}
		// The character that ended the token belongs to the caller, so it is pushed back; at end
		// of input there is nothing to push back.
		if (!eof) {
			back();
		}
		String text = sb.toString().trim();
		if (text.length() == 0) {
			throw syntaxError("Missing value");
		}
		return stringToValue(text);
	}

	private String nextString(char quote) throws JSONException {
		StringBuilder sb = new StringBuilder();
		for (;;) {
			char c = next();
			switch (c) {
				case 0:
				case '\n':
				case '\r':
					throw syntaxError("Unterminated string");
				case '\\':
					c = next();
					switch (c) {
						case 'b': sb.append('\b'); break;
						case 't': sb.append('\t'); break;
						case 'n': sb.append('\n'); break;
						case 'f': sb.append('\f'); break;
						case 'r': sb.append('\r'); break;
						case 'u':
							StringBuilder hex = new StringBuilder();
							for (int i = 0; i < 4; i++) {
								hex.append(next());
							}
							try {
								sb.append((char) Integer.parseInt(hex.toString(), 16));
							} catch (NumberFormatException e) {
								throw syntaxError("Illegal escape.");
							}
							break;
						// Any other escaped character, such as a quote, a backslash or a slash,
						// stands for itself.
						default: sb.append(c);
					}
					break;
				default:
					// Only the quote that opened the string closes it, so the other kind of quote
					// may appear unescaped inside.
					if (c == quote) {
						return sb.toString();
					}
					sb.append(c);
			}
		}
	}

	private Map<String, Object> nextObject() throws JSONException {
		if (nextClean() != '{') {
			throw syntaxError("A JSONObject text must begin with '{'");
		}
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (;;) {
			char c = nextClean();
			if (c == 0) {
				throw syntaxError("A JSONObject text must end with '}'");
			}
			if (c == '}') {
				return map;
			}
			back();
			// Keys go through nextValue, so they may be quoted or bare; a bare key 1 becomes Long
			// 1 and then the text "1".
			String key = nextValue().toString();
			if (nextClean() != ':') {
				throw syntaxError("Expected a ':' after a key");
			}
			// LinkedHashMap keeps keys in input order; a repeated key keeps its first position but
			// takes the last value.
			map.put(key, nextValue());
			switch (nextClean()) {
				case ';':
				case ',':
					// A comma or semicolon followed directly by } is accepted as a trailing
					// separator.
					if (nextClean() == '}') {
						return map;
					}
					back();
					break;
				case '}':
					return map;
				default:
					throw syntaxError("Expected a ',' or '}'");
			}
		}
	}

	private static Object stringToValue(String text) {
		if ("true".equalsIgnoreCase(text)) {
			return Boolean.TRUE;
		}
		if ("false".equalsIgnoreCase(text)) {
			return Boolean.FALSE;
		}
		char first = text.charAt(0);
		if ((first >= '0' && first <= '9') || first == '-') {
			try {
				// Text without a dot or exponent is parsed as a Long, so "12" gives 12L and "1.5"
				// gives a Double. An integer beyond long's range throws, and the catch falls back
				// to the text.
				if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
					return Long.valueOf(text);
				}
				return Double.valueOf(text);
			} catch (NumberFormatException ignored) {
			}
		}
		// Anything else, including null and other bare words, is returned as its text.
		return text;
	}

	/**
	 * Throws the error at the current position; callers may also write it after throw.
	 */
	public JSONException syntaxError(String message) throws JSONException {
		throw new JSONException(message + " at " + position);
	}
}
