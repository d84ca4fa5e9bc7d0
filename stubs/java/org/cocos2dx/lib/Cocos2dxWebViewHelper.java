/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxWebViewHelper (the engine is not rebuilt): only the
 * bridge handle that the project's UniWebviewPlugin hands the game's web view calls to.
 */
package org.cocos2dx.lib;

import org.cocos2dx.lib.jsbridge.WebViewJsBridgeHandle;

public class Cocos2dxWebViewHelper {
    public static WebViewJsBridgeHandle webViewJsBridgeHandle;
}
