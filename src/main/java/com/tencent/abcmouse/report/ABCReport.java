/*
 * Turns buffered DC report records, and the app's start-up timing, into one full-link JSON payload
 * and posts it to a fixed report URL. On the list path, each record's dcFields are tested by
 * isActivityReport and isVideoReport. Matching records are mapped to content maps and gathered
 * into a "msg" array, and the top-level fields come from the first matching record. reportAppStart
 * builds a single app_start message directly. Both paths end in the private report(String), which
 * skips empty JSON, posts asynchronously through OkHttpUtil and only logs the outcome.
 */
package com.tencent.abcmouse.report;

import NS_ABCMOUSE_PROTOCOL.DcReportRecord;

import android.text.TextUtils;

import com.tencent.abckit.binding.Transfer;
import com.tencent.abcmouse.AppConfig;
import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.report.media.DcReportMedia;
import com.tencent.abcmouse.tinkerhotfix.ABCApplicationLike;
import com.tencent.abcmouse.upload.OkHttpUtil;
import com.tencent.abcmouse.util.DeviceUtils;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.util.NetworkUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 全链路 DcReport上报解析实现
 */
public class ABCReport {

    private static final String TAG = "ABCReport";

    //  全链路上报服务接口地址
    private static final String url = "https://report.fulllink.example/data_report/fulllink_report/client_abc_report";

    private ABCReport(){}

    /**
     * Must be volatile for double-checked locking, so that a thread reading a non-null instance
     * outside the lock never sees a partly constructed object.
     */
    private volatile static ABCReport instance;

    /**
     * The outer null check avoids taking the class lock once the instance exists. The inner check
     * stops two threads that both saw null from each creating an instance.
     */
    public static ABCReport getInstance(){
        if (instance == null){
            synchronized (ABCReport.class){
                if ( instance == null){
                    instance = new ABCReport();
                }
            }
        }
        return instance;
    }

    /**
     * Sends nothing when the transfer has no endTime or it is empty. Example: endTime "5200" with
     * ABCApplicationLike.startTime 1700 gives time 3500 and trace_id "5200_1700".
     */
    public static void reportAppStart(Transfer transfer){
        String endTime = transfer.get("endTime", "");
        if(!TextUtils.isEmpty(endTime)){
            try {
                // A non-numeric endTime makes parseLong throw; the catch below absorbs it, so no
                // report is sent.
                long activityTime = Long.parseLong(endTime) - ABCApplicationLike.startTime;
                String traceId = endTime+"_"+ABCApplicationLike.startTime;
                JSONObject data = new JSONObject();
                // master_id is left out of the payload when it is empty, rather than being sent as
                // an empty value.
                if (!TextUtils.isEmpty(Account.masterId)) {
                    data.put(Field.Base.MASTER_ID, Account.masterId);
                }
                data.put(Field.Base.DEVICE_MODEL, DeviceUtils.getDeviceModel());
                data.put(Field.Base.CLIENT_IP, NetworkUtils.getIpAddress(GlobalContext.getContext(), false));
                data.put(Field.Base.APP_VERSION, AppConfig.getVersionName());
                data.put(Field.Base.OS_VERSION, "Android" + DeviceUtils.getDeviceSystemVersion());
                data.put(Field.Base.NETWORK_TYPE, NetworkUtils.getNetWorkTypeName2(GlobalContext.getContext()));
                data.put(Field.Base.PLATFORM, "Android");

                // Even a single event goes inside a msg array, giving the same shape that getJson
                // produces for batched records.
                JSONArray msgArray = new JSONArray();
                JSONObject msg = new JSONObject();
                msg.put(Field.Content.ACTION, "app_start");
                msg.put(Field.Content.TRACE_ID, traceId);
                msg.put(Field.Content.TIME, activityTime);
                msgArray.put(msg);
                data.put(Field.Content.MSG, msgArray);
                getInstance().report(data.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void report(List<DcReportRecord> list) {
        report(getJson(list));
    }

    /**
     * An empty string, which getJson returns when nothing qualified or building failed, ends here
     * without a network call.
     */
    private void report(String json) {

        if (TextUtils.isEmpty(json)) {
            return;
        }

        Logger.i(TAG,json);
        OkHttpUtil.postJson(url, null, json, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.e(TAG, "report failed,"+e.getMessage());
                    }
                    @Override
                    public void onResponse(Call call, Response response) {
                        response.close();
                        Logger.i(TAG, "report success");
                    }
                });
    }
    /**
     * Returns "" for a null or empty list, when no record qualifies, or on any exception. Example:
     * records with Action activity_click, a video onPrepared, and an unrelated event yield a msg
     * array of two entries, and the common fields are copied from the activity record.
     */
    private String getJson(List<DcReportRecord> list) {
        String json = "";
        if (list != null && list.size() != 0) {
            try {
                JSONArray array = new JSONArray();
                Map<String, String> commonParameterMap = null;
                for (DcReportRecord record : list) {
                    Map<String, String> eventParameterMap = record.dcFields;
                    // Stays null for records that are neither activity nor video reports, so those
                    // records are skipped.
                    Map<String, String> contentMap = null;

                    if (isActivityReport(eventParameterMap)) {
                        contentMap = getActivityContent(eventParameterMap);
                    } else if (isVideoReport(eventParameterMap)) {
                        contentMap = getVideoContent(eventParameterMap);
                    }
                    if (contentMap != null && contentMap.size() > 0) {
                        JSONObject contentJson = mapToJson(contentMap);
                        array.put(contentJson);
                        // Only the first qualifying record supplies the common fields; the base
                        // fields of later records are ignored.
                        if (commonParameterMap == null) {
                            commonParameterMap = getCommonParameter(eventParameterMap);
                        }
                    }
                }
                // commonParameterMap is set in the same step that adds the first array entry, so
                // it is non-null whenever the array has content.
                if (array.length() > 0) {
                    JSONObject reportJson = mapToJson(commonParameterMap);
                    reportJson.put(Field.Content.MSG, array);
                    json = reportJson.toString();
                }
                return json;
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        } else {
            return "";
        }
    }
    /**
     * True only when Action is exactly activity_click, activity_start or activity_done; a null or
     * empty map, or a missing Action, gives false.
     */
    private boolean isActivityReport(Map<String, String> dcReportRecordFieldMap) {

        if (dcReportRecordFieldMap == null || dcReportRecordFieldMap.size() <= 0
                || !dcReportRecordFieldMap.containsKey("Action")) {
            return false;
        }
        String value = dcReportRecordFieldMap.get("Action");
        if ("activity_click".equals(value) || "activity_start".equals(value)
                || "activity_done".equals(value)) {
            return true;
        }
        return false;
    }

    /**
     * All three keys must be present. Only the onInit and onPrepared events qualify, and only for
     * the three media types named by DcReportMedia. The current NetworkUtils.getNetWorkType must
     * also return 1. Every other video event is dropped from this report.
     */
    private boolean isVideoReport(Map<String, String> dcReportRecordFieldMap) {

        if (dcReportRecordFieldMap == null || dcReportRecordFieldMap.size() <= 0
                || !dcReportRecordFieldMap.containsKey("media_type")
                || !dcReportRecordFieldMap.containsKey("media_url")
                || !dcReportRecordFieldMap.containsKey("event_name")) {
            return false;
        }

        String mediaType = dcReportRecordFieldMap.get("media_type");
        String eventName = dcReportRecordFieldMap.get("event_name");

        if ("onInit".equals(eventName) || "onPrepared".equals(eventName)) {
            if ((DcReportMedia.mediaTypeVideo_ARM.equals(mediaType) || DcReportMedia.mediaTypeVideo_ARM_COCOS.equals(mediaType)
                    || DcReportMedia.mediaTypeVideo_OSK.equals(mediaType))
                    && 1 == NetworkUtils.getNetWorkType(GlobalContext.getContext())) {
                return true;
            }
        }
        return false;
    }
    /**
     * If put throws partway through, the loop stops and the entries added so far are still
     * returned.
     */
    private JSONObject mapToJson(Map<String, String> map) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (HashMap.Entry<String, String> entry : map.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * master_id comes from the current Account rather than from the record; every other field is
     * copied from the record under the same Field.Base key.
     */
    private Map<String, String> getCommonParameter(Map<String, String> map) {
        Map<String, String> commonParameterMap = new HashMap<>();
        commonParameterMap.put(Field.Base.MASTER_ID, Account.masterId);
        commonParameterMap.put(Field.Base.NETWORK_TYPE, map.get(Field.Base.NETWORK_TYPE));
        commonParameterMap.put(Field.Base.PLATFORM, map.get(Field.Base.PLATFORM));
        commonParameterMap.put(Field.Base.DEVICE_TYPE, map.get(Field.Base.DEVICE_TYPE));
        commonParameterMap.put(Field.Base.DEVICE_MODEL, map.get(Field.Base.DEVICE_MODEL));
        commonParameterMap.put(Field.Base.OS_VERSION, map.get(Field.Base.OS_VERSION));
        commonParameterMap.put(Field.Base.APP_VERSION, map.get(Field.Base.APP_VERSION));
        commonParameterMap.put(Field.Base.CLIENT_IP, map.get(Field.Base.CLIENT_IP));
        return commonParameterMap;
    }
    /**
     * The base fields are read from fixed dcFields keys, and further fields come from Action_KVP
     * when it holds a JSON object.
     */
    private Map<String, String> getActivityContent(Map<String, String> map) {
        Map<String, String> activityContentMap = new HashMap<>();
        activityContentMap.put(Field.Content.ACTION, map.get("Action"));
        activityContentMap.put(Field.Content.TIME, map.get("firstdatetime"));
        activityContentMap.put("activityType", map.get("ActivityType"));
        activityContentMap.put("module", map.get("ModuleType"));
        activityContentMap.put("resource", map.get("ResourceType"));
        String actionKvp = map.get("Action_KVP");

        if (!TextUtils.isEmpty(actionKvp)) {
            try {
                JSONObject actionKvpJsonObject = new JSONObject(actionKvp);
                // Both spellings are tried; when both are present, the value under lessonId
                // overwrites the one under lesson_id.
                putValue(activityContentMap, "lessonId", actionKvpJsonObject, "lesson_id");
                putValue(activityContentMap, "lessonId", actionKvpJsonObject, "lessonId");
                putValue(activityContentMap, Field.Content.CID, actionKvpJsonObject, Field.Content.CID);
                putValue(activityContentMap, "sceneStack", actionKvpJsonObject, "sceneStack");
                putValue(activityContentMap, "production", actionKvpJsonObject, "production");
                // activitySessionTime from Action_KVP becomes the message's trace_id.
                putValue(activityContentMap, Field.Content.TRACE_ID, actionKvpJsonObject, "activitySessionTime");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return activityContentMap;
    }
    /**
     * Copies a value only when the source object has the key, so absent keys leave the target map
     * unchanged.
     */
    private void putValue(Map<String, String> targetMap, String targetkey,
                          JSONObject originJsonObject, String sourcekey) throws Exception {
        if (TextUtils.isEmpty(sourcekey) || originJsonObject == null || targetMap == null) {
            return;
        }
        if (originJsonObject.has(sourcekey)) {
            targetMap.put(targetkey, originJsonObject.getString(sourcekey));
        }
    }
    /**
     * event_name becomes the action and media_id becomes the trace_id; the remaining fields keep
     * their dcFields names.
     */
    private Map<String, String> getVideoContent(Map<String, String> map) {
        Map<String, String> videoContentMap = new HashMap<>();
        videoContentMap.put(Field.Content.ACTION, map.get("event_name"));
        videoContentMap.put(Field.Content.TRACE_ID, map.get("media_id"));
        videoContentMap.put(Field.Content.TIME, map.get("time"));
        videoContentMap.put(Field.VideoContent.MEDIA_TYPE, map.get("media_type"));
        videoContentMap.put(Field.VideoContent.MEDIA_URL, map.get("media_url"));
        videoContentMap.put(Field.Content.CID, map.get(Field.Content.CID));
        return videoContentMap;
    }

    /**
     * 定义dc字段，完全适配于dc
     */
    interface Field {

        //公共字段
        interface Base {
            /**
             * Top-level keys of the payload, sent once per report and shared by every message in
             * msg.
             */
            String MASTER_ID = "master_id";
            String APP_VERSION = "app_version";
            String CLIENT_IP = "client_ip";
            String OS_VERSION = "os_version";
            String DEVICE_TYPE = "device_type";
            String DEVICE_MODEL = "device_model";
            String NETWORK_TYPE = "network_type";
            String PLATFORM = "platform";
        }

        // msg内容
        interface Content {
            /**
             * MSG names the array itself; the other constants are keys inside each message object.
             */
            String MSG = "msg";
            String ACTION = "action";
            String TIME = "time";
            String TRACE_ID = "trace_id";
            String CID = "cid";
        }
        //活动的字段
        interface ActivityContent extends Content {
            /**
             * These strings match the keys written by getActivityContent, except that
             * activitySessionTime is the key read from Action_KVP, whose value is stored under
             * trace_id.
             */
            String LESSION_ID = "lessonId";
            String ACTIVITY_TYPE = "activityType";
            String RESOURCE = "resource";
            String SCENESTACK = "sceneStack";
            String MODULE = "module";
            String PRODUCTION = "production";
            String ACTIVITY_SESSION_TIME = "activitySessionTime";
        }

        //视频的字段
        interface VideoContent extends Content {
            String MEDIA_TYPE = "media_type";
            String MEDIA_URL = "media_url";
        }
    }
}
