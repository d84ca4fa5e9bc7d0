/*
 * Writes DC report records to a CSV file in the app's CSV directory, but only when the Cocos2d-x
 * local storage key KEY_CSV_REPORT holds "true" in any letter case. makeCsv drives the process. It
 * makes one header call, then turns each record's field map into JSON with Gson, parses that back
 * into a JSONObject and hands it to writeCsv. writeCsv picks out 34 named columns in a fixed order
 * and appends them as one row. A single static CSVWriter is opened on the first write, reused for
 * every later row of the run and released by close() at the end, so rows from separate runs build
 * up in the same file.
 */
package com.tencent.abcmouse.report;

import NS_ABCMOUSE_PROTOCOL.DcReportRecord;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.opencsv.CSVWriter;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.system.StoragePaths;
import com.tencent.abcmouse.util.FileUtils;
import com.tencent.abcmouse.util.GlobalContext;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONException;
import org.json.JSONObject;

public class CSVUtils {
    private static final String TAG = CSVUtils.class.getSimpleName();
    /**
     * Evaluated once, when the class is initialized, from whatever context GlobalContext holds at
     * that moment. Being static final, it never follows a later change.
     */
    public static final String CSV_DIR = StoragePaths.getCsvDir(GlobalContext.getContext());
    /**
     * A fixed name, so every run appends to this one file.
     */
    public static final String CSV_NAME = "dc4143.csv";
    /**
     * Shared by writeCsv and close(). Null means no file is open: writeCsv opens the file in
     * append mode, and close() closes it and resets the field so the next run reopens it.
     */
    private static CSVWriter writer;

    /**
     * Does nothing unless the flag is set. records must be non-null because its size is read in
     * the loop. An empty list still writes the header when the file is new, then closes the
     * writer.
     */
    public static void makeCsv(ArrayList<DcReportRecord> records) {
        String reportConfig = Cocos2dxLocalStorage.getItem("KEY_CSV_REPORT");
        // isEmpty covers both null and "" before equalsIgnoreCase, so a missing key behaves like
        // "false", while "TRUE" or "True" enable the dump.
        if(!TextUtils.isEmpty(reportConfig) && reportConfig.equalsIgnoreCase("true")){
            Logger.info(TAG,"makeCsv...");
            // Must come before any row. The header is written only if the file is absent right
            // now, and it is the FileWriter created in writeCsv that makes the file exist.
            writeCsv(null, true);// 写表头
            for (int i = 0; i < records.size(); i++) {
                // The map becomes a JSON object string such as {"member_id":"7"}, so writeCsv can
                // look each column up by key. If that JSON fails to parse, the record is skipped
                // and the loop carries on.
                String json = mapToJson(records.get(i).dcFields);
                try {
                    JSONObject obj = new JSONObject(json);
                    writeCsv(obj, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The writer may buffer output, so closing here is what makes sure this run's rows
            // reach the file; the next makeCsv opens a new writer.
            close();
        }

    }

    // 把data转化为json数据
    private static String mapToJson(Map<String, String> data) {
        GsonBuilder mapGson = new GsonBuilder();
        return mapGson.disableHtmlEscaping().create().toJson(data);
    }

    /**
     * 写CSV文件
     *
     * @param obj     待写入的记录
     * @param isTitle 是否是标题
     */
    private static void writeCsv(JSONObject obj, boolean isTitle) {
        // obj is read only when isTitle is false. Any exception is printed and swallowed, so the
        // caller sees no error and that header or row is just missing. If opening the file fails,
        // writer stays null and the next call tries again.
        try {
            FileUtils.isExistDir(CSV_DIR);
            File file=new File(CSV_DIR,CSV_NAME);
            // This check runs before the writer exists, and that is what tells a first run from a
            // later one. On the first run the file is missing, the header goes in and FileWriter
            // creates the file; on the next run exists() is true and the header call returns
            // early.
            if (file.exists()) {
                if(isTitle) {// 文件已存在时不再写表头
                    Logger.info(TAG,"FilePath="+file.getPath()+" len="+file.length());
                    return;
                }
            } else {
                // This only logs; the file is created when FileWriter opens it below.
                Logger.info(TAG,"file not exist ,first create file..."+file.getPath());
            }

            // Only the first header or row of a run opens the file; every later call reuses the
            // same writer.
            if (writer == null) {
                writer = new CSVWriter(new FileWriter(file.getPath(), true));// 在文件后追加
            }
            List<String[]> csvList = new ArrayList<String[]>();
            if (isTitle) {
                // The order must match the record array below one for one, 34 names, because
                // CSVWriter writes by position, not by key.
                final String[] firstLine = new String[]{
                    "User_Level",
                        "SystemType",
                        "ModuleType",
                        "ResourceType",
                        "GroupType",
                        "SubView",
                        "ActivityType",
                        "Action",
                        "Action_Value",
                        "Action_Status",

                        "Action_KVP" ,
                        "SessionEventCount",
                        "DataSource",
                        "Qua",
                        "mac",
                        "imei",
                        "network_type",
                        "mobile_type",
                        "gateway_ip",
                        "client_ip",
                        "platform",
                        "device_type",
                        "device_model",
                        "device_resolution",
                        "app_version",
                        "environment",
                        "os_version",
                        "MUID",
                        "firstdatetime",
                        "member_id",
                        "fdatetime",
                        "session_id",

                        "abcmouse_id",

                        "device_id",
                };
                csvList.add(firstLine);
            } else {
                // Each cell is the value stored under the same key in obj, matched
                // case-sensitively. An absent key gives an empty cell, because optString without a
                // fallback returns an empty string.
                String User_Level = (obj.optString("User_Level") == null ? "" : obj
                        .optString("User_Level"));
                String SystemType = (obj.optString("SystemType") == null ? "" : obj
                        .optString("SystemType"));
                String ModuleType = (obj.optString("ModuleType") == null ? "" : obj
                        .optString("ModuleType"));
                String ResourceType = (obj.optString("ResourceType") == null ? "" : obj
                        .optString("ResourceType"));
                String GroupType = (obj.optString("GroupType") == null ? "" : obj
                        .optString("GroupType"));
                String SubView = (obj.optString("SubView") == null ? "" : obj
                        .optString("SubView"));
                String ActivityType = (obj.optString("ActivityType") == null ? "" : obj
                        .optString("ActivityType"));
                String Action = (obj.optString("Action") == null ? "" : obj
                        .optString("Action"));
                String Action_Value = (obj.optString("Action_Value") == null ? "" : obj
                        .optString("Action_Value"));
                String Action_Status = (obj.optString("Action_Status") == null ? "" : obj
                        .optString("Action_Status"));
                String Action_KVP = (obj.optString("Action_KVP") == null ? "" : obj.optString("Action_KVP"));
                String SessionEventCount = (obj.optString("SessionEventCount") == null ? "" : obj
                        .optString("SessionEventCount"));
                String DataSource = (obj.optString("DataSource") == null ? "" : obj
                        .optString("DataSource"));
                String Qua = (obj.optString("Qua") == null ? "" : obj.optString("Qua"));
                String mac = (obj.optString("mac") == null ? "" : obj.optString("mac"));
                String imei = (obj.optString("imei") == null ? "" : obj.optString("imei"));
                String network_type = (obj.optString("network_type") == null ? "" : obj
                        .optString("network_type"));
                String mobile_type = (obj.optString("mobile_type") == null ? "" : obj.optString("mobile_type"));
                String gateway_ip = (obj.optString("gateway_ip") == null ? "" : obj
                        .optString("gateway_ip"));
                String client_ip = (obj.optString("client_ip") == null ? "" : obj
                        .optString("client_ip"));
                String platform = (obj.optString("platform") == null ? "" : obj
                        .optString("platform"));
                String device_type = (obj.optString("device_type") == null ? "" : obj
                        .optString("device_type"));
                String device_model = (obj.optString("device_model") == null ? "" : obj
                        .optString("device_model"));
                String device_resolution = (obj.optString("device_resolution") == null ? "" : obj
                        .optString("device_resolution"));
                String app_version = (obj.optString("app_version") == null ? "" : obj
                        .optString("app_version"));
                String environment = (obj.optString("environment") == null ? "" : obj
                        .optString("environment"));
                String os_version = (obj.optString("os_version") == null ? "" : obj
                        .optString("os_version"));
                String MUID = (obj.optString("MUID") == null ? "" : obj.optString("MUID"));
                String firstdatetime = (obj.optString("firstdatetime") == null ? "" : obj.optString("firstdatetime"));
                String member_id = (obj.optString("member_id") == null ? "" : obj.optString("member_id"));
                String fdatetime = (obj.optString("fdatetime") == null ? "" : obj
                        .optString("fdatetime"));
                String session_id = (obj.optString("session_id") == null ? "" : obj.optString("session_id"));
                String abcmouse_id = (obj.optString("abcmouse_id") == null ? "" : obj.optString("abcmouse_id"));
                String device_id = (obj.optString("device_id") == null ? "" : obj.optString("device_id"));
                // Same 34 positions as the header, so a new column needs an entry at the same
                // index in both arrays.
                String[] record = new String[]{
                        User_Level,
                        SystemType,
                        ModuleType,
                        ResourceType,
                        GroupType,
                        SubView,
                        ActivityType,
                        Action,
                        Action_Value,
                        Action_Status,


                        Action_KVP ,
                        SessionEventCount,
                        DataSource,
                        Qua,
                        mac,
                        imei,
                        network_type,
                        mobile_type,
                        gateway_ip,
                        client_ip,
                        platform,
                        device_type,
                        device_model,
                        device_resolution,
                        app_version,
                        environment,
                        os_version,
                        MUID,
                        firstdatetime,
                        member_id,
                        fdatetime,
                        session_id,

                        abcmouse_id,
                        device_id,
                };
                csvList.add(record);
            }
            // The list holds one row, either the header or a record.
            writer.writeAll(csvList);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void close() {
        // A null writer, as after a failed open, makes this a no-op.
        if (writer != null) {
            try {
                writer.close();
                // Reset only after a successful close, so the next writeCsv builds a new writer.
                writer = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


}
