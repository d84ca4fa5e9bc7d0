/*
 * Stand-in for SonicConfig of the Sonic SDK (not served by any registry): the engine's settings;
 * the code sets none.
 */
package com.tencent.sonic.sdk;

public class SonicConfig {
    SonicConfig() {
    }

    public static class Builder {
        public SonicConfig build() {
            return new SonicConfig();
        }
    }
}
