// Stand-in for Tinker's TinkerLoadResult (Tinker.a() returns it): what the loader found at this
// start; a(name) = the loaded patch's package config value, or null.
package com.tencent.tinker.lib.d;

import java.util.Properties;

public class TinkerLoadResult {
    public int loadCode;
    public String currentVersion;
    public long costTime;
    Properties packageConfig;

    public String a(String name) {
        return packageConfig == null ? null : packageConfig.getProperty(name);
    }
}
