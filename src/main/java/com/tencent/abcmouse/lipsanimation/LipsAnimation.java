/*
 * Keeps one instance that holds the model resource path, checks each request before passing a wav
 * file to a native recognizer, and sends logging to DefaultLogger. init must be called with a
 * non-empty path before startReconize will reach the native call.
 */
package com.tencent.abcmouse.lipsanimation;

import android.text.TextUtils;

import java.io.File;

public class LipsAnimation {

    private static class InstanceHolder {
        private static LipsAnimation instance = new LipsAnimation();
    }

    private LipsAnimation() {
    }

    private String resPath = "";

    /**
     * 初始化口型识别模块，传入资源路径
     * @param resPath 模型数据存放目录
     */
    public static void init(String resPath) {
        InstanceHolder.instance.resPath = resPath;
    }

    /**
     * 设置外部的 logger 对象，用于接收日志文本
     */
    public static void setLogger(Logger logger) {
        DefaultLogger.setLogger(logger);
    }

    /**
     * 通过当前 logger 输出日志文本
     */
    public static void logd(String tag, String text) {
        DefaultLogger.log(tag, text);
    }

    /**
     * Returns an empty array when any check fails: no resource path, an empty or missing file, or
     * a name not ending in "wav". The suffix test is case-sensitive, so "a.WAV" is rejected.
     */
    public static int[] startReconize(String path) {
        int result[] = new int[0];
        if (TextUtils.isEmpty(InstanceHolder.instance.resPath)) {
            logd("LipsAnimation", "startReconize faild, please init first");
        } else if (TextUtils.isEmpty(path) || !(new File(path).exists())) {
            logd("LipsAnimation", "startReconize faild, the path is null or no exists file");
        } else if (!path.endsWith("wav")){
            logd("LipsAnimation", "only wav file can be reconized，your file is:" + path);
        } else {
            result = reconize(path);
        }
        return result;
    }

    public static String getResPath() {
        if (TextUtils.isEmpty(InstanceHolder.instance.resPath)) {
            logd("LipsAnimation", "getResPathis null");
        }
        return InstanceHolder.instance.resPath;
    }

    public static native int[] reconize(String path);

    static {
        // Runs when the class is first used, so any static call loads the native library first.
        System.loadLibrary("lipsanimation");
    }
}
