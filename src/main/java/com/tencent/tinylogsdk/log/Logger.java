package com.tencent.tinylogsdk.log;

/**
 * 自定义日志接口
 */
public interface Logger {

    /**
     * 获取Logger标签
     */
    String getTag();

    /**
     * 将 LogItem 写入目的地
     */
    void write(LogItem logItem);

    /**
     * 写入异常信息
     */
    void logThrowable(int level, String tag, String msg, Throwable e);

    /**
     * 写入对象信息
     */
    <T> void logObject(int level, String tag, T object);

}
