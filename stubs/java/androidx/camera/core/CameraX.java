// Stand-in for CameraX's CameraX (androidx.camera.core alpha, not served), under the obfuscated name
// that the code calls: a(context, config) is its start; bindToLifecycle(owner, preview) starts a
// preview and unbind(preview) ends it. A device is not rebuilt: no camera opens.
package androidx.camera.core;

import android.content.Context;

import androidx.camera.camera2.a_2;
import androidx.lifecycle.LifecycleOwner;

public class CameraX {

    /** The camera a use case shows: the one on the screen's side or the one on the back. */
    public enum LensFacing {
        FRONT,
        BACK
    }

    public static void a(Context context, a_2 config) {
    }

    /** Binds a preview to a lifecycle: with no camera here, nothing is ever shown. */
    public static void bindToLifecycle(LifecycleOwner lifecycleOwner, Preview preview) {
    }

    /** Unbinds a preview that bindToLifecycle bound. */
    public static void unbind(Preview preview) {
    }
}
