/*
 * Holds one value of any type in a final field, set once at construction.
 */
package com.tencent.reportsdk.field;

/**
 * 扩展属性：一个自定义打点值，原样写入打点内容的 JSON
 */
public class ExtField<T> {

    private final T mField;

    public ExtField(T field) {
        mField = field;
    }

    public T getField() {
        return mField;
    }
}
