/*
 * Turns a bridge call into an action, the argument JSON and its callback field. Any argument count
 * other than one gives a null action and empty data.
 */
package com.tencent.abcmouse.jsbridge

import org.json.JSONObject

class DataTranslateUtils {
    companion object {
        fun translate(method: String, vararg args: String): JSMethodData {
            if (args.size == 1) {
                var json = JSONObject(args[0])
                val callback = json.optString("callback")
                return JSMethodData(method, json, callback)
            }
            return JSMethodData(null, JSONObject(), "")
        }
    }
}
