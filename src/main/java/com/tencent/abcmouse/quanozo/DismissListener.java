/*
 * Callback with no arguments; ReaderControlView hands one to the mode dialog to run on dismiss.
 */
package com.tencent.abcmouse.quanozo;

public interface DismissListener {
    void onDismiss();
}
