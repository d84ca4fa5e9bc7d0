/*
 * Sends one mobile-verification event record per call, with no batching and no shared pool. report
 * gathers its arguments and the current account, app, network and device values into a dcFields
 * map keyed by DC05186_FIELD. It wraps that map in a single-record DcReportReq and sends it
 * through ABCWnsDataTransfer; the callback only logs the outcome. The method is static
 * synchronized, so concurrent calls build their requests one at a time.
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

public class DcReportMobileVerify {
    private static final String TAG = "DcReportMobileVerify";

    /**
     * Keys of the dcFields map; the req_id constant maps to the key "request_id".
     */
    interface DC05186_FIELD {
        String action = "action";
        String action_status = "action_status";
        String mobile_type = "mobile_type";
        String channel = "channel";
        String v_type = "v_type";
        String data_type = "data_type";

        String network_type = "network_type";
        String user_ip = "user_ip";
        String model = "model";
        String environment = "environment";
        String os = "os";
        String device_id = "device_id";

        String req_id = "request_id";
        String time_cost = "time_cost";
        String ret_code = "ret_code";

        String master_id = "master_id";
        String member_id = "member_id";
        String qua = "qua";
    }

    public static synchronized void report(String action,String reqId, String timeCost, String actionStatus, String retCodeStr
    , String phoneType,String channel,String vType,String dataType) {
        // Every argument is logged before any check, with nulls printed as "null".
        Logger.info(TAG,"report action: "+action+" reqId: "+reqId+" timeCost: "+timeCost+" actionStatus: "+actionStatus+" retCode: "+retCodeStr
                +" phoneType: "+phoneType+" channel: "+channel+" vType: "+vType+" dataType: "+dataType);
        DcReportReq req = new DcReportReq();
        // The DC id is read from WNS config on every call, with "dc05186" passed as the default.
        req.strDcId = ABCWnsConfigParser.getStringConfig("GlobalComm","MobileVerify","dc05186");
        DcReportRecord record = new DcReportRecord();

        Map<String, String> dcFields = new HashMap<>();

        // Each optional argument is added only when non-empty; TextUtils.isEmpty treats an empty
        // string and null alike.
        if (!TextUtils.isEmpty(action)) {
            dcFields.put(DC05186_FIELD.action, action);
        }

        if (!TextUtils.isEmpty(actionStatus)) {
            dcFields.put(DC05186_FIELD.action_status, actionStatus);
        }

        if (!TextUtils.isEmpty(phoneType)) {
            dcFields.put(DC05186_FIELD.mobile_type, phoneType);
        }

        if (!TextUtils.isEmpty(channel)) {
            dcFields.put(DC05186_FIELD.channel, channel);
        }

        if (!TextUtils.isEmpty(vType)) {
            dcFields.put(DC05186_FIELD.v_type, vType);
        }

        if (!TextUtils.isEmpty(dataType)) {
            dcFields.put(DC05186_FIELD.data_type, dataType);
        }



        if (!TextUtils.isEmpty(Account.masterId)) {
            dcFields.put(DC05186_FIELD.master_id, Account.masterId);
        }

        if (!TextUtils.isEmpty(Account.memberId)) {
            dcFields.put(DC05186_FIELD.member_id, Account.memberId);
        }

        // getQUA is called twice, once for the check and once for the value.
        if(!TextUtils.isEmpty(AppConfig.getQUA())) {
            dcFields.put(DC05186_FIELD.qua, AppConfig.getQUA());
        }

        // Always present: the network type from NetworkUtils when a global context exists,
        // otherwise the literal 5, turned into a string by the concatenation.
        dcFields.put(DC05186_FIELD.network_type,""+((GlobalContext.getContext() != null)
                ? NetworkUtils.getNetWorkType(GlobalContext.getContext())
                :5));

        String ip = NetworkUtils.getIPAddress(true);
        if (!TextUtils.isEmpty(ip)) {
            dcFields.put(DC05186_FIELD.user_ip, ip);
        }

        String deviceModel = DeviceUtils.getDeviceModel();
        if (!TextUtils.isEmpty(deviceModel)) {
            dcFields.put(DC05186_FIELD.model,deviceModel);
        }

        // The os value is fixed here rather than taken from a caller.
        dcFields.put(DC05186_FIELD.os,"Android");

        String deviceId = getDeviceId();
        if (!TextUtils.isEmpty(deviceId)) {
            dcFields.put(DC05186_FIELD.device_id, deviceId);
        }

        // request_id is put even when reqId is null or empty, unlike the fields around it.
        dcFields.put(DC05186_FIELD.req_id,reqId);
        if (!TextUtils.isEmpty(timeCost)) {
            dcFields.put(DC05186_FIELD.time_cost,timeCost);
        }
        if (!TextUtils.isEmpty(retCodeStr)) {
            dcFields.put(DC05186_FIELD.ret_code,retCodeStr);
        }


        // environment is also always put, from WnsSetting.getEnv().
        dcFields.put(DC05186_FIELD.environment,WnsSetting.getEnv());

        record.dcFields = dcFields;

        ArrayList<DcReportRecord> records = new ArrayList<>();
        records.add(record);
        req.vecRecords = records;


        // Sent once per call; a failed transfer is logged and not retried, so the record is lost.
        ABCWnsDataTransfer.sendRequestForJce("abcmouse.extra.dcreport", req, new TransferCallbacks.TransferCallback() {
            @Override
            public void onTransferFinished(TransferData.TransferArgs transArgs, TransferData.TransferResult transferResult) {

                // A null result is logged at info level and ends the callback before any code is
                // read.
                if (transferResult == null) {
                    Logger.info(TAG, "transferResult is null");
                    return;
                }

                if (transferResult.getBizCode() == 0
                        && transferResult.getWnsCode() == 0) {
                    Logger.info(TAG, "report success");
                } else {
                    Logger.error(TAG,"report wns transfer failed! cmdId = "+transArgs.getCommand()
                            +"    bizCode = "+transferResult.getBizCode()
                            +"    wnsCode = "+transferResult.getWnsCode());
                }
            }
        },"","");
    }

    /**
     * Returns the IMEI from DeviceUtils; an empty result drops the device_id field.
     */
    private static String getDeviceId() {
        return DeviceUtils.getDeviceIMEI();
    }
}
