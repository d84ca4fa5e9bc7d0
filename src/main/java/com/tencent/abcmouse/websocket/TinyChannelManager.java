/*
 * Manages one process-wide tiny websocket channel and routes requests and replies through it. init
 * reads the stored TDE config and the DebugIp preference to pick a server URL, creates the working
 * directory and a background handler for capture mirroring, then builds the channel wrapper with a
 * listener. The senders wrap payloads as UniAttribute bytes carrying an AbcmouseData metadata
 * string and send them through the wrapper. Callback-based sends are parked in listenerMap under
 * the returned sequence number, and the listener's onMessage and onError look them up, deliver a
 * result and remove them. Sends before init either report a not-init failure or do nothing.
 */
package com.tencent.abcmouse.websocket;

import NS_ABCMOUSE_PROTOCOL.JsonReq;
import NS_ABCMOUSE_PROTOCOL.JsonRsp;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.qq.jce.wup.UniAttribute;
import com.qq.taf.jce.JceStruct;
import com.tencent.abcmouse.AppConfig;
import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.cocosbridge.CommonBridge;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.report.NewDcReport;
import com.tencent.abcmouse.system.StoragePaths;
import com.tencent.abcmouse.tinkerhotfix.ABCApplicationLike;
import com.tencent.abcmouse.util.DeviceUtils;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.util.PreferencesUtils;
import com.tencent.abcmouse.wns.ABCWnsTransferCallback;
import com.tencent.abcmouse.wns.WnsSetting;
import com.tencent.abcmouse.wnshttp.httppackage.HttpRequestPackage;
import com.tencent.abcmouse.wnshttp.webso.WebSoRequest;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.cap.LocalCapClient;
import com.tencent.tinyfix.TinyFixConfig;
import com.tencent.tiny.TinyChannel;
import com.tencent.tiny.TinyReqListener;
import com.tencent.tiny.push.TinyPushMessages;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import wns_proxy.EnumHttpMethod;
import wns_proxy.HttpReq;
import wns_proxy.HttpRsp;

public class TinyChannelManager {
    private static final String TAG = "TinyChannelManager";
    public static final String TYPE_TINY = "tiny";

    /**
     * These failure codes are sent to callbacks in two places: the wns_code field of the
     * genFailJsonObject JSON and the last argument of onTransferDataProxy.
     */
    public static final int CHANNL_CODE_EMPTY_RSP = 99999;
    public static final int CHANNL_CODE_NOT_CONNECT = 99998;
    public static final int CHANNL_CODE_NOT_INIT = 99997;


    private static final String APPID = "YOUR_APP_ID";
    private static final String MODID = "abcmouse_common";

    private static final String CRLF = "\r\n";
    private static final String ENCODE = "utf-8";
    private static final String ENCODE_CODE = "UTF-8";
    private static final int TINY_APPID = 0;


    /**
     * Null until init runs, and never replaced afterwards. Every sender and getChannel test it for
     * null before use.
     */
    private static TinyChannelWrap sTinyChannelWrap = null;

    private static String sUrl = "wss://online.socket.example/ws/socket.io";
    private static String sTestUrl = "wss://test.socket.example/ws/socket.io";
    private static String sDevUrl = "wss://dev.socket.example/ws/socket.io";
    private static String sExpUrl = "wss://exp.socket.example/ws/socket.io";
    private static String sUsatestUrl = "wss://usatest.socket.example/ws/socket.io";


    private static String tde_sUrl = "wss://gateway.socket.example/_tde_/online_socket_example/_tde_/ws/socket.io";
    private static String tde_sTestUrl = "wss://gateway.socket.example/_tde_/test_socket_example/_tde_/ws/socket.io";
    private static String tde_sDevUrl = "wss://gateway.socket.example/_tde_/dev_socket_example/_tde_/ws/socket.io";
    private static String tde_sExpUrl = "wss://gateway.socket.example/_tde_/exp_socket_example/_tde_/ws/socket.io";
    private static String tde_sUsatestUrl = "wss://gateway.socket.example/_tde_/usatest_socket_example/_tde_/ws/socket.io";

    /**
     * Both fields are filled by init from the stored TDE config. When isUseTde is true, each
     * environment's URL is swapped for its tde_ gateway counterpart.
     */
    private static boolean isUseTde = false;
    private static String tdeToken = "";

    /**
     * Always passed to the wrapper as the extra headers string; nothing here assigns it.
     */
    private static String sExtraHeaders = "";

    /**
     * login overwrites these before building its auth string, so they hold the credentials from
     * the most recent login call.
     */
    private static String sPlog = "";
    private static String sUlog = "";

    /**
     * Maps the channel sequence number returned by a send to the callback waiting for its reply.
     * An entry is put only when the send returned something other than -1. onMessage or onError
     * removes it once a reply or error with that number arrives. An entry whose reply never
     * arrives stays in the map.
     */
    private static ConcurrentHashMap<Long,ABCWnsTransferCallback> listenerMap = new ConcurrentHashMap<>();

    /**
     * 是否使用cap上报数据
     */
    private static boolean isUseCapmock;

    static{
        // Evaluated once at class load, so every later send and reply uses this single answer.
        isUseCapmock = isUseCapMock();
    }

    private static Handler capHandler;

    /**
     * Reflection probe that returns true only when the capture-tools class can be loaded. A
     * missing class is logged as a warning and yields false.
     */
    private static boolean isUseCapMock(){
        boolean result = false;
        try{
            Class.forName("com.tencent.wnscap.WNSCapTools");
            result = true;
        }catch (ClassNotFoundException e){
            Logger.warn(TAG,"",e);
        }
        return result;
    }

    public static void init(){
        // A TDE config string that is not valid JSON is only printed, which leaves isUseTde and
        // tdeToken at their previous values.
        String tdeConfig = PreferencesUtils.getString(CommonBridge.TDE_CONFIG,"");
        Logger.info(TAG, "tdeConfig isEmpty=" + TextUtils.isEmpty(tdeConfig));
        if(!TextUtils.isEmpty(tdeConfig)) {
            try {
                JSONObject tdeConfigObj = new JSONObject(tdeConfig);
                isUseTde = tdeConfigObj.optBoolean("isUseTde");
                tdeToken = tdeConfigObj.optString("token");
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        String realUrl = sUrl;
        String realDebugIp = "release";

        String debugIp = PreferencesUtils.getString("DebugIp", "");
        Logger.info(TAG, "wns setting DebugIp=" + debugIp);
        // An empty DebugIp or "release" selects the online URL and marks WNS online. Any other
        // value selects the test URL by default, and four recognised debug IPs override it with
        // test, exp, usatest or dev. For example, a value of "foo" gets the test URL and the test
        // debug IP.
        if (TextUtils.isEmpty(debugIp) ||  debugIp.equalsIgnoreCase("release")){
            WnsSetting.setOnline(true);
            realDebugIp = "release";
            realUrl = isUseTde ? tde_sUrl : sUrl;
        }else{
            WnsSetting.setOnline(false);
            realUrl = isUseTde ? tde_sTestUrl : sTestUrl;
            realDebugIp = "203.0.113.10";

            if (debugIp.equalsIgnoreCase("203.0.113.10")){
                realUrl = isUseTde ? tde_sTestUrl : sTestUrl;
                realDebugIp = "203.0.113.10";
            }else if (debugIp.equalsIgnoreCase("203.0.113.20")){
                realUrl = isUseTde ? tde_sExpUrl : sExpUrl;
                realDebugIp = "203.0.113.20";
            }else if (debugIp.equalsIgnoreCase("203.0.113.30")){
                realUrl = isUseTde ? tde_sUsatestUrl : sUsatestUrl;
                realDebugIp = "203.0.113.30";
            }else if (debugIp.equalsIgnoreCase("203.0.113.40")){
                realUrl = isUseTde ? tde_sDevUrl : sDevUrl;
                realDebugIp = "203.0.113.40";
            }
        }
        // WnsSetting records "release" for online, or one of the four recognised addresses, never
        // the raw preference value.
        WnsSetting.setDebugIp(realDebugIp);

        // tiny工作目录
        String absPath = StoragePaths.getTinyDir(GlobalContext.getContext()) + File.separator;
        File dir = new File(absPath);
        // This directory is later passed to the wrapper as tiny's working directory, so it must
        // exist before the channel is built.
        if (!dir.exists()){
            dir.mkdirs();
        }
        // cap handler
        if (capHandler == null) {
        HandlerThread thread = new HandlerThread("cap-thread");
        thread.start();
        capHandler = new Handler(thread.getLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only onMessage posts to this handler, and always with a ChannelMessage in obj,
                // so the cast holds for every message sent here.
                ChannelMessage cmCmg = (ChannelMessage)msg.obj;
                LocalCapClient.sendToLocal(cmCmg.getData(),cmCmg.getTimeout(),cmCmg.getCmd(),cmCmg.getSeqNo(),cmCmg.isRequest());
            }
        };
        }


        // The wrapper is built only once. A later init still re-runs URL selection and WnsSetting,
        // but the existing channel keeps its original URL.
        if(null == sTinyChannelWrap) {
            Logger.info(TAG, "init()");
            sTinyChannelWrap = new TinyChannelWrap(isUseTde,tdeToken,GlobalContext.getContext(), realUrl, "",
                    TINY_APPID, sExtraHeaders, AppConfig.getQUA(),
                    new TinyChannel.TinyListener() {
                        @Override
                        public void onOpen() {
                            Logger.info(TAG, "onOpen()");
                        }

                        @Override
                        public void onMessage(long seqId, String cmd, byte[] rspData) {
                            Logger.info(TAG, "onMessage():cmd=" + cmd + " seqNo=" + seqId);
                            // A reply whose sequence number is not in the map is only logged and
                            // dropped, so late or unsolicited replies never reach a callback.
                            if(listenerMap != null && listenerMap.size() > 0){
                                if (listenerMap.containsKey(seqId)){
                                    ABCWnsTransferCallback callback = listenerMap.get(seqId);
                                    if(null != callback){
                                        // 上报数据
                                        if(isUseCapmock){
                                            // Replies are mirrored on cap-thread rather than the
                                            // channel's callback thread, flagged as not a request.
                                            // The (int) cast keeps only the low 32 bits of the
                                            // sequence id.
                                            capHandler.obtainMessage(0,new ChannelMessage(rspData,6000,"tiny." + cmd,(int)seqId,false)).sendToTarget();
                                        }
                                        // Webso replies are decoded by WebSoRequest, while every
                                        // other command is decoded as a JsonRsp. In both branches
                                        // the decoded object only decides success and feeds the
                                        // log. On success the callback receives the raw rspData
                                        // with biz and wns codes 0.
                                        if ("abcmouse.h5.webso".equals(cmd)) {
                                            HttpRsp rsp = WebSoRequest.onResponse(rspData, WebSoRequest.getUniKey(cmd));
                                            if (rsp != null) {
                                                Logger.info(TAG, "webso success rsp data = " + rsp.body);
                                                onTransferFinishedForReport(callback, cmd, 0, 0, "", rspData);
                                            } else {
                                                Logger.error(TAG, "webso empty webso JsonRsp!!! ");
                                                // A webso reply that decodes to null reaches the
                                                // callback as a failure JSON carrying
                                                // CHANNL_CODE_EMPTY_RSP, with biz_code 0.
                                                callback.onTransferDataProxy(TYPE_TINY, cmd, genFailJsonObject("empty webso rsp", CHANNL_CODE_EMPTY_RSP, 0).toString(), false,CHANNL_CODE_EMPTY_RSP);
                                            }
                                        } else {
                                            JsonRsp rsp = parseJsonRsp(cmd,rspData);
                                            if (rsp != null) {
                                                Logger.info(TAG, "success rsp data = " + ABCWnsTransferCallback.maskLoginTokens(rsp.json));
                                                onTransferFinishedForReport(callback, cmd, 0, 0, "", rspData);
                                            } else {
                                                Logger.error(TAG, "empty JsonRsp!!! ");
                                                callback.onTransferDataProxy(TYPE_TINY, cmd, genFailJsonObject("empty json rsp", CHANNL_CODE_EMPTY_RSP, 0).toString(), false,CHANNL_CODE_EMPTY_RSP);
                                            }
                                        }
                                    }else{
                                        Logger.info(TAG, "callback is null :cmd=" + cmd + " seqNo=" + seqId);
                                    }
                                    // The entry is removed even when the stored callback was null,
                                    // so every matched sequence number is cleared.
                                    listenerMap.remove(seqId);
                                }else{
                                    Logger.info(TAG, "no contain seqNo :cmd=" + cmd + " seqNo=" + seqId);
                                }
                            }else{
                                Logger.info(TAG,"listenerMap is empty :cmd=" + cmd + " seqNo=" + seqId);
                            }
                        }

                        // Decodes the reply bytes as UniAttribute and reads the value stored under
                        // WebSoRequest.getUniKey(cmd). It returns null when the data is null or
                        // empty, or when that key is absent.
                        private JsonRsp parseJsonRsp(String cmd,byte[] jceData){
                            JsonRsp jsonRsp = null;
                            if (jceData != null && jceData.length > 0) {
                                UniAttribute uniAttribute = new UniAttribute();
                                uniAttribute.setEncodeName(ENCODE);
                                uniAttribute.decode(jceData);
                                String uniKey = WebSoRequest.getUniKey(cmd);
                                if (uniAttribute.containsKey(uniKey)) {
                                    jsonRsp = (JsonRsp) uniAttribute.get(uniKey);
                                } else {
                                    Logger.warn(TAG, "not containsKey :" + uniKey);
                                }
                            } else {
                                Logger.warn(TAG, "empty jce data.");
                            }
                            return jsonRsp;
                        }

                        @Override
                        public void onPush(TinyPushMessages msg) {
                            if (msg != null) {
                                Logger.info(TAG, "push data : " + msg.toString());
                            }
                        }

                        @Override
                        public void onClose() {
                            Logger.info(TAG, "onClose()");
                        }

                        @Override
                        public void onError(long seqId, String cmd, int wnsCode, int errorCode, String errorMsg, byte[] rspData) {
                            Logger.info(TAG, "onError():cmd=" + cmd + " seqNo=" + seqId + " errorCode=" + errorCode + " Msg=" + errorMsg);
                            // Uses the same lookup-deliver-remove flow as onMessage. Errors with
                            // no waiting callback are only logged for the two connection commands
                            // and otherwise ignored.
                            if(listenerMap != null && listenerMap.size() > 0){
                                if (listenerMap.containsKey(seqId)){
                                    ABCWnsTransferCallback callback = listenerMap.get(seqId);
                                    if(null != callback){
                                        // Errors take the same way as replies: the callback's
                                        // onTransferFinished shapes them (re-login, logout, reports).
                                        onTransferFinishedForReport(callback, cmd, errorCode, wnsCode, errorMsg, rspData);
                                    }
                                    listenerMap.remove(seqId);
                                }else{
                                    if("tiny.unifiedConn".equals(cmd)){
                                        Logger.warn(TAG,"tiny.unifiedConn failed");
                                    }else if("tiny.anonymousConn".equals(cmd)){
                                        Logger.warn(TAG,"tiny.anonymousConn failed");
                                    }
                                }
                            }
                        }

                        @Override
                        public void onKickOut(int err, String msg) {
                            // Being kicked out is only logged; the channel state and listenerMap
                            // are left untouched here.
                            Logger.info(TAG, "code=" + err + " reason=" + msg);
                        }
                    }, new LogAdapter(), dir.getAbsolutePath());
        }
    }

    /**
     * Returns null before init has run.
     */
    public static TinyChannel getChannel(){
        return sTinyChannelWrap != null?sTinyChannelWrap.getChannel():null;
    }

    public static void login(String type, String plog, String ulog, TinyReqListener listener){
        Logger.info(TAG, "tiny login");
        sPlog = plog;
        sUlog = ulog;


        // Each credential is placed after its key, so plog "p1" and ulog "u1" become
        // "plog=p1&ulog=u1".
        String authData = "plog=" + sPlog + "&ulog=" + sUlog;
        JsonReq jsonReq = new JsonReq();
        // The request body is an empty JSON string. wrapJceData stores it under "tiny_conn", the
        // text after the last dot of the command.
        jsonReq.json = "";

        byte[] reqData = wrapJceData("abcmouse.extra.tiny_conn", jsonReq, UUID.randomUUID().toString() + "#" + System.currentTimeMillis());
        // Without an open channel nothing is sent, and the listener hears the failure at once.
        if(sTinyChannelWrap != null && sTinyChannelWrap.getChannel().isConnected()) {
            sTinyChannelWrap.sendThirdParty(authData, type, reqData, listener);
        } else {
            listener.onError(-1, "tiny.unifiedConn", CHANNL_CODE_NOT_CONNECT, CHANNL_CODE_NOT_CONNECT, "tiny not connect", reqData, null);
        }
    }

    /**
     * The channel logout runs only if init has run, but the push account unbinding for
     * Account.masterId runs every time. Its outcome is only logged.
     */
    public static void logout(){
        Logger.info(TAG, "tiny logout");
        if(sTinyChannelWrap != null) {
            sTinyChannelWrap.logout();
        }

        XGPushManager.delAccount(ABCApplicationLike.getInstance().getApplication(), Account.masterId, new XGIOperateCallback(){
            @Override
            public void onSuccess(Object data, int flag) {
                Logger.info(TAG, "delAccount onSuccess flag=" + flag);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Logger.info(TAG, "delAccount onFail errCode=" + errCode + " msg=" +msg);
            }
        });
    }

    public static void sendWebsoData(String cmdId, JSONObject body, ABCWnsTransferCallback callback) {

        HttpRequestPackage pack = new HttpRequestPackage("ABCmouseCocos", body);

        // The method string from the package gets an "e" prefix before the enum lookup, so a
        // method M is looked up as the constant eM.
        HttpReq req = new HttpReq(EnumHttpMethod.convert("e" + pack.getMethod()).value(), pack.getHeaderString(), pack.getBodyString(), pack.getHost());

        Logger.warn(TAG, "sendWebsoData() cmdId=" + cmdId + "\nbody=" + pack.getBodyString() + "\nhost=" + pack.getHost());
        WebSoRequest soReq = new WebSoRequest(cmdId, 0L, req, "");

        String requestId = UUID.randomUUID().toString() + "#" + System.currentTimeMillis();
        byte[] reqData = soReq.encode(cmdId, requestId);
        // requestTime and requestId are set before the init check, so even the not-init failure is
        // delivered with these fields filled in.
        callback.requestTime = System.currentTimeMillis();
        callback.requestId = requestId;
        if(sTinyChannelWrap == null){
            callback.onTransferDataProxy(TYPE_TINY,cmdId, genFailJsonObject("tiny not init",CHANNL_CODE_NOT_INIT, 0).toString(), false,CHANNL_CODE_NOT_INIT);
            return;
        }
        // The callback is parked only when the send returns a sequence number other than -1. When
        // it returns -1, nothing further happens in this method.
        long seqNo = sTinyChannelWrap.sendText2(cmdId,requestId,reqData);
        Logger.info(TAG,"发送tiny webso请求：" + cmdId + " seqNo=" + seqNo);
        if(seqNo != -1){
            // Cache request
            listenerMap.put(seqNo,callback);
            if(isUseCapmock) {
                // Unlike replies, outgoing requests are mirrored on the caller's thread, flagged
                // as requests.
                LocalCapClient.sendToLocal(reqData,6000,"tiny." + cmdId,(int)seqNo,true);
            }
        }
    }

    /**
     * Forwards to sendTiny unchanged; wnsTag becomes the callback's tag unless it is empty.
     */
    public static void sendDataWithFilter(String cmdId, String wnsTag, JceStruct jce, ABCWnsTransferCallback callback) {
        sendTiny(cmdId,wnsTag,jce,callback);
    }

    /**
     * This send bypasses listenerMap and attaches its own listener, so the reply goes straight to
     * this callback. Both outcomes report the cmdId that was sent rather than the command echoed
     * back. When init has not run, nothing is sent and the callback is never called.
     */
    public static void sendDataForReport(String cmdId, String wnsTag, JceStruct jce, final TransferCallbacks.TransferCallback transferCallback) {
        if(sTinyChannelWrap != null){
            String requestId = UUID.randomUUID().toString() + "#" + System.currentTimeMillis();
            byte[] reqData = wrapJceData(cmdId,jce,requestId);
            long seqNo = sTinyChannelWrap.sendMsgWithListener2(cmdId,requestId,reqData, new TinyReqListener() {
                @Override
                public void onMessage(long seqLong,String cmdString,byte[] byte1,byte[] byte2) {
                    Logger.info(TAG,"report success seqNo=" + seqLong + " cmd=" + cmdString);
                    onTransferFinishedForReport(transferCallback,cmdId,0,0,"",byte2);
                }

                @Override
                public void onError(long seqLong,String cmdString,int wnsCode,int bizCode,String bizMsg,byte[] byte1,byte[] byte2) {
                    Logger.info(TAG,"report error seqNo=" + seqLong + " cmd=" + cmdString + " errorMsg=" + bizMsg + " errorCode=" + bizCode);
                    onTransferFinishedForReport(transferCallback,cmdId,bizCode,wnsCode,bizMsg,byte2);
                }
            });
            // 上报数据
            if(seqNo != -1  && isUseCapmock){
                LocalCapClient.sendToLocal(reqData,6000,"tiny." + cmdId,(int)seqNo,true);
            }
        }

    }

    /**
     * Replies and errors are adapted here into TransferArgs and TransferResult, and
     * ABCWnsTransferCallback instances from listenerMap arrive here too. Success uses codes 0 and
     * an empty message. A null callback is ignored.
     */
    private static void onTransferFinishedForReport(TransferCallbacks.TransferCallback transferCallback, String cmdString,int bizCode,int wnsCode,String errorMsg,byte[] body){
        if (transferCallback != null) {
            TransferData.TransferArgs args = new TransferData.TransferArgs();
            args.setCommand(cmdString);

            TransferData.TransferResult result = new TransferData.TransferResult();
            result.setBizCode(bizCode);
            result.setWnsCode(wnsCode);
            result.setBizMsg(errorMsg);
            result.setBizBuffer(body);

            transferCallback.onTransferFinished(args, result);
        }
    }

    /**
     * There are three outcomes: the callback is parked in listenerMap, or it receives
     * CHANNL_CODE_NOT_CONNECT when the send returns -1, or it receives CHANNL_CODE_NOT_INIT when
     * init has not run.
     */
    public static void sendTiny(String cmdId, String wnsTag, JceStruct jce, ABCWnsTransferCallback callback) {
        if(sTinyChannelWrap != null){
            String requestId = UUID.randomUUID().toString() + "#" + System.currentTimeMillis();
            // An empty or null wnsTag falls back to cmdId, so the callback always carries a tag.
            callback.wnsTag = TextUtils.isEmpty(wnsTag)?cmdId:wnsTag;
            callback.requestTime = System.currentTimeMillis();
            callback.requestId = requestId;
            byte[] reqData = wrapJceData(cmdId,jce,requestId);
            long seqNo = sTinyChannelWrap.sendText2(cmdId,requestId,reqData);
            Logger.info(TAG,"发送tiny请求：" + cmdId + " seqNo=" + seqNo);
            if(seqNo != -1) {
                // Cache request
                listenerMap.put(seqNo,callback);
                // 上报数据
                if(isUseCapmock) {
                    LocalCapClient.sendToLocal(reqData,6000,"tiny." + cmdId,(int)seqNo,true);
                }
            }else{
                callback.onTransferDataProxy(TYPE_TINY,cmdId,genFailJsonObject("tiny not connect",CHANNL_CODE_NOT_CONNECT, 0).toString(), false,CHANNL_CODE_NOT_CONNECT);
            }
        }else{
            callback.onTransferDataProxy(TYPE_TINY,cmdId, genFailJsonObject("tiny not init",CHANNL_CODE_NOT_INIT, 0).toString(), false,CHANNL_CODE_NOT_INIT);
        }
    }

    /**
     * For example, ("tiny not init", 99997, 0) yields {"wns_error":"tiny not
     * init","wns_code":99997,"biz_code":0}. If a put throws, the exception is printed and the
     * partly filled object is still returned.
     */
    private static JSONObject genFailJsonObject(String error, int wnsCode, int bizCode){
        JSONObject errorObj = new JSONObject();
        try {
            errorObj.put("wns_error", error);
            errorObj.put("wns_code", wnsCode);
            errorObj.put("biz_code", bizCode);
        }catch (JSONException e1){
            e1.printStackTrace();
        }
        return  errorObj;
    }

    /**
     * The bytes are sent exactly as given, with no wrapJceData step, so they get no AbcmouseData
     * metadata. requestId is not stored on the callback here. When init has not run, or the send
     * returns -1, the callback is never called.
     */
    public static void sendTiny(String cmdId, byte[] reqData, ABCWnsTransferCallback callback) {
        if(sTinyChannelWrap != null){
            String requestId = UUID.randomUUID().toString() + "#" + System.currentTimeMillis();
            callback.wnsTag = cmdId;
            callback.requestTime = System.currentTimeMillis();
            long seqNo = sTinyChannelWrap.sendText2(cmdId,requestId,reqData);
            Logger.info(TAG,"发送tiny请求：" + cmdId + " seqNo=" + seqNo);
            if(seqNo != -1){
                // Cache request
                listenerMap.put(seqNo,callback);
            }
        }
    }

    private static byte[] wrapJceData(String cmd, JceStruct jceData, String requestId){
        UniAttribute uniAttribute = new UniAttribute();
        uniAttribute.setEncodeName(ENCODE_CODE);
        // The key is the text after the last dot: "abcmouse.extra.tiny_conn" gives "tiny_conn",
        // and a command with no dot is used whole. A trailing dot gives an empty key, in which
        // case the payload is left out and only AbcmouseData is encoded.
        String eventName = cmd.substring(cmd.lastIndexOf(".") + 1);
        Logger.info(TAG, "lastCmd="+eventName);
        if (!TextUtils.isEmpty(eventName)){
            try {
                uniAttribute.put(eventName, jceData);
            }catch (Exception e1){
                Logger.info(TAG, "exception = " ,e1);
            }
        }
        Logger.info("WnsRequestId","cmdId="+cmd+"  RequestId="+requestId);

        // AbcmouseData is a query-style string of SessionId, AbcmouseId, RequestId,
        // cocosHotVersion and deviceFullInfo ("and_" + model + "_" + SDK level + "_0"). The
        // optional DcreportTest flag and the debug-environment extras are appended after it.
        String abcmouseData = "SessionId=" + NewDcReport.SESSION_UUID + "&AbcmouseId="+ NewDcReport.getImeiOrABCmouseId() + "&RequestId=" + requestId + "&cocosHotVersion=" + TinyFixConfig.cocosHotVersion + "&deviceFullInfo=and_"  + DeviceUtils.getDeviceModel() + "_" + Build.VERSION.SDK_INT + "_0";
        if(NewDcReport.IsEnableOnlineReport()){
            abcmouseData += "&DcreportTest=1";
        }

        if (!TextUtils.isEmpty(WnsSetting.sWnsDebugEnvExtra)){
            abcmouseData += "&" + WnsSetting.sWnsDebugEnvExtra;
        }
        uniAttribute.put("AbcmouseData", abcmouseData);
        return uniAttribute.encode();
    }

    /**
     * Produces "Cookie: <value>\r\n", or an empty string when the value is null or empty.
     */
    private static String getHeaderString(String sUlog){
        StringBuilder sb = new StringBuilder();
        sb = addHeaderItem(sb, "Cookie", sUlog);
        return sb.toString();
    }



    /**
     * A null builder is replaced with a new one, and a null or empty value adds nothing, so
     * callers can chain calls safely.
     */
    private static StringBuilder addHeaderItem(StringBuilder sb, String name, String value) {
        if (sb == null) {
            sb = new StringBuilder();
        }
        if (value != null && value.length() > 0) {
            sb.append(name).append(": ").append(value).append(CRLF);
        }
        return sb;
    }

    /**
     * 发送到cap数据的消息体
     */
    static class ChannelMessage{
        /**
         * 发送数据
         */
        private byte[] data;
        /**
         * Timeout, command and sequence number are passed unchanged to LocalCapClient.sendToLocal.
         * onMessage always supplies 6000 and a command prefixed with "tiny.".
         */
        private int timeout;
        private String cmd;
        private int seqNo;

        public boolean isRequest() {
            return request;
        }

        /**
         * True for outgoing requests and false for replies. Only replies are wrapped in this class
         * here, so it is false for every instance this code creates.
         */
        private boolean request;

        public ChannelMessage(byte[] data, int timeout, String cmd, int seqNo,boolean request) {
            this.data = data;
            this.timeout = timeout;
            this.cmd = cmd;
            this.seqNo = seqNo;
            this.request = request;
        }

        public byte[] getData() {
            return data;
        }

        public int getTimeout() {
            return timeout;
        }

        public String getCmd() {
            return cmd;
        }

        public int getSeqNo() {
            return seqNo;
        }
    }
}
