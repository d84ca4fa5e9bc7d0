/*
 * String and file helpers for downloads: an MD5 hex digest used to name files, extension and
 * base-name extraction from a URL, and a check that a file exists.
 */
package com.tencent.abckit.download;

import android.text.TextUtils;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils2 {
    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * digits, two per byte, so byte 0x0A becomes "0a". Masking with 0xFF keeps negative bytes from
     * printing as eight digits. Returns "" if MD5 is unavailable.
     */
    public static String md5(String password) {
        String result = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(password.getBytes());

            StringBuilder buf = new StringBuilder();
            byte[] bits = md.digest();
            for (byte bit : bits) {
                // 转换为16进制
                String s = Integer.toHexString(bit & 0xFF);
                while (s.length() < 2) {
                    s = "0" + s;
                }
                buf.append(s);
            }
            result = buf.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getExtension(String url) {
        // remove arguments
        url = url.split("\\?")[0];

        // remove path
        if (url.contains("/")) {
            String[] u = url.split("/");
            url = u[u.length - 1];
        }

        if (!url.contains(".")) {
            return "";
        } else {
            return url.substring(url.lastIndexOf(".") + 1);
        }
    }

    // 从url中截取文件名，不包含.后缀
    public static String getBaseName(String url) {
        // remove arguments
        url = url.split("\\?")[0];

        // 处理/
        if (url.contains("/")) {
            // Splits on "/" and then on backslash, so URLs and Windows-style paths both shrink to
            // their last segment.
            String[] u = url.split("/");
            url = u[u.length - 1];
        }

        // 处理\
        if (url.contains("\\")) {
            String[] u = url.split("\\\\");
            url = u[u.length - 1];
        }

        // 去掉扩展名
        if (url.contains(".")) {
            // Cuts at the last dot only, so "d/a.b.zip?y" gives "a.b".
            url = url.substring(0, url.lastIndexOf("."));
        }

        return url;
    }

    /**
     * A null or empty path counts as absent.
     */
    public static final boolean fileExists(String imagePath) {
        if (TextUtils.isEmpty(imagePath)) {
            return false;
        } else {
            File imageFile = new File(imagePath);
            return imageFile.exists();
        }
    }
}
