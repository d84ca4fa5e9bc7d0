/*
 * Stand-in for the Sonic SDK's SonicConfig under the obfuscated name NativeBrowser calls:
 * c_2.a_2 is its Builder, a() is build().
 */
package com.tencent.sonic.sdk;

public final class c_2 {
    private c_2() {
    }

    public static final class a_2 extends SonicConfig.Builder {
        public SonicConfig a() {
            return build();
        }
    }
}
