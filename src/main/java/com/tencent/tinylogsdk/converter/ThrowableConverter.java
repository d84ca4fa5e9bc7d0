/*
 * Renders a throwable as its stack trace text by delegating to StackTraceUtil.getStackTraceString.
 */
package com.tencent.tinylogsdk.converter;

import com.tencent.tinylogsdk.util.StackTraceUtil;

/**
 * 异常数据转换
 */
public class ThrowableConverter implements Converter<Throwable> {
    @Override
    public String convert(Throwable throwable) {
        return StackTraceUtil.getStackTraceString(throwable);
    }
}
