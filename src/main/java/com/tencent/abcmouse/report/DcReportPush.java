/*
 * Reports push events, tagging each with whether its push id was last marked online.
 * updatePushState records an online flag per push id in sPushState. reportPush reads that flag and
 * drops the entry when actiontype is "3". It then builds a record and either sends it alone or
 * adds it to the static batchRecords pool, sending once the pool reaches BATCH_COUNT.
 */
package com.tencent.abcmouse.report;

import NS_ABCMOUSE_PROTOCOL.DcReportRecord;
import NS_ABCMOUSE_PROTOCOL.DcReportReq;

import android.text.TextUtils;

import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.util.AppUtils;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.websocket.TransferCallbacks;
import com.tencent.abcmouse.websocket.TransferData;
import com.tencent.abcmouse.wns.ABCWnsConfigParser;
import com.tencent.abcmouse.wns.ABCWnsDataTransfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DcReportPush {
    private static final String TAG = "DcReportPush";

    /**
     * Starts at 10 and is reassigned from reportNum on each reportPush call; a parse failure keeps
     * the previous value.
     */
    private static int BATCH_COUNT = 10;
    /**
     * Read once at class initialization.
     */
    private static String reportNum = ABCWnsConfigParser.getStringConfig("GlobalComm","DcReportPoolNum","10");
    private static ArrayList batchRecords = new ArrayList();

    interface DC03679_FIELD {
        String push_id = "push_id";
        String push_source = "push_source";
        String master_id = "master_id";
        String member_id = "member_id";
        String actiontype = "actiontype";
        String qua = "qua";
        String phone_num = "phone_num";
        String reserves1 = "reserves1";
    }

    /**
     * Maps push id to online flag; every access locks on the map itself.
     */
    private static HashMap<String, Boolean> sPushState = new HashMap<>();

    /**
     * Locks only the map, not the class, so it can run while another thread is inside reportPush
     * but outside its map block. A repeated id overwrites its earlier flag.
     */
    public static void updatePushState(String pushId, boolean isOnline) {
        synchronized (sPushState) {
            sPushState.put(pushId, isOnline);
        }
    }

    /**
     * The class lock is taken first and the map lock inside it. updatePushState takes only the map
     * lock, so the two cannot deadlock.
     */
    public static synchronized void reportPush(boolean isBatch, String pushId, String actiontype) {
        boolean pushOnline = false;
        synchronized (sPushState) {
            // An id with no entry (never updated, or removed by actiontype "3") counts as offline.
            pushOnline = Boolean.TRUE.equals(sPushState.get(pushId));
            // After actiontype "3" the id has no entry, so a later report for it gets reserves1
            // "0" until updatePushState is called again.
            if ("3".equals(actiontype)) {
                sPushState.remove(pushId);
            }
        }
        try {
            BATCH_COUNT = Integer.parseInt(reportNum);
        } catch (Exception e) {
            Logger.info(TAG, "" + e);
        }

        DcReportReq req = new DcReportReq();
        req.strDcId = ABCWnsConfigParser.getStringConfig("GlobalComm","DcReportPush","dc03679");

        DcReportRecord record = new DcReportRecord();
        Map<String, String> dcFields = new HashMap<>();
        // push_id, actiontype and phone_num are put without an empty check, so null values go into
        // the map as they are.
        dcFields.put(DC03679_FIELD.push_id, pushId);
        dcFields.put(DC03679_FIELD.push_source, "APP");
        if (!TextUtils.isEmpty(Account.masterId)) {
            dcFields.put(DC03679_FIELD.master_id, Account.masterId);
        }
        if(!TextUtils.isEmpty(Account.memberId)) {
            dcFields.put(DC03679_FIELD.member_id, Account.memberId);
        }
        dcFields.put(DC03679_FIELD.actiontype,actiontype);
        dcFields.put(DC03679_FIELD.phone_num,Account.phone);
        // qua here is chosen by the tablet check, "andpad" or "android", rather than taken from
        // AppConfig.
        dcFields.put(DC03679_FIELD.qua,AppUtils.isTabletDevice(GlobalContext.getContext())?"andpad" : "android");
        // The online flag becomes "1" or "0".
        dcFields.put(DC03679_FIELD.reserves1, (pushOnline?1:0) + "");

        Logger.info(TAG,"reportPush nativie pushId = "+ pushId +" actiontype = "+actiontype +" pushOnline = "+pushOnline);
        record.dcFields = dcFields;

        boolean shouldSend = false;
        if (isBatch) {
            if (batchRecords == null) {
                batchRecords = new ArrayList();
            }

            // a full batch is dropped before adding; the batch is sent once it fills up
            if (batchRecords.size() >= BATCH_COUNT) {
                batchRecords.clear();
            }

            batchRecords.add(record);

            // Example with BATCH_COUNT 10: the tenth batched call sends all ten records.
            if (batchRecords.size() >= BATCH_COUNT) {
                req.vecRecords = batchRecords;
                shouldSend = true;
            }
        } else {
            // A non-batched call sends a one-record request and leaves the pool as it is.
            ArrayList<DcReportRecord> records = new ArrayList<>();
            records.add(record);
            req.vecRecords = records;
            shouldSend = true;
        }

        if (shouldSend) {
            // Failures with a non-null result are logged; nothing is retried.
            ABCWnsDataTransfer.sendRequestForJce("abcmouse.extra.dcreport", req, new TransferCallbacks.TransferCallback() {
                @Override
                public void onTransferFinished(TransferData.TransferArgs transArgs, TransferData.TransferResult transferResult) {
                    if (transferResult != null && (transferResult.getBizCode() != 0
                            || transferResult.getWnsCode() != 0)) {
                        Logger.error(TAG,"reportPush wns transfer failed! cmdId = "+transArgs.getCommand()
                                +"    bizCode = "+transferResult.getBizCode()
                                +"    wnsCode = "+transferResult.getWnsCode());
                    }
                }
            },"","");
        }
    }
}
