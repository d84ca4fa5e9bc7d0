/*
 * Wraps a native socket channel from the "Tiny" shared library and relays its callbacks to Java
 * listeners on the main thread. open() resolves the target host, rewrites the URL and Host header,
 * creates the native handle, registers network and foreground/background listeners, and then calls
 * the native open. Native code calls back the @CalledByNative methods. onOpen replays the last
 * login request, and an onClose that ends a pending open starts reOpen, which tries entries of a
 * stored IP list. State shared across these paths includes the native handle `channel`, the saved
 * open parameters, the pending-request map keyed by sequence number, the retry indices and the
 * static background flag. Most public entry points return early when the library failed to load.
 */
package com.tencent.tiny;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.tencent.tiny.base.CalledByNative;
import com.tencent.tiny.base.TinyUidToken;
import com.tencent.tiny.base.TinyWakeLock;
import com.tencent.tiny.header.TinyDeviceInfos;
import com.tencent.tiny.header.TinyIpInfo;
import com.tencent.tiny.iptransform.ITinyIPTrans;
import com.tencent.tiny.iptransform.TinyIPTransResult;
import com.tencent.tiny.network.INetworkListener;
import com.tencent.tiny.network.NetworkReceiver;
import com.tencent.tiny.push.TinyPushMessages;
import com.tencent.tiny.util.AppFrontBackHelper;
import com.tencent.tiny.util.TinyNetWorkUtil;
import com.tencent.tiny.util.TinyReqItem;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TinyChannel implements ITinyChannel, ITinyReport
        , INetworkListener, AppFrontBackHelper.IAppStatusListener{

    /**
     * Prefix put in front of many log lines so channel events can be filtered out of the shared
     * TINY_LOG tag.
     */
    public static final String FANCY_TAG = "TinyFancyTag ";

    final public static String TINY_LOG = "TinyChannel";

    /**
     * Set only by loadSo. It is static, so one successful load serves every instance, and most
     * methods check it before touching a native method.
     */
    private static boolean soLoaded = false;

    /**
     * Requests waiting for an answer, keyed by the sequence number from jfSendMsg. addToReqMap
     * adds an entry only when a listener was given and seqNo >= 0. onMessage and onError remove
     * the entry when they deliver it, so each request listener fires at most once.
     */
    private Map<Long, TinyReqItem> mTinyReqMap = new ConcurrentHashMap<Long, TinyReqItem>();
    public static final int REQUEST_TYPE_WS = 0;
    public static final int REQUEST_TYPE_QUIC = 1;

    /**
     * Set true only at the end of open(), and cleared by onOpen or onClose. onClose retries only
     * while it is true, so a close after a successful open does not start reOpen.
     */
    private boolean isOpening = false;

    /**
     * Set by open() and reset by onClose. The cost logged in onOpen/onClose is therefore measured
     * from the last open or close, whichever came later.
     */
    private long startOpenTime;
    private String currentUsingIp = "";
    /**
     * Source of the address in use: 0 when the IP transformer supplied it, 1 when it came from
     * ipList on a retry, 2 as the initial value. getDnsIpType turns it into the log label.
     */
    private int dnsIpType = 2;

    private static TinyLogger sLogger = null;

    public static boolean sBackground = false;
    Context mContext = null;

    /**
     * Native handle, where 0 means none. createChannel fills it only while it is 0, and
     * destroyChannel frees it and writes 0 back, so the handle is reused across retries.
     */
    private long channel = 0;
    /**
     * Created only when the library loaded. Every callback relay posts through it to reach
     * listeners on the main thread.
     */
    Handler mainHandler = null;
    /**
     * Used only by reportIPOpenCost, to run the blocking DNS lookup and pings away from the
     * calling thread.
     */
    private final ExecutorService threadPool = Executors.newSingleThreadExecutor();
    private List<String> appIdIpList;
    private static final String TINY_SP_DATA_KEY = "TinyStoredData";
    private static final String IP_LIST_KEY = "TINY_IP_LIST";
    /**
     * Candidate addresses for reOpen. They are replaced by setAppIdIpList, by a non-empty stored
     * set on a first open, or by onIPList from native code.
     */
    private List<String> ipList = new ArrayList<>();
    /**
     * Index into ipList used by the current retry. getIPResolvedHost reads it, and onOpen reports
     * it as race_ip.
     */
    private int retryIndex = 0;
    /**
     * Random index where the current retry round began. reOpen compares retryIndex against it to
     * decide when to stop.
     */
    private int retryStartIndex = 0;
    /**
     * True after firstRetry has run. From then on, reOpen advances retryIndex instead of picking a
     * random start.
     */
    private boolean isFirstReOpened = false;
    /**
     * True while retrying. It makes getIPResolvedHost take the address from ipList and makes
     * generateIPList leave ipList alone. onOpen clears it.
     */
    private boolean isReOpen = false;
    /**
     * Copy of the last open() arguments, so reOpen can call open() again with them. host and ip
     * are filled during resolution and used only by the open-cost report.
     */
    private final OpenParam openParam = new OpenParam();
    private static class OpenParam{

        String url;
        String extraHeaders;
        int appId;
        String uid;
        String appVersion;
        String tinyCacheDir;
        String customInfo;

        String host;//供上报
        String ip;
    }

    /**
     * Last login identity plus its request body. authConn replays it after every successful open.
     * It is null until a login or token update happens.
     */
    private TinyUidToken mTinyToken;

    static {
        // Loads the library when the class is loaded. loadSo is idempotent, so the extra call in
        // the constructor is harmless once this one succeeds.
        loadSo();
    }

    /**
     * Sends the message to sLogger when one is set, otherwise to android.util.Log, always with the
     * TINY_LOG tag. Levels other than the five Log constants are silently dropped.
     */
    public static void log(int logLevel, String log) {
        if (sLogger != null) {
            switch (logLevel) {
                case Log.VERBOSE:
                    sLogger.v(TINY_LOG, log);
                    break;
                case Log.DEBUG:
                    sLogger.d(TINY_LOG, log);
                    break;
                case Log.INFO:
                    sLogger.i(TINY_LOG, log);
                    break;
                case Log.WARN:
                    sLogger.w(TINY_LOG, log);
                    break;
                case Log.ERROR:
                    sLogger.e(TINY_LOG, log);
                    break;
            }
        } else {
            switch (logLevel) {
                case Log.VERBOSE:
                    Log.v(TINY_LOG, log);
                    break;
                case Log.DEBUG:
                    Log.d(TINY_LOG, log);
                    break;
                case Log.INFO:
                    Log.i(TINY_LOG, log);
                    break;
                case Log.WARN:
                    Log.w(TINY_LOG, log);
                    break;
                case Log.ERROR:
                    Log.e(TINY_LOG, log);
                    break;
            }
        }
    }

    /**
     * Event listeners. They are iterated only inside main-thread Runnables, and the copy-on-write
     * set lets adds and removes from other threads run while an iteration is in progress.
     */
    private Set<TinyListener> listeners;
    private Set<ITinyReport> reportListeners;

    /**
     * Returns the native handle stored in channel. createChannel calls it only while channel is 0.
     */
    private native long jfCreateChannel(int flag);

    private native void jfDestroyChannel(long channel);

    private native void jfSetTinyReportListener(long channel, Object tinyReport);

    private native void jfSetEventListener(long channel, Object listener);

    private native void jfOpen(long channel,String url, String extraHeader, int appid, String uid,
                               String appVersion, String tinyCacheDir);

    private native void jfClose(long channel);

    private native void jfSendText(long channel,String text);

    private native void jfSendBinary(long channel,byte[] binary);

    /**
     * Returns the sequence number of the sent message. sendMsg registers a request listener only
     * when this value is >= 0.
     */
    private native long jfSendMsg(long channel,String cmd, String extraHeader, byte[] body);

    private native void jfSendPushAckMsg(long channel,long seqNo);

    private native String jfGetGuid(long channel);

    private native String jfGetAPPQua(long channel);

    private native void jfSetAPPQua(long channel,String packageId, String version, String platform, String systemType,
                                    String uid, String qySrc);

    private native void jfSetEnv(String env);

    private native void jfInitReliablePush(long channel,String pushDataPbPath, Bundle guidConfig);

    private native void jfUnInitReliablePush();

    private native boolean jfIsOpened(long channel);

    private native boolean jfIsConnected(long channel);

    private native String jfGetUserIp(long channel);

    private native void jfUpdateUidToken(
            long channel,
            String uid,
            int tokenType,
            int subType,
            byte[] token
    );

    private native void jfSetForbidPull(boolean forbidPull);

    private native void jfSetForbidPush(boolean forbidPull);

    private native void jfSetDeviceInfo(long channel,String imsi,String phoneModel,String os,String customInfo,String tinyCacheDir, int ipType, int netType);

    private native void jfSetIsBackground(boolean isBack);

    private native void jfSetNetworkStatus(long channel,boolean isNetworkAvailable, int ipType,int netType);

    private native void jfSetTimeout(long timeout);

    private ITinyIPTrans ipTransformer;

    /**
     * Every method here is invoked on the main thread, through mainHandler.
     */
    public static interface TinyListener {
        void onOpen();

        void onMessage(long seqNo, String cmd,  byte[] data);

        void onClose();

        void onPush(TinyPushMessages messages);

        void onKickOut(int code, String reason);

        void onError(long seq, String cmd, int cl, int code, String message,  byte[] data);
    }

    /**
     * Each constant's toString gives the lowercase name that setEnv passes to jfSetEnv, for
     * example PROD gives "prod".
     */
    public enum EnvType {
        DEV {
            @Override
            public String toString() {
                return "dev";
            }
        },
        TEST {
            @Override
            public String toString() {
                return "test";
            }
        },
        PRE {
            @Override
            public String toString() {
                return "pre";
            }
        },
        PROD {
            @Override
            public String toString() {
                return "prod";
            }
        }
    }
    /**
     * Each instance gets its own listener sets. mainHandler is created only when the library is
     * loaded, because without it no native callback can arrive to be posted.
     */
    public TinyChannel() {
        // Listeners are added from other threads (the log upload) while the main thread hands
        // them events.
        listeners = new CopyOnWriteArraySet<>();
        reportListeners = new CopyOnWriteArraySet<>();
        loadSo();
        if (soLoaded) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Builds a fresh TinyIpInfo from mContext on each change and passes the availability, IP type
     * and network type to the native side. mContext is set by open(), which also registers this
     * listener.
     */
    @Override
    public void onNetworkChange(boolean networkAvailable) {
        if(soLoaded){
            TinyIpInfo tinyIpInfo = new TinyIpInfo(mContext);
            TinyChannel.log(Log.INFO,FANCY_TAG+"onNetworkChange:"+networkAvailable +",ipType:"+ tinyIpInfo.getIpType()+",networkType:"+tinyIpInfo.getNetworkType());
            jfSetNetworkStatus(channel,networkAvailable,tinyIpInfo.getIpType(),tinyIpInfo.getNetworkType());
        }
    }

    /**
     * Clears the static flag that tryWakeLock and onPing read, so no wake locks are taken while
     * the app is in front.
     */
    @Override
    public void onFront() {
        // 跳转到前台时，设置为前台不保活
        TinyChannel.log(Log.INFO,FANCY_TAG+"onFront");
        sBackground = false;
        jfSetIsBackground(sBackground);
    }

    /**
     * Sets the static flag, so that later sends and pings take short wake locks, and tells native
     * code the app is in the background.
     */
    @Override
    public void onBack() {
        // 退出到后台时,设置成后台保活.
        TinyChannel.log(Log.INFO,FANCY_TAG+"onBack");
        sBackground = true;
        jfSetIsBackground(sBackground);
    }

    public interface TinyLogger {
        void v(final String tag, final String content);

        void d(final String tag, final String content);

        void i(final String tag, final String content);

        void w(final String tag, final String content);

        void e(final String tag, final String content);
    }

    /**
     * Static, so every channel shares one logger. Passing null sends output back to
     * android.util.Log.
     */
    public static void setTinyLogger(TinyLogger logger) {
        sLogger = logger;
    }

    public static TinyLogger getTinyLogger() {
        return sLogger;
    }


    public void setTimeout(long timeoutByMS){
        if(soLoaded) {
            jfSetTimeout(timeoutByMS);
        }
    }

    /**
     * Called by the app and again by reOpen with the saved parameters. The order matters: the
     * context first, then the IP list and saved parameters, then the native handle, listeners, log
     * file and device info, and only then jfOpen.
     */
    public void open(Context context ,String url,
                     String extraHeader,
                     int appid,
                     String uid,
                     String appVersion,
                     String tinyCacheDir,
                     String customInfo) {
        if(!soLoaded){
            return;
        }

        // Must be set before generateIPList reads SharedPreferences and before initNetReceiver
        // registers the receiver.
        mContext = context;
        startOpenTime = System.currentTimeMillis();
        // On a retry this leaves ipList untouched, so the list being walked is not swapped for the
        // stored copy partway through a round.
        generateIPList();

        //更新保存这些信息,供reOpen
        generateOpenParam(url,extraHeader,appid,uid,appVersion,tinyCacheDir,customInfo);

        // Does nothing when a handle already exists, so a retry reuses the channel created by the
        // first open.
        createChannel();

        initNetReceiver();
        // Registers this object for events and reports before jfOpen, so the open result has a
        // receiver.
        jfSetEventListener(channel,this);
        jfSetTinyReportListener(channel,(ITinyReport)this);
        initLog(tinyCacheDir);
        initDeviceInfo(context, tinyCacheDir, customInfo);

        Uri uri = Uri.parse(url);

        // If parsing yields no Uri, this reports a close through the normal callback path. At this
        // point isOpening is still false, so no retry follows.
        if (uri == null){
            onClose();
            return ;
        }

        // Gives the possibly IP-substituted URL with the platform parameter added, plus the Host
        // header built from the original host name.
        Pair<String, String> uriAndHeader = getURLAndHeader(uri);
        jfOpen(channel,uriAndHeader.first, uriAndHeader.second, appid, uid, appVersion, tinyCacheDir);
        // The cast requires the context passed to open() to be the Application. Any other Context
        // type throws ClassCastException here.
        AppFrontBackHelper.register((Application) mContext, this);
        log(Log.INFO,
                FANCY_TAG+"init tiny , "
                + "current tinyVersion:5.0.17-change_retry_count"
                + " appId=" + appid + " uid=" + uid + " appVersion=" + appVersion
                + " tinyCacheDir=" + tinyCacheDir + " customInfo=" + customInfo
        );
        // Set after jfOpen returns. A later onClose uses it to tell a failed open, which is
        // retried, from an ordinary disconnect.
        isOpening = true;
    }

    private Pair<String, String> getURLAndHeader(Uri uri) {
        String host = uri.getHost();
        // The Host line carries the original name, so the server still sees it when the authority
        // is replaced by an IP.
        String headers = "Host: " + host + "\r\n";
        Uri.Builder builder = uri.buildUpon();
        TinyIPTransResult tinyIPTransResult = getIPResolvedHost(host);

        //更新open参数,供上报用
        openParam.host = host;

        if (!TextUtils.isEmpty(tinyIPTransResult.ip)) {
            // A non-zero port goes with the IP through encodedAuthority. Otherwise only the IP is
            // set, and no port is written.
            if (tinyIPTransResult.extraInfo.port != 0) {
                builder.encodedAuthority(tinyIPTransResult.ip + ":" + tinyIPTransResult.extraInfo.port);
            } else {
                builder.authority(tinyIPTransResult.ip);
            }
        }
        if (!TextUtils.isEmpty(tinyIPTransResult.extraInfo.scheme)) {
            builder.scheme(tinyIPTransResult.extraInfo.scheme);
        }
        // The transformer's extra header text is appended directly after the Host line. No
        // separator is added here.
        if (!TextUtils.isEmpty(tinyIPTransResult.extraInfo.extraHeader)) {
            headers = headers + tinyIPTransResult.extraInfo.extraHeader;
        }

        String url = appendUrlPlatform(builder.build().toString());
        return Pair.create(url, headers);
    }

    /**
     * Makes sure the cache directory and an empty tiny.report file exist. A failure is only logged
     * and does not stop open().
     */
    private void initLog(String tinyCacheDir) {
        File dir = new File(tinyCacheDir);
        if (!dir.exists()) {
           boolean ok = dir.mkdirs();
           TinyChannel.log(Log.INFO,"isMakeDir="+ok);
        }

        File file = new File(tinyCacheDir + "/tiny.report");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                TinyChannel.log(Log.WARN,"create report file fail ");
            }
        }
    }

    /**
     * Stores the caller's arguments for reOpen. host and ip are filled separately, during host
     * resolution.
     */
    private void generateOpenParam(String url, String extraHeader, int appid,
                                   String uid, String appVersion, String tinyCacheDir, String customInfo){
        openParam.url = url;
        openParam.extraHeaders = extraHeader;
        openParam.appId = appid;
        openParam.uid = uid;
        openParam.appVersion  = appVersion;
        openParam.tinyCacheDir = tinyCacheDir;
        openParam.customInfo = customInfo;
    }

    /**
     * On a first open, loads the IP list saved by onIPList. An empty stored set keeps the current
     * list, for example one given through setAppIdIpList. Because the list is stored as a set, the
     * order after loading is whatever the HashSet iteration gives.
     */
    private void generateIPList(){
        if(!isReOpen){
            SharedPreferences sp = mContext.getSharedPreferences(TINY_SP_DATA_KEY, Context.MODE_PRIVATE);
            Set<String> storedIpList = sp.getStringSet(IP_LIST_KEY, new HashSet<String>());
            if(!storedIpList.isEmpty()){
                ipList = new ArrayList<>(storedIpList);
            }
        }
    }

    /**
     * Passes the current handle, which is 0 until open() has created the channel.
     */
    public void initReliablePush(String localSaveDir, Bundle guidConfig) {
        if(soLoaded) {
            jfInitReliablePush(channel,localSaveDir, guidConfig);
        }
    }

    public void unInitReliablePush() {
        if(soLoaded) {
            jfUnInitReliablePush();
        }
    }

    /**
     * Called from onClose when an open fails. It stops once a retry has happened and retryIndex
     * has moved away from retryStartIndex. Example with 3 IPs and a random start of 1: the first
     * retry uses index 1, the next uses index 2, and the close after that logs "ip exceeded".
     */
    private void reOpen(){
        if(ipList.isEmpty()
                || (retryIndex != retryStartIndex && isFirstReOpened)){
            log(Log.ERROR,FANCY_TAG+"ip exceeded");
            return;
        }
        isReOpen = true;

        //第一次重试，不设retryIndex，因为要重试完IP列表，回到原点认为是一轮尝试
        if (!isFirstReOpened) {
           firstRetry();
        } else {
            // The modulo wraps the index, so with 3 entries, index 2 is followed by index 0.
            retryIndex = (retryIndex + 1) % ipList.size();
            open(mContext, openParam.url, openParam.extraHeaders, openParam.appId, openParam.uid, openParam.appVersion,
                    openParam.tinyCacheDir, openParam.customInfo);
        }
    }


    /**
     * Picks a random start in [0, size) so that retries from many clients spread across the list.
     * isFirstReOpened is set only after open() returns.
     */
    private void firstRetry() {
        //第一次重试，设当前ip的index为起始ip的index
        retryStartIndex = new Random().nextInt(ipList.size());
        retryIndex = retryStartIndex;
        open(mContext, openParam.url, openParam.extraHeaders, openParam.appId, openParam.uid, openParam.appVersion,
                openParam.tinyCacheDir, openParam.customInfo);
        isFirstReOpened = true;
    }

    /**
     * Receives the host name. During a retry it takes ipList[retryIndex] and marks the source as
     * 1. Otherwise it asks the transformer: a non-null result is used and marks the source as 0,
     * while a null result returns the empty default, so the URL keeps its original host.
     */
    private TinyIPTransResult getIPResolvedHost(String url) {
        TinyIPTransResult tinyIPTransResult = new TinyIPTransResult();
        if(isReOpen){
            tinyIPTransResult.ip = ipList.get(retryIndex);
            dnsIpType = 1;
            currentUsingIp = tinyIPTransResult.ip;
        }else{
            // 能转换成 ip，并且转换成功/返回内容完整,则不透传给 tiny,如果不能转换ip，尝试原始地址
            if (ipTransformer != null) {
                TinyIPTransResult tempTinyIPTransResult = ipTransformer.getIPWithDomain(url);
                if (tempTinyIPTransResult != null) {
                    tinyIPTransResult = tempTinyIPTransResult;
                    dnsIpType = 0;
                    currentUsingIp = tinyIPTransResult.ip;
                    // Only the transformer path records openParam.ip, and that is the value
                    // reportIPOpenCost compares against the system DNS lookup.
                    openParam.ip = tempTinyIPTransResult.ip;
                }
            }
        }

        return tinyIPTransResult;
    }

    public void setForbidPull(boolean forbidPull) {
        if(soLoaded) {
            jfSetForbidPull(forbidPull);
        }
    }

    public void setForbidPush(boolean forbidPush) {
        if(soLoaded) {
            jfSetForbidPush(forbidPush);
        }
    }
    public void setEnv(EnvType envType) {
        if(soLoaded) {
            jfSetEnv(envType.toString());
        }
    }


    /**
     * Examples: "x" gives "x?platform=1", "x?" gives "x?platform=1", and "x?a=1" gives
     * "x?a=1&platform=1".
     */
    private String appendUrlPlatform(String url) {
        String result = null;
        if (url.contains("?")) {
            if (url.endsWith("?")) {
                result= url+"platform=1";
            } else {
                result = url + "&platform=1";
            }
        } else {
            result = url + "?platform=1";
        }
        return result;
    }

    /**
     * Collects device fields, including the customInfo passed to open(), and the current IP and
     * network type, then hands them to the native channel before jfOpen runs.
     */
    private void initDeviceInfo(Context context, String tinyCacheDir, String customInfo) {
        log(Log.INFO,"initDeviceInfo:"+tinyCacheDir+"-"+customInfo);
        TinyDeviceInfos tinyDeviceInfos = new TinyDeviceInfos(context, customInfo);
        TinyIpInfo tinyIpInfo = new TinyIpInfo(context);
        jfSetDeviceInfo(channel,tinyDeviceInfos.getImsi(), tinyDeviceInfos.getPhoneModel(),
                tinyDeviceInfos.getOs(), tinyDeviceInfos
                .getCustomInfo(), tinyCacheDir, tinyIpInfo.getIpType(),tinyIpInfo.getNetworkType());
    }

    /**
     * Runs on every open, including each retry. Without a context it only logs an error, and no
     * network changes reach onNetworkChange.
     */
    private void initNetReceiver(){
        if (mContext != null) {
            log(Log.INFO,"initNetReceiver");
            NetworkReceiver.register(mContext);
            NetworkReceiver.addNetworkListener(this);
        } else {
            log(Log.ERROR,"initNetReceiver but context is null,please set correct context");
        }
    }

    private void unregisterNetwork(){
        log(Log.INFO,"unregisterNetwork");
        NetworkReceiver.removeNetworkListener(this);
    }

    // token type 1: QQ
    public long qqConn(String qq, int qqSubType, byte[] accessToken, byte[] req, final TinyReqListener reqListener) {
        // Token type 1 also carries the sub type, which the three-argument updateUidToken refuses
        // to handle.
        return unifiedConn(qq, 1, qqSubType, accessToken, req, reqListener);
    }

    // token type 2: WeChat
    public long wxConn(String wxOpenId, byte[] accessToken, byte[] req, final TinyReqListener reqListener) {
        return unifiedConn(wxOpenId, 2, 0, accessToken, req, reqListener);
    }

    // token type 0: third party
    public long thirdPartyConn(String userName, byte[] password, byte[] req, final TinyReqListener reqListener) {
        return unifiedConn(userName, 0, 0, password, req, reqListener);
    }

    /**
     * Updates the native identity before sending, so the login request goes out under the new uid
     * and token. It then stores the token together with req, so authConn can replay the same
     * request after a reconnect.
     */
    public long unifiedConn(String openid, int requestType, int qqSubType, byte[] accessToken, byte[] req, final TinyReqListener reqListener) {
        updateUidToken(openid, requestType, qqSubType, accessToken);
        long seq = sendUnifiedConn(req, reqListener);
        mTinyToken = new TinyUidToken(openid, requestType, qqSubType, accessToken, req);
        return seq;
    }

    /**
     * Token type 1 needs a sub type, so this overload throws for it. Every other type is passed on
     * with sub type 0.
     */
    public void updateUidToken(String uid, int tokenType, byte[] token) {
        if(tokenType == 1) {
            throw new RuntimeException("Tiny updateUidToken QQ, should input UserQqTokenType");
        }
        updateUidToken(uid, tokenType, 0, token);
    }

    /**
     * Keeps the previous request body with the new token, so a later reconnect still replays the
     * last login request. Returns without doing anything when the library is not loaded.
     */
    public void updateUidToken(String uid, int tokenType, int qqSubType, byte[] token) {
        if(!soLoaded) {
            return;
        }
        jfUpdateUidToken(channel,uid, tokenType, qqSubType, token);
        byte[] lastReqData = mTinyToken == null ? null : mTinyToken.reqData;
        mTinyToken = new TinyUidToken(uid,tokenType, qqSubType, token, lastReqData);
        log(Log.INFO,
                FANCY_TAG+
                String.format("updateUidToken tokenType:%s token:%s uid:%s", tokenType, String.valueOf(token), uid)
        );
    }

    @Override
    public TinyUidToken getUidToken() {
        return mTinyToken;
    }

    public String getGuid() {
        return jfGetGuid(channel);
    }

    public String getAPPQua() {
        log(Log.INFO,"getAPPQua");
        return jfGetAPPQua(channel);
    }

    public void setAPPQua(String packageId, String version, String platform, String systemType, String uid, String qySrc) {
        log(Log.INFO,"setAPPQua");
         jfSetAPPQua(channel, packageId, version, platform, systemType, uid, qySrc);
    }

    /**
     * Logging out means switching to the anonymous identity, so it sends an anonymous login
     * request.
     */
    public long logout(byte[] req, final TinyReqListener reqListener) {
        log(Log.INFO,
                FANCY_TAG+
                String.format("logout")
        );
        return anonymousConn(req, reqListener);
    }

    /**
     * Returns -111 when the library is not loaded. Otherwise it uses the channel GUID as the uid,
     * with token type 3 and an empty token, and stores req for replay.
     */
    public long anonymousConn(byte[] req, final TinyReqListener reqListener) {
        if(!soLoaded) {
            return -111L;
        }
        long reqId;
        String anonymousUid = jfGetGuid(channel);
        // token type 3: anonymous
        updateUidToken(anonymousUid, 3, "".getBytes());
        reqId = sendAnonymousConn(req, reqListener);
        mTinyToken = new TinyUidToken(anonymousUid, 3, "".getBytes(), req);
        return reqId;
    }

    private long sendAnonymousConn(byte[] req, TinyReqListener reqListener) {
        // 登录校验(匿名登录)包, 上行 Message Cmd 为 tiny.anonymousConn
        log(Log.INFO,
                FANCY_TAG+
                String.format("sendAnonymousConn, connected:%s", isConnected())
        );
        return sendMsg("tiny.anonymousConn", req, reqListener);
    }

    private long sendUnifiedConn(byte[] req, TinyReqListener reqListener) {
        // 登录校验(登录)包, 上行 Message Cmd 为 tiny.unifiedConn
        log(Log.INFO,
                FANCY_TAG+
                String.format("sendUnifiedConn, connected:%s", isConnected())
        );
        return sendMsg("tiny.unifiedConn", req, reqListener);
    }

    /**
     * Detaches this object from network and app-state callbacks, closes the native channel, clears
     * the native listeners, and then frees the handle. After this, createChannel in the next
     * open() makes a new one.
     */
    public void close() {
        if(!soLoaded) {
            return;
        }
        log(Log.INFO,"close");
        unregisterNetwork();
        AppFrontBackHelper.unRegister(this);

        jfClose(channel);
        jfSetEventListener(channel,null);
        jfSetTinyReportListener(channel,null);
        destroyChannel();
      }

    /**
     * In the background, takes a 10 s wake lock before sending. sendBinary does the same.
     */
    public void sendText(String content) {
        if(!soLoaded) {
            return;
        }
        tryWakeLock();
        jfSendText(channel,content);
    }

    public void sendBinary(byte[] content) {
        if(!soLoaded) {
            return;
        }
        tryWakeLock();
        jfSendBinary(channel, content);
    }

    /**
     * The overloads fill in an empty extra header and/or a null listener. With a null listener,
     * the response goes to the TinyListener broadcast.
     */
    public long sendMsg(final String cmd, final byte[] content) {
        return sendMsg(cmd, "", content, null);
    }

    public long sendMsg(final String cmd, final byte[] content, final TinyReqListener reqListener) {
        return sendMsg(cmd, "", content, reqListener);
    }

    public long sendMsg(final String cmd,final  String extra_header, final byte[] content) {
        return sendMsg(cmd, extra_header, content, null);
    }

    @Override
    public long sendMsg(final String cmd,final String extra_header, final byte[] content, final TinyReqListener reqListener) {
        // Returns 0 without sending when the library did not load.
        if(!soLoaded) {
            log(Log.ERROR,FANCY_TAG+"so not Loaded");
            return 0;
        }
        tryWakeLock();

        long seqNo = jfSendMsg(channel,cmd,extra_header,content);

        // Registered after the native send returns, with both the command and the request body, so
        // the request listener later receives the original body next to the response.
        addToReqMap(seqNo, cmd, content, reqListener);

        log(Log.INFO,
                FANCY_TAG+
                "sendMsg cmd=" + cmd + " seqNo=" + seqNo
        );
        return seqNo;
    }

    private void sendPushAckMsg(long seqNo) {
        log(Log.INFO,"sendPushAckMsg:"+seqNo);
         jfSendPushAckMsg(channel,seqNo);
    }

    /**
     * Skips null listeners and negative sequence numbers, so such requests are answered only
     * through the TinyListener broadcast.
     */
    private void addToReqMap(long seqNo, String cmd, byte[] content, final TinyReqListener reqListener) {
        if (reqListener != null && seqNo >= 0) {
            TinyReqItem reqItem = new TinyReqItem(reqListener, seqNo, cmd, content);
            mTinyReqMap.put(seqNo, reqItem);
        }
    }

    /**
     * Only in the background: holds the device awake for 10 s, so the send can complete.
     */
    private void tryWakeLock() {
        if(sBackground)
            TinyWakeLock.getInstance().acquire(mContext, 10 * 1000);
    }

    public boolean isConnected() {
        if(!soLoaded) {
            return false;
        }
        return jfIsConnected(channel);
    }

    /**
     * The set ignores a listener that is already registered, so adding it twice still gives one
     * callback per event.
     */
    @Override
    public void addEventListener(TinyListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeEventListener(TinyListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setIpTransformer(ITinyIPTrans ipTransformer) {
        this.ipTransformer = ipTransformer;
    }

    /**
     * Copies the list into ipList, so later changes to the caller's list have no effect here. A
     * null argument throws in the ArrayList constructor. onIPList, or a non-empty stored set at
     * the next first open, replaces this list.
     */
    public void setAppIdIpList(List<String> appIdIpList){
        this.appIdIpList = appIdIpList;
        ipList = new ArrayList<>(this.appIdIpList);
        log(Log.INFO,String.format("TINY_DNS_IPLIST_USER, ip:%s", ipList));
    }

    /**
     * Null is ignored, and adding the same report listener twice keeps a single entry.
     */
    public void addTinyReportListener(ITinyReport tinyReport) {
        if (tinyReport != null) {
            reportListeners.add(tinyReport);
        }
    }

    public void removeTinyReportListener(ITinyReport tinyReport) {
        if (tinyReport != null) {
            reportListeners.remove(tinyReport);
        }
    }

    /**
     * Does nothing without the library or when a handle already exists. Otherwise it stores the
     * new native handle.
     */
    private void createChannel() {
        if (!soLoaded) {
            return;
        }

        if(channel != 0L){
            //有物理引用,创建无意义,销毁没道理
            log(Log.INFO,"createChannel but channel!=0, "+channel);
            return;
        }
        channel = jfCreateChannel(0);
        log(Log.INFO,FANCY_TAG+"createChannel:"+channel);
    }


    /**
     * Does nothing when there is no handle. Resetting channel to 0 lets the next open() create a
     * new one.
     */
    private void destroyChannel() {
        if (!soLoaded) {
            return;
        }
        if(channel == 0L){
            return;
        }
        jfDestroyChannel(channel);
        log(Log.INFO,FANCY_TAG+"destroyChannel:"+channel);
        channel = 0;
    }

    /**
     * Reports the transformer IP against the system DNS result. All four fields start as "0". With
     * no transformer IP, the report goes out at once on the calling thread. Otherwise a pool
     * thread resolves the host, pings both addresses only when they differ, stores only positive
     * costs, and reports even after UnknownHostException.
     */
    private void reportIPOpenCost(final String host, final String ip){
        final Bundle bundle = new Bundle();
        bundle.putString("localdns_ip", "0");
        bundle.putString("httpdns_ip", "0");
        bundle.putString("localdns_cost", "0");
        bundle.putString("httpdns_cost", "0");

        if (TextUtils.isEmpty(ip)) {
            onIPTransformReport(bundle);
        } else {
            bundle.putString("httpdns_ip", ip);
            threadPool.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        String localIP = InetAddress.getByName(host)
                                .getHostAddress();
                        if (!TextUtils.isEmpty(localIP)) {
                            bundle.putString("localdns_ip", localIP);
                            // When both lookups agree, no ping is done and both costs stay "0".
                            if (!TextUtils.equals(localIP, ip)) {
                                double localdns_cost = TinyNetWorkUtil.ping(localIP);
                                double httpdns_cost = TinyNetWorkUtil.ping(ip);
                                if (localdns_cost > 0) {
                                    bundle.putString("localdns_cost", Double.toString(localdns_cost));
                                }
                                if (httpdns_cost > 0) {
                                    bundle.putString("httpdns_cost", Double.toString(httpdns_cost));
                                }
                            }
                        }
                        onIPTransformReport(bundle);
                    } catch (UnknownHostException e) {
                        onIPTransformReport(bundle);
                    }
                }
            });
        }
     }

    /**
     * Native success callback. It logs the open cost against the address source, reports either
     * the raced retry IP or the open-cost comparison, clears all retry state so the next failure
     * starts fresh, and then continues on the main thread.
     */
    @CalledByNative
    private void onOpen() {
        log(Log.INFO,
                FANCY_TAG+
                "onOpen");

        long costTime = System.currentTimeMillis() - startOpenTime;
        log(Log.INFO,String.format("TINY_DNS_%s_SUCC, ip:%s, cost:%s", getDnsIpType(), currentUsingIp, costTime));

        if(isReOpen){
            Bundle bundle = new Bundle();
            bundle.putString("race_ip", (ipList.get(retryIndex)));
            onIPRaceReport(bundle);
        }else{
            reportIPOpenCost(openParam.host, openParam.ip);
        }

        isOpening = false;
        isReOpen = false;
        isFirstReOpened = false;

        // Runs authConn before notifying listeners, so the login request is already queued when
        // onOpen reaches the app.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                authConn();
                for (TinyListener listener : listeners) {
                    listener.onOpen();
                }
            }
        });
    }

    /**
     * Replays the stored login on every open. The request listener is null, so its response goes
     * to the TinyListener broadcast. With no token yet, an anonymous login with a null request is
     * sent, and that also stores a type-3 token.
     */
    private void authConn() {
        if(mTinyToken != null){
            if(mTinyToken.isAnonymous()) {
                log(Log.INFO,
                        FANCY_TAG+
                        String.format("tryReAuthConn anonymous:%s", mTinyToken)
                );
                sendAnonymousConn(mTinyToken.reqData,null);
            } else {
                log(Log.INFO,
                        FANCY_TAG+
                        String.format("tryReAuthConn unifiedConn:%s", mTinyToken)
                );
                sendUnifiedConn(mTinyToken.reqData, null);
            }
        } else {
            log(Log.INFO,
                    FANCY_TAG+
                    String.format("firstAuthConn")
            );
            anonymousConn(null, null);
        }
    }

    /**
     * If the sequence number has a request listener, only that listener gets the response,
     * together with its original request body. Otherwise every TinyListener gets it.
     */
    @CalledByNative
    private void onMessage(final long seqNo, final String cmd, final byte[] rspData) {
        log(Log.INFO,
                FANCY_TAG+
                "onMessage seqNo=" + seqNo + " cmd=" + cmd
        );
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mTinyReqMap != null && mTinyReqMap.containsKey(seqNo)) {
                    TinyReqItem reqItem = mTinyReqMap.remove(seqNo);
                    if(reqItem != null && reqItem.reqListener != null) {
                        reqItem.reqListener.onMessage(seqNo, cmd, reqItem.reqData, rspData);
                        return;
                    }
                }

                for (TinyListener listener : listeners) {
                    listener.onMessage(seqNo, cmd, rspData);
                }
            }
        });
    }

    @CalledByNative
    private void onPush( final TinyPushMessages pushMessages) {
        log(Log.INFO,
                FANCY_TAG+
                "onPush come:" + pushMessages
        );
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (TinyListener listener : listeners) {
                    listener.onPush(pushMessages);
                }
            }
        });
    }

    /**
     * Native close callback. It logs a failed attempt, resets the timer so a following retry is
     * measured from here, and notifies listeners.
     */
    @CalledByNative
    private void onClose() {
        log(Log.INFO,
                FANCY_TAG+
                "onClose"
        );

        long nowTimeStamp = System.currentTimeMillis();
        long costTime = nowTimeStamp - startOpenTime;
        startOpenTime = nowTimeStamp;
        log(Log.INFO,String.format("TINY_DNS_%s_FAILED, ip:%s, cost:%s", getDnsIpType(), currentUsingIp, costTime));

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (TinyListener listener : listeners) {
                    listener.onClose();
                }
            }
        });

        // Retries only when this close ends an open that never succeeded. Clearing the flag first
        // stops this same close from starting a second retry.
        if(isOpening){
            isOpening = false;
            reOpen();
        }
    }

    /**
     * Turns dnsIpType into a log label. An unexpected value gives "noKnow:" followed by the
     * number.
     */
    private String getDnsIpType() {
        String ipTypeName = "";
        if (dnsIpType == 0){
            ipTypeName = "HTTPDNS";
         } else if (dnsIpType == 1){
            ipTypeName = "IPLIST";
         } else if (dnsIpType == 2){
            ipTypeName = "LOCALDNS";
        } else {
            ipTypeName= "noKnow:" + dnsIpType;
         }
        return ipTypeName;
    }

    /**
     * In the background, holds a 1 s wake lock, so the ping exchange can finish.
     */
    @CalledByNative
    private void onPing() {
        log(Log.INFO,
                FANCY_TAG+
                "onPing"
        );
         if(sBackground){//background ping needs a wake lock
                TinyWakeLock.getInstance().acquire(mContext, 1 * 1000);
          }
    }
    /**
     * Same routing as onMessage. Delivery is posted with a 1 ms delay instead of an immediate
     * post, and request listeners also get the channel and error codes.
     */
    @CalledByNative
    private void onError(final long seqNo, final String cmd, final int channelCode ,final int errorCode,final  String errorMessage, final byte[] rspData) {
        log(Log.INFO,
                FANCY_TAG+
                "onError seqNo=" + seqNo + " cmd=" + cmd +
                        " channelCode="+channelCode +
                        " errorCode="+errorCode +
                        " errorMsg="+errorMessage
        );

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mTinyReqMap != null && mTinyReqMap.containsKey(seqNo)) {
                    TinyReqItem reqItem = mTinyReqMap.remove(seqNo);
                    if(reqItem != null && reqItem.reqListener != null) {
                        reqItem.reqListener.onError(seqNo, cmd, channelCode, errorCode, errorMessage, reqItem.reqData, rspData);
                        return;
                    }
                }

                for (TinyListener listener : listeners) {
                    listener.onError(seqNo, cmd, channelCode, errorCode, errorMessage, rspData);
                }

            }
        }, 1);
    }
    /**
     * Notifies listeners, then switches to the anonymous identity. That sends an anonymous login
     * and replaces the stored token, so later reconnects replay the anonymous request.
     */
    @CalledByNative
    private void onKickOut(final int code, final String reason) {
        log(Log.INFO,
                FANCY_TAG+
                "onKickOut code" + code +" reason="+reason
        );
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (TinyListener listener : listeners) {
                    listener.onKickOut(code, reason);
                }
            }
        });
        logout(null, null);
    }

    /**
     * Saves a non-empty list from native code. It is persisted as a set for the next first open
     * and kept in native order in memory. mContext must already be set, which open() does.
     */
    @CalledByNative
    private void onIPList(ArrayList<String> ipList) {
        if(ipList == null || ipList.isEmpty()){
            return;
        }

        SharedPreferences sp = mContext.getSharedPreferences(TINY_SP_DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Set<String> storeIpList = new HashSet<>(ipList);
        editor.putStringSet(IP_LIST_KEY, storeIpList);
        editor.apply();
        this.ipList = ipList;
        log(Log.INFO,String.format("TINY_DNS_IPLIST_UPDATE, ip:%s", ipList));
    }

    /**
     * Like the other report relays below, this posts to the main thread and forwards the same
     * Bundle to every report listener.
     */
    @CalledByNative
    @Override
    public void onTinyEventReport(final Bundle bundle) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ITinyReport tinyReport : reportListeners) {
                    if (tinyReport != null) {
                        tinyReport.onTinyEventReport(bundle);
                    }
                }
            }
        });
    }

    @CalledByNative
    @Override
    public void onReqStartReport(final Bundle bundle) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ITinyReport tinyReport : reportListeners) {
                    if (tinyReport != null) {
                        tinyReport.onReqStartReport(bundle);
                    }
                }
            }
        });
    }

    @CalledByNative
    @Override
    public void onReqSucReport(final Bundle bundle) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ITinyReport tinyReport : reportListeners) {
                    if (tinyReport != null) {
                        tinyReport.onReqSucReport(bundle);
                    }
                }
            }
        });
    }

    @CalledByNative
    @Override
    public void onReqFailReport(final Bundle bundle) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ITinyReport tinyReport : reportListeners) {
                    if (tinyReport != null) {
                        tinyReport.onReqFailReport(bundle);
                    }
                }
            }
        });
    }

    @CalledByNative
    @Override
    public void onPushReport(final Bundle bundle) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ITinyReport tinyReport : reportListeners) {
                    if (tinyReport != null) {
                        // Tags the shared bundle with a fixed project value before forwarding it
                        // to each report listener. Repeating the put for each listener leaves the
                        // same value.
                        bundle.putString("project","sdk_student_android");
                        tinyReport.onPushReport(bundle);
                    }
                }
            }
        });
    }

    @Override
    public void onLogReport(final Bundle bundle) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ITinyReport tinyReport : reportListeners) {
                    if (tinyReport != null) {
                        tinyReport.onLogReport(bundle);
                    }
                }
            }
        });
    }

    /**
     * Adds the common fields on the calling thread, which is the pool thread when called from
     * reportIPOpenCost, and then forwards on the main thread.
     */
    @Override
    public void onIPTransformReport(final Bundle bundle) {
        addReportField(bundle);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ITinyReport tinyReport : reportListeners) {
                    if (tinyReport != null) {
                        tinyReport.onIPTransformReport(bundle);
                    }
                }
            }
        });
    }

    /**
     * Fixed fields for the IP transform and race reports. The user IP is read from the native
     * channel at call time.
     */
    private void addReportField(Bundle bundle) {
        bundle.putString("cmd","tiny.httpdns");
        bundle.putString("result_code","0");
        bundle.putString("ret_code","0");
        bundle.putString("env","prod");
        bundle.putString("user_ip",jfGetUserIp(channel));
        bundle.putString("protocol_type","websocket");
    }

    /**
     * Called from onOpen after a successful retry, with race_ip set to the address that worked.
     */
    @Override
    public void onIPRaceReport(final Bundle bundle) {
        addReportField(bundle);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ITinyReport tinyReport : reportListeners) {
                    if (tinyReport != null) {
                        tinyReport.onIPRaceReport(bundle);
                    }
                }
            }
        });
    }

    /**
     * Returns true if the library is already loaded or loads now. Any Throwable, such as a link
     * error, is logged at DEBUG level and gives false. soLoaded stays false in that case, so a
     * later call tries again.
     */
    public static boolean loadSo() {
        if (!soLoaded) {
            try {
                System.loadLibrary("Tiny");
                soLoaded = true;
            } catch (Throwable e) {
                log(Log.DEBUG,"load so failtd"+ Log.getStackTraceString(e));
                return false;
            }
        }
        return true;
    }
}
