package com.tencent.abcmouse.log.file;

import android.content.Context;

import com.tencent.abcmouse.util.GlobalContext;

import java.io.File;

/**
 * The folder of the app's own log files (launch logs, the "Exception" folder, the app and WNS
 * logs): GlobalContext's log subdirectory under the app's external files, or under its internal
 * files when there is no external storage. Made when missing.
 */
public class DirectoryProvider {

    public static File getDirectory() {
        Context context = GlobalContext.getContext();
        File base = context.getExternalFilesDir(null);
        File directory = new File(base != null ? base : context.getFilesDir(), GlobalContext.getLogSubdirectory());
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }
}
