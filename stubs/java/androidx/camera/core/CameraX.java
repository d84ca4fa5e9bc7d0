// Stand-in for CameraX's CameraX (androidx.camera.core alpha, not served), under the obfuscated name
// that the code calls: a(context, config) is its start; bindToLifecycle(owner, preview) starts a
// preview and unbind(preview) ends it. A device is not rebuilt: no camera opens.
package androidx.camera.core;

import android.content.Context;

import androidx.camera.camera2.a_2;
import androidx.lifecycle.LifecycleOwner;

public class CameraX {

    public static void a(Context context, a_2 config) {
    }

    /** Binds a preview to a lifecycle: with no camera here, nothing is ever shown. */
    public static void bindToLifecycle(LifecycleOwner lifecycleOwner, Preview preview) {
    }

    /** Unbinds a preview that bindToLifecycle bound. */
    public static void unbind(Preview preview) {
    }
}
