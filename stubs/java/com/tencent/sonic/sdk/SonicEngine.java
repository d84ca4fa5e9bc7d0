/*
 * Replacement for SonicEngine of the Sonic SDK (com.tencent.sonic.sdk, not served by any
 * registry): makes the sessions that fetch a page while its WebView starts. A session made ahead
 * (preCreateSession) is handed to the first createSession for the same URL. b() and
 * isGetInstanceAllowed() are isCreated(), a(url, config) is preCreateSession, under the names
 * the code calls.
 */
package com.tencent.sonic.sdk;

import java.util.HashMap;
import java.util.Map;

public class SonicEngine {
    private static SonicEngine sInstance;

    private final SonicRuntime runtime;
    private final Map<String, SonicSession> preloaded = new HashMap<>();

    private SonicEngine(SonicRuntime runtime) {
        this.runtime = runtime;
    }

    public static synchronized boolean isCreated() {
        return sInstance != null;
    }

    public static boolean b() {
        return isCreated();
    }

    public static boolean isGetInstanceAllowed() {
        return isCreated();
    }

    /** The first call makes the engine; later ones keep it. */
    public static synchronized SonicEngine createInstance(SonicRuntime runtime, SonicConfig config) {
        if (sInstance == null) {
            sInstance = new SonicEngine(runtime);
        }
        return sInstance;
    }

    public static synchronized SonicEngine getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("SonicEngine.createInstance() must be called first");
        }
        return sInstance;
    }

    public SonicRuntime getRuntime() {
        return runtime;
    }

    /** Starts fetching url ahead; false when a session for it is already waiting. */
    public synchronized boolean preCreateSession(String url, SonicSessionConfig config) {
        if (preloaded.containsKey(url) || !runtime.isSonicUrl(url)) {
            return false;
        }
        preloaded.put(url, new SonicSession(this, url, config));
        return true;
    }

    public boolean a(String url, SonicSessionConfig config) {
        return preCreateSession(url, config);
    }

    /** null when the runtime does not take url. */
    public synchronized SonicSession createSession(String url, SonicSessionConfig config) {
        if (!runtime.isSonicUrl(url)) {
            return null;
        }
        SonicSession session = preloaded.remove(url);
        return session != null ? session : new SonicSession(this, url, config);
    }

    synchronized void onSessionDestroyed(SonicSession session) {
        preloaded.values().remove(session);
    }
}
