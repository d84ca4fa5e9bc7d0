/*
 * Handles the loadScene call from a web page: it asks the Cocos script to load the named scene,
 * passes along the page's whole JSON argument, and then closes the web activity.
 */
package com.tencent.abcmouse.jsbridge;

import com.tencent.mobileqq.webviewplugin.WebViewPlugin;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class ScenePlugin extends WebViewPlugin {

    @Override
    protected boolean handleJsRequest(String url, String pkgName, String method, String... args) {
        if ("loadScene".equals(method)) {
            try {
                final String json = args[0];
                // If the argument is not valid JSON, the catch below is reached before anything is
                // posted, so the activity stays open.
                JSONObject params = new JSONObject(json);
                String scene = params.optString("scene");
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // quoted as JS string literals so quotes in the arguments cannot break out
                        Cocos2dxJavascriptJavaBridge.evalString("window.SceneUtils.loadScene(" + JSONObject.quote(scene) + ", " + JSONObject.quote(json) + ")");
                    }
                });
                // finish runs as soon as the script is posted, without waiting for it to run on
                // the GL thread.
                mRuntime.getActivity().finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.handleJsRequest(url, pkgName, method, args);
    }
}
