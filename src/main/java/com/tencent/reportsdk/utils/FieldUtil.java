package com.tencent.reportsdk.utils;

import java.lang.reflect.Field;

/**
 * 必填字段检查
 */
public final class FieldUtil {

    private FieldUtil() {
    }

    /**
     * Throws IllegalArgumentException naming the first public field of object that is null (for
     * Field.RequireField: uin, module, logFlag).
     */
    public static void checkAllFieldInit(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("require field is null");
        }
        for (Field field : object.getClass().getFields()) {
            try {
                if (field.get(object) == null) {
                    throw new IllegalArgumentException(field.getName() + " must be init");
                }
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(field.getName() + " is not readable", e);
            }
        }
    }
}
