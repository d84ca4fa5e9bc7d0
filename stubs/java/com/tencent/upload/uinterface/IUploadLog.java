// Stand-in for the upload SDK's IUploadLog: where the upload service writes its log.
package com.tencent.upload.uinterface;

public interface IUploadLog {
    int v(String tag, String message);

    int v(String tag, String message, Throwable tr);

    int d(String tag, String message);

    int d(String tag, String message, Throwable tr);

    int i(String tag, String message);

    int i(String tag, String message, Throwable tr);

    int w(String tag, String message);

    int w(String tag, Throwable tr);

    int w(String tag, String message, Throwable tr);

    int e(String tag, String message);

    int e(String tag, String message, Throwable tr);
}
