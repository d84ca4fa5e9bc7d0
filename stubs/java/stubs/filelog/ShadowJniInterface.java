/*
 * Replacement, on the host (Robolectric), for libfilelog.so: the native side of
 * com.tencent.tinylogsdk.util.JniInterface, doing its work in Java. Each logger (keyed by its
 * logName, the log directory) writes its lines to tinylog_yyyyMMddHH.log files, one an hour, in its
 * directory; pack zips the files of a time range (jpackAll: of every process's directory beside
 * it); crash records go into the same files and are acknowledged through onCrashNotify. Lines are
 * written through at once, so flush has nothing left to do. Encryption is not done (the app turns
 * it off).
 */
package stubs.filelog;

import com.tencent.tinylogsdk.util.JniInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@Implements(value = JniInterface.class, isInAndroidSdk = false)
public class ShadowJniInterface {

    private static final String PREFIX = "tinylog_";
    private static final String SUFFIX = ".log";
    private static final long HOUR = 60 * 60 * 1000L;

    private static final Map<String, Options> loggers = new ConcurrentHashMap<>();

    private static class Options {
        String dir;
        boolean pack = true;
        boolean deleteOrgLog;
        int storageMb;
        int outOfTimeHours;
    }

    private static Options options(String logName) {
        return loggers.computeIfAbsent(logName, name -> {
            Options options = new Options();
            options.dir = name;
            return options;
        });
    }

    @Implementation
    protected void jsetLogPath(String logName, String path) {
        options(logName).dir = path;
        new File(path).mkdirs();
    }

    @Implementation
    protected void jexceptionReportInit(String path) {
        // native errors would come back through JniInterface.onExceptionReport; this side has none
    }

    @Implementation
    protected void jsetOption(String logName, boolean encryption, boolean pack, boolean deleteOrgLog, int storage) {
        Options options = options(logName);
        options.pack = pack;
        options.deleteOrgLog = deleteOrgLog;
        options.storageMb = storage;
        trim(options);
    }

    /** Files whose hour ended more than this many hours ago are deleted. */
    @Implementation
    protected void jsetLogOutOfTime(String logName, int hours) {
        Options options = options(logName);
        options.outOfTimeHours = hours;
        trim(options);
    }

    @Implementation
    protected void jlogN(String logName, int type, long timestamp, String msg) {
        append(options(logName), timestamp, msg);
    }

    @Implementation
    protected void jflush(String logName) {
        // every line is already written through
    }

    @Implementation
    protected void jcrashLog(String logName, int crashID, String msg) {
        append(options(logName), System.currentTimeMillis(), "crash " + crashID + ":\n" + msg + "\n");
        JniInterface.onCrashNotify(crashID);
    }

    @Implementation
    protected String jpack(String logName, long startTime, long endTime, String outLogName) {
        return zip(options(logName), false, startTime, endTime, outLogName, null);
    }

    @Implementation
    protected String jpackA(String logName, long startTime, long endTime, String outLogName, String zipName) {
        return zip(options(logName), false, startTime, endTime, outLogName, zipName);
    }

    @Implementation
    protected String jpackAll(String logName, long startTime, long endTime, String outLogName) {
        return zip(options(logName), true, startTime, endTime, outLogName, null);
    }

    @Implementation
    protected String jpackAllA(String logName, long startTime, long endTime, String outLogName, String zipName) {
        return zip(options(logName), true, startTime, endTime, outLogName, zipName);
    }

    private static SimpleDateFormat hourFormat() {
        return new SimpleDateFormat("yyyyMMddHH");
    }

    private static void append(Options options, long timestamp, String text) {
        File dir = new File(options.dir);
        synchronized (options) {
            dir.mkdirs();
            File file = new File(dir, PREFIX + hourFormat().format(timestamp) + SUFFIX);
            try (OutputStream out = new FileOutputStream(file, true)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                JniInterface.onExceptionReport(1, "write " + file + ": " + e.getMessage());
            }
        }
    }

    /** The hour a log file holds, or -1 for any other file. */
    private static long hourOf(File file) {
        String name = file.getName();
        if (!file.isFile() || !name.startsWith(PREFIX) || !name.endsWith(SUFFIX)) {
            return -1;
        }
        try {
            return hourFormat().parse(name.substring(PREFIX.length(), name.length() - SUFFIX.length())).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    private static List<File> logFiles(File dir) {
        List<File> files = new ArrayList<>();
        File[] list = dir.listFiles();
        if (list != null) {
            Arrays.sort(list);
            for (File file : list) {
                if (hourOf(file) >= 0) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    /** Drops files past the time limit, then the oldest ones while the directory is over its size. */
    private static void trim(Options options) {
        synchronized (options) {
            List<File> files = logFiles(new File(options.dir));
            long total = 0;
            for (File file : files) {
                total += file.length();
            }
            long now = System.currentTimeMillis();
            for (File file : files) {
                boolean old = options.outOfTimeHours > 0 && hourOf(file) + HOUR < now - options.outOfTimeHours * HOUR;
                boolean over = options.storageMb > 0 && total > options.storageMb * 1024L * 1024L;
                if (old || over) {
                    total -= file.length();
                    file.delete();
                }
            }
        }
    }

    /**
     * Zips the files whose hour overlaps [start, end] into outPath (with all, those of every
     * process's directory beside this one, each under its directory's name), plus the file named
     * extra if there is one. Returns outPath, or null when no file is in the range.
     */
    private static String zip(Options options, boolean all, long start, long end, String outPath, String extra) {
        File dir = new File(options.dir);
        List<File> dirs = new ArrayList<>();
        File[] siblings = dir.getParentFile() == null ? null : dir.getParentFile().listFiles();
        if (all && siblings != null) {
            for (File sibling : siblings) {
                if (sibling.isDirectory()) {
                    dirs.add(sibling);
                }
            }
        } else {
            dirs.add(dir);
        }
        List<File> packed = new ArrayList<>();
        File out = new File(outPath);
        synchronized (options) {
            for (File d : dirs) {
                for (File file : logFiles(d)) {
                    long hour = hourOf(file);
                    if (hour <= end && hour + HOUR > start) {
                        packed.add(file);
                    }
                }
            }
            if (packed.isEmpty()) {
                return null;
            }
            out.getAbsoluteFile().getParentFile().mkdirs();
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
                zip.setLevel(options.pack ? Deflater.DEFAULT_COMPRESSION : Deflater.NO_COMPRESSION);
                for (File file : packed) {
                    put(zip, all ? file.getParentFile().getName() + "/" + file.getName() : file.getName(), file);
                }
                if (extra != null && new File(extra).isFile()) {
                    put(zip, new File(extra).getName(), new File(extra));
                }
            } catch (IOException e) {
                out.delete();
                JniInterface.onExceptionReport(2, "pack " + outPath + ": " + e.getMessage());
                return null;
            }
            if (options.deleteOrgLog) {
                for (File file : packed) {
                    file.delete();
                }
            }
        }
        return out.getPath();
    }

    private static void put(ZipOutputStream zip, String name, File file) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                zip.write(buffer, 0, n);
            }
        }
        zip.closeEntry();
    }
}
