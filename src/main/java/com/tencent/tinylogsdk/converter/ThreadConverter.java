/*
 * Describes a thread by its name, e.g. "Thread: main".
 */
package com.tencent.tinylogsdk.converter;

/**
 * 线程数据转换
 */
public class ThreadConverter implements Converter<Thread> {
    @Override
    public String convert(Thread thread) {
        return "Thread: " + thread.getName();
    }
}
