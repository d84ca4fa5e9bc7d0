/*
 * Declares a one-method callback that receives its result as an Android Bundle.
 */
package com.tencent.abcmouse.widget.bundle;

import android.os.Bundle;

public interface CallbackBundle {
    void callback(Bundle bundle);
}
