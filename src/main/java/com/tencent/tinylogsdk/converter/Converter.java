package com.tencent.tinylogsdk.converter;

/**
 * 转换, 执行格式转换逻辑
 */
public interface Converter<T> {

    /**
     * 将另一个类型数据转为字符串
     */
    String convert(T target);
}
