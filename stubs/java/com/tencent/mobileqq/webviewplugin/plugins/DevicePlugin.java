/*
 * Stand-in for plugins.DevicePlugin of the WebView plug-in engine (not served by any registry):
 * the plug-in of the "device" namespace. The app's DevicePluginEx answers getClientInfo; the code
 * knows no other device call, so this base takes none.
 */
package com.tencent.mobileqq.webviewplugin.plugins;

import com.tencent.mobileqq.webviewplugin.WebViewPlugin;

public class DevicePlugin extends WebViewPlugin {
}
