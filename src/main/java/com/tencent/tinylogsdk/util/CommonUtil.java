/*
 * Static helpers shared by the logging code: they build the per-process log directory, turn a day
 * string, an hour count or two instants into start/end millisecond pairs, read typed JSON values
 * with fallbacks, and cut long strings into fixed-size pieces. Time splitting goes through a
 * per-thread TimeSplitter, so each thread keeps its own cached day state.
 */
package com.tencent.tinylogsdk.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class CommonUtil {
    public static final byte[] MARKER = "$$$Tinylog###".getBytes();

    /**
     * TimeSplitter keeps mutable cached fields, so each thread gets its own instance, created
     * lazily on that thread's first splitTime call.
     */
    private static ThreadLocal<TimeSplitter> splitterHolder = new ThreadLocal<TimeSplitter>() {
        @Override
        protected TimeSplitter initialValue() {
            return newSplitter();
        }

        protected TimeSplitter newSplitter() {
            return new TimeSplitter();
        }
    };

    public static String generateUuid() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * Returns null without a context; an empty logDir falls back to a fixed subfolder of the app's
     * external files directory, and the path then ends with "/tinylog/" plus the current process
     * name, giving each process its own folder.
     */
    public static String getLogDir(String logDir, Context ctx) {
        return ctx != null ? ((TextUtils.isEmpty(logDir) ? ctx.getExternalFilesDir(null) + "/tencent": logDir) +
                "/tinylog/" + getProcessName(ctx)) : null;
    }

    /**
     * Matches this process's pid against the running app processes; returns null if that list is
     * null or has no match.
     */
    public static String getProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();

        String processName = null;

        if (processInfos != null) {
            for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                if (info.pid == pid) {
                    processName = info.processName;
                    break;
                }
            }
        }

        return processName;
    }

    /**
     * Returns a fresh field snapshot on each call, computed by the calling thread's own splitter.
     */
    public static TimeSplitter.TimeFields splitTime(long timeMills) {
        return splitterHolder.get().split(timeMills);
    }

    /**
     * Parses a yyyyMMdd string as local midnight in the default time zone; a string that fails to
     * parse is logged and yields 0, the epoch.
     */
    public static long parseDate(String date) {
        long dayStart = 0;
        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyyMMdd");
            dayStart = parser.parse(date).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dayStart;
    }

    public static long nextDayMillis(long dayStartMs) {
        return dayStartMs + 60 * 60 * 24 * 1000;
    }

    /**
     * The 60L literal keeps the product in long arithmetic; in int, 600 hours would be
     * 2,160,000,000 ms, past the int limit of 2,147,483,647.
     */
    public static long hoursAgoMillis(int hours, long endTime) {
        return endTime - hours * 60L * 60 * 1000;
    }

    /**
     * For 2 hours, start is end minus 7,200,000; both values are stored as decimal strings.
     */
    public static Map<String, String> hoursAgoRange(int hours) {
        Map<String, String> options = new HashMap<>();

        long endTime = System.currentTimeMillis();
        long startTime = hoursAgoMillis(hours, endTime);

        options.put("start_time", "" + startTime);
        options.put("end_time", "" + endTime);
        return options;
    }

    public static Map<String, String> dayRange(String date) {
        Map<String, String> options = new HashMap<>();

        // If the date fails to parse, the window becomes 0 to 86,400,000.
        long startTime = parseDate(date);
        long endTime = nextDayMillis(startTime);

        options.put("start_time", "" + startTime);
        options.put("end_time", "" + endTime);
        return options;
    }

    public static Map<String, String> timeRange(long startTime, long endTime) {
        Map<String, String> options = new HashMap<>();

        options.put("start_time", "" + startTime);
        options.put("end_time", "" + endTime);
        return options;
    }

    public static void mergeMaps(Map<String, String> map1, Map<String, String> map2) {
        if (map2 != null) {
            if (map1 == null) {
                map1 = new HashMap<>();
            }
            for (Map.Entry<String, String> entry : map2.entrySet()) {
                map1.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public static void recordBuglyVersion(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE).edit();
        editor.putString("6e0f7d964e", "3.0");
        editor.commit();
    }

    @SuppressWarnings("unchecked")
    public static <T> T getJsonValue(JSONObject json, String key, T defaultValue) {
        if (json != null && json.has(key)) {
            try {
                T t = null;
                if (defaultValue instanceof Boolean) {
                    t = (T) (Boolean) (json.getBoolean(key));
                } else if (defaultValue instanceof Integer) {
                    t = (T) (Integer) (json.getInt(key));
                } else if (defaultValue instanceof String) {
                    t = (T) json.getString(key);
                } else if (defaultValue instanceof Double) {
                    t = (T) (Double) (json.getDouble(key));
                } else if (defaultValue instanceof Long) {
                    t = (T) (Long) (json.getLong(key));
                }

                if (t != null) {
                    return t;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defaultValue;
    }

    /**
     * Returns an empty array for a null or empty str or a chunkSize of zero or less. With length
     * 32000 and size 15000, chunkCount is 3 and the chunks are [0,15000), [15000,30000) and
     * [30000,32000).
     */
    public static String[] splitIntoChunks(String str, int chunkSize) {
        String[] result = new String[0];
        if(!TextUtils.isEmpty(str) && chunkSize > 0) {
            // A chunk size at least as long as the string returns the whole string as one element.
            if(chunkSize >= str.length()) {
                result = new String[]{str};
            } else {
                // Ceiling division: a partial tail adds one more chunk.
                int remain = str.length()%chunkSize;
                int chunkCount = str.length()/chunkSize;
                if(remain > 0) {
                    chunkCount++;
                }

                result = new String[chunkCount];
                int idx = 0;
                for(int i = 0; i < chunkCount; ++i, idx += chunkSize) {
                    // The last chunk runs to the end of the string, so it may be shorter than
                    // chunkSize.
                    if(i == chunkCount - 1) {
                        result[i] = str.substring(idx,str.length());
                    } else {
                        result[i] = str.substring(idx, idx + chunkSize);
                    }
                }
            }
        }

        return result;
    }
}
