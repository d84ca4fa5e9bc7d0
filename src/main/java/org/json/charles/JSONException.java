/*
 * Checked error the JSON tokener throws for read and syntax failures.
 */
package org.json.charles;

public class JSONException extends Exception {
	public JSONException(String message) {
		super(message);
	}
}
