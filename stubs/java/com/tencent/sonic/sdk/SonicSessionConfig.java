/*
 * Stand-in for SonicSessionConfig of the Sonic SDK (not served by any registry), with the
 * obfuscated builder names the code calls: a(Map) adds request headers sent for the page, a() is
 * build(). a(boolean) and a(int) set how the page is handed over and the session mode; this
 * stand-in has one way (the page is served through requestResource), so they change nothing.
 */
package com.tencent.sonic.sdk;

import java.util.HashMap;
import java.util.Map;

public class SonicSessionConfig {
    final Map<String, String> requestHeaders;
    final SonicCacheInterceptor cacheInterceptor;
    final SonicSessionConnectionInterceptor connectionInterceptor;

    SonicSessionConfig(Builder builder) {
        requestHeaders = new HashMap<>(builder.requestHeaders);
        cacheInterceptor = builder.cacheInterceptor;
        connectionInterceptor = builder.connectionInterceptor;
    }

    public static class Builder {
        private final Map<String, String> requestHeaders = new HashMap<>();
        private SonicCacheInterceptor cacheInterceptor;
        private SonicSessionConnectionInterceptor connectionInterceptor;

        public Builder a(boolean value) {
            return this;
        }

        public Builder a(int sessionMode) {
            return this;
        }

        public Builder a(Map<String, String> headers) {
            requestHeaders.putAll(headers);
            return this;
        }

        public Builder setCacheInterceptor(SonicCacheInterceptor interceptor) {
            cacheInterceptor = interceptor;
            return this;
        }

        public Builder setConnectionInterceptor(SonicSessionConnectionInterceptor interceptor) {
            connectionInterceptor = interceptor;
            return this;
        }

        public SonicSessionConfig build() {
            return new SonicSessionConfig(this);
        }

        public SonicSessionConfig a() {
            return build();
        }
    }
}
