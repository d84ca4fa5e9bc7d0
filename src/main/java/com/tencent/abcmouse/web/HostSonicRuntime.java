/*
 * Supplies the host hooks the Sonic SDK calls, backed by the X5 web stack's CookieManager and
 * WebResourceResponse and by app utilities for user agent, logging and cache location. Every URL
 * is treated as a Sonic URL and the network is always reported valid. Cookies go through the
 * shared X5 cookie store. Background tasks each get a new thread named "SonicThread".
 */
package com.tencent.abcmouse.web;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.abcmouse.AppConfig;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.system.StoragePaths;
import com.tencent.abcmouse.util.DeviceUtils;
import com.tencent.abcmouse.util.NetworkUtils;
import com.tencent.mobileqq.webviewplugin.util.LogUtil;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.sonic.sdk.SonicRuntime;
import com.tencent.sonic.sdk.SonicSessionClient;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class HostSonicRuntime extends SonicRuntime {
    public static final String TAG = "HostSonicRuntime";

    public HostSonicRuntime(Context context) {
        super(context);
    }

    @Override
    public void showToast(CharSequence text, int duration) {

    }

    @Override
    public void notifyError(SonicSessionClient client, String url, int errorCode) {

    }

    @Override
    public boolean isSonicUrl(String url) {
        // Returns true for every URL, so each load is offered to Sonic.
        return true;
    }

    @Override
    public String getCurrentUserAccount() {
        // for test UIN, you should get user logged in uin
        return "sonic-demo-master";
    }

    @Override
    public String getCookie(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    @Override
    public boolean setCookie(String url, List<String> cookies) {
        // Returns false for an empty URL or an empty or null cookie list; otherwise each cookie
        // string is stored separately for the URL.
        if(!TextUtils.isEmpty(url) && cookies != null && cookies.size() > 0) {
            CookieManager cookieManager = CookieManager.getInstance();
            for (String cookie : cookies) {
                cookieManager.setCookie(url, cookie);
            }
            return true;
        }
        return false;
    }

    @Override
    public void log(String tag, int level, String message) {
        // INFO and ERROR keep their levels; DEBUG and every other level, such as WARN or VERBOSE,
        // are logged as debug.
        switch (level) {
            case Log.INFO:
                Log.i(tag, message);
                break;
            case Log.ERROR:
                Log.e(tag, message);
                break;
            case Log.DEBUG:
            default:
                Log.d(tag, message);
                break;
        }
    }

    @Override
    public boolean isNetworkValid() {
        // Always reports the network as valid.
        return true;
    }

    @Override
    public String getUserAgent() {
        // Example shape: "QQJSSDK/1.3 Android ABCmouseCocos/<version> <QUA> Pixel/1080*1920
        // NetType/<type>", with width and height read from the device.
        String uaExt = "ABCmouseCocos/" + AppConfig.getVersionName() + " " + AppConfig.getQUA() + " Pixel/" + DeviceUtils.getDeviceWidth(context) + "*" + DeviceUtils.getDeviceHeight(context) + " NetType/" + NetworkUtils.getNetWorkTypeName2(context);
        String ua = "QQJSSDK/1.3 Android " + uaExt;
        Logger.d(TAG, "getUserAgent()=" + ua);
        return ua;
    }

    /**
     * create response object
     * @param mimeType			is mime type. "text/html"
     * @param encoding			is charset. "UTF-8"
     * @param data				is input stream.
     * @param headers			is response header fields.
     * @return object for create response header.
     */
    @Override
    public Object createWebResourceResponse(String mimeType, String encoding, InputStream data, Map<String, String> headers) {
        WebResourceResponse resourceResponse = new WebResourceResponse(mimeType, encoding, data);
        // Response headers are applied only on API level 21 and above; on older devices they are
        // dropped.
        if (Build.VERSION.SDK_INT >= 21) {
            resourceResponse.setResponseHeaders(headers);
        }
        return resourceResponse;
    }

    @Override
    public void postTaskToThread(Runnable task, long delayMillis) {
        // Starts a new thread for each task.
        Thread thread = new Thread(task, "SonicThread");
        thread.start();
    }

    /**
     * get session cache dir
     * @return cache path dir
     */
    @Override
    public File getSonicCacheDir() {
        com.tencent.mobileqq.webviewplugin.util.LogUtil.d(TAG, "getSonicCacheDir");
        String path = StoragePaths.getSonicDir(context);
        com.tencent.mobileqq.webviewplugin.util.LogUtil.d(TAG, "cache path:" + path);
        // The path is trimmed before use, and mkdir creates only the final directory, so its
        // parent must already exist.
        File cacheDir = new File(path.trim());
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }
        return cacheDir;
    }

    /**
     * get direct host address
     * @param url original url
     * @return direct host address
     */
    @Override
    public String getHostDirectAddress(String url) {
        // Returns null for every URL, so no direct host address is ever supplied.
        return null;
    }
}
