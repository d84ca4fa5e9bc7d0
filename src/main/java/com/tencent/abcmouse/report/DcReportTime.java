/*
 * Builds data-center report records for scene loading, scene jumps and webview loading, and sends
 * them through ABCWnsDataTransfer under the command "abcmouse.extra.dcreport". Each report method
 * fills a string field map from its arguments plus shared state such as Account fields, device and
 * network helpers and the app version, wraps it in a DcReportRecord, and either sends it at once
 * or holds it in a static buffer. Loading records may be batched in batchLoadingRecords, which is
 * sent when BATCH_COUNT records gather or when flushDcLoadingReport is called. Jump records always
 * gather in batchJumpingRecords. reportLoading, reportJumping, reportLoadingWebview and
 * flushDcLoadingReport are synchronized on the class, and the flush callback takes the same lock
 * before it touches the buffer.
 */
package com.tencent.abcmouse.report;

import NS_ABCMOUSE_PROTOCOL.DcReportRecord;
import NS_ABCMOUSE_PROTOCOL.DcReportReq;

import android.text.TextUtils;

import com.tencent.abcmouse.AppConfig;
import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.report.mta.MTAReportUtil;
import com.tencent.abcmouse.util.AppUtils;
import com.tencent.abcmouse.util.DeviceUtils;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.util.NetworkUtils;
import com.tencent.abcmouse.web.NativeBrowser;
import com.tencent.abcmouse.websocket.TransferCallbacks;
import com.tencent.abcmouse.websocket.TransferData;
import com.tencent.abcmouse.wns.ABCWnsConfigParser;
import com.tencent.abcmouse.wns.ABCWnsDataTransfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DcReportTime {
    private static final String TAG = "DcReportTime";
    /**
     * Records per batch. reportLoading and reportJumping reset it from reportNum at their start,
     * and it keeps its last value (10 at first) when reportNum does not parse as an int.
     */
    private static int BATCH_COUNT = 10;
    /**
     * Read once, when the class loads, from the GlobalComm config key DcReportPoolNum with "10" as
     * the default; nothing in this class reads the key again.
     */
    private static String reportNum = ABCWnsConfigParser.getStringConfig("GlobalComm", "DcReportPoolNum", "10");
    private static ArrayList batchRecords = new ArrayList();
    private static ArrayList batchLoadingRecords = new ArrayList();
    private static ArrayList batchJumpingRecords = new ArrayList();

    /**
     * Builds one loading record from the arguments plus account, network and device data and
     * passes the timing to MTA. It then either sends the record alone (isBatch false) or buffers
     * it until BATCH_COUNT records are ready.
     */
    public synchronized static void reportLoading(boolean isBatch, boolean reportMta, String realOs, String cost,
                                                  String moduleType, String resourceType, String activityType) {
        try {
            // A non-numeric reportNum such as "ten" throws NumberFormatException, which is only
            // logged, so the previous BATCH_COUNT stays.
            BATCH_COUNT = Integer.parseInt(reportNum);
        } catch (Exception e) {
            Logger.info(TAG, "" + e);
        }
        DcReportReq dcReport = new DcReportReq();
        // The DC id comes from config key SceneLoadingDc, falling back to "dc03534".
        // flushDcLoadingReport reads the same key, so batched and flushed records go to one DC.
        dcReport.strDcId = ABCWnsConfigParser.getStringConfig("GlobalComm", "SceneLoadingDc", "dc03534");

        Map paramMap = new HashMap();
        if (!TextUtils.isEmpty(Account.masterId)) {
            paramMap.put(DC03534FIELD.MASTER_ID, Account.masterId);
        }
        if (!TextUtils.isEmpty(Account.loginType)) {
            // Maps the login type, ignoring case, to a code: qq 1, wechat 2, old 3, phone 4, email
            // 5, visitor 6. Any other value leaves login_type out of the map.
            if (Account.loginType.equalsIgnoreCase("qq")) {
                paramMap.put(DC03534FIELD.LOGIN_TYPE, "1");
            } else if (Account.loginType.equalsIgnoreCase("wechat")) {
                paramMap.put(DC03534FIELD.LOGIN_TYPE, "2");
            } else if (Account.loginType.equalsIgnoreCase("old")) {
                paramMap.put(DC03534FIELD.LOGIN_TYPE, "3");
            } else if (Account.loginType.equalsIgnoreCase("phone")) {
                paramMap.put(DC03534FIELD.LOGIN_TYPE, "4");
            } else if (Account.loginType.equalsIgnoreCase("email")) {
                paramMap.put(DC03534FIELD.LOGIN_TYPE, "5");
            } else if (Account.loginType.equalsIgnoreCase("visitor")) {
                paramMap.put(DC03534FIELD.LOGIN_TYPE, "6");
            }
        }
        if (!TextUtils.isEmpty(Account.memberId)) {
            paramMap.put(DC03534FIELD.MEMBER_ID, Account.memberId);
        }
        if (!TextUtils.isEmpty(Account.qq)) {
            paramMap.put(DC03534FIELD.QQ_WX, Account.qq);
        }
        // The QQ number and the openId both go to qq_wx. When both are set, openId is written last
        // and wins.
        if (!TextUtils.isEmpty(Account.openId)) {
            paramMap.put(DC03534FIELD.QQ_WX, Account.openId);
        }
        // network_type is always present: the helper's value when a context exists, otherwise the
        // literal 5.
        paramMap.put(DC03534FIELD.NETWORK_TYPE,
                "" + (GlobalContext.getContext() != null
                        ? NetworkUtils.getNetWorkType(GlobalContext.getContext())
                        : 5));
        String ip = NetworkUtils.getIPAddress(true);
        if (!TextUtils.isEmpty(ip)) {
            paramMap.put(DC03534FIELD.GATEWAY_IP, ip);
        }
        String model = DeviceUtils.getDeviceModel();
        if (!TextUtils.isEmpty(model)) {
            paramMap.put(DC03534FIELD.MOBILE_TYPE, model);
        }
        if (GlobalContext.getContext() != null) {
            // Resolution is width*height, so a 1080 by 1920 screen gives "1080*1920". It is left
            // out when there is no context.
            paramMap.put(DC03534FIELD.RESOLUTION, DeviceUtils.getDeviceWidth(GlobalContext.getContext()) + "*"
                    + DeviceUtils.getDeviceHeight(GlobalContext.getContext()));
        }
        // On a tablet the caller's realOs is replaced by "andPad", so the os field depends on the
        // device and not only on the argument.
        if (GlobalContext.getContext() != null && AppUtils.isTabletDevice(GlobalContext.getContext())) {
            realOs = "andPad";
        }
        if (!TextUtils.isEmpty(realOs)) {
            paramMap.put(DC03534FIELD.OS, realOs);
        }
        // device_id comes from the IMEI helper, which is called once for the test and once for the
        // value; it is left out when empty.
        if (!TextUtils.isEmpty(getDeviceId())) {
            paramMap.put(DC03534FIELD.DEVICE_ID, getDeviceId());
        }
        if (!TextUtils.isEmpty(cost)) {
            paramMap.put(DC03534FIELD.LOADINGCOST, cost);
        }
        if (!TextUtils.isEmpty(moduleType)) {
            paramMap.put(DC03534FIELD.MODULE_TYPE, moduleType);
        }
        if (!TextUtils.isEmpty(resourceType)) {
            paramMap.put(DC03534FIELD.RESOURCE_TYPE, resourceType);
        }
        if (!TextUtils.isEmpty(activityType)) {
            paramMap.put(DC03534FIELD.ACTIVITY_TYPE, activityType);
        }
        DcReportRecord reportRecord = new DcReportRecord();
        reportRecord.dcFields = paramMap;
        // The MTA report is made on every call, batched or not, before the DC record is buffered
        // or sent. reportMta is handed through to MTAReportUtil.
        MTAReportUtil.getInstance(GlobalContext.getContext()).mtaLoadingReport(reportMta, moduleType, resourceType,
                activityType, cost);
        // 先灌入臨時緩存

        boolean reportNow = false;
        if (isBatch) {
            if (batchLoadingRecords == null) {
                batchLoadingRecords = new ArrayList();
            }
            // A buffer already at or above BATCH_COUNT is emptied before the add. With reportNum
            // "0", BATCH_COUNT is 0: the buffer is cleared, the record is added, and 1 >= 0 sends
            // it at once.
            if (batchLoadingRecords.size() >= BATCH_COUNT) {
                batchLoadingRecords.clear();
            }
            batchLoadingRecords.add(reportRecord);
            // With BATCH_COUNT 10, the tenth buffered record triggers a send of all ten.
            if (batchLoadingRecords.size() >= BATCH_COUNT) {
                reportNow = true;
                // The request takes a copy and the buffer is emptied, so no flush sends it again.
                dcReport.vecRecords = (ArrayList) batchLoadingRecords.clone();
                batchLoadingRecords.clear();
            }
        } else {
            reportNow = true;
            ArrayList vecRecord = new ArrayList();
            vecRecord.add(reportRecord);
            dcReport.vecRecords = vecRecord;
        }

        if (reportNow) {
            ABCWnsDataTransfer.sendRequestForJce("abcmouse.extra.dcreport", dcReport,
                    new TransferCallbacks.TransferCallback() {

                @Override
                public void onTransferFinished(TransferData.TransferArgs args, TransferData.TransferResult result) {
                    // A failure is logged only for a non-null result with a nonzero biz or WNS
                    // code. A null result passes silently, and nothing is retried.
                    if (result != null && (result.getBizCode() != 0 || result.getWnsCode() != 0)) {
                        Logger.error(TAG, "LoadingReport wns transfer failed! cmdId = " + args.getCommand()
                                + "    bizCode = " + result.getBizCode() + "    wnsCode = " + result.getWnsCode());
                    }
                }

            }, "", "");
        }
    }

    /**
     * Jump records are always buffered, and the request goes out only when the buffer reaches
     * BATCH_COUNT. No method in this class sends a partial jump buffer.
     */
    public synchronized static void reportJumping(String cost,String sourceScene,String destinationScene,String platform) {
        try {
            BATCH_COUNT = Integer.parseInt(reportNum);
        } catch (Exception e) {
            Logger.info(TAG, "" + e);
        }
        DcReportReq dcReport = new DcReportReq();
        // The DC id comes from config key SceneJumpingDc, falling back to "dc03814".
        dcReport.strDcId = ABCWnsConfigParser.getStringConfig("GlobalComm", "SceneJumpingDc", "dc03814");

        Map<String,String> paramMap = new HashMap<String,String>();
        if (!TextUtils.isEmpty(Account.masterId)) {
            paramMap.put(DC03814FIELD.MASTER_ID, Account.masterId);
        }
        if (!TextUtils.isEmpty(sourceScene)) {
            paramMap.put(DC03814FIELD.SOURCE_SCENE, sourceScene);
        }
        if (!TextUtils.isEmpty(destinationScene)) {
            paramMap.put(DC03814FIELD.DESTINATION_SCENE,destinationScene );
        }
        if (!TextUtils.isEmpty(cost)) {
            paramMap.put(DC03814FIELD.TIMECOST, cost);
        }
        if (!TextUtils.isEmpty(platform)) {
            paramMap.put(DC03814FIELD.OS, platform);
        }
        String cversion = AppConfig.getVersionName();
        if(!TextUtils.isEmpty(cversion)){
            paramMap.put(DC03814FIELD.VERSION, cversion);
        }
       
        DcReportRecord reportRecord = new DcReportRecord();
        reportRecord.dcFields = paramMap;
        if (batchJumpingRecords == null) {
            batchJumpingRecords = new ArrayList();
        }
        // After a send, the buffer is still full; the next call empties it here, before the new
        // record goes in. This is the only place the jump buffer is emptied.
        if (batchJumpingRecords.size() >= BATCH_COUNT) {
            batchJumpingRecords.clear();
        }
        batchJumpingRecords.add(reportRecord);
        // 先灌入臨時緩存
        boolean reportNow = false;
        if (batchJumpingRecords.size() >= BATCH_COUNT) {
            reportNow = true;
            // The request is given the buffer list itself. Its records stay in the buffer until
            // the next call empties it at the size check above.
            dcReport.vecRecords = batchJumpingRecords;
        }


        if (reportNow) {
            ABCWnsDataTransfer.sendRequestForJce("abcmouse.extra.dcreport", dcReport,
                    new TransferCallbacks.TransferCallback() {

                @Override
                public void onTransferFinished(TransferData.TransferArgs args, TransferData.TransferResult result) {
                    if (result != null && (result.getBizCode() != 0 || result.getWnsCode() != 0)) {
                        Logger.error(TAG, "JumpingReport wns transfer failed! cmdId = " + args.getCommand()
                                + "    bizCode = " + result.getBizCode() + "    wnsCode = " + result.getWnsCode());
                    }
                }

            }, "", "");
        }
    }
    
    /**
     * Sends one webview-loading record at once, with no buffering and no BATCH_COUNT lookup. Empty
     * arguments are left out of the map, and the app version is added when it is known.
     */
    public synchronized static void reportLoadingWebview(String url,String time,String moduleType, String resourceType,
            String activityType,String level, String lesson_seq,
            String activity_title,String os) {
        DcReportReq dcReport = new DcReportReq();
        dcReport.strDcId = ABCWnsConfigParser.getStringConfig("GlobalComm", "WebviewLoadingDc", "dc03820");

        Map<String,String> paramMap = new HashMap<String,String>();
        if (!TextUtils.isEmpty(Account.masterId)) {
            paramMap.put(DC03820FIELD.MASTER_ID, Account.masterId);
        }
        if (!TextUtils.isEmpty(time)) {
            paramMap.put(DC03820FIELD.TIMECOST, time);
        }
        if (!TextUtils.isEmpty(moduleType)) {
            paramMap.put(DC03820FIELD.MODULE_TYPE, moduleType);
        }
        if (!TextUtils.isEmpty(resourceType)) {
            paramMap.put(DC03820FIELD.RESOURCE_TYPE, resourceType);
        }
        if (!TextUtils.isEmpty(activityType)) {
            paramMap.put(DC03820FIELD.ACTIVITY_TYPE, activityType);
        }
        if (!TextUtils.isEmpty(level)) {
            paramMap.put(DC03820FIELD.LEVEL, level);
        }
        if (!TextUtils.isEmpty(lesson_seq)) {
            paramMap.put(DC03820FIELD.LESSON_SEQ, lesson_seq);
        }
        if (!TextUtils.isEmpty(activity_title)) {
            paramMap.put(DC03820FIELD.ACTIVITY_TITLE, activity_title);
        }
        if (!TextUtils.isEmpty(url)) {
            paramMap.put(DC03820FIELD.URL, url);
        }
        if (!TextUtils.isEmpty(os)) {
            paramMap.put(DC03820FIELD.OS, os);
        }
        String cversion = AppConfig.getVersionName();
        if(!TextUtils.isEmpty(cversion)){
            paramMap.put(DC03820FIELD.VERSION, cversion);
        }
       
        DcReportRecord reportRecord = new DcReportRecord();
        reportRecord.dcFields = paramMap;
        ArrayList vecRecord = new ArrayList();
        vecRecord.add(reportRecord);
        dcReport.vecRecords = vecRecord;


       
        ABCWnsDataTransfer.sendRequestForJce("abcmouse.extra.dcreport", dcReport,
                new TransferCallbacks.TransferCallback() {

            @Override
            public void onTransferFinished(TransferData.TransferArgs args, TransferData.TransferResult result) {
                // Every finish is logged at info level. A non-null result with a nonzero code is
                // also logged as an error.
                Logger.info(TAG,"onTransferFinished");
                if (result != null && (result.getBizCode() != 0 || result.getWnsCode() != 0)) {
                    Logger.error(TAG, "WebviewLoadingReport wns transfer failed! cmdId = " + args.getCommand()
                            + "    bizCode = " + result.getBizCode() + "    wnsCode = " + result.getWnsCode());
                }
            }

        }, "", "");
    }
    
    /**
     * Synchronized, like the report methods. Sends the loading buffer even when it holds
     * fewer than BATCH_COUNT records; a null or empty buffer only logs.
     */
    public synchronized static void flushDcLoadingReport(){
        if(batchLoadingRecords != null && batchLoadingRecords.size() > 0){
            DcReportReq dcReport = new DcReportReq();
            dcReport.strDcId = ABCWnsConfigParser.getStringConfig("GlobalComm", "SceneLoadingDc", "dc03534");
            // The copy is both what is sent and what the callback removes. Records that
            // reportLoading adds while the request is in flight are not in it, so they stay
            // buffered.
            final ArrayList sent = (ArrayList) batchLoadingRecords.clone();
            dcReport.vecRecords = sent;
            ABCWnsDataTransfer.sendRequestForJce("abcmouse.extra.dcreport", dcReport,
                    new TransferCallbacks.TransferCallback() {
                @Override
                public void onTransferFinished(TransferData.TransferArgs args, TransferData.TransferResult result) {
                    // Runs on every finish, success or failure, without checking result, so the
                    // sent records leave the buffer either way. The class lock keeps this removal
                    // apart from the synchronized report methods.
                    synchronized (DcReportTime.class) {
                        if (batchLoadingRecords != null) {
                            batchLoadingRecords.removeAll(sent);
                        }
                    }
                }
            }, "", "");
        }else{
            Logger.info(TAG, "flushDcLoadingReport() cache is empty.");
        }
    }

    private static String getDeviceId() {
        return DeviceUtils.getDeviceIMEI();
    }

    /**
     * Field keys for the loading record built by reportLoading.
     */
    interface DC03534FIELD {
        String MASTER_ID = "master_id";
        String LOGIN_TYPE = "login_type";
        String MEMBER_ID = "member_id";
        String QQ_WX = "qq_wx";
        String NETWORK_TYPE = "network_type";
        String GATEWAY_IP = "gateway_ip";
        String MOBILE_TYPE = "mobile_type";
        String OS = "os";
        String DEVICE_ID = "device_id";
        String LOADINGCOST = "loadingcost";
        String MODULE_TYPE = "module_type";
        String RESOURCE_TYPE = "resource_type";
        String ACTIVITY_TYPE = "activity_type";
        String RESOLUTION = "resolution";
    }
    
    /**
     * Field keys for the jump record built by reportJumping.
     */
    interface DC03814FIELD {
        String MASTER_ID = "master_id";
        String SOURCE_SCENE = "source_scene";
        String DESTINATION_SCENE = "destination_scene";
        String TIMECOST = "timecost";
        String OS = "os";
        String VERSION = "version";
    }

    /**
     * Field keys for the webview-loading record built by reportLoadingWebview.
     */
    interface DC03820FIELD {
        String MASTER_ID = "master_id";
        String TIMECOST = "timecost";
        String MODULE_TYPE = "module_type";
        String RESOURCE_TYPE = "resource_type";
        String ACTIVITY_TYPE = "activity_type";
        String LEVEL = "level";
        String LESSON_SEQ = "lesson_seq";
        String ACTIVITY_TITLE = "activity_title";
        String URL = "url";
        String OS = "os";
        String VERSION = "version";
    }

    /**
     * Not synchronized itself: it computes the elapsed time and then calls the synchronized
     * reportLoadingWebview.
     */
    public static void endLoadingWebview(String url,String moduleType, String resourceType,
            String activityType,String level, String lesson_seq,
            String activity_title,String os){
        // The elapsed time is the current millisecond clock minus NativeBrowser.TIME. With TIME
        // 1000 and a clock of 3500, the reported time is "2500".
        String time = String.valueOf((System.currentTimeMillis()-NativeBrowser.TIME));
        reportLoadingWebview(url,time,moduleType, resourceType,
                 activityType, level,lesson_seq,
                 activity_title, os);
    }
}
