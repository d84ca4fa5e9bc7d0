package com.tencent.tinylogsdk.printer;

import com.tencent.tinylogsdk.log.LogItem;

/**
 * 主要作用是对日志的格式化和写入，具体策略由实现了LogPrinter的类决定,
 * 如：Android logcat, 本地文件
 * <p>
 * 主要用于打印器需要重写print方法实现自己的日志打印逻辑
 *
 */
public interface LogPrinter {
    /**
     * Called once per log item. The implementation decides where the text goes.
     */
    void print(LogItem log);
}
