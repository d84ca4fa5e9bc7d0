/*
 * Answers the JS bridge method getClientInfo with the app's version name and passes every other
 * method to DevicePlugin.
 */
package org.cocos2dx.lib.jsbridge;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.tencent.mobileqq.webviewplugin.plugins.DevicePlugin;

import org.json.JSONException;
import org.json.JSONObject;

public class DevicePluginEx extends DevicePlugin {

    @Override
    protected boolean handleJsRequest(String url, String pkgName, String method, String... args) {
        boolean bRet = true;

        // Only this method is handled here; any other name falls through to the parent's handling.
        if ("getClientInfo".equals(method)) {
            PackageManager packageManager = mRuntime.context.getPackageManager();
            PackageInfo packinfo = null;
            try {
                packinfo = packageManager.getPackageInfo(mRuntime.context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // If the package lookup failed, nothing is sent back, yet the method still reports the
            // request as handled.
            if (packinfo != null) {
                try {
                    // args[0] must be a JSON string with a callback key, for example
                    // {"callback":"cb"}, which produces callJs("cb", ...) wrapping {"version":
                    // versionName}. A missing key or bad JSON throws JSONException, which is
                    // caught and only printed.
                    JSONObject json = new JSONObject(args[0]);
                    String callback = json.getString("callback");
                    if (!TextUtils.isEmpty(callback)) {
                        // The request object is replaced by a fresh one so only the version field
                        // goes into the reply.
                        json = new JSONObject();
                        json.put("version", packinfo.versionName);
                        callJs(callback, getResult(json));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            return super.handleJsRequest(url, pkgName, method, args);
        }

        return bRet;
    }
}
