package com.tencent.ABCBundle;

import android.content.Context;

import com.tencent.ABCBundle.api.ServiceApiImpl;
import com.tencent.ABCBundle.api.manager.AssetBundleController2;
import com.tencent.ABCBundle.core.ServiceApi;
import com.tencent.ABCBundle.core.download.DownloadManager;
import com.tencent.ABCBundle.core.download.Downloader;
import com.tencent.ABCBundle.core.listener.BundleListener;
import com.tencent.ABCBundle.core.listener.ListenerDispatcher;
import com.tencent.ABCBundle.manager.AssetBundleManager;
import com.tencent.ABCBundle.manager.PreferenceStore;

/**
 * Static entry point. init must run first; every request goes through the controller it builds,
 * and every result reaches the added listeners through one dispatcher. key is the caller's
 * secret key, sent as a cookie with each request.
 */
public class BundleManager {

    private static final ListenerDispatcher dispatcher = new ListenerDispatcher();

    private static AssetBundleController2 controller;

    public static void init(Context context, String appId, String appVersion, String userId, String cocosVersion, String device) {
        AppConfig2.init(context, appId, appVersion, userId, cocosVersion, device);
        PreferenceStore.init(context);
        // A new cocos version drops every bundle kept for the old one.
        AssetBundleManager.getInstance().checkCocosVersion(cocosVersion);
        controller = new AssetBundleController2(new ServiceApiImpl());
    }

    public static void addListener(BundleListener listener) {
        dispatcher.addListener(listener);
    }

    public static void removeListener(BundleListener listener) {
        dispatcher.removeListener(listener);
    }

    /**
     * Downloads go to this downloader first, and to the SDK's own when it reports an error.
     */
    public static void setDownloader(Downloader downloader) {
        DownloadManager.getInstance().setDelegate(downloader);
    }

    public static void setUserId(String userId) {
        AppConfig2.userId = userId;
    }

    public static void requestBundle(String key, String assetBundleId, String[] dependencies) {
        controller.requestAssetBundle(key, assetBundleId, dependencies, dispatcher);
    }

    public static void preDownloadBundle(String key, String assetBundleId) {
        controller.preDownloadAssetBundle(key, assetBundleId, dispatcher);
    }

    /**
     * Records how loading the bundle went (a third failure blacklists that version) and reports
     * it. dependencies are comma-separated ids, or null.
     */
    public static void loadBundleResult(String assetBundleId, String assetBundleVersion, String dependencies, boolean result, String msg) {
        controller.recordLoadResult(assetBundleId, assetBundleVersion, dependencies == null ? null : dependencies.split(","), result);
        controller.reportResult(assetBundleId, assetBundleVersion, result, 0, msg);
    }

    public static void fetchBundleList(String key, ServiceApi.BundleListCallback callback) {
        controller.fetchBundleList(key, callback);
    }

    /**
     * True when the id is in the bundle list last fetched from the server.
     */
    public static boolean isSupportBundle(String assetBundleId) {
        return controller.isDownloaded(assetBundleId);
    }

    public static void clearCache() {
        AssetBundleManager.getInstance().clearAll();
    }
}
