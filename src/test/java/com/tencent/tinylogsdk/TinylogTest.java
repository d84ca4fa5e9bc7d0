/*
 * Exercises the log SDK through the app's Logger and a file logger keyed TinyFileLogger, reading
 * the unencrypted tinylog_ files back from its log directory. The covered paths are level
 * filtering, cross-process logging via RemoteLogger bound to ServiceLogger, array and JSON
 * formatting, and packing the last month's files into a zip. The loggers are registered once and
 * then shared by every later test in the sandbox, so a test that changes their config restores it.
 */
package com.tencent.tinylogsdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.tencent.abcmouse.log.Logger;
import com.tencent.tinylogsdk.file.FileLogConfig;
import com.tencent.tinylogsdk.file.FileLogger;
import com.tencent.tinylogsdk.log.BaseLogger;
import com.tencent.tinylogsdk.log.RemoteLogger;
import com.tencent.tinylogsdk.log.ServiceLogger;
import com.tencent.tinylogsdk.util.LogFiles;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TinylogTest {

    /**
     * The same key names the logger in the updateConfig JSON and in the extra of the ServiceLogger
     * bind intent.
     */
    private static final String FILELOGGER = "TinyFileLogger";

    /** The main process's loggers, set up as ABCApplicationLike.initTinylog does (once a sandbox). */
    private static FileLogger mainProcessLogger() {
        TinylogSdk.init(RuntimeEnvironment.getApplication());
        if (TinylogSdk.getFileLogger(FILELOGGER) == null) {
            // Synchronous and unencrypted writes put each line into the file, as plain text,
            // before the log call returns.
            FileLogConfig log = new FileLogConfig.FileLogConfigBuilder().setEncrypt(false).setAsync(false).setCompress(true).setConsoleOutput(true).create();
            BaseLogger console = new BaseLogger("ConsoleLogger");
            console.getConfig().enabled = false;
            TinylogSdk.addLoggers(new FileLogger(FILELOGGER, log), console);
        }
        return TinylogSdk.getFileLogger(FILELOGGER);
    }

    private static String logText(FileLogger logger) throws Exception {
        StringBuilder text = new StringBuilder();
        // listFiles returns null for a missing directory, which is read as no files and so empty
        // text.
        File[] files = new File(logger.getConfig().logDir).listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.getName().startsWith("tinylog_")) {
                text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        }
        return text.toString();
    }

    private static String line(String what) {
        // A random UUID makes every line unique, so text left in the shared files by earlier tests
        // cannot match.
        return what + " " + UUID.randomUUID();
    }

    @Test
    public void logTypeAndConfiguredLevelDropLowerLines() throws Exception {
        FileLogger fileLogger = mainProcessLogger();
        String belowLogType = line("debug");
        String belowConfig = line("info");
        String kept = line("warn");

        // Logger's own log type drops lines below it, so this debug line never reaches the file.
        Logger.setLogType(Log.INFO);
        Logger.debug("TinylogTest", belowLogType);
        Logger.setLogType(Log.VERBOSE);
        // Android's Log.WARN is 5 and Log.INFO is 4, so with logLevel 5 the info line is dropped
        // and the warn line is kept.
        TinylogSdk.updateConfig("{\"TinylogEnable\":true,\"Loggers\":[{\"key\":\"TinyFileLogger\",\"logLevel\":5}]}");
        Logger.info("TinylogTest", belowConfig);
        Logger.warn("TinylogTest", kept);
        // Restores level 0 so the shared logger keeps every level for later tests. The files are
        // read afterwards, which is fine because writes are synchronous.
        TinylogSdk.updateConfig("{\"TinylogEnable\":true,\"Loggers\":[{\"key\":\"TinyFileLogger\",\"logLevel\":0}]}");

        String text = logText(fileLogger);
        assertFalse(text.contains(belowLogType));
        assertFalse(text.contains(belowConfig));
        assertTrue(text.contains(kept));
    }

    @Test
    public void remoteLoggerLineReachesTheServiceLoggerFile() throws Exception {
        FileLogger fileLogger = mainProcessLogger();
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, ServiceLogger.class).putExtra("key", FILELOGGER);
        ServiceLogger service = Robolectric.buildService(ServiceLogger.class, bind).create().get();
        IBinder binder = service.onBind(bind);
        // Makes bindService return this service's binder, as if ServiceLogger ran in the main
        // process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceLogger.class), binder);
        // the other process's logger, as initTinylog registers it there
        RemoteLogger remote = new RemoteLogger(FILELOGGER);
        // Delivers the queued bind callback to RemoteLogger before it logs.
        shadowOf(Looper.getMainLooper()).idle();
        String line = line("remote");

        remote.logObject(Log.INFO, "OtherProcess", line);

        String text = "";
        // The line may land after a delay, so this polls up to 50 times every 100 ms (about 5 s)
        // before asserting. The file line has the form "tag:message".
        for (int i = 0; i < 50 && !text.contains(line); i++) {
            Thread.sleep(100);
            text = logText(fileLogger);
        }
        assertTrue(text.contains("OtherProcess:" + line));
    }

    @Test
    public void primitiveArrayIsLoggedAsItsElements() throws Exception {
        FileLogger fileLogger = mainProcessLogger();
        String tag = line("array").replace(' ', '-');

        fileLogger.logObject(Log.WARN, tag, new int[] {1, 2, 3});

        // The int array is written as its elements in the form "[1, 2, 3]", not as an array
        // reference.
        assertTrue(logText(fileLogger).contains(tag + ":[1, 2, 3]"));
    }

    @Test
    public void jsonArrayIsLoggedIndented() throws Exception {
        FileLogger fileLogger = mainProcessLogger();
        String tag = line("json").replace(' ', '-');

        fileLogger.logObject(Log.WARN, tag, new JSONArray("[1,2]"));

        // The JSON array is written over several lines with four-space indents.
        assertTrue(logText(fileLogger).contains(tag + ":[\n    1,\n    2\n]"));
    }

    @Test
    public void logsOfTheLastMonthArePacked() throws Exception {
        FileLogger fileLogger = mainProcessLogger();
        // the device's clock shows the time of day, as the log lines' times do
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Logger.warn("TinylogTest", line("month"));
        String logDir = fileLogger.getConfig().logDir;

        // 30 × 24 = 720 hours, that is the last 30 days of files in logDir, zipped into
        // month-tinylog.zip in the same directory. A null result would mean nothing was packed.
        File zip = LogFiles.createFileWithDir(logDir, 30 * 24, logDir + File.separator + "month-tinylog.zip", null);

        assertTrue(zip != null);
        try (ZipFile files = new ZipFile(zip)) {
            assertTrue(files.size() > 0);
        }
    }
}
