/*
 * Replaces libTiny.so (TinyChannel's native half, absent on the host) under Robolectric: the
 * channel's work done in Java over HTTPS to the gateway stand-in (stubs/java/stubs/server/
 * TinyGateway.java), which the hosts file puts on this machine. Framing, one POST per frame to the
 * channel URL with "X-Tiny-Frame: open|msg|poll|ack|text|binary|close":
 * - open answers the connection id (X-Tiny-Conn) and the client's address (X-Tiny-User-Ip);
 * - msg carries X-Tiny-Cmd, X-Tiny-Seq, X-Tiny-Extra (the caller's extra header), the login
 *   (X-Tiny-Uid, X-Tiny-Token-Type) and the body; the answer is the reply body, or an error in
 *   X-Tiny-Channel-Code, X-Tiny-Code and X-Tiny-Msg;
 * - poll waits for pushes: 200 with (UTF command, int length, body)… or 204 with none.
 * The connection goes to the host of the "Host:" line that TinyChannel hands with the URL, so an
 * IP put into the URL (HTTPDNS, the stored IP list) is never called. Replies and errors come back
 * through the channel's private @CalledByNative methods, from the channel's own thread.
 */
package stubs.tiny;

import android.net.Uri;
import android.os.Bundle;

import com.tencent.tiny.ITinyReport;
import com.tencent.tiny.TinyChannel;
import com.tencent.tiny.push.TinyPushMessages;
import com.tencent.tiny.push.TinyRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = TinyChannel.class, isInAndroidSdk = false)
public class ShadowTinyChannel {
    /** Channel codes of errors that the channel itself finds (no answer from the gateway). */
    public static final int CODE_NOT_CONNECTED = -1;
    public static final int CODE_NETWORK = -2;

    private static final AtomicLong HANDLES = new AtomicLong();
    private static final int POLL_READ_SECONDS = 40;

    private final AtomicLong seqNo = new AtomicLong();
    private final ExecutorService frames = Executors.newSingleThreadExecutor(daemon("tiny-channel"));
    private final Map<String, String> headers = new LinkedHashMap<>();
    private volatile Object eventListener;
    private volatile Object reportListener;
    private volatile String url;
    private volatile String conn;
    private volatile boolean opened;
    private volatile boolean forbidPush;
    private volatile String userIp = "";
    private String guid;
    private String cacheDir;
    private String qua = "";
    private long timeoutSeconds = 15;

    @Implementation
    protected long jfCreateChannel(int flag) {
        return HANDLES.incrementAndGet();
    }

    @Implementation
    protected void jfDestroyChannel(long channel) {
        jfClose(channel);
    }

    @Implementation
    protected void jfSetEventListener(long channel, Object listener) {
        eventListener = listener;
    }

    @Implementation
    protected void jfSetTinyReportListener(long channel, Object tinyReport) {
        reportListener = tinyReport;
    }

    @Implementation
    protected void jfOpen(long channel, String url, String extraHeader, int appid, String uid,
                          String appVersion, String tinyCacheDir) {
        cacheDir = tinyCacheDir;
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        synchronized (headers) {
            headers.clear();
            for (String line : (extraHeader == null ? "" : extraHeader).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon <= 0) {
                    continue;
                }
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Host")) {
                    host = value;
                } else {
                    headers.put(name, value);
                }
            }
            headers.put("X-Tiny-App-Id", String.valueOf(appid));
            headers.put("X-Tiny-Uid", uid == null ? "" : uid);
            headers.put("X-Tiny-App-Version", appVersion == null ? "" : appVersion);
        }
        this.url = "https://" + host + (uri.getPort() > 0 ? ":" + uri.getPort() : "") + uri.getEncodedPath()
                + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery());
        frames.execute(() -> {
            try {
                HttpURLConnection open = post("open", null, null);
                if (open.getResponseCode() != 200) {
                    throw new IOException("open answered " + open.getResponseCode());
                }
                conn = open.getHeaderField("X-Tiny-Conn");
                userIp = String.valueOf(open.getHeaderField("X-Tiny-User-Ip"));
                opened = true;
                event("onOpen");
                Thread poller = daemon("tiny-push").newThread(this::pollPushes);
                poller.start();
            } catch (IOException e) {
                opened = false;
                event("onClose");
            }
        });
    }

    @Implementation
    protected void jfClose(long channel) {
        if (opened) {
            opened = false;
            frames.execute(() -> quietly("close", null));
        }
    }

    @Implementation
    protected long jfSendMsg(long channel, String cmd, String extraHeader, byte[] body) {
        long seq = seqNo.incrementAndGet();
        report("onReqStartReport", cmd, seq, 0, 0);
        long start = System.nanoTime();
        frames.execute(() -> send(seq, cmd, extraHeader, body, start));
        return seq;
    }

    private void send(long seq, String cmd, String extraHeader, byte[] body, long start) {
        int channelCode;
        int code;
        String message;
        byte[] reply = null;
        if (!opened) {
            channelCode = CODE_NOT_CONNECTED;
            code = CODE_NOT_CONNECTED;
            message = "channel not connected";
        } else {
            try {
                Map<String, String> frame = new LinkedHashMap<>();
                frame.put("X-Tiny-Cmd", cmd);
                frame.put("X-Tiny-Seq", String.valueOf(seq));
                frame.put("X-Tiny-Extra", extraHeader == null ? "" : extraHeader);
                HttpURLConnection http = post("msg", frame, body);
                channelCode = intHeader(http, "X-Tiny-Channel-Code");
                code = intHeader(http, "X-Tiny-Code");
                message = http.getHeaderField("X-Tiny-Msg");
                reply = readAll(http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream());
                if (http.getResponseCode() != 200 && channelCode == 0 && code == 0) {
                    channelCode = CODE_NETWORK;
                    code = http.getResponseCode();
                }
            } catch (IOException e) {
                channelCode = CODE_NETWORK;
                code = CODE_NETWORK;
                message = e.toString();
            }
        }
        long cost = (System.nanoTime() - start) / 1000000;
        if (channelCode == 0 && code == 0) {
            report("onReqSucReport", cmd, seq, 0, cost);
            event("onMessage", seq, cmd, reply);
        } else {
            report("onReqFailReport", cmd, seq, code, cost);
            event("onError", seq, cmd, channelCode, code, message == null ? "" : message, reply);
        }
    }

    /** Long-polls the gateway for pushes while the channel is open. */
    private void pollPushes() {
        while (opened) {
            try {
                HttpURLConnection http = post("poll", null, null, POLL_READ_SECONDS);
                int status = http.getResponseCode();
                if (status == 204) {
                    continue;
                }
                if (status != 200) {
                    throw new IOException("poll answered " + status);
                }
                TinyPushMessages messages = new TinyPushMessages();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(readAll(http.getInputStream())));
                while (in.available() > 0) {
                    String cmd = in.readUTF();
                    byte[] body = new byte[in.readInt()];
                    in.readFully(body);
                    TinyRequest message = new TinyRequest();
                    message.url = cmd;
                    message.bizBuf = body;
                    messages.pushMsgList.add(message);
                }
                if (opened && !forbidPush) {
                    for (TinyRequest message : messages.pushMsgList) {
                        report("onPushReport", message.url, 0, 0, 0);
                    }
                    event("onPush", messages);
                }
            } catch (IOException e) {
                if (opened) {
                    opened = false;
                    event("onClose");
                }
            }
        }
    }

    private HttpURLConnection post(String frame, Map<String, String> frameHeaders, byte[] body) throws IOException {
        return post(frame, frameHeaders, body, timeoutSeconds);
    }

    private HttpURLConnection post(String frame, Map<String, String> frameHeaders, byte[] body, long readSeconds)
            throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestMethod("POST");
        http.setConnectTimeout(5000);
        http.setReadTimeout((int) (readSeconds * 1000));
        http.setRequestProperty("X-Tiny-Frame", frame);
        synchronized (headers) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                http.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        http.setRequestProperty("X-Tiny-Qua", qua);
        if (conn != null) {
            http.setRequestProperty("X-Tiny-Conn", conn);
        }
        if (frameHeaders != null) {
            for (Map.Entry<String, String> header : frameHeaders.entrySet()) {
                http.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            if (body != null) {
                out.write(body);
            }
        }
        return http;
    }

    private void quietly(String frame, byte[] body) {
        try {
            post(frame, null, body).getResponseCode();
        } catch (IOException e) {
            // a frame that needs no answer
        }
    }

    @Implementation
    protected void jfSendText(long channel, String text) {
        frames.execute(() -> quietly("text", text == null ? null : text.getBytes(StandardCharsets.UTF_8)));
    }

    @Implementation
    protected void jfSendBinary(long channel, byte[] binary) {
        frames.execute(() -> quietly("binary", binary));
    }

    @Implementation
    protected void jfSendPushAckMsg(long channel, long seqNo) {
        frames.execute(() -> quietly("ack", String.valueOf(seqNo).getBytes(StandardCharsets.UTF_8)));
    }

    /** One id per install, kept in the channel's cache directory once it is known. */
    @Implementation
    protected synchronized String jfGetGuid(long channel) {
        if (guid == null) {
            File file = cacheDir == null ? null : new File(cacheDir, "tiny.guid");
            try {
                if (file != null && file.isFile()) {
                    guid = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
                } else {
                    guid = UUID.randomUUID().toString().replace("-", "");
                    if (file != null) {
                        Files.write(file.toPath(), guid.getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException e) {
                guid = UUID.randomUUID().toString().replace("-", "");
            }
        }
        return guid;
    }

    @Implementation
    protected String jfGetAPPQua(long channel) {
        return qua;
    }

    @Implementation
    protected void jfSetAPPQua(long channel, String packageId, String version, String platform,
                               String systemType, String uid, String qySrc) {
        qua = packageId + "_" + version + "_" + platform + "_" + systemType + "_" + uid + "_" + qySrc;
    }

    @Implementation
    protected String jfGetUserIp(long channel) {
        return userIp;
    }

    @Implementation
    protected boolean jfIsOpened(long channel) {
        return opened;
    }

    @Implementation
    protected boolean jfIsConnected(long channel) {
        return opened;
    }

    @Implementation
    protected void jfUpdateUidToken(long channel, String uid, int tokenType, int subType, byte[] token) {
        synchronized (headers) {
            headers.put("X-Tiny-Uid", uid == null ? "" : uid);
            headers.put("X-Tiny-Token-Type", tokenType + "/" + subType);
        }
    }

    @Implementation
    protected void jfSetForbidPush(boolean forbid) {
        forbidPush = forbid;
    }

    /** Seconds a message waits for its answer (TinyChannelWrap sets 15). */
    @Implementation
    protected void jfSetTimeout(long timeout) {
        if (timeout > 0) {
            timeoutSeconds = timeout;
        }
    }

    // Settings the stand-in gateway has no use for.
    @Implementation
    protected void jfSetEnv(String env) {
    }

    @Implementation
    protected void jfInitReliablePush(long channel, String pushDataPbPath, Bundle guidConfig) {
    }

    @Implementation
    protected void jfUnInitReliablePush() {
    }

    @Implementation
    protected void jfSetForbidPull(boolean forbidPull) {
    }

    @Implementation
    protected void jfSetDeviceInfo(long channel, String imsi, String phoneModel, String os, String customInfo,
                                   String tinyCacheDir, int ipType, int netType) {
    }

    @Implementation
    protected void jfSetIsBackground(boolean isBack) {
    }

    @Implementation
    protected void jfSetNetworkStatus(long channel, boolean isNetworkAvailable, int ipType, int netType) {
    }

    private void report(String method, String cmd, long seq, int code, long cost) {
        Object listener = reportListener;
        if (listener instanceof ITinyReport) {
            Bundle bundle = new Bundle();
            bundle.putString("cmd", cmd);
            bundle.putString("seq", String.valueOf(seq));
            bundle.putString("result_code", String.valueOf(code));
            bundle.putString("cost", String.valueOf(cost));
            invoke(listener, method, bundle);
        }
    }

    /** Calls the channel's @CalledByNative method of that name, as the native library does. */
    private void event(String method, Object... args) {
        Object listener = eventListener;
        if (listener != null) {
            invoke(listener, method, args);
        }
    }

    private static void invoke(Object target, String name, Object... args) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    try {
                        method.setAccessible(true);
                        method.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(name, e);
                    }
                    return;
                }
            }
        }
    }

    private static int intHeader(HttpURLConnection http, String name) {
        String value = http.getHeaderField(name);
        return value == null ? 0 : Integer.parseInt(value);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream input = in) {
                byte[] chunk = new byte[8192];
                for (int n; (n = input.read(chunk)) > 0; ) {
                    out.write(chunk, 0, n);
                }
            }
        }
        return out.toByteArray();
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
