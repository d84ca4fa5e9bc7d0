/*
 * Declares the listener interfaces AssetBundleController reports through. ResultCallback covers
 * one info lookup and ArrayCallback a chain of lookups over several ids. ItemProgressCallback
 * covers one download and ListProgressCallback a chain of downloads.
 */
package com.tencent.ABCBundle.api.manager;

import com.tencent.ABCBundle.core.model.BundleVersion;

import java.util.List;

public interface AssetBundleCallbacks {

    interface ResultCallback {
        /**
         * The controller calls this as soon as a lookup starts, before any result, and calls it
         * again on each retry.
         */
        void onSuccess(String assetBundleId);

        void onFailed(String assetBundleId, String assetBundleVersion, int resultCode, String msg);

        /**
         * isSuccess is false when the server reported no update and result is then null.
         */
        void onItemResult(boolean isSuccess, BundleVersion result);
    }

    interface ArrayCallback {
        void onComplete(boolean isSuccess, List<BundleVersion> results);

        void onLoaded(String[] assetBundleIds);
        void onFailed(String[] assetBundleIds, int resultCode, String msg);
    }

    interface ItemProgressCallback {
        void onLoaded(BundleVersion result);
        void onProgress(BundleVersion result,int total, int loaded);
        void onFailed(BundleVersion result,int resultCode, String msg);
    }

    interface ListProgressCallback {
        void onLoaded(List<BundleVersion> result);
        void onProgress(List<BundleVersion> result,int total, int loaded);

        void onFailed(List<BundleVersion> result,int resultCode, String msg);

    }
}
