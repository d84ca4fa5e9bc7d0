/*
 * Stand-in for SonicRuntime of the Sonic SDK (com.tencent.sonic.sdk, not served by any registry):
 * what the app gives the engine. The stand-in's sessions use its cookies, user agent, network
 * state, threads, log, error hook and response maker; it keeps no cache, so the cache dir, the
 * account, toasts and direct addresses are hooks the app fills and nothing here asks for.
 */
package com.tencent.sonic.sdk;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public abstract class SonicRuntime {
    protected final Context context;

    public SonicRuntime(Context context) {
        this.context = context;
    }

    public abstract void showToast(CharSequence text, int duration);

    public abstract void notifyError(SonicSessionClient client, String url, int errorCode);

    public abstract boolean isSonicUrl(String url);

    public abstract String getCurrentUserAccount();

    public abstract String getCookie(String url);

    public abstract boolean setCookie(String url, List<String> cookies);

    public abstract void log(String tag, int level, String message);

    public abstract boolean isNetworkValid();

    public abstract String getUserAgent();

    public abstract Object createWebResourceResponse(String mimeType, String encoding, InputStream data, Map<String, String> headers);

    public abstract void postTaskToThread(Runnable task, long delayMillis);

    public abstract File getSonicCacheDir();

    public abstract String getHostDirectAddress(String url);
}
