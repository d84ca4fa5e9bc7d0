/*
 * Static entry points for sending requests through TinyChannelManager. JCE requests are routed by
 * the type of their callback, and JSON requests go through sendWebsoData. encodeWup serializes a
 * JCE struct to bytes with UTF-8 server encoding. None of these methods keeps any state.
 */
package com.tencent.abcmouse.wns;

import android.text.TextUtils;

import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.websocket.TinyChannelManager;
import com.tencent.abcmouse.websocket.TransferCallbacks;
import com.tencent.abcmouse.websocket.TransferData;

import org.json.JSONObject;

/**
 * 此处方法为收发包的入口方法
 */

public class ABCWnsDataTransfer {

    private static final int    DEFAULT_MAX_RETRY_COUNT = 1;
    private static final String ENCODE_CODE             = "UTF-8";

    public static final int REQUEST_COMPRESS_THRESHOLD  = 1024;

    private static final String TAG = "ABCWnsDataTransfer";

    /**
     * 发送WNS请求接口
     */
    public static void sendRequestForJce(String cmd, JceStruct data, TransferCallbacks.TransferCallback callback, String filter, String request_id) {
        // A WNS transfer callback carries its own wnsTag, which is passed to sendDataWithFilter as
        // the filter. Any other callback type goes through sendDataForReport, with cmd in both
        // command positions.
        if(callback instanceof ABCWnsTransferCallback) {
            ABCWnsTransferCallback transfer;
            transfer = (ABCWnsTransferCallback) callback;
            TinyChannelManager.sendDataWithFilter(cmd, transfer.wnsTag, data,transfer);
        }
        else{
            TinyChannelManager.sendDataForReport(cmd, cmd, data, callback);
        }
    }

    /**
     * 发送http包
     * @param data 此处是JSONObject格式
     */
    public static void sendRequestForHttp(String cmd, JSONObject data, TransferCallbacks.TransferCallback callback, String filter, String request_id) {
        // The callback is cast without a type check, so callers must pass an
        // ABCWnsTransferCallback here.
        TinyChannelManager.sendWebsoData(cmd,data,(ABCWnsTransferCallback) callback);
    }

    /*
     * cancel request
     */
    public static boolean cancelRequest(int requestSeq) {
        Logger.debug(TAG, "cancelRequest: requestId: " + requestSeq);
        return true;
    }

    public static byte[] encodeWup(JceStruct struct) {
        byte[] buff = null;
        // A null struct yields null rather than an empty array, so callers must check the result.
        if (struct != null) {
            JceOutputStream _os = new JceOutputStream();
            _os.setServerEncoding(ENCODE_CODE);
            struct.writeTo(_os);
            buff = _os.toByteArray();
        }
        return buff;
    }

    private boolean checkRequest (TransferData.TransferArgs args){
        return !TextUtils.isEmpty(args.getUid())
                && args.getBusiData() != null
                && args.getCommand().length() > 0;
    }

}
