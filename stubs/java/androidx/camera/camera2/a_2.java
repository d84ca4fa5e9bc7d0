// Stand-in for CameraX's Camera2 configuration (androidx.camera.camera2 alpha, not served), under the
// obfuscated name that the code calls: a(context) makes the configuration for CameraX.a.
package androidx.camera.camera2;

import android.content.Context;

public class a_2 {

    public static a_2 a(Context context) {
        return new a_2();
    }
}
