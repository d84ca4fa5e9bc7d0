/*
 * Forwards info, verbose, warning and error logging to the media proxy that
 * Cocos2dxHelper.getMediaProxy() returns. While no proxy is set, every call is silently dropped.
 * Callers can log unconditionally whether or not a proxy has been installed.
 */
package org.cocos2dx.lib;

public class MediaLogProxy {
    /**
     * The proxy is fetched twice, once for the null test and once for the call, so it is read at
     * call time rather than cached.
     */
    public static void i(String tag, String msg) {
        if (Cocos2dxHelper.getMediaProxy() != null) {
            Cocos2dxHelper.getMediaProxy().i(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (Cocos2dxHelper.getMediaProxy() != null) {
            Cocos2dxHelper.getMediaProxy().v(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (Cocos2dxHelper.getMediaProxy() != null) {
            Cocos2dxHelper.getMediaProxy().w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (Cocos2dxHelper.getMediaProxy() != null) {
            Cocos2dxHelper.getMediaProxy().e(tag, msg);
        }
    }

    /**
     * Passes the throwable through unchanged so the proxy can record the stack trace alongside the
     * message.
     */
    public static void e(String tag, String msg, Throwable throwable) {
        if (Cocos2dxHelper.getMediaProxy() != null) {
            Cocos2dxHelper.getMediaProxy().e(tag, msg, throwable);
        }
    }

    public static void w(String tag, String msg, Throwable throwable) {
        if (Cocos2dxHelper.getMediaProxy() != null) {
            Cocos2dxHelper.getMediaProxy().w(tag, msg, throwable);
        }
    }
}
