/*
 * Turns a level, tag and content into the text to print.
 */
package com.tencent.tinylogsdk.formatter;

/**
 * 格式转换
 * <p>
 */
public interface Formatter2 {
    CharSequence format(int level, String tag, String content);
}
