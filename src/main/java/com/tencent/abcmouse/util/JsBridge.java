package com.tencent.abcmouse.util;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * Runs a script in the game's JavaScript, on the engine's GL thread.
 */
public class JsBridge {

    /** format is filled with args as by String.format; without args it is run as it stands. */
    public static void runJs(String format, Object... args) {
        final String script = args == null || args.length == 0 ? format : String.format(format, args);
        Cocos2dxHelper.runOnGLThread(() -> Cocos2dxJavascriptJavaBridge.evalString(script));
    }
}
