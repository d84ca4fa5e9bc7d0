/*
 * Builds report records that carry file, CDN, URL, timing, retry and result fields together with
 * account and device values. It sends them over WNS with the command abcmouse.extra.dcreport to
 * the DC id named by the UserFileLogDc config. reportFile() either sends one record at once or
 * queues it in this class's own batchRecords pool, which is separate from DcReport's, and sends
 * the pool once it reaches BATCH_COUNT. flushDcReport() sends the rest. Both methods, and the
 * flush callback, work on the pool under the class lock.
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
import com.tencent.abcmouse.websocket.TransferData.TransferArgs;
import com.tencent.abcmouse.websocket.TransferData.TransferResult;
import com.tencent.abcmouse.websocket.TransferCallbacks.TransferCallback;
import com.tencent.abcmouse.wns.ABCWnsConfigParser;
import com.tencent.abcmouse.wns.ABCWnsDataTransfer;
import com.tencent.abcmouse.wns.WnsSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DcReportFile {

    private static final String TAG = "DcReportFile";

    /**
     * The threshold for sending the pool. It is reset from reportNum at the start of each
     * reportFile() call and keeps its old value if parsing fails.
     */
    private static int BATCH_COUNT = 10;
    /**
     * Read once, when the class is initialized, with "10" as the default. It is the same config
     * key DcReport reads, but each class holds its own copy.
     */
    private static String reportNum = ABCWnsConfigParser.getStringConfig("GlobalComm", "DcReportPoolNum", "10");

    /**
     * Pending records. They are touched only under the class lock: by the two synchronized methods
     * and by the synchronized block in the flush callback.
     */
    private static ArrayList batchRecords = new ArrayList();

    /**
     * Map keys for each record. Unlike DcReport, some of these keys are written in every record.
     */
    interface DC04469_FIELD {
        String master_id = "master_id";
        String member_id = "member_id";
        String qua = "qua";
        String network_type = "network_type";
        String user_ip = "user_ip";
        String model = "model";
        String os = "os";
        String device_id = "device_id";
        String req_id = "req_id";//格式：master_id_当前时间
        String time_cost = "time_cost";
        String url = "url";
        String event_msg = "event_msg";
        String ret_code = "ret_code";
        String cdn_ip = "cdn_ip";
        String file_type = "file_type";
        String cdn_url = "cdn_url";
        String uuid = "uuid";
        String task_time = "task_time";
        String ip_type = "ip_type";
        String try_cnt = "try_cnt";
        String environment = "environment";
    }

    /**
     * @param batch     true批上报，false直接上报
     * @param timeCost  耗时
     * @param url       url
     * @param eventMsg  eventmsg
     * @param retCode   返回码
     * @param cdnip     cdn的ip。
     * @param fileType  文件类型
     * @param cdnUrl    cdn的url。
     * @param uuid      uuid
     * @param taskTime  任务时间
     * @param ipType    IP类型
     * @param tryCnt    重试次数
     */
    public static synchronized void reportFile(boolean batch, String timeCost,
                                               String url, String eventMsg, String retCode,
                                               String cdnip, String fileType, String cdnUrl,
                                               String uuid, String taskTime, String ipType, String tryCnt) {

        try {
            BATCH_COUNT = Integer.parseInt(reportNum);
        } catch (Exception e) {
            Logger.info(TAG, e + "");
        }

        boolean isSendNow = false;//默认非立即上报

        /*dc文档初始化*/
        DcReportReq reportReq = new DcReportReq();
        // Looked up on each call with dc04469 as the default; flushDcReport uses the same key.
        String dcid = ABCWnsConfigParser.getStringConfig("GlobalComm",
                "UserFileLogDc", "dc04469");
        reportReq.strDcId = dcid;

        DcReportRecord reportRecord = new DcReportRecord();
        /*dc字段定义*/
        Map<String, String> dcFields = new HashMap<String, String>();

        if (!TextUtils.isEmpty(Account.masterId)) {
            dcFields.put(DC04469_FIELD.master_id, Account.masterId);
        }
        if (!TextUtils.isEmpty(Account.memberId)) {
            dcFields.put(DC04469_FIELD.member_id, Account.memberId);
        }
        if (!TextUtils.isEmpty(AppConfig.getQUA())) {
            dcFields.put(DC04469_FIELD.qua, AppConfig.getQUA());
        }

        // A numeric network code. The value 5 is kept when there is no context, and the key is
        // written in every record.
        int netWorkType = 5;
        if (GlobalContext.getContext() != null) {
            netWorkType = NetworkUtils.getNetWorkType(GlobalContext.getContext());
        }
        dcFields.put(DC04469_FIELD.network_type, netWorkType + "");

        String userip = NetworkUtils.getIPAddress(true);
        if (!TextUtils.isEmpty(userip)) {
            dcFields.put(DC04469_FIELD.user_ip, userip);
        }

        String deviceModel = DeviceUtils.getDeviceModel();
        if (!TextUtils.isEmpty(deviceModel)) {
            dcFields.put(DC04469_FIELD.model, deviceModel);
        }

        // os is fixed and always present.
        dcFields.put(DC04469_FIELD.os, "Android");

        if (!TextUtils.isEmpty(getDeviceId())) {
            dcFields.put(DC04469_FIELD.device_id, getDeviceId());
        }

        // req_id is always written as the master id, an underscore and the current milliseconds.
        // For example, master id "42" at time 5000 gives "42_5000"; a null master id gives
        // "null_5000" through string concatenation.
        long currentTime = System.currentTimeMillis();
        String reqId = Account.masterId + "_" + currentTime;
        dcFields.put(DC04469_FIELD.req_id, reqId);

        if (!TextUtils.isEmpty(timeCost)) {
            dcFields.put(DC04469_FIELD.time_cost, timeCost);
        }
        if (!TextUtils.isEmpty(url)) {
            dcFields.put(DC04469_FIELD.url, url);
        }
        if (!TextUtils.isEmpty(eventMsg)) {
            dcFields.put(DC04469_FIELD.event_msg, eventMsg);
        }
        if (!TextUtils.isEmpty(retCode)) {
            dcFields.put(DC04469_FIELD.ret_code, retCode);
        }
        if (!TextUtils.isEmpty(cdnip)) {
            dcFields.put(DC04469_FIELD.cdn_ip, cdnip);
        }
        if (!TextUtils.isEmpty(fileType)) {
            dcFields.put(DC04469_FIELD.file_type, fileType);
        }
        if (!TextUtils.isEmpty(cdnUrl)) {
            dcFields.put(DC04469_FIELD.cdn_url, cdnUrl);
        }
        if (!TextUtils.isEmpty(uuid)) {
            dcFields.put(DC04469_FIELD.uuid, uuid);
        }
        if (!TextUtils.isEmpty(taskTime)) {
            dcFields.put(DC04469_FIELD.task_time, taskTime);
        }
        if (!TextUtils.isEmpty(ipType)) {
            dcFields.put(DC04469_FIELD.ip_type, ipType);
        }
        if (!TextUtils.isEmpty(tryCnt)) {
            dcFields.put(DC04469_FIELD.try_cnt, tryCnt);
        }

        // environment is written without an emptiness check, whatever WnsSetting.getEnv() returns.
        dcFields.put(DC04469_FIELD.environment, WnsSetting.getEnv());
        reportRecord.dcFields = dcFields;
        if (batch) {
            if (batchRecords == null) {
                batchRecords = new ArrayList();
            }
            // A pool already at or above BATCH_COUNT, for instance after BATCH_COUNT drops, is
            // cleared unsent before the new record goes in.
            if (batchRecords.size() >= BATCH_COUNT) {
                batchRecords.clear();
            }
            batchRecords.add(reportRecord);
            // When the add fills the pool, a copy goes into the request and the pool is emptied.
            // For example, with BATCH_COUNT 3, the third call sends records one to three together.
            if (batchRecords.size() >= BATCH_COUNT) {
                isSendNow = true;
                reportReq.vecRecords = (ArrayList) batchRecords.clone();
                batchRecords.clear();
            }
        } else {
            isSendNow = true;
            ArrayList records = new ArrayList();
            records.add(reportRecord);
            reportReq.vecRecords = records;
        }

        if (isSendNow) {
            ABCWnsDataTransfer.sendRequestForJce("abcmouse.extra.dcreport", reportReq, new TransferCallback() {
                @Override
                public void onTransferFinished(TransferArgs transferArgs, TransferResult transferResult) {
                    // Failures and a null result are logged. The request is not retried, and
                    // nothing returns to the pool.
                    if (transferResult != null) {
                        if (transferResult.getBizCode() != 0 || transferResult.getWnsCode() != 0) {
                            Logger.error(TAG, "reportFile wns transfer failed! cmdId = " + transferArgs.getCommand()
                                    + "    bizCode = " + transferResult.getBizCode()
                                    + "    wnsCode = " + transferResult.getWnsCode());
                        }

                    } else {
                        Logger.info(TAG, "transferResult is null");
                    }
                }
            }, "", "");
        }
    }

    /**
     * Sends the queue even when it is below BATCH_COUNT, and empties it as the request is
     * sent, whatever the result.
     */
    public static synchronized void flushDcReport() {
        // A null or empty pool only writes a log line.
        if (batchRecords != null && batchRecords.size() > 0) {
            DcReportReq reportReq = new DcReportReq();
            String dcid = ABCWnsConfigParser.getStringConfig("GlobalComm",
                    "UserFileLogDc", "dc04469");
            reportReq.strDcId = dcid;
            // Copied before clear(), so the request keeps its records while the pool is emptied.
            final ArrayList sent = (ArrayList) batchRecords.clone();
            batchRecords.clear();
            reportReq.vecRecords = sent;
            ABCWnsDataTransfer.sendRequestForJce("abcmouse.extra.dcreport", reportReq,
                    new TransferCallback() {
                        @Override
                        public void onTransferFinished(TransferArgs transferArgs, TransferResult transferResult) {
                            // This is the same monitor the static synchronized methods use, so the
                            // removal cannot interleave with reportFile() or flushDcReport(). The
                            // pool was cleared when the request was built, so this only removes
                            // records queued since then that are equal to a sent one under
                            // DcReportRecord's equals.
                            synchronized (DcReportFile.class) {
                                if (batchRecords != null) {
                                    batchRecords.removeAll(sent);
                                }
                            }
                        }
                    }, "", "");
        } else {
            Logger.info(TAG, "flushDcReport() cache is empty.");
        }
    }

    // 获取设备的唯一标识，deviceId
    private static String getDeviceId() {
        return DeviceUtils.getDeviceIMEI();
    }

}
