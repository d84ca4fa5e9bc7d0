package com.tencent.ABCBundle.util;

/**
 * The SDK's Logger under the name its host calls: LogUtil.setListener(LogUtil.LogCallback).
 */
public class LogUtil extends Logger {
}
