// Stand-in for CameraX's CameraX (androidx.camera.core alpha, not served), under the obfuscated name
// that the code calls: a(context, config) is its start. A device is not rebuilt: no camera opens.
package androidx.camera.core;

import android.content.Context;

import androidx.camera.camera2.a_2;

public class CameraX {

    public static void a(Context context, a_2 config) {
    }
}
