package com.tencent.tiny.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a method or class that the native channel calls or builds, so it must keep its name and
 * signature.
 */
@Target({ElementType.METHOD, ElementType.TYPE, ElementType.CONSTRUCTOR})
public @interface CalledByNative {
}
