/*
 * Builds analytics event records and sends them in batches. Each report call fills a key-value map
 * with base fields from getBaseField (event time, session id, device id, Qimei ids, member id),
 * then adds event, unit, device and network fields, and appends the record to a shared static
 * pool. When the pool reaches the configured batch size, a copy goes to CSVUtils, ABCReport and a
 * JCE request through ABCWnsDataTransfer, and the pool is emptied; flushEventDcReport sends
 * whatever is left. Session id, event counter, the last saved level and module context, and unit
 * ids live in static fields that later reports reuse. The pool is only changed inside methods or
 * blocks synchronized on the class.
 */
package com.tencent.abcmouse.report;

import NS_ABCMOUSE_PROTOCOL.DcReportRecord;
import NS_ABCMOUSE_PROTOCOL.DcReportReq;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.abcmouse.AppConfig;
import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.util.AppUtils;
import com.tencent.abcmouse.util.DeviceUtils;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.util.NetworkUtils;
import com.tencent.abcmouse.util.OskMd5;
import com.tencent.abcmouse.util.SharePreferencesUtils;
import com.tencent.abcmouse.websocket.TransferCallbacks;
import com.tencent.abcmouse.websocket.TransferData;
import com.tencent.abcmouse.wns.ABCWnsConfigParser;
import com.tencent.abcmouse.wns.ABCWnsDataTransfer;
import com.tencent.abcmouse.wns.WnsSetting;
import com.tencent.qimei.sdk.Qimei;
import com.tencent.qimei.sdk.QimeiSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so callers use the class directly and its state lasts as long as the
 * process.
 */
public class NewDcReport {
    private static final String TAG = "NewDcReport";

    /**
     * Preference file and key under which getFirstdatetime keeps the time of the first report.
     */
    public static final String SP_NEW_DCREPORT = "sp_new_dcreport";
    public static final String FIRSTDATETIME = "firstdatetime";
    public static final String MODULE_APP = "app";
    public static final String MODULE_PUSH = "push";
    public static final String ACTION_CLICK = "click";
    public static final String ACTION_START = "start";
    public static final String ACTION_END = "end";
    public static final String ACTION_ARRIVE = "arrive";
    public static final String ACTION_RETURN = "return";
    public static final String ACTION_PAUSE = "pause";
    public static final String ACTION_RESUME = "resume";
    public static final String ACTION_CANCEL = "cancel";
    public static final String ACTION_COMPLETE = "complete";
    public static final String ACTION_PAY = "pay";
    public static final String ACTION_CREATE = "create";
    public static final String ACTION_BIND = "bind";
    public static final String ACTION_VIEW = "view";
    public static final String ACTION_CLOSE = "close";
    public static final String ACTION_SHARE = "share";
    public static final String ACTION_RESET = "reset";
    public static final String ACTION_REWARD = "reward";
    public static final String ACTION_LOGIN = "login";
    public static final String ACTION_REGISTER = "register";
    public static final String ACTION_REDIRECT = "redirect";
    public static final String ACTION_CHANGE = "change";
    public static final String ACTION_FAVORITE = "favorite";
    public static final String ACTION_LONGPRESS = "longpress";
    public static final String ACTION_ACTIVITY_START = "activity_start";
    public static final String ACTION_ACTIVITY_DONE = "activity_done";
    public static final String ACTION_ACTIVITY_END = "activity_end";

    public static final String ACTIVITY_TYPE_VIDEO = "video";
    public static final String ACTIVITY_TYPE_TALK_SHOW = "talk_show";
    public static final String ACTIVITY_TYPE_BOBBLE_HEAD = "bobble_head";
    public static final String ACTIVITY_TYPE_WEBVIEW = "webview";

    /**
     * Empty until getSessionId or updateSessionId creates one; every record carries it as
     * session_id.
     */
    public static String SESSION_UUID = "";
    /**
     * Cache filled by getImeiOrABCmouseId; once it is non-empty, it is returned without any
     * lookup.
     */
    public static String ABCMOUSE_ID = "";

    /**
     * Last context saved by a report with isReset set; the H5 and native helpers pass these back
     * as the level, module, resource and group of their events.
     */
    public static String mLevel = "";
    public static String mModuleType = "";
    public static String mResourceType = "";
    public static String mGroupType = "";
    public static String mActivityType = "";

    /**
     * Unit ids and versions saved by reportEventData and reused by reportEventDataForH5 and
     * reportEventDataForNative.
     */
    public static String mls_unit_id = "";
    public static String mls_unit_version = "";
    public static String mpr_unit_id = "";
    public static String mpr_unit_version = "";

    public static int mCount = 0; // 上报次数
    /**
     * Pool size that triggers a send; it is reassigned from reportNum on each report and keeps its
     * last value when reportNum does not parse.
     */
    private static int BATCH_COUNT = 10;

    /**
     * Read once when the class loads, so a later config change is not seen by this field.
     */
    private static String reportNum = ABCWnsConfigParser.getStringConfig("GlobalComm", "DcReportPoolNum", "10");// 上报数量
    /**
     * Pending DcReportRecord objects shared by the batch path and flushEventDcReport.
     */
    private static ArrayList batchRecords = new ArrayList();

    private static final String WEB_REPORT_URL = "https://reports.example/report";
    private static final String ENCODE = "utf-8";

    /**
     * Reads both toggles from local storage on every call until the storage database reports
     * ready; only then is the result fixed. Before that point, a value set by updateToggleOnline
     * or updateToggleRealTime is overwritten by the stored one. A toggle is on only for a
     * case-insensitive true, so TRUE enables it and yes or a missing key disables it.
     */
    public static boolean IsEnableOnlineReport() {
        if (!sIsInit) {
            String isReportOnline = Cocos2dxLocalStorage.getItem("KEY_ONLINE_REPORT");
            if (!TextUtils.isEmpty(isReportOnline) && isReportOnline.equalsIgnoreCase("true")) {
                sIsEnableOnlineReport = true;
            } else {
                sIsEnableOnlineReport = false;
            }

            String isReportRealTime = Cocos2dxLocalStorage.getItem("KEY_REALTIME_REPORT");
            if (!TextUtils.isEmpty(isReportRealTime) && isReportRealTime.equalsIgnoreCase("true")) {
                sIsEnableRealTimeReport = true;
            } else {
                sIsEnableRealTimeReport = false;
            }

            // Marks init done only once the database is ready, so reads made before then, which
            // may have found nothing, are repeated on the next call.
            if(Cocos2dxLocalStorage.isReayDatabase()) {
                sIsInit = true;
            }
        }
        return sIsEnableOnlineReport;
    }



    private static String sFirstdatetime = "";
    /**
     * Returns the time of the first report on this install, in milliseconds as a string. The
     * memory cache is checked first, then the preference. If both are empty, the current time is
     * stored and returned, so every later call, even after a restart, gives that same first value.
     */
    private static String getFirstdatetime(Context context) {
        String firstdatetime = "";
        if (!TextUtils.isEmpty(sFirstdatetime)) {
            firstdatetime = sFirstdatetime;
        } else {
            firstdatetime = SharePreferencesUtils.getStringSharePreference(context, SP_NEW_DCREPORT, FIRSTDATETIME);
            if (TextUtils.isEmpty(firstdatetime)) {
                firstdatetime = System.currentTimeMillis() + "";
                SharePreferencesUtils.setStringSharePreference(context, SP_NEW_DCREPORT, FIRSTDATETIME, firstdatetime);
            }
            sFirstdatetime = firstdatetime;
        }
        return firstdatetime;
    }

    private static boolean sIsEnableOnlineReport = false; //是否开启上报
    private static boolean sIsEnableRealTimeReport = false;
    private static boolean sIsInit = false;


    /**
     * Reports an event from web content. isReset is true, but the saved level, module, resource
     * and group are passed back unchanged, so only the saved activity type changes. The data
     * source is android_html5 and the experiment fields are empty.
     */
    public static void reportEventDataForH5(String activityType, String subView, String action, String actionValue, String actionStatus, String actionKvp) {
        reportEventDataBase(true, mLevel, mModuleType, mResourceType, mGroupType, activityType, subView, action, actionValue, actionStatus, actionKvp, "android_html5", mls_unit_id, mls_unit_version,
                mpr_unit_id, mpr_unit_version, "", "");
    }

    /**
     * Native event with the saved unit ids and empty experiment fields; with isReset, the given
     * level, module, resource, group and activity type become the saved context.
     */
    public static void reportEventDataForNative(boolean isReset, String level, String moduleType, String resourceType, String groupType, String activityType, String subView, String action,
                                                String actionValue, String actionStatus, String actionKvp) {
        reportEventDataBase(isReset, level, moduleType, resourceType, groupType, activityType, subView, action, actionValue, actionStatus, actionKvp, "android_client", mls_unit_id, mls_unit_version,
                mpr_unit_id, mpr_unit_version, "", "");
    }

    /**
     * Saves the four unit arguments into the static fields before reporting, so later H5 and
     * native reports carry the same unit ids until the next call here.
     */
    public static void reportEventData(boolean isReset, String level, String moduleType, String resourceType, String groupType, String activityType, String subView, String action, String actionValue,
                                       String actionStatus, String actionKvp, String mls_unit_id, String mls_unit_version, String mpr_unit_id,
                                       String mpr_unit_version, String experiment, String experiment_user) {
        NewDcReport.mls_unit_id = mls_unit_id;
        NewDcReport.mls_unit_version = mls_unit_version;
        NewDcReport.mpr_unit_id = mpr_unit_id;
        NewDcReport.mpr_unit_version = mpr_unit_version;
        reportEventDataBase(isReset, level, moduleType, resourceType, groupType, activityType, subView, action, actionValue, actionStatus, actionKvp, "android_client", NewDcReport.mls_unit_id, NewDcReport.mls_unit_version,
                NewDcReport.mpr_unit_id, NewDcReport.mpr_unit_version, experiment, experiment_user);
    }

    /**
     * Builds one record, adds it to the pool and, once the pool is full, sends the whole pool. It
     * is synchronized on the class, so the counter, the saved context and the pool change
     * together; flushEventDcReport and its callback take the same lock.
     */
    private synchronized static void reportEventDataBase(boolean isReset, String level, String moduleType, String resourceType, String groupType, String activityType, String subView, String action, String actionValue,
                                                         String actionStatus, String actionKvp, String data_source, String ls_unit_id, String ls_unit_version,
                                                         String pr_unit_id, String pr_unit_version, String experiment, String experiment_user) {
        if (isReset) {
            mLevel = level;
            mModuleType = moduleType;
            mResourceType = resourceType;
            mGroupType = groupType;
            mActivityType = activityType;
        }
        try {
            // Parsed on every call. With the default 10, a pool of 9 records grows to 10 on this
            // call and is sent. A value of 0 makes every call send at once, since the size is at
            // least 1 after the add.
            BATCH_COUNT = Integer.parseInt(reportNum);
        } catch (Exception e) {
            Logger.info(TAG, "" + e);
        }


        // The DC id comes from config, with a default; req is built even when this call only
        // queues the record.
        DcReportReq req = new DcReportReq();
        req.strDcId = ABCWnsConfigParser.getStringConfig("GlobalComm", "UserEventDc", "dc04143");


        DcReportRecord record = new DcReportRecord();
        // Base fields come first. setValue below adds a field only when its value is non-empty, so
        // missing data leaves the key out instead of storing an empty string.
        Map map = getBaseField();
        setValue(map, DC04143_FIELD.SystemType, "app");
        setValue(map, DC04143_FIELD.User_Level, level);
        setValue(map, DC04143_FIELD.ModuleType, moduleType);
        setValue(map, DC04143_FIELD.ResourceType, resourceType);
        setValue(map, DC04143_FIELD.GroupType, groupType);
        setValue(map, DC04143_FIELD.SubView, subView);
        setValue(map, DC04143_FIELD.ActivityType, activityType);
        setValue(map, DC04143_FIELD.Action, action);
        setValue(map, DC04143_FIELD.Action_Value, actionValue);
        setValue(map, DC04143_FIELD.Action_Status, actionStatus);
        setValue(map, DC04143_FIELD.Action_KVP, actionKvp);
        // Incremented before use: the first event after updateSessionId is numbered 1, the second
        // 2, and so on.
        mCount++;
        setValue(map, DC04143_FIELD.SessionEventCount, mCount + "");
        setValue(map, DC04143_FIELD.DataSource, data_source);
        setValue(map, DC04143_FIELD.ls_unit_id, ls_unit_id);
        setValue(map, DC04143_FIELD.ls_unit_version, ls_unit_version);
        setValue(map, DC04143_FIELD.pr_unit_id, pr_unit_id);
        setValue(map, DC04143_FIELD.pr_unit_version, pr_unit_version);
        setValue(map, DC04143_FIELD.Qua, AppConfig.getQUA());
        setValue(map, DC04143_FIELD.experiment, experiment);
        setValue(map, DC04143_FIELD.experiment_user, experiment_user);
        Context context = GlobalContext.getContext();
        // Same value as abcmouse_id in the base fields.
        setValue(map, DC04143_FIELD.imei, getImeiOrABCmouseId());
        // MUID is the MD5 of the lowercased device IMEI, not of the fallback id.
        setValue(map, DC04143_FIELD.MUID, OskMd5.md5(DeviceUtils.getDeviceIMEI().toLowerCase()));
        // context may be null here; getFirstdatetime passes it to the preference helper only when
        // nothing is cached.
        setValue(map, DC04143_FIELD.firstdatetime, getFirstdatetime(context));
        if (context != null) {
            // Put directly, without setValue's non-empty check, and only when a context exists.
            map.put(DC04143_FIELD.network_type, NetworkUtils.getNetWorkTypeName2(context));
        }
        setValue(map, DC04143_FIELD.mobile_type, NetworkUtils.getOperator(context));
        setValue(map, DC04143_FIELD.gateway_ip, DeviceUtils.getGateWay(context));
        setValue(map, DC04143_FIELD.client_ip, NetworkUtils.getIpAddress(context, false));
        setValue(map, DC04143_FIELD.platform, "Android");
        // Reports a tablet only when a context is available and isTabletDevice says so. Otherwise it
        // reports a phone.
        setValue(map, DC04143_FIELD.device_type, context != null ? AppUtils.isTabletDevice(context) ? "Android Tablet" : "Android Phone" : "Android Phone");
        setValue(map, DC04143_FIELD.device_model, DeviceUtils.getDeviceModel());
        setValue(map, DC04143_FIELD.device_resolution, DeviceUtils.getDeviceWidth(context) + "x" + DeviceUtils.getDeviceHeight(context));
        setValue(map, DC04143_FIELD.app_version, AppConfig.getVersionName());
        setValue(map, DC04143_FIELD.environment, WnsSetting.getEnv());
        setValue(map, DC04143_FIELD.os_version, "Android" + DeviceUtils.getDeviceSystemVersion());

        record.dcFields = map;

        Logger.verbose(TAG, "Realtime Debug:false," + sIsEnableRealTimeReport);
        String logDesc = "";
        // Builds a dump of the record, one entry per line, for the info log.
        for (Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, String> entry = iterator.next();
            logDesc += entry.getKey() + ":" +entry.getValue() + "  \r\n";
        }
        Logger.info(TAG, "reportEventData() dcMap.size=" + map.size() + "  " + logDesc);

        // Recreated if null so that the add below cannot fail.
        if (batchRecords == null) {
            batchRecords = new ArrayList();
        }
        batchRecords.add(record);
        // Records are sent in batches once the pool reaches BATCH_COUNT
        if (batchRecords.size() >= BATCH_COUNT) {
            // Clone before clear: req keeps its own list, so clearing the pool does not empty what
            // is being sent.
            req.vecRecords = (ArrayList<DcReportRecord>) batchRecords.clone();
            batchRecords.clear();
            ArrayList<DcReportRecord> urlRecords = req.vecRecords;

            // The same batch goes to three sinks in turn: CSVUtils.makeCsv, ABCReport, and a JCE
            // request through ABCWnsDataTransfer.
            CSVUtils.makeCsv(urlRecords);
            Logger.info(TAG, "start reportEventData()");
            ABCReport abcReport = ABCReport.getInstance();
            abcReport.report(urlRecords);

            // The callback only logs; the records are already out of the pool whatever the result.
            ABCWnsDataTransfer.sendRequestForJce("abcmouse.extra.dcreport", req, new TransferCallbacks.TransferCallback() {
                @Override
                public void onTransferFinished(TransferData.TransferArgs args, TransferData.TransferResult result) {
                    // Success needs a non-null result with both the business code and the WNS code
                    // at 0.
                    if (result != null && result.getBizCode() == 0 && result.getWnsCode() == 0) {
                        Logger.debug(TAG, "reportEventData success .");
                    } else {
                        Logger.debug(TAG, "reportEventData wns transfer failed! cmdId = " + args.getCommand()
                                + (result == null ? "    result = null" : "    bizCode = " + result.getBizCode() + "    wnsCode = " + result.getWnsCode()));
                    }
                }
            }, "", "");
        }
    }

    /**
     * Skips the put when the map is null or when the key or value is null or empty.
     */
    private static void setValue(Map<String, String> map, String key, String value) {
        if (map != null && !TextUtils.isEmpty(value) && !TextUtils.isEmpty(key)) {
            map.put(key, value);
        }
    }

    /**
     * Builds a fresh map on each call, with the event time and session id always set. Device ids,
     * Qimei ids and member id are added only when non-empty; abcmouse_id and device_id hold the
     * same value.
     */
    public static Map<String, String> getBaseField() {
        Map<String, String> map = new HashMap<>();
        map.put(BaseFIELD.fdatetime, System.currentTimeMillis() + "");
        map.put(BaseFIELD.session_id, getSessionId());
        if (!TextUtils.isEmpty(getImeiOrABCmouseId())) {
            map.put(BaseFIELD.abcmouse_id, getImeiOrABCmouseId());
            map.put(BaseFIELD.device_id, getImeiOrABCmouseId());
        }
        if (!TextUtils.isEmpty(getQimei())) {
            map.put(BaseFIELD.qimei, getQimei());
        }
        if (!TextUtils.isEmpty(getOldQimei())) {
            map.put(BaseFIELD.qimei_old, getOldQimei());
        }
        if (!TextUtils.isEmpty(Account.memberId)) {
            map.put(BaseFIELD.member_id, Account.memberId);
        }
        return map;
    }

    /**
     * Key names for the fields that getBaseField fills.
     */
    interface BaseFIELD {
        String fdatetime = "fdatetime";
        String abcmouse_id = "abcmouse_id";
        String device_id = "device_id";
        String qimei = "qimei";
        String qimei_old = "qimei_old";
        String member_id = "member_id";
        String session_id = "session_id";
    }

    /**
     * Key names for the event and device fields added in reportEventDataBase.
     */
    interface DC04143_FIELD {
        String firstdatetime = "firstdatetime";
        String Qua = "Qua";
        String imei = "imei";
        String mac = "mac";
        String MUID = "MUID";
        String mobile_type = "mobile_type";
        String network_type = "network_type";
        String gateway_ip = "gateway_ip";
        String client_ip = "client_ip";
        String platform = "platform";
        String device_type = "device_type";
        String device_model = "device_model";
        String device_resolution = "device_resolution";
        String os_version = "os_version";
        String app_version = "app_version";
        String SystemType = "SystemType";
        String User_Level = "User_Level";
        String ModuleType = "ModuleType";
        String ResourceType = "ResourceType";
        String GroupType = "GroupType";
        String SubView = "SubView";
        String ActivityType = "ActivityType";
        String Action = "Action";
        String Action_Value = "Action_Value";
        String Action_Status = "Action_Status";
        String Action_KVP = "Action_KVP";
        String DataSource = "DataSource";
        String ls_unit_id = "ls_unit_id";
        String ls_unit_version = "ls_unit_version";
        String pr_unit_id = "pr_unit_id";
        String pr_unit_version = "pr_unit_version";
        String SessionEventCount = "SessionEventCount";
        String experiment = "experiment";
        String experiment_user = "experiment_user";
        String environment = "environment";
    }

    // Falls back to a persisted random UUID when no IMEI is available
    public static String getImeiOrABCmouseId() {
        // Lookup order is the cached value, then the device IMEI, then the stored UUID, then a new
        // UUID that is saved. The first non-empty hit is cached in ABCMOUSE_ID, so later calls
        // return at once; a generated UUID is stored, so it stays the same across restarts.
        if (!TextUtils.isEmpty(ABCMOUSE_ID)) {
            return ABCMOUSE_ID;
        }

        ABCMOUSE_ID = DeviceUtils.getDeviceIMEI();
        if (!TextUtils.isEmpty(ABCMOUSE_ID)) {
            return ABCMOUSE_ID;
        }
        // Stored in the preference file named by TAG, under the key UUID.
        ABCMOUSE_ID = SharePreferencesUtils.getStringSharePreference(GlobalContext.getContext(), TAG, "UUID");
        if (!TextUtils.isEmpty(ABCMOUSE_ID)) {
            return ABCMOUSE_ID;
        }
        ABCMOUSE_ID = UUID.randomUUID().toString();
        SharePreferencesUtils.setStringSharePreference(GlobalContext.getContext(), TAG, "UUID", ABCMOUSE_ID);
        return ABCMOUSE_ID;
    }


    /**
     * Starts a new session with a new id and resets the per-session event counter to 0, so the
     * next record's SessionEventCount is 1.
     */
    public static void updateSessionId() {
        Logger.info(TAG, "updateSessionId()");
        // The id is 16 hex characters, an underscore and the current milliseconds.
        SESSION_UUID = get16UUID() + "_" + System.currentTimeMillis();
        mCount = 0;
    }

    /**
     * Creates the id on first use but, unlike updateSessionId, leaves mCount unchanged.
     */
    public static String getSessionId() {
        if (TextUtils.isEmpty(SESSION_UUID)) {
            SESSION_UUID = get16UUID() + "_" + System.currentTimeMillis();
        }
        return SESSION_UUID;
    }




    /**
     * Sends whatever is in the pool without waiting for it to fill. Unlike the batch path, this
     * does not clear the pool; the sent records are removed only when the callback runs.
     */
    public synchronized static void flushEventDcReport() {
        ArrayList records = batchRecords;
        if (records != null && records.size() > 0) {
            DcReportReq req = new DcReportReq();
            req.strDcId = ABCWnsConfigParser.getStringConfig("GlobalComm", "UserEventDc", "dc04143");
            // Hands over a copy of the pool. The callback takes the records sent out of the pool
            // whatever the result; records added meanwhile stay for the next send.
            final ArrayList sent = (ArrayList) records.clone();
            req.vecRecords = sent;
            ABCWnsDataTransfer.sendRequestForJce("abcmouse.extra.dcreport", req, new TransferCallbacks.TransferCallback() {
                @Override
                public void onTransferFinished(TransferData.TransferArgs args, TransferData.TransferResult result) {
                    // Takes the same class lock as reportEventDataBase, so this removal and the
                    // adds there do not interleave.
                    synchronized (NewDcReport.class) {
                        if (batchRecords != null) {
                            batchRecords.removeAll(sent);
                        }
                    }
                }
            }, "", "");
        } else {
            Logger.info(TAG, "flushEventDcReport() cache is empty.");
        }
    }


    /**
     * Filled by initQIMEI: QIMEI from getQimei36 and OLD_QIMEI from getQimei16.
     */
    public static String QIMEI = "";
    public static String OLD_QIMEI = "";

    /**
     * Calls initQIMEI while the value is empty, so each call repeats the SDK lookup until it
     * yields an id.
     */
    public static String getQimei() {
        if (TextUtils.isEmpty(QIMEI)) {
            initQIMEI();
        }
        return QIMEI;
    }

    /**
     * Same lazy rule as getQimei; one initQIMEI call fills both ids.
     */
    public static String getOldQimei() {
        if (TextUtils.isEmpty(OLD_QIMEI)) {
            initQIMEI();
        }
        return OLD_QIMEI;
    }

    /**
     * Leaves both ids unchanged when the SDK returns no Qimei object.
     */
    public static void initQIMEI() {
        QimeiSDK qimei = QimeiSDK.getInstance("YOUR_QIMEI_APP_KEY");
        Qimei qimeiInstance = qimei.getQimei();
        if (qimeiInstance != null) {
            QIMEI = qimeiInstance.getQimei36();
            OLD_QIMEI = qimeiInstance.getQimei16();
        }
    }


    /**
     * Joins the first three dash-separated groups of a random UUID: for
     * a1b2c3d4-e5f6-4a7b-8c9d-..., the result is a1b2c3d4e5f64a7b, 16 hex characters.
     */
    public static String get16UUID() {
        String randomUUID = UUID.randomUUID().toString();
        String str[] = randomUUID.split("-");
        randomUUID = str[0] + str[1] + str[2];
        return randomUUID;
    }


    /**
     * Native report with an empty action value, a fixed success status JSON and a new data object
     * for the extra fields.
     */
    public static void reportNative(String module, String action, String sceneStack, String pathId, String lessonId, String activitySeq, String cid, String gameType, String activitySessionTime, String stage_id, String activityType, String production) {
        reportNativeBase(module, action, sceneStack, pathId, lessonId, activitySeq, cid, gameType, activitySessionTime, stage_id, new JSONObject(), "", activityType, "{\"value\":\"success\",\"code\":\"0\"}", production);
    }

    /**
     * Packs the scene and lesson fields into a JSON object that becomes Action_KVP, then reports
     * through reportEventDataForNative with isReset true.
     */
    public static void reportNativeBase(String module, String action, String sceneStack, String pathId, String lessonId, String activitySeq, String cid, String gameType, String activitySessionTime, String stage_id, JSONObject data, String actionValue, String activityType, String actionStatus, String production) {
        // A null data object is replaced, so callers may pass null.
        if (data == null) {
            data = new JSONObject();
        }
        try {
            // Appends the module to a non-empty stack: home>map with module lesson gives
            // home>map>lesson. An empty stack is put unchanged, and org.json's put drops the key
            // when the value is null.
            data.put("sceneStack", TextUtils.isEmpty(sceneStack) ? sceneStack : sceneStack + ">" + module);
            data.put("pathId", pathId);
            data.put("activitySessionTime", activitySessionTime);
            data.put("stage_id", stage_id);
            data.put("lessonId", lessonId);
            data.put("activitySeq", activitySeq);
            data.put("cid", cid);
            data.put("gameType", gameType);
            data.put("production", production);
        } catch (JSONException e) {
            Logger.info(TAG, "reportNative exception=", e);
        }

        // The argument order shifts here: module goes into the activityType slot and activityType
        // into the subView slot. Since isReset is true, mActivityType becomes module, while the
        // other saved values are written back unchanged.
        reportEventDataForNative(true, mLevel, mModuleType, mResourceType, mGroupType, module, activityType, action, actionValue, actionStatus, data.toString());
    }

    /**
     * Sets the online flag directly; IsEnableOnlineReport overwrites it from storage until the
     * database is ready.
     */
    public static void updateToggleOnline(String isReportOnline) {
        if (!TextUtils.isEmpty(isReportOnline) && isReportOnline.equalsIgnoreCase("true")) {
            sIsEnableOnlineReport = true;
        } else {
            sIsEnableOnlineReport = false;
        }
    }

    /**
     * Same rule as updateToggleOnline, applied to the real-time flag.
     */
    public static void updateToggleRealTime(String isReportRealTime) {
        if (!TextUtils.isEmpty(isReportRealTime) && isReportRealTime.equalsIgnoreCase("true")) {
            sIsEnableRealTimeReport = true;
        } else {
            sIsEnableRealTimeReport = false;
        }
    }

    /**
     * Returns the flag as last set, without reading local storage; only IsEnableOnlineReport loads
     * it from storage.
     */
    public static boolean GetRealtimeReport() {
        return sIsEnableRealTimeReport;
    }
}
