/*
 * Declares the backend operations the controller relies on: bundle list and info lookups, a
 * download that starts from a byte offset, and event reporting, with results delivered through the
 * callback interfaces declared here or OkHttpUtil.HttpCallback.
 */
package com.tencent.ABCBundle.core;

import com.tencent.ABCBundle.core.model.BundleInfo;
import com.tencent.ABCBundle.core.model.BundleVersion;
import com.tencent.ABCBundle.util.OkHttpUtil;

import java.util.List;

public interface ServiceApi {

    void fetchBundleList(String secretKey, BundleListCallback callback);

    void getBundleInfo(String secretKey, String assetBundleId, BundleInfoCallback callback);

    void getBundleInfoForVersion(String secretKey, String assetBundleId, String assetBundleVersion, BundleInfoCallback callback);

    void downloadBundle(int offset,BundleVersion versionInfo, OkHttpUtil.HttpCallback callback);

    void reportEvent(String secretKey, String assetBundleId, String assetBundleVersion,boolean isSuccess,int errcode , String msg);




    interface BundleListCallback{
        void onResult(List<BundleInfo> list);
        void onError(int resultCode, String message);

    }

    interface BundleInfoCallback {
        /**
         * Can receive null: the implementation passes null when the server reports no update.
         */
        void onSuccess(BundleVersion bundle);

        void onError2(int resultCode, String message);

    }

}
