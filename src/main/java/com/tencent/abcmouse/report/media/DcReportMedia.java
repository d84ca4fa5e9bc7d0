/*
 * Buffers media playback events as key/value records and sends them to a reporting backend in
 * batches. reportMedia builds one DcReportRecord from three sources: the caller's arguments, the
 * shared account, device and network state, and the MediaBean's counters. It then appends the
 * record to the static batchRecords list. When that list grows past BATCH_COUNT, or the caller
 * forces it, the whole pending batch goes to ABCReport and is sent as a DcReportReq through
 * ABCWnsDataTransfer. The method is static synchronized, so every caller in the process shares one
 * batch and appends and flushes never interleave.
 */
package com.tencent.abcmouse.report.media;

import NS_ABCMOUSE_PROTOCOL.DcReportRecord;
import NS_ABCMOUSE_PROTOCOL.DcReportReq;

import android.text.TextUtils;

import com.tencent.abcmouse.AppConfig;
import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.report.ABCReport;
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

public class DcReportMedia {
private static final String TAG = "DcReportMedia";
    /**
     * These event names are the values written into the event_name field, and MediaReport passes
     * them as commandName.
     */
    public static final String ON_INIT = "onInit";
    public static final String ON_PREPARE_ASYNC = "onPrepareAsync";
    public static final String ON_PREPARED = "onPrepared";
    public static final String ON_SEEK_COMPLETE = "onSeekComplete";
    public static final String ON_START = "onStart";
    public static final String ON_RETRY = "onRetry";
    public static final String ON_BUFFER_START = "onBufferStart";
    public static final String ON_BUFFER_END = "onBufferEnd";
    public static final String ON_ERROR = "onError";
    public static final String ON_COMPLETION = "onCompletion";
    public static final String ON_PAUSE = "onPause";
    public static final String ON_RESUME = "onResume";
    public static final String ON_STOP = "onStop";
    public static final String ON_DESTROY = "onDestroy";
    public static final String ON_ERROR_RETRY = "onErrorRetry";
    public static final String ON_NETWORK_ERROR = "onNetworkError";
    public static final String ON_VIDEO_SWITCH = "onSwitch";


    /**
     * Media type codes are stored in MediaBean.mediaType and reported as media_type. MediaReport
     * flushes the batch at once on destroy or switch only for mediaTypeVideo_ARM and
     * mediaTypeVideo_ARM_COCOS.
     */
    @Deprecated
    public static final String mediaTypeVideo_OSK = "0";
    public static final String mediaTypeAudio_OSK = "1";
    public static final String mediaTypeVideo_ARM = "3";
    public static final String mediaTypeAudio_ARM = "4";
    public static final String mediaTypeVideo_ARM_COCOS = "5";
    public static final String mediaTypeAudio_ARM_COCOS = "6";

    /**
     * Column names for the record map. Each key is written only when its value passes the checks
     * in reportMedia, so a record may carry any subset of these keys.
     */
    public interface DC03824_FIELD {

        String master_id = "master_id";
        String member_id = "member_id";
        String qua = "qua";
        String network_type = "network_type";
        String user_ip = "user_ip";
        String model = "model";
        String os = "os";
        String device_id = "device_id";
        String time = "time";
        String event_name = "event_name";
        String ret_code = "ret_code";
        String error_code = "error_code";
        String environment = "environment";
        String msg = "msg";
        String media_id = "media_id";
        String media_url = "media_url";
        String play_progress = "play_progress";
        String buffer_occurred = "buffer_occurred";
        String seek_count = "seek_count";
        String duration = "duration";
        String cache_state = "cache_state";
        String download_ret = "download_ret";
        String dns_ip = "dns_ip";
        String server_ip = "server_ip";
        String video_resolution = "video_resolution";
        String media_type = "media_type";
        String loop = "loop";
        String cid = "cid";
    }

    /**
     * Flush threshold, overwritten on every reportMedia call from reportNum. It keeps its last
     * value, initially 40, whenever reportNum does not parse as an int.
     */
    private static int BATCH_COUNT = 40;
    /**
     * Read from the GlobalComm config once, when the class is initialised, so later config changes
     * do not alter the threshold for the life of the class.
     */
    private static String reportNum = ABCWnsConfigParser.getStringConfig("GlobalComm", "DcReportMediaNum", "40");
    /**
     * Pending records shared by all callers; it is only read or changed inside the synchronized
     * reportMedia.
     */
    private static ArrayList batchRecords = new ArrayList();
    /**
     * Appends one record and may flush the batch. result and errorCode become ret_code and
     * error_code, and time is stored as given. When mediaBean is null nothing is recorded or sent,
     * even with forceReport true.
     */
    public static synchronized void reportMedia(MediaBean mediaBean,String eventName, String result, String msg, String time, boolean forceReport, String errorCode) {
        boolean isReport = forceReport;
        try {
            // Parsing happens on every call, so a bad config value is logged each time while the
            // previous threshold stays in force.
            BATCH_COUNT = Integer.parseInt(reportNum);
        }catch(Exception e) {
            Logger.info(TAG, e + "");
        }
        DcReportReq req = new DcReportReq();
        // The DC table id is re-read from config on each call and defaults to dc03824.
        req.strDcId = ABCWnsConfigParser.getStringConfig("GlobalComm", "UserMediaLogDc", "dc03824");
        DcReportRecord record = new DcReportRecord();
        Map dcFields = new HashMap<String, String>();
        if (mediaBean != null) {

            // Optional string fields are added only when non-empty, so absent values are left out
            // of the record rather than sent as empty strings.
            if (!TextUtils.isEmpty(Account.masterId))
                dcFields.put(DC03824_FIELD.master_id, Account.masterId);

            if (!TextUtils.isEmpty(Account.memberId))
                dcFields.put(DC03824_FIELD.member_id, Account.memberId);

            if (!TextUtils.isEmpty(AppConfig.getQUA()))
                dcFields.put(DC03824_FIELD.qua, AppConfig.getQUA());

            // The network type falls back to 5 when no application context is available.
            dcFields.put(DC03824_FIELD.network_type, "" + (GlobalContext.getContext()!=null? NetworkUtils.getNetWorkType(GlobalContext.getContext()): 5));

            String ip = NetworkUtils.getIPAddress(true);
            if (!TextUtils.isEmpty(ip))
                dcFields.put(DC03824_FIELD.user_ip, ip);

            String model = DeviceUtils.getDeviceModel();
            if (!TextUtils.isEmpty(model))
                dcFields.put(DC03824_FIELD.model, model);

            dcFields.put(DC03824_FIELD.os, "Android");

            if (!TextUtils.isEmpty(DeviceUtils.getDeviceIMEI()))
                dcFields.put(DC03824_FIELD.device_id, DeviceUtils.getDeviceIMEI());

            if (!TextUtils.isEmpty(time))
                dcFields.put(DC03824_FIELD.time, time);

            if (!TextUtils.isEmpty(eventName))
                dcFields.put(DC03824_FIELD.event_name, eventName);

            if (!TextUtils.isEmpty(result))
                dcFields.put(DC03824_FIELD.ret_code, result);

            if (!TextUtils.isEmpty(errorCode))
                dcFields.put(DC03824_FIELD.error_code, errorCode);

            // environment, os and network_type are always written, unlike the optional fields
            // around them.
            dcFields.put(DC03824_FIELD.environment, WnsSetting.getEnv() );

            if (!TextUtils.isEmpty(msg))
                dcFields.put(DC03824_FIELD.msg, msg);

            if (!TextUtils.isEmpty(mediaBean.getmediaId()))
                dcFields.put(DC03824_FIELD.media_id, mediaBean.getmediaId());

            if (!TextUtils.isEmpty(mediaBean.getUrl()))
                dcFields.put(DC03824_FIELD.media_url, mediaBean.getUrl());

            // String.valueOf of a number is never empty, so these numeric bean fields are always
            // written, zero included.
            if (!TextUtils.isEmpty(String.valueOf(mediaBean.getPlayProgress())) )
                dcFields.put(DC03824_FIELD.play_progress, String.valueOf(mediaBean.getPlayProgress()));

            if (!TextUtils.isEmpty(String.valueOf(mediaBean.getBufferOccurred())))
                dcFields.put(DC03824_FIELD.buffer_occurred, String.valueOf(mediaBean.getBufferOccurred()));

            if (!TextUtils.isEmpty(String.valueOf(mediaBean.getSeekCount())))
                dcFields.put(DC03824_FIELD.seek_count, String.valueOf(mediaBean.getSeekCount()));

            if (!TextUtils.isEmpty(String.valueOf(mediaBean.getDuration())))
                dcFields.put(DC03824_FIELD.duration, String.valueOf(mediaBean.getDuration()));

            if (!TextUtils.isEmpty(String.valueOf(mediaBean.getCacheState())))
                dcFields.put(DC03824_FIELD.cache_state, String.valueOf(mediaBean.getCacheState()));

            if (!TextUtils.isEmpty(String.valueOf(mediaBean.getDownloadRet())))
                dcFields.put(DC03824_FIELD.download_ret, String.valueOf(mediaBean.getDownloadRet()));

            // dnsIp is an int holding one of the MediaBean NO_DNS_IP, HTTP_DNS_IP or WNS_DNS_IP
            // values.
            if (!TextUtils.isEmpty(String.valueOf(mediaBean.getDnsIp())))
                dcFields.put(DC03824_FIELD.dns_ip, String.valueOf(mediaBean.getDnsIp()));

            if (!TextUtils.isEmpty(mediaBean.getServerIp()))
                dcFields.put(DC03824_FIELD.server_ip, mediaBean.getServerIp());

            if (!TextUtils.isEmpty(mediaBean.getVideoResolution()))
                dcFields.put(DC03824_FIELD.video_resolution, mediaBean.getVideoResolution());

            if (!TextUtils.isEmpty(mediaBean.getMediaType()))
                dcFields.put(DC03824_FIELD.media_type, mediaBean.getMediaType());

            // loop is written unconditionally and is 0 when never set.
            dcFields.put(DC03824_FIELD.loop, String.valueOf(mediaBean.getLoop()));

            if (!TextUtils.isEmpty(mediaBean.getCid()))
                dcFields.put(DC03824_FIELD.cid, String.valueOf(mediaBean.getCid()));


            // The map becomes the record's payload only after every field is in place.
            record.dcFields = dcFields;

            // The record joins the batch before the size check, so a forced report also carries
            // it.
            batchRecords.add(record);

            // send the batch once it exceeds the configured size, or when forced
            if (batchRecords != null && batchRecords.size() > BATCH_COUNT) {
                // With BATCH_COUNT 40, records 1 to 40 wait. The 41st add makes the size 41, which
                // is greater than 40, so all 41 are sent and the list starts again empty.
                isReport = true;
            }
            if (isReport) {
                // The request gets its own copy, so clearing the shared list does not empty the
                // batch being sent.
                ArrayList reportList = (ArrayList) batchRecords.clone();
                if (batchRecords != null) {
                    batchRecords.clear();
                }
                Logger.info(TAG, "start report media .");
                req.vecRecords = reportList;
                // The same batch goes to two places: ABCReport and the WNS command
                // abcmouse.extra.dcreport.
                ABCReport.getInstance().report(req.vecRecords);
                ABCWnsDataTransfer.sendRequestForJce("abcmouse.extra.dcreport", req,
                        new TransferCallbacks.TransferCallback() {
                            @Override
                            public void onTransferFinished(TransferData.TransferArgs args, TransferData.TransferResult result) {
                                // Success requires both bizCode and wnsCode to be 0. The callback
                                // only logs, and records from a failed send are not put back into
                                // the batch.
                                if (result != null && result.getBizCode() == 0 && result.getWnsCode() == 0) {
                                    Logger.info(TAG, "transferResult=" + result.toString());
                                } else {
                                    Logger.error(TAG, "reportMedia wns transfer failed! cmdId = " + args.getCommand() + (result == null ? "    result = null" : "    bizCode = " + result.getBizCode() + "    wnsCode = " + result.getWnsCode()));
                                }
                            }
                        }, "", "");
            }
        }
    }
}
