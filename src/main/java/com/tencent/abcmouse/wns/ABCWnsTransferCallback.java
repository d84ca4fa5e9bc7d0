/*
 * Turns the reply of one wns channel request into a string and hands it to the subclass's
 * onTransferData. onTransferFinished first reports the outcome. On success it decodes the biz
 * buffer: the webso HTTP command goes through WebSoRequest, and any other command through a
 * UniAttribute entry. On failure it may trigger a wns relogin or a logout scene, or else it builds
 * error JSON. Every delivery goes through onTransferDataProxy, which reports the timing and may
 * resend a failed first attempt once through CommonWnsUtils. The public request fields are filled
 * by CommonWnsUtils.sendWnsRequestBase before each send.
 */
package com.tencent.abcmouse.wns;

import NS_ABCMOUSE_PROTOCOL.JsonRsp;

import android.text.TextUtils;

import com.qq.jce.wup.UniAttribute;
import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.report.DcReport;
import com.tencent.abcmouse.report.mta.MTAReportUtil;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.websocket.TransferCallbacks;
import com.tencent.abcmouse.websocket.TransferData;
import com.tencent.abcmouse.websocket.report.WnsReporter;
import com.tencent.abcmouse.wnshttp.webso.WebSoRequest;
import com.tencent.bugly.crashreport.CrashReport;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

import wns_proxy.HttpRsp;

/**
 * Subclasses implement only the string form of onTransferData. A result reaches them once, after
 * any retry has run.
 */
public abstract class ABCWnsTransferCallback extends TransferCallbacks.TransferCallback {

    public static final String WNS_HTTP_CMD = "abcmouse.h5.webso";

    public static final String TYPE_WNS = "wns";
    public static final String WNS_EVENT_NAME = "mm_client";
    private static final String CMD_FAST_LOGIN = "abcmouse.register.fastlogin";
    public static final String WNS_MODULE_NAME = "Wns";

    private static final String TAG = "ABCWnsTransferCallback";

    public static final String KEY_WNS_CODE = "wns_code";
    public static final String KEY_WNS_ERROR = "wns_error";
    /**
     * Key of biz code.
     */
    public static final String KEY_BIZ_CODE = "biz_code";
    private static final String KEY_WNS_SUCCESS = "wns_success";

    private static final String ENCODE = "utf-8";

    /**
     * The request fields are written by CommonWnsUtils.sendWnsRequestBase on every send, retries
     * included, and read back by onTransferDataProxy. One instance therefore belongs to a single
     * request and its retry.
     */
    public String wnsTag = "";
    public String requestUUid = "";
    public boolean firstRequest = true;
    /**
     * tryCount is raised once per retry. A non-zero value stops sendWnsRequestBase from making a
     * new UUID or resetting firstRequest.
     */
    public int tryCount = 0;
    public String requestJson = "";
    /**
     * requestTime stays 0 unless the callback was sent through sendWnsRequestBase. At 0,
     * onTransferDataProxy neither reports the timing nor retries.
     */
    public long requestTime = 0;
    public String requestId = null;
    /**
     * Once cancel() sets this, onTransferDataProxy drops every later result. Nothing resets it.
     */
    private boolean isCanceled = false;

    public void cancel() {
        isCanceled = true;
    }

    public abstract void onTransferData(String wnsTag, String result, boolean isSuccess);

    public void onTransferData(String wnsTag, byte[] result) {

    }

    @Override
    public void onTransferFinished(TransferData.TransferArgs args, TransferData.TransferResult result) {
        // A null result does nothing at all, so the subclass never hears about the request.
        if (result != null) {
            // The DcReport and MTA reports run only when WnsSetting.isOnline() is true.
            // WnsReporter below runs in every case.
            if (WnsSetting.isOnline()) {
                String extraInfo = "bizCode=" + result.getBizCode() + ",wnsCode=" + result.getWnsCode(); //扩展字段备注 biz和wns的错误码
                if (result.getBizCode() == 0 && result.getWnsCode() == 0) {
                    DcReport.report(true, args.getCommand(), "", "", "", WNS_EVENT_NAME,
                            "0", "0", extraInfo, "", WNS_MODULE_NAME);

                    //mta统计
                    MTAReportUtil.getInstance(GlobalContext.getContext()).mtaWnsReport(args.getCommand(),
                            result.getBizCode() + "", result.getWnsCode() + "", "true");
                } else {
                    // A non-zero wnsCode wins over bizCode in the reported code. For example,
                    // wnsCode 5 with bizCode 7 reports "5", while the extra info still carries
                    // both codes.
                    if (result.getWnsCode() != 0) {
                        DcReport.report(true, args.getCommand(), "", "", "", WNS_EVENT_NAME,
                                "0", result.getWnsCode() + "",
                                extraInfo, "", WNS_MODULE_NAME);
                    } else if (result.getBizCode() != 0) {
                        DcReport.report(true, args.getCommand(), "", "", "", WNS_EVENT_NAME,
                                "0", result.getBizCode() + "",
                                extraInfo, "", WNS_MODULE_NAME);
                    }

                    //mta统计
                    MTAReportUtil.getInstance(GlobalContext.getContext()).mtaWnsReport(args.getCommand(),
                            result.getBizCode() + "", result.getWnsCode() + "", "false");
                }
            }

            WnsReporter.reportWnsCall(args.getCommand(), result.getWnsCode(), result.getBizCode());


            String cmd = args.getCommand();
            if (result != null && result.getBizCode() == 0 && result.getWnsCode() == 0) {
                JSONObject errorInfo = null;
                byte[] buffer = result.getBizBuffer();
                // The raw buffer goes to WnsBackData before any decoding, so it is stored even
                // when decoding fails below.
                WnsBackData.updateBackData(buffer, cmd);

                int errorCode = 0;

                if (WNS_HTTP_CMD.equals(cmd)) {
                    // A null HttpRsp from WebSoRequest becomes an error delivery built from bizMsg
                    // and the two codes.
                    HttpRsp httpResponse = WebSoRequest.onResponse(buffer, WebSoRequest.getUniKey(cmd));
                    if (null != httpResponse) {
                        onTransferDataProxy(TYPE_WNS, cmd, httpResponse.body, true, 0);
                    } else {
                        errorInfo = new JSONObject();
                        try {
                            String bizMsg = result.getBizMsg();
                            errorInfo.put(KEY_WNS_ERROR,
                                    TextUtils.isEmpty(bizMsg) ? "服务器繁忙" : bizMsg);
                            errorInfo.put(KEY_WNS_CODE, result.getWnsCode());
                            errorInfo.put(KEY_BIZ_CODE, result.getBizCode());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Both codes are 0 on this path, so errorCode is 0. onTransferDataProxy
                        // then counts the channel as successful, skips the retry and delivers with
                        // isSuccess false.
                        errorCode = result.getWnsCode();
                        onTransferDataProxy(TYPE_WNS, cmd, errorInfo.toString(), false, errorCode);
                    }
                } else {
                    UniAttribute uniAttribute = new UniAttribute();
                    uniAttribute.setEncodeName("utf-8");
                    uniAttribute.decode(buffer);
                    // The entry key is the text after the last dot. For example,
                    // "abcmouse.register.fastlogin" gives "fastlogin". A cmd without a dot gives
                    // index -1 + 1 = 0, so the whole cmd is used.
                    String responseKey = cmd.substring(cmd.lastIndexOf(".") + 1);
                    // When the key is absent, response is null and an error is delivered to the
                    // callback for this result.
                    JsonRsp response = uniAttribute.containsKey(responseKey)
                            ? (JsonRsp) uniAttribute.get(responseKey) : null;
                    if (response != null) {
                        // The masked copy is only for the log line in onTransferDataProxy. The
                        // subclass receives the unmasked response.json.
                        String origin = maskLoginTokens(response.json);

                        //login pass oauth password
                        if (checkLoginBindCmd(args.getCommand())) {
                            // The four login commands copy the oauth and account fields of the
                            // reply into Account before delivery. The subclass therefore already
                            // sees the updated Account.
                            oAuthPasswordAndLogin(args, response.json);
                        }

                        onTransferDataProxy(TYPE_WNS, cmd, response.json, origin, true, 0);
                    } else {
                        errorInfo = new JSONObject();
                        try {
                            String bizMsg = result.getBizMsg();
                            errorInfo.put(KEY_WNS_ERROR,
                                    TextUtils.isEmpty(bizMsg) ? "服务器繁忙" : bizMsg);
                            errorInfo.put(KEY_WNS_CODE, result.getWnsCode());
                            errorInfo.put(KEY_BIZ_CODE, result.getBizCode());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // As in the webso branch, errorCode is 0 here, so this error is delivered
                        // without a retry.
                        errorCode = result.getWnsCode();
                        onTransferDataProxy(TYPE_WNS, cmd, errorInfo.toString(), false, errorCode);
                    }
                }
            } else {

                // wnsCode为533时重新登录wns
                if (result != null && result.getWnsCode() == 533) {
                    // The relogin passes an empty callbackCmdId, so loginCallbackToJs sends
                    // nothing to JavaScript. Execution still falls through to the handling below.
                    Logger.info(TAG, "wnsCode533 try to relogin wns. " + WnsInfo.getWnsUid());
                    CommonWnsUtils.wnsLogin("", Account.plog, Account.ulog);
                }

                final int bizCode = result.getBizCode();
                // These three biz codes, on any command except fast login, log the account out in
                // JavaScript and open a scene. In this branch onTransferDataProxy is not called,
                // so the subclass gets no onTransferData for this result.
                if (!CMD_FAST_LOGIN.equals(cmd) && (bizCode == 10004 ||
                                                    bizCode == 10009 ||
                                                    bizCode == 10021)) {
                    Logger.error(TAG, "WnsTransferCallbck, bizCode=" + bizCode);
                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         try {
                                                             // bizCode is an int, so only digits are spliced into
                                                             // the script text. The script runs on the GL thread,
                                                             // and a failure is only logged.
                                                             Cocos2dxJavascriptJavaBridge.evalString("window && window.Scheme.logoutAccount();" +
                                                                                             " window && window.Scheme.goScene('', JSON.stringify({ type: '6', data: {" +
                                                                                             "bizCode: '" + bizCode +
                                                                                             "'},}), true, false);");
                                                         } catch (Exception e) {
                                                             Logger.error(TAG, "showDialog failed");
                                                         }
                                                     }
                                                 }
                    );
                } else {
                    JSONObject errorInfo = new JSONObject();
                    try {
                        String bizMsg = result.getBizMsg();
                        // An empty bizMsg becomes the default busy text, even when wnsCode is 519.
                        // The 519 text replaces only a non-empty bizMsg.
                        if (TextUtils.isEmpty(bizMsg)) {
                            bizMsg = "服务器繁忙";
                        } else if (result.getWnsCode() == 519) {
                            bizMsg = "当前网络不可用";
                        }
                        errorInfo.put(KEY_WNS_ERROR, bizMsg);

                        errorInfo.put(KEY_WNS_CODE, result.getWnsCode());
                        errorInfo.put(KEY_BIZ_CODE, result.getBizCode());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    // errorCode is wnsCode only. A failure with wnsCode 0 and bizCode 10 passes
                    // errorCode 0, so it is delivered without a retry. Any non-zero wnsCode can
                    // trigger the one retry.
                    int errorCode = result.getWnsCode();
                    onTransferDataProxy(TYPE_WNS, cmd, errorInfo.toString(), false, errorCode);
                }

            }
        }
    }

    /**
     * TextUtils.equals treats two nulls as equal, and a null cmd never matches a non-null
     * constant.
     */
    private static boolean checkLoginBindCmd(String cmd) {
        return TextUtils.equals(cmd, WnsCmd.CMD_LOGIN) || TextUtils.equals(cmd, WnsCmd.CMD_OAUTH_LOGIN) ||
                TextUtils.equals(cmd, WnsCmd.CMD_FAST_LOGIN) || TextUtils.equals(cmd, WnsCmd.CMD_GUEST_LOGIN);
    }

    /** The json with the login tokens held in Account masked, for the log. */
    public static String maskLoginTokens(String origin) {
        // A null or empty input comes back unchanged. Otherwise every occurrence of plog is
        // replaced first, then every occurrence of ulog. An empty token is skipped, because
        // replacing "" would insert the mask between every character.
        if (!TextUtils.isEmpty(origin)) {
            if (!TextUtils.isEmpty(Account.plog)) {
                origin = origin.replace(Account.plog, "plog_escaping_by_JAVA");
            }

            if (!TextUtils.isEmpty(Account.ulog)) {
                origin = origin.replace(Account.ulog, "ulog_escaping_by_JAVA");
            }
        }
        return origin;
    }

    /**
     * Only keys that are present overwrite Account fields, and absent keys keep their old values.
     * If the response is not a JSON object, the constructor throws, the exception is printed, and
     * Account is left as it was.
     */
    private static void oAuthPasswordAndLogin(TransferData.TransferArgs args, String response) {
        try {
            JSONObject object = new JSONObject(response);
            // optJSONObject returns null when "oauth" is missing or is not an object, and then the
            // whole block is skipped.
            JSONObject oauth = object.optJSONObject("oauth");
            if (oauth != null) {
                if (oauth.has("access_token")) {
                    Account.accessToken = oauth.optString("access_token");
                }
                if (oauth.has("unionid")) {
                    Account.unionid = oauth.optString("unionid");
                }
                if (oauth.has("commid")) {
                    Account.commid = oauth.optString("commid");
                }
                if (oauth.has("qq")) {
                    Account.qq = oauth.optString("qq");
                }
            }

            JSONObject account = object.optJSONObject("account");
            if (account != null) {
                if (account.has("plog")) {
                    Account.plog = account.optString("plog");
                }
                if (account.has("ulog")) {
                    Account.ulog = account.optString("ulog");
                }
                if (account.has("member_id")) {
                    Account.memberId = account.optString("member_id");
                }
                if (account.has("master_id")) {
                    Account.masterId = account.optString("master_id");
                    // master_id is also registered as the Bugly crash-report user id and as the
                    // MTA uin.
                    CrashReport.setUserId(GlobalContext.getContext(), Account.masterId);
                    MTAReportUtil.getInstance(GlobalContext.getContext()).setMTAUin(Account.masterId);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onTransferDataProxy(final String dataType, final String cmd, final String value,
                                    final boolean isSuccess, final int errorCode) {
        // The same value is both logged and delivered. Callers that carry tokens use the
        // six-argument form to log a masked copy.
        onTransferDataProxy(dataType, cmd, value, value, isSuccess, errorCode);
    }

    /**
     * Synchronized so that the retry state (firstRequest, tryCount) is read and changed by one
     * thread at a time. A cancelled callback returns here without reporting, retrying or
     * delivering. The log shows loggedValue (a reply with its login tokens masked), the callback
     * gets value.
     */
    public synchronized void onTransferDataProxy(final String dataType, final String cmd, final String value,
                                    final String loggedValue, final boolean isSuccess, final int errorCode) {
        if (isCanceled) {
            return;
        }

        // An empty wnsTag falls back to cmd, matching the default that sendWnsRequestBase already
        // applies.
        String wnsTagReal = !TextUtils.isEmpty(wnsTag)? wnsTag: cmd;
        // Channel success means only errorCode 0, whatever isSuccess says. The error paths in
        // onTransferFinished can therefore pass isSuccess false with a "successful" channel.
        boolean isChannelSuccess = errorCode == 0 ? true : false;
        Logger.info(TAG, "[ABCNetwork<<<] receive channel=" + dataType + " cmd=" + cmd + " wnsTag=" +
                   wnsTagReal + " isSuccess=" + isSuccess + " result=" + loggedValue);

        //上报firstChannel,和耗时
        if (requestTime != 0) {
            // The time is measured from the latest send, because sendWnsRequestBase resets
            // requestTime on the retry as well.
            long timeCost = System.currentTimeMillis() - requestTime;
            try {
                JSONObject reportObject = new JSONObject();
                // The channel type is stored under "first" for the first attempt and under "retry"
                // for the resend.
                reportObject.putOpt(firstRequest? "first":"retry", dataType);
                reportObject.putOpt("uuid", requestUUid);
                reportObject.putOpt("timecost", timeCost);
                reportObject.putOpt("retcode", errorCode);
                Logger.info(TAG, "reportObject=" + reportObject.toString());
                DcReport.report(true, cmd, "", "", "",
                        "TinyWnsRequest", timeCost + "", errorCode + "",
                        (firstRequest? "first=": "retry=") + dataType + " isChannelSuccess=" + isChannelSuccess,
                        reportObject.toString(), "TinyWns");

            } catch (JSONException e) {
                Logger.info(TAG, "onTransferDataProxy report exception=", e);
            }

            //firstChannel失败时切换重试
            if (!isChannelSuccess) {
                // Only a failed first attempt is retried. The resend reuses requestJson and the
                // tag, and it leaves tryCount at 1 and firstRequest false. Its own failure then
                // reaches onTransferData. The return keeps the first failure from being delivered.
                if (firstRequest) {
                    Logger.info(TAG, dataType + " 失败，切换重试");
                    firstRequest = false;
                    tryCount++;
                    CommonWnsUtils.sendWnsRequest(cmd, requestJson, wnsTagReal, this);
                    return;
                }
            }
        }
        //第一个通道成功，或没有切换成功
        onTransferData(wnsTagReal, value, isSuccess);
    }
}
