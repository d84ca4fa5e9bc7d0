/*
 * Appends the current time to a caller-given prefix, formatted by one shared formatter as 17
 * digits from year down to milliseconds.
 */
package com.tencent.abcmouse.abclibraries.abccrop.util;

import java.text.SimpleDateFormat;

/**
 * 用当前时间构建文件名
 */
public class TimestampFileNamer {

    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    //  用毫秒时间戳构造文件名 + 传入的前缀
    public static String withTimestamp(String baseName) {
        return baseName + timestampFormat.format(System.currentTimeMillis());
    }

}
