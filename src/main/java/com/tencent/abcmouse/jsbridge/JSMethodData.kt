/*
 * Holds one parsed bridge call: method name, JSON arguments and callback name.
 */
package com.tencent.abcmouse.jsbridge

import org.json.JSONObject

data class JSMethodData (val name: String?, val argsMap: JSONObject, val callback: String?)
