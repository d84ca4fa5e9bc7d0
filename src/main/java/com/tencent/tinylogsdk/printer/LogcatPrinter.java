/*
 * Prints each item to logcat with the item's level as the priority and its tag, after passing the
 * message through DefaultFormatter, which leaves it unchanged.
 */
package com.tencent.tinylogsdk.printer;

import android.util.Log;

import com.tencent.tinylogsdk.formatter.DefaultFormatter;
import com.tencent.tinylogsdk.formatter.Formatter2;
import com.tencent.tinylogsdk.log.LogItem;

/**
 * 打印器, 可以根据自身需求输出想要查看的信息
 * <p>
 * logcat的实现类，可以根据自身需求输出想要查看的信息
 *
 */

public class LogcatPrinter implements LogPrinter {

    private Formatter2 formatter = new DefaultFormatter();

    @Override
    public void print(LogItem log) {
        CharSequence source = formatter.format(
                log.getLevel(),
                log.getTag(),
                log.getMsg()
        );
        String msg = source.toString();
        // level goes straight through as the priority, so it must be an android.util.Log constant
        // such as Log.INFO.
        Log.println(log.getLevel(), log.getTag(), msg);
    }
}
