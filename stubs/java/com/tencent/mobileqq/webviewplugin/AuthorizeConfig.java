/*
 * Stand-in for AuthorizeConfig of the WebView plug-in engine (not served by any registry): which
 * page may call which bridge command. The app names its own class with setClass; the engine makes
 * one through its (Context) constructor and asks hasCommandRight(page url, "namespace.method")
 * before every bridge call. With no class named, no page has any right.
 */
package com.tencent.mobileqq.webviewplugin;

import android.content.Context;

public abstract class AuthorizeConfig {
    private static Class<? extends AuthorizeConfig> sClass;
    private static AuthorizeConfig sInstance;

    public static synchronized void setClass(Class<? extends AuthorizeConfig> configClass) {
        if (configClass != sClass) {
            sClass = configClass;
            sInstance = null;
        }
    }

    static synchronized AuthorizeConfig getInstance(Context context) {
        if (sInstance == null && sClass != null) {
            try {
                sInstance = sClass.getConstructor(Context.class).newInstance(context.getApplicationContext());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot make " + sClass.getName(), e);
            }
        }
        return sInstance;
    }

    public abstract boolean hasCommandRight(String url, String command);

    public abstract boolean hasSchemeRight(String url, String scheme);
}
