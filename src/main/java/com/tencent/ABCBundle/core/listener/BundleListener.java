/*
 * Callbacks for the stages of a bundle request: request start and finish, download start,
 * progress, failure and success, and general errors. Every method except onError also carries an
 * int scenes value.
 */
package com.tencent.ABCBundle.core.listener;

import com.tencent.ABCBundle.core.model.AssetBundle;

public interface BundleListener {

    void onStartRequest(String assetBundleId, String[] dependencies,int scenes);

    void onStartDownload(String assetBundleId, String[] dependencies, String version, int scenes);

    void onFinishRequest(boolean hasAssetBundle,int scenes,AssetBundle assetBundle, AssetBundle[] assetBundles);

    void onDownload(String assetBundleId, String[] dependencies, String version, int totalSize, int downloadedSize,int scenes);

    void onDownloadFailed(String assetBundleId, String[] dependencies, String version, int errorCode, String msg,int scenes);

    void onDownloadSuccess(String assetBundleId, String[] dependencies, String version,int scenes);

    void onError(String assetBundleId, String[] dependencies, String version, int errorCode, String msg);
}
