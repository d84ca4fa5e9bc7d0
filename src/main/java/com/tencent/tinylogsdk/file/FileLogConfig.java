/*
 * Holds the settings for file logging and, while they are built, wires up the sink that writes
 * items through JniInterface. The builder clamps size and retention, resolves the log directory,
 * and creates a printer that sets up the native writer on its first item and logs each item into
 * that directory. With async on, the default, that printer is wrapped in an AsyncPrinter. The
 * config copies its values from the builder, except the file prefix and suffix, which are fixed.
 */
package com.tencent.tinylogsdk.file;

import com.tencent.tinylogsdk.TinylogSdk;
import com.tencent.tinylogsdk.printer.LogPrinter;
import com.tencent.tinylogsdk.log.LogConfig;
import com.tencent.tinylogsdk.log.LogItem;
import com.tencent.tinylogsdk.util.CommonUtil;
import com.tencent.tinylogsdk.util.JniInterface;

public class FileLogConfig extends LogConfig {
    public String logDir;
    public long maxSize;
    public String filePrefix;
    public String fileSuffix;
    public boolean compress;
    public boolean consoleOutput;
    public boolean encrypt;
    public int retentionDays;

    protected FileLogConfig(FileLogConfigBuilder builder) {
        super(builder);

        logDir = builder.logDir;
        maxSize = builder.maxSize;

        filePrefix = "tinylog_";
        fileSuffix = ".log";

        compress = builder.compress;

        consoleOutput = builder.consoleOutput;
        encrypt = builder.encrypt;

        retentionDays = builder.retentionDays;
    }

    /**
     * Defaults are compress on, console output on, encrypt off, async on and seven days of
     * retention; maxSize starts at 0 and becomes 5 in create(), and logDir is passed through
     * CommonUtil.getLogDir.
     */
    public static class FileLogConfigBuilder extends LogConfig.Builder<FileLogConfigBuilder> {
        protected String logDir;
        protected int maxSize;
        protected boolean compress = true;
        protected boolean consoleOutput = true;
        protected int retentionDays = 7;
        protected boolean encrypt = false;
        protected boolean async = true;

        @Override
        public LogConfig build() {
            return create();
        }

        public FileLogConfigBuilder setConsoleOutput(boolean consoleOutput) {
            this.consoleOutput = consoleOutput;
            return this;
        }

        public FileLogConfigBuilder setCompress(boolean compress) {
            this.compress = compress;
            return this;
        }

        public FileLogConfigBuilder setEncrypt(boolean encrypt) {
            this.encrypt = encrypt;
            return this;
        }

        /**
         * With async off, each item is written on the logging thread before the log call returns.
         */
        public FileLogConfigBuilder setAsync(boolean async) {
            this.async = async;
            return this;
        }

        public FileLogConfig create() {
            applyDefaults();

            // An out-of-range size falls back to 5, e.g. 0 or 60 become 5 while 50 is kept.
            if (maxSize < 1 || maxSize > 50) {
                maxSize = 5;
            }

            // Retention outside 1–365 days falls back to 7, e.g. 400 becomes 7.
            if (retentionDays < 1 || retentionDays > 365) {
                retentionDays = 7;
            }

            logDir = CommonUtil.getLogDir(logDir, TinylogSdk.appContext);

            // The printer reads logDir, encrypt, compress, maxSize and retentionDays from this
            // builder when its first item arrives, not when create() runs.
            LogPrinter filePrinter = new LogPrinter() {

                // Async, only the AsyncPrinter worker thread calls print; without it, logging
                // threads call it, one at a time.
                boolean started = false;

                @Override
                public synchronized void print(LogItem log) {
                    // the native writer is set up lazily on the first log item
                    if (!started) {
                        // started is set before the native calls, so if they throw, later items
                        // skip setup and go straight to JniInterface.log.
                        started = true;

                        JniInterface.setLogPath(logDir, logDir);

                        // Retention is passed as retentionDays * 24, e.g. 168 for the default 7
                        // days.
                        JniInterface.init(logDir, encrypt, compress, false, maxSize, retentionDays * 24);
                    }

                    JniInterface.log(logDir, log);
                }
            };
            // With async on, log calls return once the item is queued, and the native writes
            // happen on the AsyncPrinter worker.
            this.sink = async ? new AsyncPrinter(filePrinter) : filePrinter;

            return new FileLogConfig(this);
        }
    }
}
