/*
 * Connects an asset bundle library to a JavaScript runtime in both directions. init routes the
 * library's logging into Logger, registers the one static listener and installs a downloader that
 * rewrites URLs and hands the work to ABCFileDownloader. The public static methods pass requests
 * from the script side to BundleManager. The listener turns each library event into a call on
 * window.TinyCocosAssetBundle, escaping its string arguments and turning bundle versions and
 * dependencies into JSON text. Events reach the script only between init, which adds the listener,
 * and unregisterListener, which removes that same instance.
 */
package com.tencent.abcmouse.util.assetbundle;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.ABCBundle.BundleManager;
import com.tencent.ABCBundle.core.ServiceApi;
import com.tencent.ABCBundle.core.download.Downloader;
import com.tencent.ABCBundle.core.listener.BundleListener;
import com.tencent.ABCBundle.core.model.AssetBundle;
import com.tencent.ABCBundle.core.model.BundleInfo;
import com.tencent.ABCBundle.core.model.BundleVersion;
import com.tencent.ABCBundle.util.LogUtil;
import com.tencent.ABCBundle.util.OkHttpUtil;
import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.downloader.ABCFileDownloader;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.util.JsBridge;
import com.tencent.abcmouse.widget.LogUploaderUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ABHandler {
    private static String TAG = "ABHandler";

    /**
     * One shared instance, so that unregisterListener removes exactly the object init added. Every
     * callback logs first and then runs a script whose string arguments are wrapped in single
     * quotes, which is why strings go through escapeJs while ints are passed as they are.
     */
    private static BundleListener listener = new BundleListener() {

        @Override
        public void onStartRequest(String assetBundleId, String[] dependencies, int index) {
            Logger.info(TAG,"onStartRequest," + assetBundleId + "," + index);
            JsBridge.runJs("window.TinyCocosAssetBundle.onStartRequest('%s','%s')",escapeJs(assetBundleId),index);
        }

        public void onStartDownload(String assetBundleId, String[] dependencies, String version, int index) {
            Logger.info(TAG,"onStartDownload," + assetBundleId + "," + version + "," + index);
            JsBridge.runJs("window.TinyCocosAssetBundle.onStartDownloadAssetBundle('%s','%s','%s')",escapeJs(assetBundleId),escapeJs(version),index);
        }

        @Override
        public void onDownload(String assetBundleId, String[] dependencies, String version, int max, int progress, int index) {
            Logger.info(TAG,"onDownload,"+assetBundleId + "," + version + "," + max + "," + progress + "," + index);
            // The script receives index before max and progress, an order that differs from this
            // method's parameters.
            JsBridge.runJs("window.TinyCocosAssetBundle.onDownloadProgress('%s','%s','%s','%s','%s')",escapeJs(assetBundleId),escapeJs(version),index,max,progress);
        }

        @Override
        public void onDownloadFailed(String assetBundleId, String[] dependencies, String version, int code, String msg, int index) {
            Logger.info(TAG,"onDownloadFailed,"+assetBundleId + "," + version + "," + code + "," + msg + "," +index);
            JsBridge.runJs("window.TinyCocosAssetBundle.onDownloadFailed('%s','%s','%s','%s','%s')",escapeJs(assetBundleId),escapeJs(version),index,code,escapeJs(msg));
        }

        @Override
        public void onDownloadSuccess(String assetBundleId, String[] dependencies, String version, int index) {
            Logger.info(TAG,"onDownloadSuccess," + assetBundleId + "," + version + "," + index);
            JsBridge.runJs("window.TinyCocosAssetBundle.onDownloadFinished('%s','%s','%s')",escapeJs(assetBundleId),escapeJs(version),index);
        }

        @Override
        public void onFinishRequest(boolean success, int requestId, AssetBundle assetBundle, AssetBundle[] dependencies) {
            // describe is only called on a non-null bundle; a null bundle is logged as the text
            // null.
            String assetBundleInfo = assetBundle == null ? "null" : assetBundle.describe();
            Logger.info(TAG,"onFinishRequest," + success + "," + requestId + "," + assetBundleInfo);

            // The success flag is only logged; the script gets just the bundle id, the dependency
            // JSON, the request id and the version JSON.
            if (assetBundle != null) {
                JsBridge.runJs("window.TinyCocosAssetBundle.onFinishRequest('%s','%s','%s','%s')",
                        escapeJs(assetBundle.assetBundleId), escapeJs(toDependencyList(dependencies)), requestId, escapeJs(toVersionList(assetBundle)));
            } else {
                // With no bundle, the script still gets four arguments: empty strings in place of
                // the id, the dependencies and the versions, with the request id kept.
                JsBridge.runJs("window.TinyCocosAssetBundle.onFinishRequest('%s','%s','%s','%s')",
                        "", "", requestId, "");
            }
        }

        @Override
        public void onError(String assetBundleId, String[] dependencies, String version, int code, String msg) {
            Logger.info(TAG,"onError," + assetBundleId + "," +  version + "," + code + "," + msg);
            JsBridge.runJs("window.TinyCocosAssetBundle.onError('%s')",escapeJs(msg));
            // Every error reported by the library also triggers a log upload for the current
            // master account.
            LogUploaderUtils.uploadLog(Account.masterId, 24);
        }
    };

    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\'') {
                sb.append("\\'");
            } else if (c == '"') {
                sb.append("\\\"");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds a JSON array with one object per entry in the versions map, in the map's iteration
     * order. Example: versions a, b, c are iterated in that order and b is current; the indexes
     * come out as a=1, b=0, c=2. Returns an empty string for a null bundle, or if any exception is
     * thrown while building.
     */
    private static String toVersionList(AssetBundle assetBundle) {
        int index = 0;
        if (assetBundle != null) {
            try {
                JSONArray versionList = new JSONArray();
                Iterator it = assetBundle.versions.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    BundleVersion assetBundleVersion = (BundleVersion) entry.getValue();

                    JSONObject versionJson = new JSONObject();
                    versionJson.put("path", assetBundleVersion.path);
                    versionJson.put("sceneName", assetBundleVersion.sceneName);
                    versionJson.put("prefabName", assetBundleVersion.prefabName);
                    versionJson.put("callback", assetBundleVersion.callback);
                    versionJson.put("version", assetBundleVersion.version);

                    // The current version gets index 0, the others are numbered from 1.
                    if (assetBundleVersion.version.equals(assetBundle.currentVersion)) {
                        versionJson.put("index",0);
                    } else {
                        versionJson.put("index",++index);
                    }
                    versionList.put(versionJson);
                }
                return versionList.toString();
            } catch (Exception ex) {
                Logger.error(TAG, ex.getMessage());
            }
        }
        return "";
    }

    /**
     * Each dependency contributes only its current version, always with index 0, wrapped in a
     * single-element versions array. A null or empty array gives an empty string. Since
     * dependencyList is only assigned after the loop finishes, an exception part way through also
     * gives an empty string, never a partial array.
     */
    private static String toDependencyList(AssetBundle assetBundle[]) {
        String dependencyList = "";
        try {
            if (assetBundle == null || assetBundle.length == 0) {
                return dependencyList;
            }

            JSONArray dependencyJsonList = new JSONArray();

            for (AssetBundle bundle : assetBundle) {
                JSONObject jsonObject = new JSONObject();
                BundleVersion version = bundle.getCurrentVersion();

                JSONArray versionJsonList = new JSONArray();
                JSONObject versionJson = new JSONObject();
                versionJson.put("path",version.path);
                versionJson.put("sceneName",version.sceneName);
                versionJson.put("prefabName",version.prefabName);
                versionJson.put("callback",version.callback);
                versionJson.put("version",version.version);
                versionJson.put("index",0);

                versionJsonList.put(versionJson);

                jsonObject.put("assetBundleId", bundle.assetBundleId);
                jsonObject.put("versions", versionJsonList);

                dependencyJsonList.put(jsonObject);
            }
            dependencyList = dependencyJsonList.toString();
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage());
        }

        return dependencyList;
    }

    public static void init(Context context, String businessId, String productId, String curVersion, String channel, String x5Version) {

        // Installed before BundleManager.init, so that anything the library logs during init
        // already goes through Logger.
        LogUtil.setListener(new LogUtil.LogCallback() {
            public void v(String tag, String message) {
                Logger.verbose(tag, message);

            }

            public void d(String tag, String message) {
                Logger.debug(tag, message);
            }

            @Override
            public void i(String tag, String message) {
                Logger.info(tag, message);
            }

            public void w(String tag, String message) {
                Logger.warn(tag, message);
            }

            @Override
            public void e(String tag, String message) {
                Logger.error(tag, message);
            }
        });
        // The library gets the application context rather than the context that was passed in. The
        // listener and downloader are only attached after the library is initialised.
        BundleManager.init(context.getApplicationContext(), businessId, productId, curVersion, channel, x5Version);
        BundleManager.addListener(listener);
        BundleManager.setDownloader(new Downloader() {
            @Override
            public void download(String url, File toFile, int timeout, int flag, final OkHttpUtil.HttpCallback callback) {

                // Returns without calling back, so the library receives neither a success nor an
                // error for an empty URL.
                if (TextUtils.isEmpty(url)) {
                    Logger.info(TAG, "url is empty");
                    return;
                }

                // Redirect downloads from the original file host to the artwork host.
                String downloadUrl = url.replace("https://files.example/","https://resources.example/artwork/");

                // The extra info is the JSON {"req_type":"file","priority":4}. If building it
                // fails, an empty string is sent instead.
                String extraInfo = "";
                try {
                    JSONObject object = new JSONObject();
                    object.put("req_type", "file");
                    object.put("priority", 4);
                    extraInfo = object.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                ABCFileDownloader.downloadFileWithUrl(downloadUrl, "", toFile.getAbsolutePath(), extraInfo, new ABCFileDownloader.DownloadCallback() {
                    @Override
                    public void onProgress(long currentBytes, long totalBytes) {
                        // Byte counts are narrowed from long to int, so sizes above
                        // Integer.MAX_VALUE wrap.
                        callback.onProgress((int) currentBytes, (int) totalBytes);
                    }

                    @Override
                    public void onSuccess(String url, String localPath) {
                        Logger.info(TAG,"download success,url = " + url);
                        // The library is told only that the download succeeded; localPath is not
                        // passed on, because the file was written to the toFile path given above.
                        callback.onSuccess("success");
                    }

                    @Override
                    public void onFailure(String url, String msg, int code) {
                        Logger.error(TAG,"download error,code:" + code + ",msg:" + msg + ",url:" + url);
                        callback.onError(code, msg);
                    }
                });
            }
        });
        Logger.info(TAG,"init");
    }

    public static void updateUserId(String userId) {
        BundleManager.setUserId(userId);
    }

    /**
     * After this, library events are no longer forwarded to the script.
     */
    public static void unregisterListener() {
        BundleManager.removeListener(listener);
    }

    /**
     * Dependencies arrive as one comma-separated string, split without trimming: "a,b" gives
     * ["a","b"], while "a, b" gives ["a"," b"]. A null or empty string sends null dependencies.
     * The request id goes first in the library call.
     */
    public static void requestAssetBundle(String assetBundleId, String dependencyAssetBundleIdStr, String id) {
        Logger.info(TAG,"requestAssetBundle:" + assetBundleId + ",dependency:" + dependencyAssetBundleIdStr);
        if (TextUtils.isEmpty(dependencyAssetBundleIdStr)) {
            BundleManager.requestBundle(id,assetBundleId, null);
        } else {
            String[] dependencySet = dependencyAssetBundleIdStr.split(",");
            BundleManager.requestBundle(id,assetBundleId, dependencySet);
        }
    }

    /**
     * The library takes the request id first, the reverse of this method's parameter order.
     */
    public static void preDownloadAssetBundle(String assetBundleId, String id) {
        Logger.info(TAG,"preDownloadAssetBundle," + assetBundleId);
        BundleManager.preDownloadBundle(id, assetBundleId);
    }

    public static void loadAssetBundleResult(String assetBundleId, String sceneName, String success, String errorMsg) {
        Logger.info(TAG,"loadAssetBundleResult," + assetBundleId + "," + sceneName + "," + sceneName + "," +success + "," + errorMsg);
        // success is text; only exactly "1" counts as true, so null, "true" or "0" all report
        // failure. The third argument is always null.
        BundleManager.loadBundleResult(assetBundleId, sceneName, null, TextUtils.equals(success, "1"), errorMsg);
    }

    /**
     * The list is only logged and never sent to the script. Each entry is written as id:desc
     * followed by a comma, including the last one.
     */
    public static void getAllSupportBundle(String id) {
        Logger.info(TAG,"getAllSupportBundle");
        BundleManager.fetchBundleList(id, new ServiceApi.BundleListCallback() {
            @Override
            public void onError(int code, String msg) {
                Logger.info(TAG,"getAllSupportBundle,code=" + code + ",msg=" + msg);
            }

            @Override
            public void onResult(List<BundleInfo> list) {
                StringBuilder str = new StringBuilder();
                for (BundleInfo bundle : list) {
                    str.append(bundle.assetBundleId + ":" + bundle.desc + ",");
                }
                Logger.info(TAG,"getAllSupportBundle," + str.toString());
            }
        });
    }

    /**
     * Answered synchronously by the library, and the result is logged before it is returned.
     */
    public static boolean isSupportAssetBundle(String assetBundleId) {
        boolean result = BundleManager.isSupportBundle(assetBundleId);
        Logger.info(TAG,"isSupportAssetBundle," + assetBundleId + "," + result);
        return result;
    }

    public static void clearCache() {
        BundleManager.clearCache();
    }
}
