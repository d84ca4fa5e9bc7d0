/*
 * Builds report records from account, device and network values plus the caller's event fields,
 * and sends them over WNS with the command abcmouse.extra.dcreport to the DC id named by the
 * UserDebugLogDc config. report() either sends one record at once or adds it to the static
 * batchRecords pool, and sends the whole pool as one request once it reaches BATCH_COUNT.
 * flushDcReport() sends whatever is left in the pool. Both are static synchronized, so they hold
 * the class lock while touching the pool. reportTest() only gathers the common values and logs
 * them.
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
import com.tencent.abcmouse.util.PreferencesUtils;
import com.tencent.abcmouse.websocket.TransferData.TransferArgs;
import com.tencent.abcmouse.websocket.TransferData.TransferResult;
import com.tencent.abcmouse.websocket.TransferCallbacks.TransferCallback;
import com.tencent.abcmouse.wns.ABCWnsConfigParser;
import com.tencent.abcmouse.wns.ABCWnsDataTransfer;
import com.tencent.abcmouse.wns.WnsInfo;
import com.tencent.base.os.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DcReport {
    private static final String TAG = "DcReport";
    /**
     * The pool size that triggers a send. It starts at 10 and is overwritten from reportNum at the
     * start of every report() call.
     */
    private static int BATCH_COUNT = 10;
    /**
     * Read once when the class is initialized, with "10" as the default. The field is never
     * reassigned, so every call parses this same string.
     */
    private static String reportNum = ABCWnsConfigParser.getStringConfig("GlobalComm", "DcReportPoolNum", "10");

    /**
     * Shared by report() and flushDcReport(). A full batch is handed to the request as a copy.
     */
    private static ArrayList batchRecords = new ArrayList();

    private static String sImei = "";

    /*通用参数字段申明*/
    interface DC02741FIELD {
        String USER_TIME = "user_time";
        String ANONYMOUS_ID = "anonymous_id";
        String MASTER_ID = "master_id";
        String MEMBER_ID = "member_id";
        String QQ = "qq";
        String DEVICE_ID = "device_id";
        String OPENID = "openid";
        String QUA = "qua";
        String USER_NET = "user_net";

        String DEVICE_INFO = "device_info";
        String SERVICECMD = "servicecmd";
        String URL = "url";
        String USER_IP = "user_ip";
        String ACTIVITY_ID = "activity_id";
        String SESSION_ID = "session_id";
        String EVENT_NAME = "event_name";

        String TIMECOST = "timecost";
        String RETCODE = "retcode";
        String FRAME_DETAIL = "frame_detail";
        String BUSI_DETAIL = "busi_detail";
        String MODULE_NAME = "module_name";

        String COMMID = "commid";
        String UNIONID = "unionid";
        String LOGIN_TYPE = "login_type";
    }

    /**
     * Collects the same common values report() uses and writes them in one info log call; nothing
     * is queued or sent. The event fields are fixed: empty strings, zero ids and a timecost of -1.
     */
    public static void reportTest() {
        long userTime = System.currentTimeMillis();
        String anonymous_id = null;
        // Prefers the WNS anonymous id and falls back to the ANONY_ID preference, whose default is
        // an empty string; report() uses the same order.
        if (!TextUtils.isEmpty(WnsInfo.getAnonyId())) {
            anonymous_id = WnsInfo.getAnonyId();
        } else {
            anonymous_id = PreferencesUtils.getString("ANONY_ID", "");
        }
        String masterId = Account.masterId;
        String userId = Account.memberId;
        String qq = "";
        String deviceId = getDeviceId();
        String openid = Account.openId;
        String qua = AppConfig.getQUA();
        String networkType = "";
        if (GlobalContext.getContext() != null) {
            networkType = NetworkUtils.getNetWorkTypeName(GlobalContext.getContext());
        }
        String deviceInfo = getDeviceInfo();
        String servicecmd = "";
        String url = "";
        String userIp = NetworkUtils.getIPAddress(true);
        int activity_id = 0;
        long session_id = 0;
        String event_name = "";
        long cost_time = -1;
        int retcode = 0;
        String frame_detail = "";
        String busi_detail = "";
        String module_name = "";
        String commid = "";
        String unionid = "";
        String login_type = "";

        StringBuilder tmp = new StringBuilder();
        tmp.append("userTime=").append(userTime);
        tmp.append(" anonymousId=").append(anonymous_id);
        tmp.append(" masterId=").append(masterId);
        tmp.append(" memberId=").append(userId);
        tmp.append(" qq=").append(qq);
        tmp.append("\n deviceId=").append(deviceId);
        tmp.append(" openid=").append(openid);
        tmp.append(" qua=").append(qua);
        tmp.append(" userNet=").append(networkType);
        tmp.append("\n deviceInfo=").append(deviceInfo);
        tmp.append("\n servicecmd=").append(servicecmd);
        tmp.append(" url=").append(url);
        tmp.append(" userIp=").append(userIp);
        tmp.append(" activityId=").append(activity_id);
        tmp.append(" sessionId=").append(session_id);
        tmp.append(" eventName=").append(event_name);
        tmp.append("\n timecost=").append(cost_time);
        tmp.append(" retcode=").append(retcode);
        tmp.append(" frameDetail=").append(frame_detail);
        tmp.append(" busiDetail=").append(busi_detail);
        tmp.append(" moduleName=").append(module_name);
        tmp.append(" commid=").append(commid);
        tmp.append(" unionid=").append(unionid);
        tmp.append(" login_type=").append(login_type);

        Logger.info(TAG, tmp.toString());

    }

    /**
     * @param batch        true批上报，false直接上报
     * @param service_cmd  servicecmd 字段
     * @param url          url 字段
     * @param activity_id  activity_id 字段
     * @param session_id   session_id 字段
     * @param event_name   event_name 字段
     * @param time_cost    timecost 字段
     * @param ret_code     retcode 字段
     * @param frame_detail frame_detail 字段
     * @param busi_detail  busi_detail 字段
     * @param module_name  module_name 字段
     */
    public static synchronized void report(boolean batch, String service_cmd, String url,
                                           String activity_id, String session_id, String event_name,
                                           String time_cost, String ret_code, String frame_detail,
                                           String busi_detail, String module_name) {

        // Re-parsed on every call. If reportNum is not a number, for example "ten", the exception
        // is logged and BATCH_COUNT keeps its previous value, which is 10 if no parse has ever
        // succeeded.
        try {
            BATCH_COUNT = Integer.parseInt(reportNum);
        } catch (Exception e) {
            Logger.info(TAG, e + "");
        }

        // Becomes true in direct mode, or in batch mode once the pool fills.
        boolean isSendNow = false;//默认非立即上报

        /*dc文档初始化*/
        DcReportReq reportReq = new DcReportReq();
        // Looked up on each call with dc03128 as the default, unlike reportNum, which is read only
        // once.
        String dcid = ABCWnsConfigParser.getStringConfig("GlobalComm",
                "UserDebugLogDc", "dc03128");
        reportReq.strDcId = dcid;

        /*dc字段定义*/
        Map<String, String> dcFields = new HashMap<String, String>();
        // user_time is always present, as milliseconds since the epoch in decimal. Every other
        // field below is added only when its value is non-empty, so a missing value leaves its key
        // out instead of storing an empty string.
        dcFields.put(DC02741FIELD.USER_TIME, System.currentTimeMillis() + "");
        String anonymous_id;
        if (!TextUtils.isEmpty(WnsInfo.getAnonyId())) {
            anonymous_id = WnsInfo.getAnonyId();
        } else {
            anonymous_id = PreferencesUtils.getString("ANONY_ID", "");
        }

        if (!TextUtils.isEmpty(anonymous_id)) {
            dcFields.put(DC02741FIELD.ANONYMOUS_ID, anonymous_id);
        }
        if (!TextUtils.isEmpty(Account.masterId)) {
            dcFields.put(DC02741FIELD.MASTER_ID, Account.masterId);
        }
        if (!TextUtils.isEmpty(Account.memberId)) {
            dcFields.put(DC02741FIELD.MEMBER_ID, Account.memberId);
        }
        if (!TextUtils.isEmpty(Account.qq)) {
            dcFields.put(DC02741FIELD.QQ, Account.qq);
        }
        if (!TextUtils.isEmpty(getDeviceId())) {
            dcFields.put(DC02741FIELD.DEVICE_ID, getDeviceId());
        }
        if (!TextUtils.isEmpty(Account.openId)) {
            dcFields.put(DC02741FIELD.OPENID, Account.openId);
        }
        if (!TextUtils.isEmpty(AppConfig.getQUA())) {
            dcFields.put(DC02741FIELD.QUA, AppConfig.getQUA());
        }
        // Stays empty when there is no context, so user_net is then left out.
        String networkType = "";
        if (GlobalContext.getContext() != null) {
            networkType = NetworkUtils.getNetWorkTypeName(GlobalContext.getContext());
        }
        if (!TextUtils.isEmpty(networkType)) {
            dcFields.put(DC02741FIELD.USER_NET, networkType);
        }
        String deviceInfo = getDeviceInfo();
        if (!TextUtils.isEmpty(deviceInfo)) {
            dcFields.put(DC02741FIELD.DEVICE_INFO, deviceInfo);
        }
        if (!TextUtils.isEmpty(service_cmd)) {
            dcFields.put(DC02741FIELD.SERVICECMD, service_cmd);
        }
        if (!TextUtils.isEmpty(url)) {
            dcFields.put(DC02741FIELD.URL, url);
        }

        String userip = NetworkUtils.getIPAddress(true);
        if (!TextUtils.isEmpty(userip)) {
            dcFields.put(DC02741FIELD.USER_IP, userip);
        }
        if (!TextUtils.isEmpty(activity_id)) {
            dcFields.put(DC02741FIELD.ACTIVITY_ID, activity_id);
        }
        if (!TextUtils.isEmpty(session_id)) {
            dcFields.put(DC02741FIELD.SESSION_ID, session_id);
        }
        if (!TextUtils.isEmpty(event_name)) {
            dcFields.put(DC02741FIELD.EVENT_NAME, event_name);
        }
        if (!TextUtils.isEmpty(time_cost)) {
            dcFields.put(DC02741FIELD.TIMECOST, time_cost);
        }
        if (!TextUtils.isEmpty(ret_code)) {
            dcFields.put(DC02741FIELD.RETCODE, ret_code);
        }
        if (!TextUtils.isEmpty(frame_detail)) {
            dcFields.put(DC02741FIELD.FRAME_DETAIL, frame_detail);
        }
        if (!TextUtils.isEmpty(busi_detail)) {
            dcFields.put(DC02741FIELD.BUSI_DETAIL, busi_detail);
        }
        if (!TextUtils.isEmpty(module_name)) {
            dcFields.put(DC02741FIELD.MODULE_NAME, module_name);
        }
        if (!TextUtils.isEmpty(Account.commid)) {
            dcFields.put(DC02741FIELD.COMMID, Account.commid);
        }
        if (!TextUtils.isEmpty(Account.unionid)) {
            dcFields.put(DC02741FIELD.UNIONID, Account.unionid);
        }
        if (!TextUtils.isEmpty(Account.loginType)) {
            dcFields.put(DC02741FIELD.LOGIN_TYPE, Account.loginType);
        }

        DcReportRecord reportRecord = new DcReportRecord();
        reportRecord.dcFields = dcFields;
        // Batch mode adds to the shared pool. Direct mode leaves the pool untouched and sends a
        // one-record list.
        if (batch) {
            if (batchRecords == null) {
                batchRecords = new ArrayList();
            }
            // If BATCH_COUNT drops below the current size, for example 7 queued and a new value
            // of 5, those 7 are cleared unsent.
            if (batchRecords.size() >= BATCH_COUNT) {
                batchRecords.clear();
            }
            batchRecords.add(reportRecord);
            // With BATCH_COUNT 10, nine records wait in the pool; the tenth brings the size to 10
            // and all ten go out in one request. A BATCH_COUNT of 0 or below makes this true on
            // every call, so each record is sent alone.
            if (batchRecords.size() >= BATCH_COUNT) {
                isSendNow = true;
                // The request takes a copy and the pool is emptied, so no flush sends it again.
                reportReq.vecRecords = (ArrayList) batchRecords.clone();
                batchRecords.clear();
            }
        } else {
            isSendNow = true;
            ArrayList records = new ArrayList();
            records.add(reportRecord);
            reportReq.vecRecords = records;
        }

        // Nothing is sent while the pool is below BATCH_COUNT; those records wait for a later
        // report() or flushDcReport().
        if (isSendNow) {
            ABCWnsDataTransfer.sendRequestForJce("abcmouse.extra.dcreport", reportReq,
                    new TransferCallback() {
                        @Override
                        public void onTransferFinished(TransferArgs transferArgs, TransferResult transferResult) {

                            // Only failures are logged, that is, when either the business code or
                            // the WNS code is non-zero. A null result is ignored, and no outcome
                            // puts records back into the pool.
                            if (transferResult != null) {
                                if (transferResult.getBizCode() != 0 || transferResult.getWnsCode() != 0) {
                                    Logger.error(TAG, "wns transfer failed! cmdId = " + transferArgs.getCommand()
                                            + "    bizCode = " + transferResult.getBizCode()
                                            + "    wnsCode = " + transferResult.getWnsCode());
                                }
                            }
                        }
                    }, "", "");
        }
    }

    /**
     * Sends whatever is queued, even when it is fewer than BATCH_COUNT. The records sent leave the
     * list when the request is made, whatever the result, and nothing is retried.
     */
    public static synchronized void flushDcReport() {
        // A null or empty pool sends nothing and only writes a log line.
        if (batchRecords != null && batchRecords.size() > 0) {
            DcReportReq reportReq = new DcReportReq();
            // Same config key and default as report(), so flushed records reach the same DC id as
            // batched ones.
            String dcid = ABCWnsConfigParser.getStringConfig("GlobalComm",
                    "UserDebugLogDc", "dc03128");
            reportReq.strDcId = dcid;
            // The copy is needed because the request must keep its own list: clear() below empties
            // the pool without emptying the records being sent.
            final ArrayList sent = (ArrayList) batchRecords.clone();
            batchRecords.clear();
            reportReq.vecRecords = sent;
            ABCWnsDataTransfer.sendRequestForJce("abcmouse.extra.dcreport", reportReq,
                    new TransferCallback() {
                        @Override
                        public void onTransferFinished(TransferArgs transferArgs, TransferResult transferResult) {
                            // The records already left the pool when the request was built.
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

    // 获取设备的信息
    private static String getDeviceInfo() {
        return Device.getInfo();
    }
}
