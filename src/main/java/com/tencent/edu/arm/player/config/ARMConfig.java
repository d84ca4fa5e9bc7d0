/*
 * Holds player settings of two kinds. Per-instance options cover the decoder, audio output, pixel
 * format, data source, probe limits, DNS cache clearing and loop filtering, each with a plain
 * getter and setter. Static hooks cover the application context, the cache key generator, the HTTP
 * DNS provider, the cache provider and the HTTP timeout; every instance shares these, and the last
 * value set is the one used. Values are only stored and returned; nothing here checks or changes
 * them.
 */
package com.tencent.edu.arm.player.config;

import android.content.Context;

import com.tencent.edu.arm.player.network.IIPOverHttpDNSProvider;
import com.tencent.edu.arm.player.proxy.CacheKeyGenerator;
import com.tencent.edu.arm.player.proxy.ICacheProvider;

public class ARMConfig {
    /**
     * These static fields belong to the class, not to an instance, so setting one through any path
     * replaces it for all callers.
     */
    private static Context sAppContext;
    private static CacheKeyGenerator sCacheKeyGenerator;
    private static IIPOverHttpDNSProvider sIPOverHttpDNSProvider;
    private static ICacheProvider sCacheProviderInterface;
    private int player;
    private String pixelFormat;
    // using mediacodec
    private boolean usingMediaCodec;
    // mediacodec-auto-rotate
    private boolean usingMediaCodecAutoRotate;
    // mediacodec-handle-resolution-change
    private boolean mediaCodecHandleResolutionChange;
    private boolean usingOpenSLES;
    private boolean enableDetachedSurfaceTextureView;
    private boolean usingMediaDataSource;
    /**
     * Both limits start at -1 and stay there until set; this class does not read the value itself.
     */
    private long probeSize = -1;
    private long analyzeDuration = -1;
    /**
     * The default is 10 * 1000 = 10000 ms. Because the field is static, setHttpTimeoutMs changes
     * it for every instance.
     */
    private static int sHttpTimeOutMs = 10 * 1000;
    /**
     * Both flags default to true, unlike the other boolean options, which default to false.
     */
    private boolean enableDnsCacheClear = true;
    private boolean enableLoopFilter = true;

    public ARMConfig() {

    }

    public static void setCacheKeyGenerator(CacheKeyGenerator generator) {
        sCacheKeyGenerator = generator;
    }

    public static CacheKeyGenerator getCacheKeyGenerator() {
        return sCacheKeyGenerator;
    }

    public static void setIPOverHttpDNSProvider(IIPOverHttpDNSProvider dnsProvider) {
        sIPOverHttpDNSProvider = dnsProvider;
    }

    public static IIPOverHttpDNSProvider getIIPOverHttpDNSProvider() {
        return sIPOverHttpDNSProvider;
    }

    public static void setCacheProvider(ICacheProvider cacheProviderInterface) {
        sCacheProviderInterface = cacheProviderInterface;
    }

    public static ICacheProvider getCacheProvider() {
        return sCacheProviderInterface;
    }

    /**
     * Stored exactly as passed; no conversion or null check is done here.
     */
    public static void setAppContext(Context appContext) {
        sAppContext = appContext;
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    public boolean getUsingMediaCodec() {
        return usingMediaCodec;
    }

    public void setUsingMediaCodec(boolean usingMediaCodec) {
        this.usingMediaCodec = usingMediaCodec;
    }

    public boolean getUsingMediaCodecAutoRotate() {
        return usingMediaCodecAutoRotate;
    }

    public void setUsingMediaCodecAutoRotate(boolean usingMediaCodecAutoRotate) {
        this.usingMediaCodecAutoRotate = usingMediaCodecAutoRotate;
    }

    public boolean getMediaCodecHandleResolutionChange() {
        return mediaCodecHandleResolutionChange;
    }

    public void setMediaCodecHandleResolutionChange(boolean mediaCodecHandleResolutionChange) {
        this.mediaCodecHandleResolutionChange = mediaCodecHandleResolutionChange;
    }

    public boolean getUsingOpenSLES() {
        return usingOpenSLES;
    }

    public void setUsingOpenSLES(boolean usingOpenSLES) {
        this.usingOpenSLES = usingOpenSLES;
    }

    public String getPixelFormat() {
        return pixelFormat;
    }

    public void setPixelFormat(String pixelFormat) {
        this.pixelFormat = pixelFormat;
    }

    public boolean getEnableDetachedSurfaceTextureView() {
        return enableDetachedSurfaceTextureView;
    }

    public void setEnableDetachedSurfaceTextureView(boolean enableDetachedSurfaceTextureView) {
        this.enableDetachedSurfaceTextureView = enableDetachedSurfaceTextureView;
    }

    public int getPlayer() {
        return player;
    }

    public void setPlayer(int player) {
        this.player = player;
    }

    public boolean getUsingMediaDataSource() {
        return this.usingMediaDataSource;
    }

    public void setUsingMediaDataSource(boolean usingMediaDataSource) {
        this.usingMediaDataSource = usingMediaDataSource;
    }

    /**
     * This getter and setter use shortened names: dnsCacheClear reads the flag and
     * enableDnsCacheClear writes it. The same pattern holds for loopFilter.
     */
    public boolean dnsCacheClear() {
        return enableDnsCacheClear;
    }

    public void enableDnsCacheClear(boolean enableDnsCacheClear) {
        this.enableDnsCacheClear = enableDnsCacheClear;
    }

    public boolean loopFilter() {
        return enableLoopFilter;
    }

    public void enableLoopFilter(boolean enableLoopFilter) {
        this.enableLoopFilter = enableLoopFilter;
    }

    /**
     * A value of -1 is the unset default; any other value is stored unchanged.
     */
    public void setProbeSize(long probeSize) {
        this.probeSize = probeSize;
    }

    public long getProbeSize() {
        return probeSize;
    }

    public void setAnalyzeDuration(long analyzeDuration) {
        this.analyzeDuration = analyzeDuration;
    }

    public long getAnalyzeDuration() {
        return analyzeDuration;
    }

    /**
     * This static setter affects every ARMConfig, unlike the instance setters above it.
     */
    public static void setHttpTimeoutMs(int httpTimeoutMs){
        sHttpTimeOutMs = httpTimeoutMs;
    }

    public static int getHttpTimeoutMs(){
        return sHttpTimeOutMs;
    }
}
