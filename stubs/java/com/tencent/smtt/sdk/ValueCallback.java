/*
 * Stand-in for the X5 (Tencent Browsing Service) ValueCallback, an SDK no registry serves: the
 * answer to a file chooser or a script.
 */
package com.tencent.smtt.sdk;

public interface ValueCallback<T> {
    void onReceiveValue(T value);
}
