/*
 * Wraps a JSONObject for fluent single-key reads. get(key) stores the looked-up value in the
 * helper, and toStr or toLong then converts it, so each conversion reflects the latest get. A
 * missing key is printed and stores null, which both conversions return as null.
 */
package com.tencent.abcmouse.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {
    private JSONObject mJSONObject;
    private Object mCurrentObj;

    private JSONHelper(JSONObject jsonObject) {
        this.mJSONObject = jsonObject;
    }

    public static JSONHelper from(JSONObject jsonObject) {
        return new JSONHelper(jsonObject);
    }

    public JSONHelper get(String key) {
        try {
            this.mCurrentObj = this.mJSONObject.get(key);
        } catch (JSONException e) {
            e.printStackTrace();
            this.mCurrentObj = null;
        }

        return this;
    }

    public String toStr() {
        if (mCurrentObj == null) {
            return null;
        }

        if (mCurrentObj instanceof String) {
            return (String) mCurrentObj;
        }

        return String.valueOf(mCurrentObj);
    }

    public Long toLong() {
        if (mCurrentObj == null) {
            return null;
        }

        if (mCurrentObj instanceof Long) {
            return (Long) mCurrentObj;
        }

        // Non-Long values go through their string form, so an Integer 5 becomes 5L, while "abc" or
        // a Double 1.5 throws NumberFormatException.
        return Long.valueOf(toStr());
    }
}
