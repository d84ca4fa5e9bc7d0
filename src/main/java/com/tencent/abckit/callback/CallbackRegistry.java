/*
 * Process-wide table of native callbacks waiting for a reply from script, keyed by generated
 * names. register creates a name, and ABCBinding calls unregister after firing the callback. Every
 * access to the map is synchronized on the single instance.
 */
package com.tencent.abckit.callback;

import java.util.HashMap;
import java.util.UUID;

public class CallbackRegistry {
    private static volatile CallbackRegistry instance = null;
    private HashMap<String, JsCallback> callbacks = new HashMap<>();

    private CallbackRegistry() {
    }

    public static CallbackRegistry getInstance() {
        if (instance == null) {
            synchronized (CallbackRegistry.class) {
                if (instance == null) {
                    instance = new CallbackRegistry();
                }
            }
        }

        return instance;
    }

    public synchronized JsCallback getCallback(String callbackName) {
        return callbacks.get(callbackName);
    }

    public synchronized String register(JsCallback callback) {
        // A random UUID keeps names apart, giving "@jsCallback-" followed by 36 characters.
        // ABCBinding checks for the "@jsCallback" prefix to route replies here.
        String callbackKey = "@jsCallback-" + UUID.randomUUID().toString();
        callbacks.put(callbackKey, callback);
        return callbackKey;
    }

    public synchronized String unregister(String callbackName) {
        callbacks.remove(callbackName);
        return callbackName;
    }
}
