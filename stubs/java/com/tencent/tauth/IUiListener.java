/*
 * Stand-in for IUiListener of the QQ open SDK (com.tencent.tauth, not served by any registry):
 * the answer to a login or share.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
