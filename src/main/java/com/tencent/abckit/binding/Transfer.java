/*
 * Describes one script call: typed parameter reads with a fallback default, success and failure
 * replies, progress updates, and a reusable TransferData for building those updates.
 */
package com.tencent.abckit.binding;

public interface Transfer {
    TransferData obtainTransferData();

    <T> T get(String key, T defaultValue);

    void onSuccess(TransferData transferData);

    void onProgress(TransferData transferData);

    void onProgress(String key, String value);

    void onProgress(String key, Number value);

    void onProgress(String key, Boolean value);

    void onFailure(String errMsg);

    void onFailure(int errCode, String errMsg);
}
