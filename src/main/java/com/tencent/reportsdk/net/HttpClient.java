package com.tencent.reportsdk.net;

import com.tencent.reportsdk.field.WrapperField;

import java.util.List;

/**
 * 上报通道：把一批打点（公共字段相同）发送到 url，同步返回服务器的应答
 */
public interface HttpClient {

    Result report(String url, List<WrapperField> list);

    /**
     * The server's answer: whether the batch was taken, and the batch size and the interval (ms)
     * it asks for from now on.
     */
    class Result {

        private final boolean mSuccessful;
        private final int mUploadNum;
        private final int mIntervalTime;

        public Result(boolean successful, int uploadNum, int intervalTime) {
            mSuccessful = successful;
            mUploadNum = uploadNum;
            mIntervalTime = intervalTime;
        }

        public boolean isSuccessful() {
            return mSuccessful;
        }

        public int getUploadNum() {
            return mUploadNum;
        }

        public int getIntervalTime() {
            return mIntervalTime;
        }
    }
}
