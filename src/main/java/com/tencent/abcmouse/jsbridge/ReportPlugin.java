/*
 * Receives dcReport calls from web pages and forwards the six parsed fields to NewDcReport as an
 * H5 event report. Along the way it keeps the latest actionKVP that carries a srcScene key in the
 * static mSceneKVP, which is shared by all instances of the plugin.
 */
package com.tencent.abcmouse.jsbridge;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.report.NewDcReport;
import com.tencent.mobileqq.webviewplugin.DefaultPluginRuntime;
import com.tencent.mobileqq.webviewplugin.WebViewPlugin;

import org.json.JSONObject;

/**
 * H5页面汇报接口
 */
public class ReportPlugin extends WebViewPlugin {
    public static final String TAG = "ReportPlugin";

    public static DefaultPluginRuntime runtime;
    /**
     * Holds the raw actionKVP text, not a parsed object. It starts as JSON with srcScene unknown
     * and is replaced only by a later report whose actionKVP parses and has srcScene.
     */
    public static String mSceneKVP = "{\"srcScene\": \"unknown\"}";

    @Override
    protected boolean handleJsRequest(String url, String pkgName, String method, String... args) {

        // Other methods, and dcReport calls with other than one argument, go straight to the
        // superclass.
        if ("dcReport".equals(method) && args.length == 1) {
            Logger.verbose(TAG, "dcReport: " + args[0]);

            try {
                JSONObject params = new JSONObject(args[0]);
                String activityType = params.optString("activityType");
                String subView = params.optString("subView");
                String action = params.optString("action");
                String actionValue = params.optString("actionValue");
                String actionStatus = params.optString("actionStatus");
                // optString gives "" when actionKVP is absent. The JSONObject below then cannot be
                // parsed, and the report is still sent.
                String actionKVP = params.optString("actionKVP");

                // 保留上次的srcScene
                JSONObject kvpObj = null;
                try {
                    kvpObj = new JSONObject(actionKVP);
                } catch (Exception kvpError) {
                    Logger.error(TAG, kvpError.getMessage());
                }
                if (kvpObj != null && kvpObj.has("srcScene")) {
                    mSceneKVP = actionKVP;
                }

                NewDcReport.reportEventDataForH5(activityType, subView, action, actionValue, actionStatus, actionKVP);

            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
                e.printStackTrace();
            }
        }

        return super.handleJsRequest(url, pkgName, method, args);
    }
}
