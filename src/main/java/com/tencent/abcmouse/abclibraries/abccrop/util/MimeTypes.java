/*
 * Builds an image MIME type from a file path by appending the text after the last dot of the file
 * name to "image/". An empty path, a name without a dot, or any exception yields image/jpeg.
 */
package com.tencent.abcmouse.abclibraries.abccrop.util;

import android.text.TextUtils;

import java.io.File;

/**
 * 获取图片类型
 */
public final class MimeTypes {
    //  返回图片Mime 类型
    public static String getMimeType(String filePath) {
        String mimeType;
        try {
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                String name = file.getName();
                int dotIndex = name.lastIndexOf(".");
                // Extension case is kept, so "pic.PNG" gives image/PNG.
                String extension = dotIndex == -1 ? "jpeg" : name.substring(dotIndex + 1);
                mimeType = "image/" + extension;
            } else {
                mimeType = "image/jpeg";
            }
        } catch (Exception e) {
            e.printStackTrace();
            mimeType = "image/jpeg";
        }
        return mimeType;
    }
}
