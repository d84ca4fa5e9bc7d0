package com.tencent.edu.arm.player.proxy;

import com.tencent.edu.arm.player.config.ARMConfig;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The play cache on local files: the media of a URL is kept in the play cache folder, under the
 * key that ARMConfig's CacheKeyGenerator gives (the URL's MD5 without one). Players given this
 * cache keep what they play there once enablePlayCache has been called.
 */
public class LocalFilePlayCache implements IPlayCache {
    private static volatile boolean sEnabled;
    private static volatile String sCachePath;

    public static void enable() {
        sEnabled = true;
    }

    public static void setCachePath(String path) {
        sCachePath = path;
    }

    public static String cacheKey(String url) {
        CacheKeyGenerator generator = ARMConfig.getCacheKeyGenerator();
        String key = generator != null ? generator.getCacheKey(url) : null;
        if (key != null) {
            return key;
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file for url's media in the play cache folder (the temporary folder until one is set). */
    public static File cacheFile(String url) {
        String path = sCachePath;
        File dir = path != null ? new File(path) : new File(System.getProperty("java.io.tmpdir"), "armcache");
        return new File(dir, cacheKey(url));
    }

    @Override
    public File getCacheFile(String url) {
        return sEnabled ? cacheFile(url) : null;
    }
}
