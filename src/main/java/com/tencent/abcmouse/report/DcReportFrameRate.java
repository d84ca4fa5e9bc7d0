/*
 * Collects frame-rate records for one DC id and sends them through ABCWnsDataTransfer in batches.
 * reportFrameRate builds a record from its arguments plus account and app fields, adds it to the
 * static batchRecords pool, and sends the pool once it holds BATCH_COUNT records; flushDcReport
 * sends whatever is left. Both methods are static synchronized, so they lock the class and never
 * touch the pool at the same time.
 */
package com.tencent.abcmouse.report;

import NS_ABCMOUSE_PROTOCOL.DcReportRecord;
import NS_ABCMOUSE_PROTOCOL.DcReportReq;

import android.text.TextUtils;

import com.tencent.abcmouse.AppConfig;
import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.websocket.TransferCallbacks;
import com.tencent.abcmouse.websocket.TransferData;
import com.tencent.abcmouse.wns.ABCWnsConfigParser;
import com.tencent.abcmouse.wns.ABCWnsDataTransfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DcReportFrameRate {
    private static final String TAG = "DcReportFrameRate";
    /**
     * Starts at 10 and is reassigned from reportNum at the start of every reportFrameRate call;
     * when parsing fails, the last value stays.
     */
    private static int BATCH_COUNT = 10;
    /**
     * Read once, when the class is initialized, so later calls do not see a config change made
     * after that.
     */
    private static String reportNum = ABCWnsConfigParser.getStringConfig("GlobalComm","DcReportPoolNum","10");
    /**
     * Raw list of DcReportRecord objects, guarded by the class lock.
     */
    private static ArrayList batchRecords = new ArrayList();


    /**
     * Keys of the dcFields map in each record.
     */
    interface DC005217_FIELD {
        String scene = "scene";
        String time = "time";
        String master_id = "master_id";
        String qua = "qua";
        String os = "os";
        String currentTime = "currentTime";
    }

    public static synchronized void reportFrameRate(String scene,String time,String os,String currentTime) {

        try{
            // A value such as "abc" throws NumberFormatException, which is only logged. A value of
            // 0 makes every call clear the pool, add one record and send it alone.
            BATCH_COUNT = Integer.parseInt(reportNum);
        }catch (Exception e){
            Logger.info(TAG,""+e);
        }

        DcReportReq req = new DcReportReq();
        req.strDcId = ABCWnsConfigParser.getStringConfig("GlobalComm","FrameRateLogDc","dc05217");
        DcReportRecord record = new DcReportRecord();
        Map<String, String> dcFields = new HashMap<>();

        // Empty or null values are left out of the map; qua and os below are put whatever their
        // value.
        if (!TextUtils.isEmpty(scene)) {
            dcFields.put(DC005217_FIELD.scene, scene);
        }
        if (!TextUtils.isEmpty(time)) {
            dcFields.put(DC005217_FIELD.time, time);
        }
        if (!TextUtils.isEmpty(Account.masterId)) {
            dcFields.put(DC005217_FIELD.master_id, Account.masterId);
        }

        dcFields.put(DC005217_FIELD.qua, AppConfig.getQUA());
        dcFields.put(DC005217_FIELD.os, os);

        if (!TextUtils.isEmpty(currentTime)) {
            dcFields.put(DC005217_FIELD.currentTime,currentTime);
        }

        record.dcFields = dcFields;

        if (batchRecords == null) {
            batchRecords = new ArrayList();
        }
        // a full batch is dropped before adding; the batch is sent once it fills up
        if (batchRecords.size() >= BATCH_COUNT) {
            batchRecords.clear();
        }

        batchRecords.add(record);

        boolean shouldSend;
        // Example with BATCH_COUNT 10: calls 1 to 9 only add, call 10 reaches size 10 and sends.
        if (batchRecords.size() >= BATCH_COUNT) {
            shouldSend = true;
            // The request takes a copy and the pool is emptied, so no flush sends it again.
            req.vecRecords = (ArrayList) batchRecords.clone();
            batchRecords.clear();
        } else {
            shouldSend = false;
        }

       if (shouldSend) {
          // The callback only logs when a result arrives with a nonzero biz or WNS code; a null
          // result is ignored, and nothing is retried.
          ABCWnsDataTransfer.sendRequestForJce("abcmouse.extra.dcreport", req, new TransferCallbacks.TransferCallback() {
               @Override
               public void onTransferFinished(TransferData.TransferArgs transArgs, TransferData.TransferResult transferResult) {
                   if (transferResult != null && (transferResult.getBizCode() != 0
                           || transferResult.getWnsCode() != 0)) {
                       Logger.error(TAG,"reportFrameRate wns transfer failed! cmdId = "+transArgs.getCommand()
                               +"    bizCode = "+transferResult.getBizCode()
                               +"    wnsCode = "+transferResult.getWnsCode());
                   }
               }
           },"","");

       }
    }

    /**
     * Sends whatever is batched, whatever its size. The batch is cleared when the request is made,
     * whatever the result, so records from a failed send are not resent.
     */
    public static synchronized void flushDcReport() {
        if (batchRecords == null || batchRecords.size() <= 0) {
            Logger.info(TAG,"flushDcReport() cache is empty.");
            return;
        }

        DcReportReq req = new DcReportReq();
        // Uses the same config key and default as reportFrameRate, so both requests go to the same
        // DC id.
        req.strDcId = ABCWnsConfigParser.getStringConfig("GlobalComm","FrameRateLogDc","dc05217");
        req.vecRecords = (ArrayList) batchRecords.clone();
        batchRecords.clear();

        ABCWnsDataTransfer.sendRequestForJce("abcmouse.extra.dcreport", req, new TransferCallbacks.TransferCallback() {
            @Override
            public void onTransferFinished(TransferData.TransferArgs transArgs, TransferData.TransferResult transferResult) {
            }
        },"","");
    }
}
