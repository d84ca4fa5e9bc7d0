/*
 * Shows short messages in one of two ways: as a native Android toast on the Cocos activity's UI
 * thread, or through window.ABCToast in the Cocos JS engine on the GL thread.
 */
package com.tencent.abcmouse.util;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.tencent.abcmouse.log.Logger;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class ToastUtils {
    private final static String TAG = "ToastUtils";

    /**
     * A single Toast is reused, so a new message replaces the text of the one already showing; it
     * is only touched on the UI thread.
     */
    private static Toast toast = null;

    public static void showToast(final String txt) {
        Context context = Cocos2dxActivity.getContext();
        if (context instanceof Activity) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (toast == null) {
                        // Built with the application context from GlobalContext rather than the
                        // activity.
                        toast = Toast.makeText(GlobalContext.getContext(), txt, Toast.LENGTH_SHORT);
                    } else {
                        toast.setText(txt);
                    }
                    toast.show();
                }
            });
        } else {
            Logger.error(TAG, "context is null, couldn't show the message");
        }
    }

    public static void showToastOnCocos(final String txt) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // Escaping turns it's into it\'s, so a quote or newline can't end the JS string
                // early; a null txt is formatted as the text null.
                try {
                    // 转义文本，避免破坏 JS 字符串字面量
                    String escaped = txt == null ? null : txt.replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\n", "\\n").replace("\r", "\\r");
                    Cocos2dxJavascriptJavaBridge.evalString(String.format("window && window.ABCToast.show('%s',1)", escaped));
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage());
                }
            }
        });
    }
}
