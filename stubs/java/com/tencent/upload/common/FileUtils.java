// Stand-in for the upload SDK's FileUtils: whether a path names an existing file or directory.
package com.tencent.upload.common;

import java.io.File;

public class FileUtils {
    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }
}
