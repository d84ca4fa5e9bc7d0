// Stand-in for the WNS capture tool's LocalCapClient, which mirrors channel packets to a capture
// tool on the device. The app mirrors only when that tool is in the build (never here); the
// stand-in writes each packet's summary to the log.
package com.tencent.cap;

import android.util.Log;

public class LocalCapClient {
    public static void sendToLocal(byte[] data, int timeoutMs, String cmd, int seqNo, boolean isRequest) {
        Log.d("LocalCapClient", (isRequest ? "request " : "response ") + cmd + " seq=" + seqNo
                + " bytes=" + (data == null ? 0 : data.length) + " timeout=" + timeoutMs);
    }
}
