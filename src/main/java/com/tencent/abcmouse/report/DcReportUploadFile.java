/*
 * Builds one file-upload log record per call and sends it to the data-center report command
 * "abcmouse.extra.dcreport" through ABCWnsDataTransfer. reportUploadFile gathers account ids, the
 * QUA string, network and device data and the caller's upload details into a string map, leaving
 * out empty values, and wraps the map in a DcReportRecord. The record passes through the static
 * batchRecords list, which is copied into the request and emptied within the same synchronized
 * call. The transfer callback empties the list again under the class lock and logs any failure.
 */
package com.tencent.abcmouse.report;

import NS_ABCMOUSE_PROTOCOL.DcReportRecord;
import NS_ABCMOUSE_PROTOCOL.DcReportReq;

import android.text.TextUtils;

import com.tencent.abcmouse.AppConfig;
import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.util.DeviceUtils;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.util.NetworkUtils;
import com.tencent.abcmouse.websocket.TransferCallbacks;
import com.tencent.abcmouse.websocket.TransferData;
import com.tencent.abcmouse.wns.ABCWnsConfigParser;
import com.tencent.abcmouse.wns.ABCWnsDataTransfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 上传日志
 */
public class DcReportUploadFile {
    private static final String TAG = "DcReportUploadFile";
    /**
     * Nothing else in this class adds to the list, and it is emptied before reportUploadFile
     * returns. So it is empty whenever the method starts, and each request holds just the one
     * record built in that call.
     */
    private static ArrayList batchRecords = new ArrayList();

    /**
     * Every call sends one request holding a copy of batchRecords, which is then emptied. The
     * callback that clears the list takes the same lock as this method.
     */
    public synchronized static void reportUploadFile(String upload_id, String upload_type, String upload_file, String cost_time, String server_ip, String ret_code, String msg) {
        // Every argument, including msg and server_ip, is logged at info level before anything is
        // built.
        Logger.info(TAG, "reportUploadFile() " + upload_id + " " + upload_type + " " + upload_file + " " + cost_time + " " + server_ip + " " + ret_code + " " + msg);
        DcReportReq dcReport = new DcReportReq();
        // The DC id comes from config key UserFileUploadLogDc, falling back to "dc03833".
        dcReport.strDcId = ABCWnsConfigParser.getStringConfig("GlobalComm", "UserFileUploadLogDc", "dc03833");
        DcReportRecord reportRecord = new DcReportRecord();
        Map paramMap = new HashMap();

        if (!TextUtils.isEmpty(Account.masterId)) {
            paramMap.put(DC03833_FIELD.master_id, Account.masterId);
        }

        if (!TextUtils.isEmpty(Account.memberId)) {
            paramMap.put(DC03833_FIELD.member_id, Account.memberId);
        }

        if (!TextUtils.isEmpty(AppConfig.getQUA())) {
            paramMap.put(DC03833_FIELD.qua, AppConfig.getQUA());
        }

        // network_type is always set; 5 is written when there is no context.
        paramMap.put(DC03833_FIELD.network_type,
                "" + (GlobalContext.getContext() != null
                        ? NetworkUtils.getNetWorkType(GlobalContext.getContext())
                        : 5));
        String ip = NetworkUtils.getIPAddress(true);
        if (!TextUtils.isEmpty(ip)) {
            paramMap.put(DC03833_FIELD.user_ip, ip);
        }
        String model = DeviceUtils.getDeviceModel();
        if (!TextUtils.isEmpty(model)) {
            paramMap.put(DC03833_FIELD.model, model);
        }

        // os is fixed to "Android" here, unlike the caller-supplied os in DcReportTime.
        paramMap.put(DC03833_FIELD.os, "Android");
        if (!TextUtils.isEmpty(DeviceUtils.getDeviceIMEI())) {
            paramMap.put(DC03833_FIELD.device_id, DeviceUtils.getDeviceIMEI());
        }

        if (!TextUtils.isEmpty(upload_id)) {
            paramMap.put(DC03833_FIELD.upload_id, upload_id);
        }

        if (!TextUtils.isEmpty(upload_type)) {
            paramMap.put(DC03833_FIELD.upload_type, upload_type);
        }

        if (!TextUtils.isEmpty(upload_file)) {
            paramMap.put(DC03833_FIELD.upload_file, upload_file);
        }

        if (!TextUtils.isEmpty(cost_time)) {
            paramMap.put(DC03833_FIELD.cost_time, cost_time);
        }

        if (!TextUtils.isEmpty(server_ip)) {
            paramMap.put(DC03833_FIELD.server_ip, server_ip);
        }

        if (!TextUtils.isEmpty(ret_code)) {
            paramMap.put(DC03833_FIELD.ret_code, ret_code);
        }

        if (!TextUtils.isEmpty(msg)) {
            paramMap.put(DC03833_FIELD.msg, msg);
        }

        reportRecord.dcFields = paramMap;
        batchRecords.add(reportRecord);
        dcReport.vecRecords = new ArrayList(batchRecords);
        batchRecords.clear();

        ABCWnsDataTransfer.sendRequestForJce("abcmouse.extra.dcreport", dcReport,
                new TransferCallbacks.TransferCallback() {

            @Override
            public void onTransferFinished(TransferData.TransferArgs args, TransferData.TransferResult result) {
                // The list is cleared on every finish, before the result is checked.
                synchronized (DcReportUploadFile.class) {
                    if (batchRecords != null) {
                        batchRecords.clear();
                    }
                }

                // Unlike DcReportTime and DcReportWebview, a null result also counts as a failure
                // here. It is logged with "null" in place of both codes.
                if (result == null || result.getBizCode() != 0 || result.getWnsCode() != 0) {
                    Logger.error(TAG, "reportUploadFile wns transfer failed! cmdId = " + args.getCommand()
                            + "    bizCode = " + (result != null ? result.getBizCode() : "null")
                            + "    wnsCode = " + (result != null ? result.getWnsCode() : "null"));
                }
            }

        }, "", "");
    }

    /**
     * Field keys for the upload-log record; each key string equals its constant name.
     */
    interface DC03833_FIELD {

        public static final String master_id = "master_id";
        public static final String member_id = "member_id";
        public static final String qua = "qua";
        public static final String network_type = "network_type";
        public static final String user_ip = "user_ip";
        public static final String model = "model";
        public static final String os = "os";
        public static final String device_id = "device_id";
        public static final String upload_id = "upload_id";
        public static final String upload_type = "upload_type";
        public static final String upload_file = "upload_file";
        public static final String cost_time = "cost_time";
        public static final String server_ip = "server_ip";
        public static final String ret_code = "ret_code";
        public static final String msg = "msg";
    }

}
