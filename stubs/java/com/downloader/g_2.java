// Stand-in for the PRDownloader fork's PRDownloaderConfig (obfuscated g_2; a() = newBuilder, whose
// a(int) = connect timeout, b(int) = read timeout (ms), a(boolean) = database enabled: a paused or
// broken download goes on from where it stopped, a(factory) = the HTTP client factory, a() = build).
package com.downloader;

import com.downloader.d.c_2;

public class g_2 {
    public final int connectTimeout;
    public final int readTimeout;
    public final boolean databaseEnabled;
    public final c_2.a_2 httpClientFactory;

    private g_2(Builder builder) {
        connectTimeout = builder.connectTimeout;
        readTimeout = builder.readTimeout;
        databaseEnabled = builder.databaseEnabled;
        httpClientFactory = builder.httpClientFactory != null ? builder.httpClientFactory : new c_2.a_2();
    }

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        private int connectTimeout = 20_000;
        private int readTimeout = 20_000;
        private boolean databaseEnabled;
        private c_2.a_2 httpClientFactory;

        public Builder a(int connectTimeoutMs) {
            connectTimeout = connectTimeoutMs;
            return this;
        }

        public Builder b(int readTimeoutMs) {
            readTimeout = readTimeoutMs;
            return this;
        }

        public Builder a(boolean enabled) {
            databaseEnabled = enabled;
            return this;
        }

        public Builder a(c_2.a_2 factory) {
            httpClientFactory = factory;
            return this;
        }

        public g_2 a() {
            return new g_2(this);
        }
    }
}
