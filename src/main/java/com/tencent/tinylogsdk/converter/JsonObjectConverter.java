/*
 * Turns a JSONObject into text indented by four spaces per level, returning an empty string for
 * null or blank input.
 */
package com.tencent.tinylogsdk.converter;

import com.tencent.tinylogsdk.TinylogSdk;

import org.json.JSONObject;

public class JsonObjectConverter implements Converter<JSONObject> {
    @Override
    public String convert(JSONObject jsonObject) {
        String msg = null;
        if (jsonObject == null || jsonObject.toString().trim().length() == 0) {
            return "";
        }

        try {
            msg = jsonObject.toString(4);
        } catch (Exception e) {
            // msg is still null here, so a failure while printing returns null once the throwable
            // has been passed on.
            TinylogSdk.logThrowable(3, e);
        }
        return msg;
    }
}
