package org.json.charles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JSONParserTest {

	@Test
	public void readsSomeValuesAndSkipsTheRest() throws Exception {
		JSONParser parser = new JSONParser(new StringReader(
				"{\"skip\": {\"a\": [1, {\"b\": \"}\"}]}, \"n\": 42, \"s\": 'x\\\"y', \"nil\": null,"
						+ " \"list\": [true, 2.5, \"z\"], \"obj\": {\"k\": -3}, \"tail\": 7}"));
		List<Object> keys = new ArrayList<Object>();
		List<Object> values = new ArrayList<Object>();
		parser.parseWith((key, context) -> {
			keys.add(key);
			if ("skip".equals(key) || "tail".equals(key)) {
				context.skip();
			} else {
				values.add(context.value());
			}
		});
		assertEquals("[skip, n, s, nil, list, obj, tail]", keys.toString());
		assertEquals(42L, values.get(0));
		assertEquals("x\"y", values.get(1));
		assertNull(values.get(2));
		assertEquals("[true,2.5,\"z\"]", values.get(3).toString());
		assertEquals(-3L, ((Map) values.get(4)).get("k"));
		assertFalse(parser.hasMore());
	}

	@Test
	public void walksAnArrayByIndex() throws Exception {
		JSONParser parser = new JSONParser(new StringReader("[10, \"a\", [1, 2], 30]"));
		List<Object> seen = new ArrayList<Object>();
		parser.parseWith((index, context) -> {
			if (index.equals(2)) {
				context.skip();
			} else {
				seen.add(index + "=" + context.value());
			}
		});
		assertEquals("[0=10, 1=a, 3=30]", seen.toString());
	}

	@Test
	public void rejectsMalformedInput() throws Exception {
		JSONParser parser = new JSONParser(new StringReader("{\"a\" 1}"));
		try {
			parser.nextKey();
			fail("a key without ':' must be refused");
		} catch (JSONException expected) {
			assertTrue(expected.getMessage().contains("':'"));
		}
		try {
			new JSONParser(new StringReader("\"text\"")).parseWith((k, c) -> c.skip());
			fail("a document that is neither object nor array must be refused");
		} catch (JSONException expected) {
		}
	}
}
