/*
 * Carries one log record across a process boundary and renders it as a text line. A record made
 * locally takes its time from the clock and its process name, pid and uid from SdkState. The same
 * fields travel either through a Parcel or through a Bundle with fixed keys, and fromBundle
 * rebuilds a record from that Bundle. toString puts the level letter, time, uid-pid, package name
 * and tag in front of the message.
 */
package com.tencent.tinylogsdk.log;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.tinylogsdk.config.SdkState;
import com.tencent.tinylogsdk.util.CommonUtil;
import com.tencent.tinylogsdk.util.TimeSplitter;

/**
 * 日志每一项的定义，包括时间，标签，内容等
 */
public class LogItem implements Parcelable {

    private long timestamp;
    /**
     * Only restored from a Parcel or Bundle; local construction leaves it null.
     */
    private String date;
    private String packageName;
    private int pid;
    private int uid;
    private String tag;
    private int level;
    private String msg;
    /**
     * A cached split of timestamp, built on the first toString; it is not part of the Parcel or
     * Bundle form, so each receiver recomputes it.
     */
    private TimeSplitter.TimeFields timeInfo;

    // 初始化一个LogItem
    public LogItem(int level, String tag, String msg) {
        init(System.currentTimeMillis(), level, tag, msg);
    }

    // 空的LogItem,应配合fromBundle使用
    private LogItem() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other garbles every field after the change.
     */
    protected LogItem(Parcel in) {
        timestamp = in.readLong();
        date = in.readString();
        packageName = in.readString();
        pid = in.readInt();
        uid = in.readInt();
        tag = in.readString();
        level = in.readInt();
        msg = in.readString();
    }

    public static LogItem fromBundle(Bundle data) {
        LogItem logItem = null;
        // Returns null unless both the tag and msg keys are present, so callers must check for it;
        // other missing keys fall back to Bundle defaults, 0 for numbers and null for strings.
        if (data != null && data.containsKey("tag") && data.containsKey("msg")) {
            logItem = new LogItem();
            logItem.timestamp = data.getLong("time");
            logItem.level = data.getInt("log_level");
            logItem.tag = data.getString("tag");
            logItem.msg = data.getString("msg");
            logItem.uid = data.getInt("uid");
            logItem.pid = data.getInt("pid");
            logItem.packageName = data.getString("package_name");
            logItem.date = data.getString("date");
        }
        return logItem;
    }

    public Bundle toBundle() {
        // Keys must match those read in fromBundle; the timestamp travels under "time".
        Bundle data = new Bundle();
        data.putLong("time", timestamp);
        data.putInt("log_level", level);
        data.putString("tag", tag);
        data.putString("msg", msg);
        data.putInt("uid", uid);
        data.putInt("pid", pid);
        data.putString("package_name", packageName);
        data.putString("date", date);
        return data;
    }

    private void init(long t, int level, String tag, String msg) {
        this.timestamp = t;
        this.level = level;
        this.tag = tag;
        this.msg = msg;
        this.packageName = SdkState.processName;
        this.pid = SdkState.pid;
        this.uid = SdkState.uid;
    }

    // 封装成日志打印的格式
    @Override
    public String toString() {
        String logLevelStr = LogLevel.toLevelLetter(level);
        String processInfo = getTimeInfo().format();
        // For level 3, uid 10001 and pid 1234 the prefix reads "D /", the formatted time, then "
        // 10001-1234 "; the package name, tag, a colon, the message and a newline follow.
        String logInfo = logLevelStr + " /" + processInfo + " " + uid + "-" + pid + " ";

        return logInfo + packageName + " " + tag + ":" + msg + "\n";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeLong(timestamp);
        dest.writeString(date);
        dest.writeString(packageName);
        dest.writeInt(pid);
        dest.writeInt(uid);
        dest.writeString(tag);
        dest.writeInt(level);
        dest.writeString(msg);
    }

    // 等级：V、D、I、W、E
    public int getLevel() {
        return level;
    }

    // 标签
    public String getTag() {
        return tag;
    }

    // 日志时间戳：1234567890
    public long getTimestamp() {
        return timestamp;
    }

    // 日志内容
    public String getMsg() {
        return msg;
    }

    private TimeSplitter.TimeFields getTimeInfo() {
        if (timeInfo == null) {
            try {
                timeInfo = CommonUtil.splitTime(timestamp);
            }
            catch (Exception e) {
                timeInfo = CommonUtil.splitTime(System.currentTimeMillis());
            }
        }
        return timeInfo;
    }

    public static final Creator<LogItem> CREATOR = new Creator<LogItem>() {
        @Override
        public LogItem createFromParcel(Parcel in) {
            return new LogItem(in);
        }

        @Override
        public LogItem[] newArray(int size) {
            return new LogItem[size];
        }
    };
}
