package com.tencent.tinylogsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.tencent.abcmouse.log.Logger;
import com.tencent.tiny.ITinyChannel;
import com.tencent.tiny.TinyChannel;
import com.tencent.tiny.TinyReqListener;
import com.tencent.tiny.base.TinyUidToken;
import com.tencent.tiny.iptransform.ITinyIPTrans;
import com.tencent.tiny.push.TinyPushMessages;
import com.tencent.tiny.push.TinyRequest;
import com.tencent.tinylogPb.LogPushCallback;
import com.tencent.tinylogPb.PbTinylog;
import com.tencent.tinylogPb.PresignUrlCallback;
import com.tencent.tinylogPb.TinylogPbClient;
import com.tencent.tinylogsdk.file.FileLogConfig;
import com.tencent.tinylogsdk.file.FileLogger;
import com.tencent.tinylogsdk.log.BaseLogger;
import com.tencent.tinylogsdk.log.RemoteLogger;
import com.tencent.tinylogsdk.log.ServiceLogger;
import com.tencent.tinylogsdk.util.LogFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TinylogTest {

    private static final String FILELOGGER = "TinyFileLogger";

    /** The main process's loggers, set up as ABCApplicationLike.initTinylog does (once a sandbox). */
    private static FileLogger mainProcessLogger() {
        TinylogSdk.init(RuntimeEnvironment.getApplication());
        if (TinylogSdk.getFileLogger(FILELOGGER) == null) {
            FileLogConfig log = new FileLogConfig.FileLogConfigBuilder().setEncrypt(false).setAsync(false).setCompress(true).setConsoleOutput(true).create();
            BaseLogger console = new BaseLogger("ConsoleLogger");
            console.getConfig().enabled = false;
            TinylogSdk.addLoggers(new FileLogger(FILELOGGER, log), console);
        }
        return TinylogSdk.getFileLogger(FILELOGGER);
    }

    private static String logText(FileLogger logger) throws Exception {
        StringBuilder text = new StringBuilder();
        File[] files = new File(logger.getConfig().logDir).listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.getName().startsWith("tinylog_")) {
                text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        }
        return text.toString();
    }

    private static String line(String what) {
        return what + " " + UUID.randomUUID();
    }

    @Test
    public void loggerLineLandsInTheFileOfTinyFileLogger() throws Exception {
        FileLogger fileLogger = mainProcessLogger();
        String line = line("started");

        Logger.info("TinylogTest", line);

        assertTrue(logText(fileLogger).contains("TinylogTest:" + line));
    }

    @Test
    public void logTypeAndConfiguredLevelDropLowerLines() throws Exception {
        FileLogger fileLogger = mainProcessLogger();
        String belowLogType = line("debug");
        String belowConfig = line("info");
        String kept = line("warn");

        Logger.setLogType(Log.INFO);
        Logger.debug("TinylogTest", belowLogType);
        Logger.setLogType(Log.VERBOSE);
        TinylogSdk.updateConfig("{\"TinylogEnable\":true,\"Loggers\":[{\"key\":\"TinyFileLogger\",\"logLevel\":5}]}");
        Logger.info("TinylogTest", belowConfig);
        Logger.warn("TinylogTest", kept);
        TinylogSdk.updateConfig("{\"TinylogEnable\":true,\"Loggers\":[{\"key\":\"TinyFileLogger\",\"logLevel\":0}]}");

        String text = logText(fileLogger);
        assertFalse(text.contains(belowLogType));
        assertFalse(text.contains(belowConfig));
        assertTrue(text.contains(kept));
    }

    @Test
    public void filesOfATimeRangeArePackedIntoOneZip() throws Exception {
        FileLogger fileLogger = mainProcessLogger();
        String line = line("packed");
        long start = System.currentTimeMillis();
        Logger.error("TinylogTest", line);
        long end = System.currentTimeMillis();
        String logDir = fileLogger.getConfig().logDir;

        File zip = LogFiles.createFileInRange(logDir, start, end, logDir + "/range-tinylog.zip", null);

        assertNotNull(zip);
        StringBuilder text = new StringBuilder();
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                try (InputStream in = zipFile.getInputStream(entry)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                    text.append(out.toString("UTF-8"));
                }
            }
        }
        assertTrue(text.toString().contains("TinylogTest:" + line));
    }

    @Test
    public void remoteLoggerLineReachesTheServiceLoggerFile() throws Exception {
        FileLogger fileLogger = mainProcessLogger();
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, ServiceLogger.class).putExtra("key", FILELOGGER);
        ServiceLogger service = Robolectric.buildService(ServiceLogger.class, bind).create().get();
        IBinder binder = service.onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceLogger.class), binder);
        // the other process's logger, as initTinylog registers it there
        RemoteLogger remote = new RemoteLogger(FILELOGGER);
        shadowOf(Looper.getMainLooper()).idle();
        String line = line("remote");

        remote.logObject(Log.INFO, "OtherProcess", line);

        String text = "";
        for (int i = 0; i < 50 && !text.contains(line); i++) {
            Thread.sleep(100);
            text = logText(fileLogger);
        }
        assertTrue(text.contains("OtherProcess:" + line));
    }

    @Test
    public void presignRequestAndLogPushTravelAsTheirMessages() throws Exception {
        final AtomicReference<byte[]> sent = new AtomicReference<>();
        final AtomicReference<TinyChannel.TinyListener> listener = new AtomicReference<>();
        ITinyChannel channel = new ITinyChannel() {
            public TinyUidToken getUidToken() {
                return null;
            }

            public long sendMsg(String cmd, String extraHeader, byte[] content, TinyReqListener reqListener) {
                sent.set(content);
                // the server's answer, written from the descriptor
                Descriptors.Descriptor type = PbTinylog.PresignUrlRsp.getDescriptor();
                byte[] rsp = DynamicMessage.newBuilder(type).setField(type.findFieldByName("url"), "https://logs.example/put")
                        .setField(type.findFieldByName("http_method"), "put").build().toByteArray();
                reqListener.onMessage(7, cmd, content, rsp);
                return 7;
            }

            public void addEventListener(TinyChannel.TinyListener l) {
                listener.set(l);
            }

            public void removeEventListener(TinyChannel.TinyListener l) {
            }

            public void setIpTransformer(ITinyIPTrans ipTransformer) {
            }
        };
        final AtomicReference<PbTinylog.PresignUrlRsp> answer = new AtomicReference<>();
        final AtomicReference<PbTinylog.LogPush> push = new AtomicReference<>();
        TinylogPbClient client = new TinylogPbClient();
        client.setTinyChannel(channel);
        client.setPushCallback(new LogPushCallback() {
            public void onFailure(int code, String msg) {
            }

            public void onSuccess(PbTinylog.LogPush logPush) {
                push.set(logPush);
            }
        });

        client.requestPresignUrl("1000469/android/42/x_tinylog.zip", Collections.singletonMap("path", "tiny"), new PresignUrlCallback() {
            public void onFailure(int code, String msg) {
            }

            public void onSuccess(PbTinylog.PresignUrlRsp rsp) {
                answer.set(rsp);
            }
        });
        TinyPushMessages messages = new TinyPushMessages();
        TinyRequest request = new TinyRequest();
        request.url = "tiny.log.upload";
        request.bizBuf = PbTinylog.LogPush.newBuilder().setTLeft(1000L).setTRight(2000L).build().toByteArray();
        messages.pushMsgList.add(request);
        listener.get().onPush(messages);

        // the request as the descriptor reads it
        Descriptors.Descriptor type = PbTinylog.PresignUrlReq.getDescriptor();
        DynamicMessage req = DynamicMessage.parseFrom(type, sent.get());
        assertEquals("1000469/android/42/x_tinylog.zip", req.getField(type.findFieldByName("key")));
        List<?> tags = (List<?>) req.getField(type.findFieldByName("tags"));
        DynamicMessage tag = (DynamicMessage) tags.get(0);
        assertEquals("path", tag.getField(tag.getDescriptorForType().findFieldByName("name")));
        assertEquals("tiny", tag.getField(tag.getDescriptorForType().findFieldByName("value")));
        assertEquals("put", answer.get().getHttpMethod());
        assertEquals(1000L, push.get().getTLeft());
        assertEquals(2000L, push.get().getTRight());
    }
}
