/*
 * Creates, configures and opens one TinyChannel inside its constructor, then exposes guarded send,
 * third-party and logout calls on it. The constructor sets the timeout, client identity, a fixed
 * address list, a logger, a reporter and an IP transformer; it then opens the channel and adds the
 * listener only if a context is given. The transformer resolves a domain through MSDKDnsResolver
 * and can add a token cookie header and the wss scheme. The send methods return -1 unless the
 * channel reports itself connected, and the other calls silently do nothing in that case.
 */
package com.tencent.abcmouse.websocket;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.tencent.abcmouse.AppConfig;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.util.NetworkUtils;
import com.tencent.abcmouse.websocket.report.TinyReporter;
import com.tencent.msdk.dns.MSDKDnsResolver;
import com.tencent.tiny.TinyChannel;
import com.tencent.tiny.TinyReqListener;
import com.tencent.tiny.iptransform.ITinyIPTrans;
import com.tencent.tiny.iptransform.TinyIPTransResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TinyChannelWrap {
    /**
     * These addresses reach the channel through appIdIpList in setAppIdIpList.
     */
    String[] ipList = new String[]{"203.0.113.1", "203.0.113.2", "203.0.113.3", "203.0.113.4",
            "203.0.113.5", "203.0.113.6", "203.0.113.7", "203.0.113.8", "203.0.113.9",
            "203.0.113.10", "203.0.113.11", "203.0.113.12"};

    List<String> ipListView = Arrays.asList(ipList);
    /**
     * Arrays.asList gives a fixed-size view that writes through to ipList. Copying it into an
     * ArrayList gives the channel a resizable list that is independent of the array.
     */
    List<String> appIdIpList = new ArrayList<>(ipListView);
    private TinyChannel channel;
    private TinyReporter reporter;
    /**
     * Every setting is applied before open() at the end, and the event listener is added only
     * after open(). If context is null, neither open() nor addEventListener runs, and the token
     * and TDE flag matter only when the transformer is called.
     */
    public TinyChannelWrap(final boolean needTde, final String token, Context context,
                            String url, String str, int appId, String extraHeaders, String qua, TinyChannel.TinyListener listener, TinyChannel.TinyLogger logger, String logDir) {
        channel = new TinyChannel();
        channel.setTimeout(15);
        channel.setAPPQua("AND", "ABCMouse", AppConfig.getVersionName(), AppConfig.getBuildNumber(), AppConfig.getChannelIdVertype(), "B");
        channel.setAppIdIpList(appIdIpList);
        // setTinyLogger is called on the TinyChannel class, not on this instance, so the logger
        // applies beyond this one channel.
        TinyChannel.setTinyLogger(logger);
        channel.setIpTransformer(new ITinyIPTrans() {
            @Override
            public TinyIPTransResult getIPWithDomain(String domain) {
                MSDKDnsResolver resolver = MSDKDnsResolver.getInstance();
                String ips = resolver.getAddrByName(domain);
                if (TextUtils.isEmpty(ips)) {
                    return null;
                }
                Logger.i("TinyChannelWrap", "ips=" + ips + " domain=" + domain);
                if (ips.contains(";")) {
                    ips = ips.substring(0, ips.indexOf(";"));
                }
                if (!NetworkUtils.isIPV4Address(ips)) {
                    return null;
                }
                TinyIPTransResult transResult = new TinyIPTransResult();
                Logger.i("TinyChannelWrap", "isUseTde=" + needTde);
                if (needTde) {
                    transResult.extraInfo.extraHeader = buildCookie(token);
                    transResult.extraInfo.scheme = "wss";
                }
                transResult.ip = ips;
                return transResult;
            }
        });

        reporter = new TinyReporter();
        channel.addTinyReportListener(reporter);
        if (context != null) {
            DisplayMetrics dm = new DisplayMetrics();
            // Without a display, dm stays zeroed and the last argument becomes "p=0*0".
            WindowManager service = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // The display metrics are filled only when both the window service and its default
            // display exist.
            if (!(service == null || service.getDefaultDisplay() == null)) {
                service.getDefaultDisplay().getMetrics(dm);
            }
            channel.open(context, url, str, appId, extraHeaders, qua, logDir, "p=" + dm.widthPixels + "*" + dm.heightPixels);
            channel.addEventListener(listener);
            return;
        }
        Logger.e("TinyChannelWrap","context is empty");
    }

    private String buildCookie(String token) {
        // Each header line ends in CRLF. For example, a token of "abc" yields "Cookie:
        // _tde_token=abc;_tde_use_token=1;\r\nx-whistle-https-request: 1\r\n".
        String cookie = "_tde_token=" + token + ";" + "_tde_use_token=1;";
        return "Cookie: " + cookie + "\r\n" + "x-whistle-https-request: 1\r\n";
    }

    public long sendText2(String command, String uri, byte[] buffer) {
        Logger.i("TinyChannelWrap", "sendText():" + buffer);
        // The method returns -1 when the channel is absent or not connected; otherwise it returns
        // whatever sendMsg returns. sendMsgWithListener2 follows the same rule.
        if (channel == null) {
            return -1;
        }
        if (channel.isConnected()) {
            return channel.sendMsg(command, uri, buffer);
        }
        Logger.w("TinyChannelWrap","channel is not opened");
        return -1;
    }

    public long sendMsgWithListener2(String command, String uri, byte[] data, TinyReqListener listener) {
        Logger.i("TinyChannelWrap", "sendMsgWithListener():" + data);
        if (channel == null) {
            return -1;
        }
        if (channel.isConnected()) {
            return channel.sendMsg(command, uri, data, listener);
        }
        Logger.w("TinyChannelWrap", "channel is not opened");
        return -1;
    }

    public void sendThirdParty(String uin, String id, byte[] body, TinyReqListener reqListener) {
        // When the channel is not connected nothing is sent and the listener is never called. uin
        // is converted with the platform's default charset.
        if (channel != null && channel.isConnected()) {
            channel.thirdPartyConn(id, uin.getBytes(), body, reqListener);
        }
    }

    public void logout() {
        if (channel != null && channel.isConnected()) {
            // The logout outcome is only logged, and no caller is told whether it worked.
            channel.logout(null, new TinyReqListener() {
                @Override
                public void onMessage(long seqNo, String cmd, byte[] bytes, byte[] bytes1) {
                    Logger.i("TinyChannelWrap", "tiny logout success seqNo=" + seqNo + " cmd=" + cmd);

                }

                @Override
                public void onError(long seqNo, String cmd, int channelCode, int errorCode, String msg, byte[] bytes, byte[] bytes1) {
                    Logger.w("TinyChannelWrap", "tiny logout channelCode=" + channelCode + " errorCode=" + errorCode + " msg=" + msg);
                }
            });
        }
    }

    public TinyChannel getChannel() {
        return channel;
    }
}
