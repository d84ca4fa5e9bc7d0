/*
 * Sends log-upload protobuf requests over a tiny channel and turns replies and server pushes into
 * callbacks. setTinyChannel must come first, because it stores the channel and registers the push
 * listener; both send methods fail with -1001 while no channel is set. requestPresignUrl builds a
 * request from a key and a tag map and passes it to sendPresignUrlReq, while sendStateReport only
 * signals success or failure. Pushes on the log-upload command are parsed and routed to whichever
 * push callback is set when they arrive.
 */
package com.tencent.tinylogPb;

import android.text.TextUtils;

import com.tencent.tiny.ITinyChannel;
import com.tencent.tiny.TinyChannel;
import com.tencent.tiny.TinyReqListener;
import com.tencent.tiny.push.TinyPushMessages;
import com.tencent.tiny.push.TinyRequest;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;

public class TinylogPbClient {

    /**
     * Shared by every caller of buildLogFilePath, and SimpleDateFormat is not thread-safe, hence
     * the lock around its use.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

    ITinyChannel tinyChannel;
    LogPushCallback pushCallback;

    /**
     * Registered on the channel by setTinyChannel; only onPush acts, and the other events are
     * ignored.
     */
    private TinyChannel.TinyListener tinyListener = new TinyChannel.TinyListener() {
        @Override
        public void onOpen() {

        }

        @Override
        public void onMessage(long l, String s, byte[] bytes) {

        }

        @Override
        public void onPush(TinyPushMessages pushMessages) {
            // Each message in a batch is checked on its own, so one parse failure (-1003) does not
            // stop the rest from being delivered.
            for (TinyRequest tinyRequest : pushMessages.pushMsgList) {
                if (TextUtils.equals(tinyRequest.url, "tiny.log.upload")) {
                    // 匹配上上传日志的指令
                    try {
                        PbTinylog.LogPush logPush = PbTinylog.LogPush.parseFrom(tinyRequest.bizBuf);
                        // pushCallback is read at delivery time, so a callback set after the
                        // channel still receives later pushes; with none set, parsed pushes are
                        // dropped.
                        if (pushCallback != null)
                            pushCallback.onSuccess(logPush);
                    } catch (Exception e) {
                        if (pushCallback != null)
                            pushCallback.onFailure(-1003, "Tinylog Push parse error, " + e.getMessage());
                    }
                }
            }
        }

        @Override
        public void onClose() {

        }

        @Override
        public void onError(long l, String s, int i, int i1, String s1, byte[] bytes) {

        }

        @Override
        public void onKickOut(int i, String s) {

        }
    };

    /**
     * Passing null clears the stored channel without registering anything, after which sends
     * report -1001.
     */
    public void setTinyChannel(ITinyChannel tinyChannel) {
        this.tinyChannel = tinyChannel;
        if (this.tinyChannel != null)
            tinyChannel.addEventListener(tinyListener);
    }

    /**
     * 请求待传云端的日志文件
     *
     * @param key      日志文件路径
     * @param tags     附加的标签
     * @param callback 结果回调
     */
    public void requestPresignUrl(String key, Map<String, String> tags, PresignUrlCallback callback) {
        PbTinylog.PresignUrlReq.PresignUrlReqBuilder request = PbTinylog.PresignUrlReq.newBuilder().setKey(key);
        if (tags != null) {
            // Each map entry becomes one Tag of name and value, e.g. {"a":"1","b":"2"} adds two
            // tags; a null map yields a request carrying the key alone.
            Iterator<Map.Entry<String, String>> iterator = tags.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String k = entry.getKey();
                String v = entry.getValue();
                request.addTags(PbTinylog.Tag.newBuilder().setName(k).setValue(v).build());
            }
        }
        sendPresignUrlReq(request.build(), callback);
    }

    /**
     * 请求待传云端的日志文件
     *
     * @param presignUrlReq Presign Url请求
     * @param callback      callback为null则不回调
     */
    public void sendPresignUrlReq(PbTinylog.PresignUrlReq presignUrlReq, PresignUrlCallback callback) {
        // Without a channel the request is never serialized, and the failure reaches the callback
        // synchronously on the calling thread.
        if (tinyChannel == null) {
            if (callback != null)
                callback.onFailure(-1001, "mTinyChannel == null");
        } else {
            String cmd = "tiny.log.getPresignUrl";
            tinyChannel.sendMsg(cmd, "", presignUrlReq.toByteArray(), new TinyReqListener() {
                @Override
                public void onMessage(long l, String s, byte[] bytes, byte[] bytes1) {
                    try {
                        // The response body is the last byte array of the reply; a parse failure
                        // is reported as -1002 with the exception message.
                        PbTinylog.PresignUrlRsp rsp = PbTinylog.PresignUrlRsp.parseFrom(bytes1);
                        if (callback != null) {
                            callback.onSuccess(rsp);
                        }
                    } catch (Exception e) {
                        if (callback != null) {
                            callback.onFailure(-1002, "pb反序列化出错:" + e.getMessage());
                        }
                    }
                }

                @Override
                public void onError(long l, String s, int i, int i1, String s1, byte[] bytes, byte[] bytes1) {
                    if (callback != null) {
                        // The second int and second string of the error are forwarded as code and
                        // message, and the other arguments are dropped.
                        callback.onFailure(i1, s1);
                    }
                }
            });
        }
    }

    /**
     * 发送日志传云端状态上报
     *
     * @param stateReq Log transport state report请求
     * @param callback callback为null则不回调
     */
    public void sendStateReport(PbTinylog.LogStateReportReq stateReq, StateReportCallback callback) {
        // Same null-channel handling as sendPresignUrlReq, reporting -1001.
        if (tinyChannel == null) {
            if (callback != null)
                callback.onFailure(-1001, "mTinyChannel == null");
        } else {
            String cmd = "tiny.log.stateReport";
            tinyChannel.sendMsg(cmd, "", stateReq.toByteArray(), new TinyReqListener() {
                @Override
                public void onMessage(long l, String s, byte[] bytes, byte[] bytes1) {
                    // The reply body is not parsed, so any reply counts as success.
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(long l, String s, int i, int i1, String s1, byte[] bytes, byte[] bytes1) {
                    if (callback != null) {
                        callback.onFailure(i1, s1);
                    }
                }
            });
        }
    }

    public void setPushCallback(LogPushCallback callback) {
        this.pushCallback = callback;
    }

    /**
     * Builds an archive path from the current time, e.g. rootPath "r" and platform "p" give
     * "r/android/p/", then the time in yyyy_MM_dd_HH_mm_ss form, then "_tinylog.zip".
     */
    public static String buildLogFilePath(String rootPath, String platform) {
        String time;
        synchronized (dateFormat) {
            time = dateFormat.format(System.currentTimeMillis());
        }
        return rootPath + "/android/" + platform + "/" + time + "_tinylog.zip";
    }

}
