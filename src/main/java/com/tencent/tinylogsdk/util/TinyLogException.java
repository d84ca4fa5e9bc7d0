package com.tencent.tinylogsdk.util;

/**
 * An error of the SDK itself. CrashHandler logs it instead of treating it as the app's crash.
 */
public class TinyLogException extends RuntimeException {
}
