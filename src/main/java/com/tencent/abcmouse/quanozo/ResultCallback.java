/*
 * Generic single-value callback; the reader dialogs pass the user's integer choice through it.
 */
package com.tencent.abcmouse.quanozo;

public interface ResultCallback<T> {
    void onResult(T object);
}
