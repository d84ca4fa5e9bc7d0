/*
 * Runs bundle info lookups and downloads on top of a ServiceApi and records the results through
 * the AssetBundleManager singleton. Single operations retry by calling themselves again, and
 * retryCounts tracks attempts per bundle id: markLoading increments the count on each attempt,
 * markDone resets it to 0, and an error retries while the count is below 3. Batch operations chain
 * their items, starting item n+1 only from item n's success callback. Downloads resume from an
 * offset kept in a temp record, which is updated on each progress event and set to 0 before a
 * retry. A finished zip is unzipped, relocated and saved as a version.
 */
package com.tencent.ABCBundle.api.manager;

import android.text.TextUtils;

import com.tencent.ABCBundle.core.ServiceApi;
import com.tencent.ABCBundle.core.model.AssetBundle;
import com.tencent.ABCBundle.core.model.BundleVersion;
import com.tencent.ABCBundle.manager.AssetBundleManager;
import com.tencent.ABCBundle.util.FileUtils2;
import com.tencent.ABCBundle.util.Logger;
import com.tencent.ABCBundle.util.OkHttpUtil;
import com.tencent.ABCBundle.version.DefaultVersionComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetBundleController {


    public AssetBundleController(ServiceApi serviceApi) {
        this.serviceApi = serviceApi;
        // The map starts empty; getLoadCount treats an id with no entry as 0.
        retryCounts = new HashMap<>();
    }

    private ServiceApi serviceApi;
    /**
     * Maps each bundle id to the number of attempts since its last markDone. Lookups and downloads
     * for the same id share the same counter.
     */
    private Map<String, Integer> retryCounts;

    public void loadBundle(final String secretKey, final String assetBundleId, final AssetBundleCallbacks.ResultCallback callback) {
        loadBundleWithVersion(secretKey, assetBundleId, null, callback);
    }

    public void loadBundleWithVersion(final String secretKey, final String assetBundleId, final String assetBundleVersion, final AssetBundleCallbacks.ResultCallback callback) {
        // Validation failures report -1 for a missing key and -2 for a missing id, and leave
        // retryCounts unchanged.
        if (TextUtils.isEmpty(secretKey)) {
            Logger.error(TAG, "secretkey is null");
            if (callback != null) {
                callback.onFailed(assetBundleId, assetBundleVersion, -1, "secretkey is null");
            }
            return;
        }
        if (TextUtils.isEmpty(assetBundleId)) {
            Logger.error(TAG, "assetbundleID is null");
            if (callback != null) {
                callback.onFailed(assetBundleId, assetBundleVersion, -2, "assetbundleID is null");
            }
            return;
        }
        if (callback != null) {
            // This fires before the request is sent and fires again on each retry, because every
            // retry re-enters this method.
            callback.onSuccess(assetBundleId);
        }
        markLoading(assetBundleId);

        ServiceApi.BundleInfoCallback infoCallback = new ServiceApi.BundleInfoCallback() {


            @Override
            public void onSuccess(BundleVersion bundle) {
                if (callback != null) {
                    // A null bundle, meaning no update, is still delivered through onItemResult
                    // with isSuccess false, and it resets the counter like a success.
                    callback.onItemResult(bundle != null, bundle);
                }
                markDone(assetBundleId);
            }

            @Override
            public void onError2(int resultCode, String message) {
                // Trace: the first attempt sets the count to 1. Errors at counts 1 and 2 each
                // retry, raising the count to 2 and then 3. An error at count 3 fails, so there
                // are three attempts at most.
                if (getLoadCount(assetBundleId) < 3) {
                    loadBundleWithVersion(secretKey, assetBundleId, assetBundleVersion, callback);
                } else {
                    if (callback != null) {
                        callback.onFailed(assetBundleId, assetBundleVersion, resultCode, message);
                    }
                    markDone(assetBundleId);
                }
            }
        };

        if (TextUtils.isEmpty(assetBundleVersion)) {
            serviceApi.getBundleInfo(secretKey, assetBundleId, infoCallback);
        } else {
            serviceApi.getBundleInfoForVersion(secretKey, assetBundleId, assetBundleVersion, infoCallback);
        }
    }


    public void loadBundles(String secretKey, String[] assetBundleIds, AssetBundleCallbacks.ArrayCallback callback) {
        // A null or empty array fails with -2 before anything is loaded.
        if (assetBundleIds == null || assetBundleIds.length == 0) {
            if (callback != null) {
                callback.onFailed(assetBundleIds, -2, "assetbundleid数组为空");
            }
            return;
        }
        loadBundlesFrom(secretKey, assetBundleIds, 0, new ArrayList<BundleVersion>(), callback);
    }

    private void loadBundlesFrom(final String secretKey, final String[] assetBundleIds, final int index, final List<BundleVersion> results, final AssetBundleCallbacks.ArrayCallback callback) {
        // The next index is requested only from onItemResult, so the ids are looked up strictly
        // one after another.
        if (index < 0 || index >= assetBundleIds.length) {
            if (callback != null) {
                callback.onFailed(assetBundleIds, 401, "超过了数组界限");
            }
            return;
        }
        loadBundle(secretKey, assetBundleIds[index], new AssetBundleCallbacks.ResultCallback() {
            @Override
            public void onSuccess(String bundleId) {
                // onLoaded is tied to the first id's start, so it fires again if that lookup
                // retries.
                if (index == 0) {
                    if (callback != null) {
                        callback.onLoaded(assetBundleIds);
                    }
                }
            }

            @Override
            public void onFailed(String assetBundleId, String assetBundleVersion, int resultCode, String msg) {
                if (callback != null) {
                    // A failure, reported after retries, stops the chain: onComplete is never
                    // called, and the error is reported with the whole id array.
                    callback.onFailed(assetBundleIds, resultCode, msg);
                }
                markDone(assetBundleId);
            }

            @Override
            public void onItemResult(boolean isSuccess, BundleVersion bundle) {

                // An id with no update is tolerated when a copy of the bundle is already stored.
                // For example, with ids [a,b], where a has no update but is stored and b has one,
                // the result is onComplete(true,[b]). If no id has an update, the result is
                // onComplete(false,[]).
                if (isSuccess) {
                    results.add(bundle);
                } else {
                    final String assetBundleId = assetBundleIds[index];
                    AssetBundle oldBundle = AssetBundleManager.getInstance().getBundle(assetBundleId);
                    if (oldBundle == null) {
                        if (callback != null) {
                            // With no update and no stored copy, the chain stops with 303.
                            callback.onFailed(assetBundleIds, 303, "assetbundle不存在," + assetBundleId);
                        }
                        return;
                    }
                }

                if (index == assetBundleIds.length - 1) {
                    if (callback != null) {
                        callback.onComplete(results.size() > 0, results);
                    }
                } else {
                    loadBundlesFrom(secretKey, assetBundleIds, index + 1, results, callback);
                }
            }
        });
    }


    public void downloadBundle(final String secretKey, final BundleVersion assetBundleVersion, final AssetBundleCallbacks.ItemProgressCallback callback) {

        // A null version also takes this branch and reports -1 with the same message.
        if (TextUtils.isEmpty(secretKey) || assetBundleVersion == null) {
            if (callback != null) {
                callback.onFailed(assetBundleVersion, -1, "secretkey is null");
            }
            return;
        }
        markLoading(assetBundleVersion.assetBundleId);
        // The stored offset lets an interrupted download resume. At 0, a new temp record is
        // written first, and ServiceApiImpl deletes any old zip.
        final int offset = AssetBundleManager.getInstance().getTempVersion(assetBundleVersion.assetBundleId);
        if (offset == 0) {
            //没执行过
            AssetBundleManager.getInstance().updateTempVersion(assetBundleVersion, offset);
        }

        serviceApi.downloadBundle(offset, assetBundleVersion, new OkHttpUtil.HttpCallback() {
            @Override
            public void onError(int code, String msg) {
                Logger.error(TAG, "downloadAssetBundle ,code :" + code + ",msg : " + msg);

                // Retries follow the same three-attempt count as lookups. The stored offset is set
                // to 0 before the retry, so the retry starts over rather than resuming.
                if (getLoadCount(assetBundleVersion.assetBundleId) < 3) {
                    //重新来一次
                    AssetBundleManager.getInstance().updateTempVersion(assetBundleVersion, 0);
                    downloadBundle(secretKey, assetBundleVersion, callback);
                } else {
                    // On the final failure, code 202 (an MD5 mismatch or a hashing error)
                    // blacklists this exact version. The counter and the temp record are then
                    // cleared.
                    if (code == 202) {
                        AssetBundleManager.getInstance().addToBlackList(assetBundleVersion.assetBundleId, assetBundleVersion.version);
                    }
                    markDone(assetBundleVersion.assetBundleId);
                    AssetBundleManager.getInstance().removeTempBundle(assetBundleVersion.assetBundleId);
                    if (callback != null) {
                        callback.onFailed(assetBundleVersion, code, msg);
                    }
                }
            }

            @Override
            public void onSuccess(String response) {

                Logger.error(TAG, "downloadAssetBundle ,onResponse :" + response);
                // Locking on the class object serializes unzipping and record saving across every
                // controller instance.
                synchronized (AssetBundleController.class) {
                    try {
                        // path still holds the zip location that ServiceApiImpl set before
                        // downloading.
                        File file = new File(assetBundleVersion.path);

                        if (!file.exists() && AssetBundleManager.getInstance().getBundle(assetBundleVersion.assetBundleId).versions.containsKey(assetBundleVersion.version)) {
                            //已经下载过了，不重复下载
                            markDone(assetBundleVersion.assetBundleId);
                            AssetBundleManager.getInstance().removeTempBundle(assetBundleVersion.assetBundleId);
                            callback.onLoaded(assetBundleVersion);
                            return;
                        }

                        // The zip is deleted once it is unpacked, and path is pointed at the
                        // bundle's folder. For example, an unzipped directory /d with id "a" gives
                        // /d/a.
                        File unzipped = FileUtils2.unzipInPlace(file);
                        file.delete();
                        assetBundleVersion.path = unzipped.getAbsolutePath() + "/" + assetBundleVersion.assetBundleId;
                    } catch (Exception e) {
                        markDone(assetBundleVersion.assetBundleId);
                        AssetBundleManager.getInstance().removeTempBundle(assetBundleVersion.assetBundleId);
                        if (callback != null) {
                            callback.onFailed(assetBundleVersion, 203, "解压失败");
                        }
                        return;
                    }
                    // updateRecord adds the version only when it is newer or the record is empty,
                    // but the record is saved either way.
                    AssetBundle assetBundle = updateRecord(assetBundleVersion);
                    AssetBundleManager.getInstance().saveBundle(assetBundle);
                    //完成
                    markDone(assetBundleVersion.assetBundleId);
                    AssetBundleManager.getInstance().removeTempBundle(assetBundleVersion.assetBundleId);
                    if (callback != null) {
                        callback.onLoaded(assetBundleVersion);
                    }
                }
            }

            @Override
            public void onProgress(int totalSize, int progress) {
                Logger.info(TAG, "downloadAssetBundle ,onProgress :" + totalSize + "," + progress);
                if (callback != null) {
                    callback.onProgress(assetBundleVersion, totalSize, progress);
                }
                // The position reached (this attempt's offset plus its progress) is stored as the
                // offset from which the next attempt resumes.
                AssetBundleManager.getInstance().updateTempVersion(assetBundleVersion, offset + progress);
            }
        });
    }

    /**
     * Creates the record when absent. A version is added, and its files relocated, only when it is
     * newer than currentVersion (compare returns 1) or the record has no versions.
     * Otherwise the record is returned unchanged.
     */
    private AssetBundle updateRecord(BundleVersion assetBundleVersion) {
        AssetBundle assetBundle = AssetBundleManager.getInstance().getBundle(assetBundleVersion.assetBundleId);
        if (assetBundle == null) {
            assetBundle = new AssetBundle(assetBundleVersion.assetBundleId, assetBundleVersion.version);
        }
        if (new DefaultVersionComparator().compare(assetBundleVersion.version, assetBundle.currentVersion) == 1 || assetBundle.versions.size() == 0) {
            assetBundle.addVersion(assetBundleVersion);
            FileUtils2.relocateBundle(assetBundleVersion);
            return assetBundle;
        }
        return assetBundle;
    }


    public void loadBundleList(final String secretKey, final List<BundleVersion> versionList, final AssetBundleCallbacks.ListProgressCallback callback) {
        // A null or empty list reports onLoaded at once with the same list.
        if (versionList == null || versionList.size() == 0) {
            if (callback != null) {
                callback.onLoaded(versionList);
            }
            return;
        }
        int totalSize = 0;
        // The declared sizes are summed for overall progress. For example, sizes 100 and 300 give
        // a total of 400, and 50 bytes into the second item the callback reports 150 of 400.
        for (BundleVersion v : versionList) {
            totalSize += v.size;
        }
        loadBundleListFrom(secretKey, versionList, 0, totalSize, 0, callback);
    }

    private void loadBundleListFrom(final String secretKey, final List<BundleVersion> versionList, final int index, final int totalSize, final int loadedSize, final AssetBundleCallbacks.ListProgressCallback callback) {
        // An index outside the list reports 401.
        if (index < 0 || index >= versionList.size()) {
            if (versionList != null) {
                callback.onFailed(versionList, 401, "超过了列表界限");
            }
            return;
        }


        downloadBundle(secretKey, versionList.get(index), new AssetBundleCallbacks.ItemProgressCallback() {
            @Override
            public void onProgress(BundleVersion assetBundleVersion, int total, int loaded) {
                if (callback != null) {
                    callback.onProgress(versionList, totalSize, loadedSize + loaded);
                }
            }

            @Override
            public void onFailed(BundleVersion assetBundleVersion, int resultCode, String msg) {
                // A failed item, reported after its retries, ends the chain, and later items are
                // not downloaded.
                if (callback != null) {
                    callback.onFailed(versionList, resultCode, msg);
                }
            }

            @Override
            public void onLoaded(BundleVersion assetBundleVersion) {
                if (index == versionList.size() - 1) {
                    if (callback != null) {
                        callback.onLoaded(versionList);
                    }
                } else {
                    // loadedSize advances by the declared size, not by the bytes actually
                    // received.
                    loadBundleListFrom(secretKey, versionList, index + 1, totalSize, loadedSize + assetBundleVersion.size, callback);
                }
            }
        });


    }


    private static final String TAG = "ABCAssetBundle_ABController";

    private void markLoading(String assetBundleId) {
        // Empty ids are ignored, so they never gain a counter entry.
        if (!TextUtils.isEmpty(assetBundleId)) {
            if (retryCounts.containsKey(assetBundleId)) {
                final int oldCount = retryCounts.get(assetBundleId) + 1;
                retryCounts.put(assetBundleId, oldCount);
            } else {
                retryCounts.put(assetBundleId, 1);
            }
        }
    }

    private void markDone(String assetBundleId) {

        if (!TextUtils.isEmpty(assetBundleId)) {
            // The counter is reset to 0 rather than removed, so the next operation on the id
            // starts counting from 1 again.
            retryCounts.put(assetBundleId, 0);
        }
    }

    private int getLoadCount(String assetBundleId) {
        return retryCounts.containsKey(assetBundleId) ? retryCounts.get(assetBundleId) : 0;
    }

}
