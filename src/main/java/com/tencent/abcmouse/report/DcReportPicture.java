/*
 * Builds picture-event records and sends them either one at a time or batched in a static pool.
 * reportPic fills a dcFields map from its arguments plus account, network and device values. With
 * isBatch set, it adds the record to batchRecords and sends the pool once it reaches BATCH_COUNT;
 * otherwise it sends the record alone. flushDcReport empties batchRecords early, and
 * flushDcLoadingReport sends the separate batchLoadingRecords list. reportPic and flushDcReport
 * are static synchronized, and the flush callback takes the same class lock, so their changes to
 * batchRecords do not interleave.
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
import com.tencent.abcmouse.wns.WnsSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DcReportPicture {
    private static final String TAG = "DcReportPicture";

    /**
     * Starts at 10; reportPic reassigns it from reportNum on every call and keeps the old value
     * when parsing fails.
     */
    private static int BATCH_COUNT = 10;
    /**
     * Read once at class initialization; later config changes are not seen.
     */
    private static String reportNum = ABCWnsConfigParser.getStringConfig("GlobalComm","DcReportPoolNum","10");
    /**
     * Raw list of DcReportRecord objects, filled only by batched reportPic calls.
     */
    private static ArrayList batchRecords = new ArrayList();
    private static ArrayList batchLoadingRecords = new ArrayList();

    /**
     * Keys of each record's dcFields map.
     */
    interface DC03875_FIELD {
        String picture_id = "picture_id";
        String timecost = "timecost";
        String reporttime = "reporttime";
        String picture_url = "picture_url";
        String master_id = "master_id";
        String member_id = "member_id";
        String event_name = "event_name";
        String qua = "qua";
        String ret_code = "ret_code";
        String event_type = "event_type";

        String network_type = "network_type";
        String user_ip = "user_ip";
        String model = "model";
        String environment = "environment";
        String os = "os";
        String device_id = "device_id";
        String clientip = "clientip";
    }

    /**
     * With isBatch false the record is sent immediately and batchRecords is left untouched. Empty
     * or null arguments, os included, are left out of the record.
     */
    public static synchronized void reportPic(boolean isBatch,String os,String picture_id,String timecost,
                                              String picture_url,String event_name,String ret_code,String event_type) {
        try{
            // A non-numeric value such as "abc" is only logged. A value of 0 or below makes every
            // batched call clear the pool, add one record and send it.
            BATCH_COUNT = Integer.parseInt(reportNum);
        }catch (Exception e){
            Logger.info(TAG,""+e);
        }
        DcReportReq req = new DcReportReq();
        // Each request targets the DC id read from WNS config, with "dc03875" passed as the
        // default; flushDcReport and flushDcLoadingReport read the same key.
        req.strDcId = ABCWnsConfigParser.getStringConfig("GlobalComm","UserPictureLogDc","dc03875");

        DcReportRecord record = new DcReportRecord();
        Map<String, String> dcFields = new HashMap<>();
        // Account fields are read at report time, so a record carries whichever master and member
        // ids are set when it is built, not when the batch is sent.
        if (!TextUtils.isEmpty(Account.masterId)) {
            dcFields.put(DC03875_FIELD.master_id, Account.masterId);
        }

        if (!TextUtils.isEmpty(Account.memberId)) {
            dcFields.put(DC03875_FIELD.member_id, Account.memberId);
        }

        if(!TextUtils.isEmpty(AppConfig.getQUA())) {
            dcFields.put(DC03875_FIELD.qua, AppConfig.getQUA());
        }

        // Always put: the network type when a global context exists, otherwise the literal 5.
        dcFields.put(DC03875_FIELD.network_type,""+((GlobalContext.getContext() != null)
                ? NetworkUtils.getNetWorkType(GlobalContext.getContext())
                :5));

        String ip = NetworkUtils.getIPAddress(true);
        if (!TextUtils.isEmpty(ip)) {
            dcFields.put(DC03875_FIELD.user_ip, ip);
        }

        String deviceModel = DeviceUtils.getDeviceModel();
        if (!TextUtils.isEmpty(deviceModel)) {
            dcFields.put(DC03875_FIELD.model,deviceModel);
        }

        if(!TextUtils.isEmpty(os)) {
            dcFields.put(DC03875_FIELD.os, os);
        }

        String deviceId = getDeviceId();
        if (!TextUtils.isEmpty(deviceId)) {
            dcFields.put(DC03875_FIELD.device_id, deviceId);
        }

        if(!TextUtils.isEmpty(picture_id)) {
            dcFields.put(DC03875_FIELD.picture_id,picture_id);
        }

        if(!TextUtils.isEmpty(timecost)) {
            dcFields.put(DC03875_FIELD.timecost,timecost);
        }

        if(!TextUtils.isEmpty(picture_url)) {
            dcFields.put(DC03875_FIELD.picture_url,picture_url);
        }

        if(!TextUtils.isEmpty(event_name)) {
            dcFields.put(DC03875_FIELD.event_name,event_name);
        }

        if(!TextUtils.isEmpty(ret_code)) {
            dcFields.put(DC03875_FIELD.ret_code,ret_code);
        }

        if(!TextUtils.isEmpty(event_type)) {
            dcFields.put(DC03875_FIELD.event_type,event_type);
        }

        // environment is put on every record, whatever WnsSetting.getEnv() returns.
        dcFields.put(DC03875_FIELD.environment,WnsSetting.getEnv());

        record.dcFields = dcFields;
        boolean shouldSend;
        // The batched and direct paths share the record building above and differ only in what
        // goes into req.vecRecords.
        if (isBatch) {
            if (batchRecords == null) {
                batchRecords = new ArrayList();
            }
            // a full batch is dropped before adding; the batch is sent once it fills up
            if (batchRecords.size() >= BATCH_COUNT) {
                batchRecords.clear();
            }

            batchRecords.add(record);
            // Example with BATCH_COUNT 10: the tenth batched call sends all ten.
            if (batchRecords.size() >= BATCH_COUNT) {
                shouldSend = true;
                // The request takes a copy and the pool is emptied, so no flush sends it again.
                req.vecRecords = (ArrayList) batchRecords.clone();
                batchRecords.clear();
            } else {
                shouldSend = false;
            }
        } else {
            // The direct path ignores BATCH_COUNT; each call sends a one-record request.
            shouldSend = true;
            ArrayList<DcReportRecord> records = new ArrayList<>();
            records.add(record);
            req.vecRecords = records;
        }

        if (shouldSend) {
            // The callback logs a nonzero biz or WNS code; no path retries, so records in a failed
            // request are lost.
            ABCWnsDataTransfer.sendRequestForJce("abcmouse.extra.dcreport", req, new TransferCallbacks.TransferCallback() {
                @Override
                public void onTransferFinished(TransferData.TransferArgs transArgs, TransferData.TransferResult transferResult) {
                    if (transferResult == null) {
                        Logger.info(TAG, "transferResult is null");
                        return;
                    }

                    if (transferResult.getBizCode() != 0
                            || transferResult.getWnsCode() != 0) {
                        Logger.error(TAG,"reportPicture wns transfer failed! cmdId = "+transArgs.getCommand()
                                +"    bizCode = "+transferResult.getBizCode()
                                +"    wnsCode = "+transferResult.getWnsCode());
                    }

                }
            },"","");
        }
    }

    /**
     * Sends the current batch whatever its size. The batch is cleared when the request is made,
     * whatever the result, so records from a failed send are not resent.
     */
    public static synchronized void flushDcReport() {
        if (batchRecords == null || batchRecords.size() <= 0) {
            Logger.info(TAG,"flushDcReport() cache is empty.");
            return;
        }

        DcReportReq req = new DcReportReq();
        req.strDcId = ABCWnsConfigParser.getStringConfig("GlobalComm","UserPictureLogDc","dc03875");
        // The copy is final so the callback can capture it and tell which records were in this
        // request.
        final ArrayList sent = (ArrayList) batchRecords.clone();
        batchRecords.clear();
        req.vecRecords = sent;

        ABCWnsDataTransfer.sendRequestForJce("abcmouse.extra.dcreport", req, new TransferCallbacks.TransferCallback() {
            @Override
            public void onTransferFinished(TransferData.TransferArgs transArgs, TransferData.TransferResult transferResult) {
                // Takes the class lock that the static synchronized methods hold, so this removal
                // never interleaves with reportPic or flushDcReport.
                synchronized (DcReportPicture.class) {
                    if (batchRecords != null) {
                        // The pool was already cleared before sending, so this only affects
                        // records added since then that equal one in the sent copy.
                        batchRecords.removeAll(sent);
                    }
                }
            }
        },"","");
    }

    /**
     * Sends batchLoadingRecords as one request, and returns early when that list is null or empty.
     */
    public static void flushDcLoadingReport() {
        if (batchLoadingRecords == null || batchLoadingRecords.size() <= 0) {
            Logger.info(TAG,"flushDcLoadingReport() cache is empty.");
            return;
        }

        DcReportReq req = new DcReportReq();
        req.strDcId = ABCWnsConfigParser.getStringConfig("GlobalComm","UserPictureLogDc","dc03875");
        // The request holds batchLoadingRecords itself, not a copy.
        req.vecRecords = batchLoadingRecords;

        ABCWnsDataTransfer.sendRequestForJce("abcmouse.extra.dcreport", req, new TransferCallbacks.TransferCallback() {
            @Override
            public void onTransferFinished(TransferData.TransferArgs transArgs, TransferData.TransferResult transferResult) {
                if (batchRecords != null) {
                    batchRecords.clear();
                }
            }
        },"","");
    }

    /**
     * Returns the IMEI from DeviceUtils; when it is empty, device_id is left out of the record.
     */
    private static String getDeviceId() {
        return DeviceUtils.getDeviceIMEI();
    }


}
