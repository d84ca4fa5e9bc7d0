/*
 * Turns a JSONArray into text indented by four spaces per level; a null or blank array gives an
 * empty string, and if printing throws, the error goes to TinylogSdk.logThrowable and an empty
 * string is returned.
 */
package com.tencent.tinylogsdk.converter;

import com.tencent.tinylogsdk.TinylogSdk;

import org.json.JSONArray;

/**
 * @description: JsonArray数据转换器
 */
public class JsonArrayConverter implements Converter<JSONArray> {


    @Override
    public String convert(JSONArray jsonArray) {
        String msg = "";
        if (jsonArray == null || jsonArray.toString().trim().length() == 0) {
            return msg;
        }
        try {
            msg = jsonArray.toString(4);
        } catch (Exception e) {
            TinylogSdk.logThrowable(3, e);
        }
        return msg;
    }
}
