/*
 * Declares a listener with two argument-less notifications, onStart and onStop.
 */
package com.tencent.abcmouse.callback2;

public interface EventCallback {
    void onStart();
    void onStop();
}
