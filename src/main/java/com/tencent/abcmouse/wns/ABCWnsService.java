/*
 * Starts and drives the app's WNS client in the main process. It initialises the WNS host hooks
 * and registers a foreground/background listener that manages the analytics session id and session
 * reporting. It then picks the online server or a debug server from preferences and loads backend
 * config into the shared sConfigMap. The map is filled first from a SharedPreferences cache, then
 * merged from CMD_GET_CONFIG replies fetched every four minutes by a background loop and on each
 * foreground. Each reply also refreshes the cookie sent with the next request and rewrites the
 * cache, and stopWnsService ends the loop.
 */
package com.tencent.abcmouse.wns;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.abcmouse.ActivityLifecycleDispatcher;
import com.tencent.abcmouse.AppActivityManager;
import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.audio.AudioFocusUtil;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.report.DcReport;
import com.tencent.abcmouse.report.DcReportFile;
import com.tencent.abcmouse.report.DcReportFrameRate;
import com.tencent.abcmouse.report.DcReportTime;
import com.tencent.abcmouse.report.NewDcReport;
import com.tencent.abcmouse.tinkerhotfix.ABCApplicationLike;
import com.tencent.abcmouse.util.PreferencesUtils;
import com.tencent.abcmouse.util.ProcessUtils;
import com.tencent.abcmouse.util.SharePreferencesUtils;
import com.tencent.abcmouse.util.TaskPool;
import com.tencent.abcmouse.widget.LogUploaderUtils;
import com.tencent.base.Global;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class ABCWnsService {
    public static final String TAG = "ABCWnsService";

    /**
     * SharedPreferences file and keys where onBack stores its quit time and onFront stores or
     * restores the session id.
     */
    public static  final String SP_APP_SESSION		         = "App_Session";
    public static final String APP_SESSION_QUIT_TIME_KEY     = "quitTime";
    public static final String APP_SESSION_SESSION_ID_KEY    = "SessionId";

    /**
     * Written by the lifecycle listener: true after onBack, false after onFront.
     */
    public static boolean sBackground = false;
    /**
     * True until the first onFront has reported a session start. onFront sets it back to true
     * whenever it begins a new session, so the check that follows reports "start" instead of
     * "resume".
     */
    public static boolean sIsFirst = true;
    /**
     * Condition of the config polling loop; volatile because it is written by start/stop callers
     * and read on the TaskPool thread.
     */
    private static volatile boolean isWnsRunning = true;

    protected ABCWnsService(){

    }

    /**
     * Sets isWnsRunning first so a restarted service polls again; all other setup runs only in the
     * main process. The debug host is chosen and set before getWnsConfig starts the request loop.
     */
    public static void startWnsService(final Application context) {
        isWnsRunning = true;
        if (ProcessUtils.isMainProcess(context)) {
            Global.init(context, new AbcHostInterface());
            ActivityLifecycleDispatcher.register(new ActivityLifecycleDispatcher.FrontBackListener() {
                @Override
                public void onFront() {
                    sBackground = false;
                    Log.i(TAG, "app onFront()");
                    Cocos2dxHelper.dispatchCustomEvent("on_abcmouse_foreground", "");
                    // Only a positive stored quit time enables the timeout check below. Without
                    // one, a foreground that is not the first restores the stored session id.
                    long quit_time = SharePreferencesUtils.getLongSharePreference(context,SP_APP_SESSION,APP_SESSION_QUIT_TIME_KEY);
                    long prev_session_id = SharePreferencesUtils.getLongSharePreference(context,SP_APP_SESSION,APP_SESSION_SESSION_ID_KEY);
                    // Read as text with default "5". On the first foreground, or with no positive
                    // quit time, short-circuiting means it is never parsed.
                    String time_str = ABCWnsConfigParser.getStringConfig("GlobalComm", "UpdateSessionIdIntervalTime","5");
                    try{
                        // A new session starts on the first foreground, or when a quit
                        // time exists and the gap exceeds the configured minutes. With the
                        // default "5", the limit is 5*60*1000 = 300000 ms, so returning 6 minutes
                        // after onBack starts a new session. Otherwise the stored session id is
                        // restored.
                        if(sIsFirst || (quit_time > 0 && ((  System.currentTimeMillis() - quit_time)> Integer.parseInt(time_str)*60*1000))){
                            // The new session id is the current time in ms. It is pushed to
                            // NewDcReport and persisted so that a later foreground within the
                            // interval restores it.
                            Account.sessionId = System.currentTimeMillis();
                            NewDcReport.updateSessionId();
                            SharePreferencesUtils.setLongSharePreference(context, SP_APP_SESSION, APP_SESSION_SESSION_ID_KEY,Account.sessionId);
                            // Marks the session as new so the block below reports "start" and
                            // uploads offline logs instead of reporting "resume".
                            sIsFirst = true;
                        }
                        else{
                            Account.sessionId = prev_session_id;
                        }
                    }
                    catch(NumberFormatException e) {
                        // A non-numeric interval skips both branches and leaves Account.sessionId
                        // unchanged. Since parsing only happens when sIsFirst is false, the event
                        // below is then reported as "resume".
                        Log.i(TAG, "" + e);
                    }
                    // Clearing the flag here means each new session reports "start" exactly once.
                    if (sIsFirst) {
                        sIsFirst = false;
                        NewDcReport.reportEventDataForNative(true, NewDcReport.mLevel, NewDcReport.mModuleType, NewDcReport.mResourceType, NewDcReport.mGroupType, NewDcReport.mActivityType, "", "start", "session", "", "");
                        LogUploaderUtils.uploadOfflineLog("get");
                    }else{
                        NewDcReport.reportEventDataForNative(true, NewDcReport.mLevel, NewDcReport.mModuleType, NewDcReport.mResourceType, NewDcReport.mGroupType, NewDcReport.mActivityType, "", "resume", "session", "", "");

                        // The JS red-point request needs the native engine ready and a non-empty
                        // WNS uid, Account.ulog and Account.plog. It is evaluated on the GL thread
                        // through the JS bridge.
                        if(Cocos2dxHelper.isNativeInitCompleted()) {
                            if(!TextUtils.isEmpty(WnsInfo.getWnsUid()) && !TextUtils.isEmpty(Account.ulog) && !TextUtils.isEmpty(Account.plog)) {
                                Cocos2dxHelper.runOnGLThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Cocos2dxJavascriptJavaBridge.evalString(
                                                "window && window.NativeRedPoint.getRedPoint()");
                                    }
                                });
                            }
                        }
                        else{
                            Log.i(TAG, "onFront() native init not completed ");

                        }
                    }
                    // Each foreground triggers an immediate config refresh, in addition to the
                    // four-minute loop.
                    sendWnsConfigRequest();
                    AudioFocusUtil.requestFocus();
                }

                @Override
                public void onBack() {
                    Cocos2dxHelper.dispatchCustomEvent("on_abcmouse_background", "");
                    sBackground = true;
                    Logger.info("ABCWnsService", "app onBack()");
                    // Pending report buffers are flushed before the quit time is stored and the
                    // "pause" event is queued and flushed.
                    DcReport.flushDcReport();
                    DcReportFrameRate.flushDcReport();
                    DcReportTime.flushDcLoadingReport();
                    DcReportFile.flushDcReport();
                    // This quit time is what the next onFront compares against the session
                    // interval.
                    SharePreferencesUtils.setLongSharePreference(context,SP_APP_SESSION,APP_SESSION_QUIT_TIME_KEY,System.currentTimeMillis());
                    NewDcReport.reportEventDataForNative(true, NewDcReport.mLevel, NewDcReport.mModuleType, NewDcReport.mResourceType, NewDcReport.mGroupType, NewDcReport.mActivityType, "", "pause", "session", "", "");
                    NewDcReport.flushEventDcReport();
                }

                @Override
                public void onSecondActivityCreated(Activity activity) {
                    // Only activities that AppActivityManager does not count as app activities
                    // raise the native page events on the cocos side.
                    if (!AppActivityManager.isAppActivity(activity)) {
                        Cocos2dxHelper.dispatchCustomEvent("on_native_page_created", "");
                    }
                }

                @Override
                public void onSecondActivityDestroyed(Activity activity) {
                    if (!AppActivityManager.isAppActivity(activity)) {
                        Cocos2dxHelper.dispatchCustomEvent("on_native_page_destroyed", "");
                    }
                }
            });
                WnsBackData.initCacheBackData();

                // 获取设置中填写的 DEBUG_IP
                String debug_host = PreferencesUtils.getString("DebugIp", "");
                Logger.info(TAG, "wns setting DebugIp=" + debug_host);
                // An empty or "release" DebugIp selects the online environment, and "release" is
                // then the value passed to setDebugIp. Any other value is treated as a debug host.
                if (TextUtils.isEmpty(debug_host) || "release".equalsIgnoreCase(debug_host)) {
                    WnsSetting.setOnline(true);
                    debug_host = "release";
                } else {
                    WnsSetting.setOnline(false);
                    String debug_port = "80";
                    if(TextUtils.isEmpty(debug_host))
                    {

                    }
                    // Two of the recognised debug hosts also load an extra environment string from
                    // preferences.
                    if (debug_host.equalsIgnoreCase("203.0.113.2") ||
                        debug_host.equalsIgnoreCase("203.0.113.3")) {
                        WnsSetting.sWnsDebugEnvExtra = PreferencesUtils.getString("WnsDebugEnvExtra", "");
                    }
                    // The port defaults to 80, and the recognised hosts map to 14000 or 15882. The
                    // result is logged together with the host.
                    if (debug_host.equalsIgnoreCase("203.0.113.1")||
                        debug_host.equalsIgnoreCase("203.0.113.2")
                            )
                    {
                        debug_port = "14000";
                    }
                    else if ( debug_host.equalsIgnoreCase("203.0.113.3") ||
                             debug_host.equalsIgnoreCase("203.0.113.4")) {
                        debug_port = "15882";
                    }

                    Logger.info(TAG, "debugIp=" + debug_host + "  debugPort=" + debug_port);
                }
                WnsSetting.setDebugIp(debug_host);

                // Loads cached config and starts polling, only after the environment has been
                // chosen.
                getWnsConfig();
        }
    }

    /**
     * True only for a non-empty string containing a colon; for example "host:80" gives true and
     * "host" gives false. The port itself is not checked.
     */
    public static boolean hasPort(String ip_port){
        if (TextUtils.isEmpty(ip_port) || !ip_port.contains(":"))
            return false;
        return  true;
    }

    /**
     * Polling stops at the loop's next condition check, which can be up to 240 s away while the
     * thread sleeps; no request is sent after that check.
     */
    public static void stopWnsService() {
        Logger.info(TAG, "android stop wns server");
        isWnsRunning = false;
    }

    /**
     * Host hooks handed to Global.init. Most return fixed empty, zero or null values, and some
     * only log.
     */
    private static class AbcHostInterface implements Global.HostInterface {

        @Override
        public String getVersionName() {
            Logger.info(TAG, "tell WNS your versionName");
            return "";
        }
        @Override
        public void setCrashReportUserID(String userId) {
            Logger.info(TAG, "crash report userId from WNS = " + userId);
        }
        @Override
        public int getVersionCode() {
            Logger.info(TAG, "tell WNS your versionCode");
            return 0;
        }
        @Override
        public void showDialog(String title, String content) {
            Log.i(TAG, "showDialog title = " + title + " content = " + content);
        }
        @Override
        public Map<String, String> getBusiDeviceinfos() {
            return null;
        }
        @Override
        public void mailLog(String s, String s1) {

        }
        @Override
        public int getForegroundNotiIcon() {
            return 0;
        }
        @Override
        public Global.AbstractZZReport getZZReport() {
            return null;
        }
        @Override
        public File getWnsLogPath() {
            return null;
        }
    }

    /**
     * SharedPreferences file name and key for the cached config JSON, stored as an object with
     * "config" groups and "cookies" text.
     */
    private static String WNS_CONFIG_CACHE = "WNS_CONFIG_CACHE";
    /**
     * Cookie from the latest parsed reply or cache, sent with each CMD_GET_CONFIG request; empty
     * until one is received.
     */
    private static String wnsConfigCookie = "";



    /**
     * 获取WNS后台config
     */
    private static void getWnsConfig(){
        // The cache holds the last merged config and its cookie, so stored values are readable
        // before the first reply arrives.
        String wns_config_cache = SharePreferencesUtils.getStringSharePreference(ABCApplicationLike.getInstance().getApplication(),WNS_CONFIG_CACHE,WNS_CONFIG_CACHE);
        Logger.info(TAG, "getWnsConfig cache " + wns_config_cache);
        // sConfigMap is public and may have been set to null elsewhere, so it is recreated before
        // merging.
        if(sConfigMap == null) {
            sConfigMap = new HashMap<>();
        }
        if(!TextUtils.isEmpty(wns_config_cache)) {
            try{
                JSONObject jsonObject = new JSONObject(wns_config_cache);
                // A cache missing "config" or "cookies" throws here and is ignored as a whole,
                // leaving both sConfigMap and the cookie unchanged.
                JSONObject json = jsonObject.getJSONObject("config");
                wnsConfigCookie = jsonObject.getString("cookies");
                Map<String, Map<String, Object>> config = parseWnsConfig(json);
                Logger.info(TAG, "onConfigUpdate cache size= " + config.keySet().size() + " cookie " + wnsConfigCookie);
                for (String key : config.keySet()) {
                    Logger.info(TAG, "onConfigUpdate cache update " + key + " value " + config.get(key));
                    // Each group replaces any existing group of the same name as a whole; keys are
                    // not merged within a group.
                    sConfigMap.put(key, config.get(key));
                }
            }
            catch(JSONException e){
                Logger.error(TAG, "onConfigUpdate  failed: cache json parse failed " + e);
            }
        }
        // The loop runs on a TaskPool thread: one request, then a 240000 ms (4 minute) sleep,
        // until stopWnsService clears the flag. An interrupt is only logged and the loop
        // continues.
        TaskPool.execute(()->{
            while(isWnsRunning) {
                sendWnsConfigRequest();
                try {
                    Thread.sleep(240000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the current cookie and handles the reply asynchronously in the callback. Called from
     * the polling loop and from each onFront.
     */
    private static void sendWnsConfigRequest() {
        Logger.info(TAG, "sendWnsConfigRequest");
        JSONObject json_data = new JSONObject();
        try {
            json_data.put("cookies", wnsConfigCookie);
            ABCWnsTransferCallback callback = new ABCWnsTransferCallback() {
                @Override
                public void onTransferData(String return_code, String json_data, boolean isSuccess) {
                    if (isSuccess) {
                        try {
                            JSONObject jsonObject = new JSONObject(json_data);
                            JSONObject json  = jsonObject.getJSONObject("config");
                            // The cookie is updated from every parsed reply, even one that carries
                            // no config groups.
                            wnsConfigCookie = jsonObject.getString("cookies");
                            Map<String, Map<String, Object>> config = parseWnsConfig(json);
                            Logger.info(TAG, "onConfigUpdate size=" + config.keySet().size() + " cookie " + wnsConfigCookie);
                            // An empty config leaves sConfigMap and the cache untouched. Otherwise
                            // groups are merged, and the cache is rewritten with the reply's
                            // cookie and the full merged map, not just the new groups.
                            if(config.keySet().size() > 0) {
                                for (String key : config.keySet()) {
                                    Logger.info(TAG, "onConfigUpdate update " + key + " value " + config.get(key));
                                    sConfigMap.put(key, config.get(key));
                                }
                                jsonObject.put("config", new JSONObject(sConfigMap));
                                SharePreferencesUtils.setStringSharePreference(ABCApplicationLike.getInstance().getApplication(),WNS_CONFIG_CACHE,WNS_CONFIG_CACHE,jsonObject.toString());
                            }
                            Logger.info(TAG, "onConfigUpdate value = " + sConfigMap.toString());
                                DcReport.report(false, "", "", "", "", "Android_WnsConfig", "0", "0", "onConfigUpdate", json.toString(), "WnsConfig");
                            // CDN hosts are refreshed from JS 3000 ms later on the GL thread, and
                            // only once the native engine is ready; before that only a warning is
                            // logged.
                            if(Cocos2dxHelper.isNativeInitCompleted()) {
                                Cocos2dxHelper.postGLRunnableDelay(new Runnable() {
                                                                       @Override
                                                                       public void run() {
                                                                           Cocos2dxJavascriptJavaBridge.evalString(
                                                                                   "window && window.cdnHostConfig.updateCdnHosts()");
                                                                       }
                                                                   }, 3000
                                );
                            }
                            else{
                                Logger.warn(TAG, "native init not completed");
                            }
                        } catch (JSONException e) {
                            Logger.error(TAG, "onConfigUpdate json parse failed " + e.toString());
                        }
                    } else {
                        Logger.error(TAG, "onConfigUpdate failed " + json_data);
                    }
                }
            };
            CommonWnsUtils.sendWnsRequest(WnsCmd.CMD_GET_CONFIG, json_data.toString(), WnsCmd.CMD_GET_CONFIG, callback);
        }
        catch (JSONException e) {
            Logger.error(TAG, "onConfigUpdate request failed " + e.toString());
        }
    }
    /**
     * Maps group name to a key/value map and is read through ABCWnsConfigParser. Values are JSON
     * scalars, arrays or nested maps built by toMap.
     */
    public static Map<String, Map<String, Object> > sConfigMap = new HashMap<>();
    /**
     * Each top-level value is cast to JSONObject, so the payload must map group names to objects.
     * For example, {"GlobalComm":{"UpdateSessionIdIntervalTime":"6"}} yields a GlobalComm group
     * whose UpdateSessionIdIntervalTime is "6".
     */
    private static Map<String, Map<String, Object> > parseWnsConfig(JSONObject jsonObject) throws JSONException {
        Map<String, Map<String, Object> > retMap = new HashMap<String, Map<String, Object> >();
        Iterator<String> iter = jsonObject.keys();
        String key;
        while (iter.hasNext()) {
            key = iter.next();
            JSONObject tmpObj = (JSONObject) jsonObject.get(key);
            retMap.put(key, toMap(tmpObj));
        }
        return  retMap;
    }

    /**
     * Copies one object key by key: nested objects become maps recursively, while arrays and
     * JSONObject.NULL are stored as they are.
     */
    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator keys = object.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = object.get(key);
            if (value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }
}
