/*
 * Declares toJSONString for types that give their own JSON text.
 */
package org.json.charles;

public interface JSONString {
	public String toJSONString();
}
