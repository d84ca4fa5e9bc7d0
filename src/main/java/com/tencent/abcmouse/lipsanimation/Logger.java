package com.tencent.abcmouse.lipsanimation;

/**
 * 公开通过 logger 传递日志文本给用户的接口
 */
public interface Logger {
    /**
     * Receives every line passed to LipsAnimation.logd once installed through
     * LipsAnimation.setLogger.
     */
    void print(String tag, String text);
}
