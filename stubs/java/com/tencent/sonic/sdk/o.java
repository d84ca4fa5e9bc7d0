/*
 * Stand-in for the Sonic SDK's SonicSessionConfig under the obfuscated name NativeBrowser calls:
 * o.a_2 is its Builder.
 */
package com.tencent.sonic.sdk;

public final class o {
    private o() {
    }

    public static final class a_2 extends SonicSessionConfig.Builder {
    }
}
