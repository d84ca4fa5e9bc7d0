package com.tencent.tinylogsdk.upload;

/**
 * tinylogsdk的错误监听回调接口
 *
 */

public interface ErrorListener {

    /**
     * 一旦sdk发生错误就会回调该接口
     * @param code 错误码
     * @param throwable 具体发生错误的异常信息
     */
    public void onError(int code, Throwable throwable);
}
