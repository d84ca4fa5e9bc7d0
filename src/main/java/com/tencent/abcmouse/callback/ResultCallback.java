/*
 * Callback interface reporting either a success with a result and a message, or an error string.
 */
package com.tencent.abcmouse.callback;

public interface ResultCallback {

    public void onSuccess(String result, String message);

    public void onFailed(String error);

}
