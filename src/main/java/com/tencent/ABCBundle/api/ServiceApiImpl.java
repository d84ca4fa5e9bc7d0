/*
 * Implements ServiceApi over HTTP for the bundle service. List lookups, info lookups and event
 * reports are posted to one background HandlerThread, so their runnables run one at a time in the
 * order they were posted. Each request carries the same common parameters built from AppConfig2,
 * with the secret key attached as a cookie. Each response is JSON whose "body" field is itself a
 * JSON string, so it is parsed a second time. Transport errors reach callers as 101 and parse or
 * empty-body errors as 102. downloadBundle does not use the handler: it calls DownloadManager
 * directly, resumes from an offset and checks the file's MD5, failing with 202 on a mismatch.
 */
package com.tencent.ABCBundle.api;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.tencent.ABCBundle.AppConfig2;
import com.tencent.ABCBundle.core.ServiceApi;
import com.tencent.ABCBundle.core.download.DownloadManager;
import com.tencent.ABCBundle.core.model.BundleInfo;
import com.tencent.ABCBundle.core.model.BundleVersion;
import com.tencent.ABCBundle.util.FileUtils2;
import com.tencent.ABCBundle.util.Logger;
import com.tencent.ABCBundle.util.OkHttpUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceApiImpl implements ServiceApi {

    /**
     * Posts work to handlerThread's looper; every method except downloadBundle starts its request
     * here.
     */
    private Handler handler;
    private HandlerThread handlerThread;

    public ServiceApiImpl() {

        // start() has to run before getLooper(), which returns null for a thread that was never
        // started.
        handlerThread = new HandlerThread("ABCAssetBundle_ServiceApiImpl");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void fetchBundleList(String secretKey, BundleListCallback callback) {
        // Posting defers the request, so the callback can never fire before this method returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                OkHttpUtil.get("https://bundle-service.example/gateway/cocos/get_asset_bundle_list", buildCommonParams(), buildCookies(secretKey), new OkHttpUtil.HttpCallback() {

                    @Override
                    public void onError(int code, String msg) {
                        // The underlying transport code is only logged; the caller always sees
                        // 101.
                        Logger.error(TAG, "code = " + code + ",msg = " + msg);
                        if (callback != null) {
                            callback.onError(101, msg);
                        }
                    }

                    @Override
                    public void onSuccess(String response) {
                        Logger.info(TAG, response);
                        // With a null callback the response is logged but never parsed.
                        if (callback != null) {

                            try {
                                JSONObject result = new JSONObject(response);
                                // getString throws when "body" is absent, and the catch below
                                // turns that into a 102 error.
                                String body = result.getString("body");
                                // An empty body is reported through onError as 102.
                                if (TextUtils.isEmpty(body)) {
                                    callback.onError(102, "empty body");
                                    return;
                                }
                                // For example, a body of
                                // {"assetBundles":[{"assetBundleId":"a","desc":"x"}]} yields one
                                // BundleInfo("a","x"). If any item lacks either field, the whole
                                // call fails with 102, and no partial list is delivered.
                                JSONArray list = new JSONObject(body).getJSONArray("assetBundles");
                                int length = list.length();
                                List<BundleInfo> bundleList = new ArrayList<>();
                                for (int i = 0; i < length; i++) {
                                    JSONObject item = list.getJSONObject(i);
                                    bundleList.add(new BundleInfo(
                                            item.getString("assetBundleId"),
                                            item.getString("desc")));
                                }
                                callback.onResult(bundleList);

                            } catch (Exception e) {
                                Logger.error(TAG, e.getMessage());
                                callback.onError(102, e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onProgress(int totalSize, int progress) {

                    }

                });
            }
        });

    }

    @Override
    public void getBundleInfo(String secretKey, String assetBundleId, BundleInfoCallback callback) {
        // A null version is left out of the request parameters, as the next method shows.
        getBundleInfoForVersion(secretKey, assetBundleId, null, callback);
    }

    @Override
    public void getBundleInfoForVersion(final String secretKey, final String assetBundleId, final String assetBundleVersion, final BundleInfoCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = buildCommonParams();
                params.put("assetBundleId", assetBundleId);
                // When the version is null or empty, no version parameter is sent, so the request
                // is the same one getBundleInfo makes.
                if (!TextUtils.isEmpty(assetBundleVersion)) {
                    params.put("assetBundleVersion", assetBundleVersion);
                }

                OkHttpUtil.get("https://bundle-service.example/gateway/cocos/get_asset_bundle_info", params, buildCookies(secretKey), new OkHttpUtil.HttpCallback() {
                    @Override
                    public void onError(int code, String msg) {

                        Logger.error(TAG, "code = " + code + ",msg = " + msg);
                        if (callback != null) {
                            callback.onError2(101, msg);
                        }
                    }

                    @Override
                    public void onSuccess(String response) {
                        Logger.info(TAG, response);
                        if (callback != null) {

                            try {

                                JSONObject result = new JSONObject(response);
                                String body = result.getString("body");
                                if (TextUtils.isEmpty(body)) {
                                    callback.onError2(102, "empty body");
                                    return;
                                }
                                JSONObject info = new JSONObject(body);
                                // parseBundleInfo returns null when the server reports no update,
                                // so onSuccess can receive null. The controller treats that as an
                                // item with no update, not as an error.
                                callback.onSuccess(parseBundleInfo(info));
                            } catch (Exception e) {
                                Logger.error(TAG, e.getMessage());
                                callback.onError2(102, e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onProgress(int totalSize, int progress) {

                    }
                });
            }
        });

    }



    @Override
    public void downloadBundle(int offset ,BundleVersion assetBundleVersion, OkHttpUtil.HttpCallback callback) {

        final File file = FileUtils2.getBundleZipFile(assetBundleVersion.assetBundleId);
        // An offset of 0 means a fresh download, so any leftover zip is deleted. A non-zero offset
        // keeps the partial file so the download can continue from it.
        if(file.exists() && offset==0){
            file.delete();
        }
        // The zip path is stored on the version before the download starts, because the
        // controller's success handler reads assetBundleVersion.path to find the file to unzip.
        assetBundleVersion.path = file.getAbsolutePath();
        DownloadManager.getInstance().download( assetBundleVersion.url, file,assetBundleVersion.size, offset, new OkHttpUtil.HttpCallback () {
            @Override
            public void onError(int code, String msg) {
                if (callback != null) {
                    callback.onError(101, msg);
                }
            }

            @Override
            public void onSuccess(String response) {
                try {
                    // The finished file is hashed and compared with the server value by exact
                    // string equality, so any difference in case or content counts as a mismatch.
                    // A mismatch reports 202 with both hashes in the message.
                    String md5 = FileUtils2.md5( file);
                    if (assetBundleVersion.md5.equals(md5)) {
                        if (callback != null) {
                            callback.onSuccess("success");
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(202,"md5不一致，server:"+assetBundleVersion.md5+",dest:"+md5);
                        }
                    }
                } catch (Exception e) {
                    // A failure while hashing is also reported as 202, the same code as a
                    // mismatch.
                    Logger.error(TAG, e.getMessage());
                    if (callback != null) {
                        callback.onError(202, e.getMessage());
                    }
                }

            }

            @Override
            public void onProgress(int totalSize, int progress) {
                if (callback != null) {
                    callback.onProgress(totalSize, progress);
                }
            }

        });
    }



    /**
     * "assetBundleInfo" is another JSON string nested inside body, so it needs a third parse. A
     * missing or false "haveUpdate" returns null. When it is true, all nine fields read below are
     * required, and any missing one throws, which the caller reports as 102.
     */
    private BundleVersion parseBundleInfo(JSONObject info) throws Exception {
        String assetBundleVersionString = info.getString("assetBundleInfo");
        JSONObject assetBundleVersionJson = new JSONObject(assetBundleVersionString);
        boolean haveUpdate = false;
        if (assetBundleVersionJson.has("haveUpdate")) {
            haveUpdate = assetBundleVersionJson.getBoolean("haveUpdate");
        }
        if (haveUpdate) {
            String assetBundleId = assetBundleVersionJson.getString("assetBundleId");
            String assetBundleVersion = assetBundleVersionJson.getString("versionId");
            String url = assetBundleVersionJson.getString("url");
            int size = assetBundleVersionJson.getInt("size");
            String md5 = assetBundleVersionJson.getString("md5");
            String sceneName = assetBundleVersionJson.getString("sceneName");
            String prefabName = assetBundleVersionJson.getString("prefabName");
            String callback = assetBundleVersionJson.getString("callback");
            String versionDesc = assetBundleVersionJson.getString("versionDesc");
            return new BundleVersion(assetBundleId, assetBundleVersion, versionDesc, size, url, md5, sceneName, prefabName, callback, "");
        } else {
            return null;
        }

    }

    @Override
    public void reportEvent(final String secretKey, final String assetBundleId, final String assetBundleVersion, final boolean isSuccess, final int errcode, final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                OkHttpUtil.post("https://bundle-service.example/gateway/cocos/report", buildReportJson(assetBundleId,assetBundleVersion,isSuccess,errcode,msg), buildCookies(secretKey), null);
            }
        });
    }

    private Map<String, String> buildCommonParams() {
        // A new map is built on each call, so callers can add their own keys, as
        // getBundleInfoForVersion does, without affecting other requests.
        Map<String, String> params = new HashMap<>();
        params.put("appId", AppConfig2.appId);
        params.put("appVersion", AppConfig2.appVersion);
        params.put("cocosVersion", AppConfig2.cocosVersion);
        params.put("platform", AppConfig2.platform);
        params.put("platformVersion", AppConfig2.platformVersion);
        params.put("userId", AppConfig2.userId);
        params.put("device", AppConfig2.device);
        params.put("sdkVersion",AppConfig2.sdkVersion);
        return params;
    }



    private static final String TAG = "ABCAssetBundle_ServiceApiImpl";


    /**
     * Flattens the common parameters into the top level and adds errcode, msg and result, where
     * result is 1 for success and 2 for failure. For example, isSuccess=false with errcode 202
     * gives "result":2 and "errcode":202. If a put throws, the partly filled object is still
     * returned, never null.
     */
    private JSONObject buildReportJson(String assetBundleId,String assetBundleVersion,boolean isSuccess,int errcode ,String msg){
        JSONObject json = new JSONObject();
        try {
            Map<String,String> params = buildCommonParams();
            for(Map.Entry<String,String> entry:params.entrySet()){
                // Entries with an empty key or value are skipped, so config fields that are unset
                // are left out instead of being sent as empty strings.
                if(entry == null || TextUtils.isEmpty(entry.getKey())|| TextUtils.isEmpty(entry.getValue()) || TextUtils.equals( entry.getKey(),"params")){
                    continue;
                }
                json.put(entry.getKey(),entry.getValue());
            }
            json.put("channel","bundle");
            json.put("errcode", errcode);
            json.put("msg", msg);
            json.put("result", isSuccess?1:2);

            JSONObject bundleInfo = new JSONObject();
            bundleInfo.put("assetBundleId", assetBundleId);
            bundleInfo.put("assetBundleVersion", assetBundleVersion);

            json.put("bundleInfo", bundleInfo);
        } catch (Exception e) {
            Logger.error(TAG, "getReportJSON," + e.getMessage());
        }
        return json;
    }

    private List<Cookie> buildCookies(String secretKey){
        // With an empty secret key, an empty list is returned and the request goes out with no
        // cookie.
        List<Cookie> cookies = new ArrayList<>();
        if(!TextUtils.isEmpty(secretKey)){
            Cookie secret = new Cookie.Builder().name("secretKey").value(secretKey).domain("bundle-service.example.").build();
            cookies.add(secret);
        }
        return cookies;
    }
}
