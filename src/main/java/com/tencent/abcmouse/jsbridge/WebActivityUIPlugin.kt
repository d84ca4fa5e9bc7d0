/*
 * Handles the setTitleBar bridge call from web pages. It reads the call's JSON arguments, turns
 * them into title bar settings and passes them to the hosting activity when that activity
 * implements TitleBarUiSetting, then answers the page's callback. Every request, handled or not,
 * is then passed on to the base plugin.
 */
package com.tencent.abcmouse.jsbridge

import com.tencent.mobileqq.webviewplugin.WebViewPlugin

class WebActivityUIPlugin : WebViewPlugin() {

    val TAG: String = "WebActivityUIPlugin"

    /**
     * Contract for activities that can change the title bar; visible and backBtnVisible arrive as
     * 1 for true, 0 for false and -1 when the page left the key out.
     */
    interface TitleBarUiSetting {
        fun setTitleBar(visible: Int, title: String?, backBtnVisible: Int, backBtnIcon: String, isDarkTheme: String = "false"): Boolean
        fun setBackBtnHidden(hidsden: Boolean)
    }


    override fun handleJsRequest(url: String, pkgName: String, method: String, vararg args: String): Boolean {
        val jsMethodData = DataTranslateUtils.translate(method, *args)
        val name = jsMethodData.name
        val argsMap = jsMethodData.argsMap
        val callback = jsMethodData.callback
        when (name) {
            "setTitleBar" -> {
                // getBoolean throws JSONException when the value is neither a boolean nor the text
                // true or false.
                val visible = if (argsMap.has("visible")) {
                    if (argsMap.getBoolean("visible")) 1 else 0
                } else {
                    -1
                }
                val title = argsMap.optString("title", null)
                val backBtnVisible = if (argsMap.has("backBtnVisible")) {
                    if (argsMap.getBoolean("backBtnVisible")) 1 else 0
                } else {
                    -1
                }
                val backBtnIcon = argsMap.optString("backBtnIcon")
                val isDarkTheme = argsMap.optString("isDarkTheme", "false")
                setTitleBar(visible, title, backBtnVisible, backBtnIcon, isDarkTheme)
                // The callback gets the same null result whether or not an activity applied the
                // settings.
                callJs(callback, getResult(null))
            }
        }

        return super.handleJsRequest(url, pkgName, method, *args)
    }

    private fun setTitleBar(visible: Int?, title: String?, backBtnVisible: Int, backBtnIcon: String, isDarkTheme: String = "false"): Boolean? {
        // Gives false when there is no runtime or the activity does not implement
        // TitleBarUiSetting.
        return if(mRuntime != null && mRuntime.activity is TitleBarUiSetting) {
            visible?.let { (mRuntime.activity as TitleBarUiSetting).setTitleBar(it, title, backBtnVisible, backBtnIcon, isDarkTheme) }
        } else {
            false
        }
    }


}
