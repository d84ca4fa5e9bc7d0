package com.tencent.ABCBundle.api;

import com.tencent.ABCBundle.api.model.AssetBundleCategory;
import com.tencent.ABCBundle.api.model.AssetBundleVersion;
import com.tencent.ABCBundle.util.OkHttpUtil;

import java.util.List;

/**
 * Results arrive only through the callbacks passed in, never as return values. The implementation
 * runs requests on its own background thread.
 */
public interface ServiceApi {

    void fetchBundleList(String secretKey, BundleListCallback callback);

    void getBundleInfo(String secretKey, String assetBundleId, BundleInfoCallback callback);

    void getBundleInfoForVersion(String secretKey, String assetBundleId, String assetBundleVersion, BundleInfoCallback callback);

    /**
     * offset is the byte position to resume from. Zero discards any earlier partial file and
     * starts over.
     */
    void downloadBundle(int offset,AssetBundleVersion versionInfo, OkHttpUtil.HttpCallback callback);

    void reportEvent(String secretKey, String assetBundleId, String assetBundleVersion,boolean isSuccess,int errcode , String msg);




    interface BundleListCallback{
        void onResult(List<AssetBundleCategory> list);
        void onError(int resultCode, String message);

    }

    interface BundleInfoCallback {
        void onSuccess(AssetBundleVersion bundle);

        void onError2(int resultCode, String message);

    }

}
