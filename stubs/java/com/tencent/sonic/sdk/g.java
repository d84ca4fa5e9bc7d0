/*
 * Stand-in for the Sonic SDK's SonicEngine under the obfuscated name NativeBrowser calls:
 * b() isCreated, a(runtime, config) createInstance, a() getInstance.
 */
package com.tencent.sonic.sdk;

public final class g {
    private g() {
    }

    public static boolean b() {
        return SonicEngine.isCreated();
    }

    public static SonicEngine a(SonicRuntime runtime, SonicConfig config) {
        return SonicEngine.createInstance(runtime, config);
    }

    public static SonicEngine a() {
        return SonicEngine.getInstance();
    }
}
