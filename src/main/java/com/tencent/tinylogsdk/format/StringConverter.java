package com.tencent.tinylogsdk.format;

import com.tencent.tinylogsdk.converter.Converter;

/**
 * 字符串数据转换: a message string is written as it is.
 */
public class StringConverter implements Converter<String> {
    @Override
    public String convert(String target) {
        return target;
    }
}
