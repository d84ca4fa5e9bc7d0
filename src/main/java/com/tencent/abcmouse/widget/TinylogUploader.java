/*
 * Sends stored log files from the Tinylog SDK to its upload service, selected by a number of
 * hours, by a date or by a start and end time, plus one tagged upload. Each variant builds an
 * UploadManager.UploadParams from the current channel of TinyChannelManager, a fixed numeric id, a
 * user id normalised by getUserId, an optional callback and an extra-info map. The three uploadAll
 * overloads run their work on TaskPool. uploadTagLog runs on the caller's thread.
 */
package com.tencent.abcmouse.widget;

import android.text.TextUtils;

import com.tencent.abckit.binding.Transfer;
import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.util.TaskPool;
import com.tencent.abcmouse.websocket.TinyChannelManager;
import com.tencent.tinylogsdk.TinylogSdk;
import com.tencent.tinylogsdk.file.FileLogger;
import com.tencent.tinylogsdk.upload.UploadManager;

import java.util.HashMap;
import java.util.Map;

/**
 * log上传
 */

public class TinylogUploader {

    private final static String TAG = "TinylogUploader";
    /**
     * Sent in place of a null or empty user id so the upload always carries some user value.
     */
    private static final String DEFAULT_USERID = "0";

    /**
     * Returns DEFAULT_USERID for null or "" (TextUtils.isEmpty covers both), otherwise the id
     * unchanged; for example "" becomes "0" and "42" stays "42".
     */
    private static String getUserId(String rawUserId){
        return TextUtils.isEmpty(rawUserId) ? DEFAULT_USERID : rawUserId;
    }

    /**
     * 根据小时上传
     * @param fileLogger
     * @param userId
     * @param hour
     * @param callback
     */
    public static void uploadAll(final FileLogger fileLogger, final String userId, final int hour, final UploadManager.UploadCallback callback){

        // Work is queued on TaskPool, so this method returns before any upload starts and the
        // callback fires later, from the SDK.
        TaskPool.execute(new Runnable() {
            @Override
            public void run() {
                // A null fileLogger makes the task do nothing, so the callback is never called in
                // that case.
                if(fileLogger != null) {
                    // The log line shows the raw userId, which may be empty even when "0" is what
                    // gets uploaded.
                    Logger.log(TAG, "upload by hour," + hour + ",userid" + userId);
                    Map<String, String> extraInfo = new HashMap<>();
                    // The "type" entry in extraInfo tells the receiving side which selection
                    // method produced this upload.
                    extraInfo.put("type", "uploadByHour");
                   fileLogger.uploadByHour(hour, new UploadManager.UploadParams(TinyChannelManager.getChannel(), String.valueOf(1000469), getUserId(userId), callback, extraInfo), null);
                }
            }
        });
    }

    /**
     * 根据日期单独上传
     * @param fileLogger
     * @param userId
     * @param date
     * @param callback
     */
    public static void uploadAll(final FileLogger fileLogger, final String userId, final String date, final UploadManager.UploadCallback callback){

        TaskPool.execute(new Runnable() {
            @Override
            public void run() {
                if(fileLogger != null) {
                    Logger.log(TAG, "upload by date," + date + ",userid" + userId);
                    Map<String, String> extraInfo = new HashMap<>();
                    extraInfo.put("type", "uploadByDate");
                   fileLogger.uploadByDate(date, new UploadManager.UploadParams(TinyChannelManager.getChannel(), String.valueOf(1000469), getUserId(userId), callback, extraInfo), null);
                }
            }
        });
    }

    /**
     * 根据起止时间上传
     * @param userId
     * @param startTime
     * @param endTime
     * @param callback
     */
    public static void uploadAll(final FileLogger fileLogger, final String userId, final long startTime, final long endTime, final UploadManager.UploadCallback callback){
        TaskPool.execute(new Runnable() {
            @Override
            public void run() {
                if(fileLogger != null) {
                    // startTime and endTime are passed through unchecked; their unit and ordering
                    // are whatever uploadByTimeRange expects.
                    Logger.log(TAG, "upload by gap,start:" + startTime + ",end:" + endTime + ",userid:" + userId);
                    Map<String, String> extraInfo = new HashMap<>();
                    extraInfo.put("type", "uploadByStartAndEndtime");

                    fileLogger.uploadByTimeRange(startTime, endTime, new UploadManager.UploadParams(TinyChannelManager.getChannel(), String.valueOf(1000469), getUserId(userId), callback, extraInfo), null);
                }
            }
        });
    }

    /**
     * Runs directly on the calling thread, with no null check on the logger looked up by name and
     * no callback.
     */
    public static void uploadTagLog(Transfer transfer) {
        // Falls back to "uploadTagLog" when the transfer has no "tag" value.
        String tag = transfer.get("tag", "uploadTagLog");
        String userId = getUserId(Account.masterId);
        FileLogger fileLogger = TinylogSdk.getFileLogger("TinyFileLogger");

        // Always uploads the last 8 hours.
        int hour = 8;

        Map<String, String> extraInfo = new HashMap<>();
        // Here extraInfo carries the caller's tag instead of a "type" entry.
        extraInfo.put("tag", tag);

        fileLogger.uploadByHour(hour, new UploadManager.UploadParams(TinyChannelManager.getChannel(), String.valueOf(1000469), userId, null, extraInfo), null);
    }
}
