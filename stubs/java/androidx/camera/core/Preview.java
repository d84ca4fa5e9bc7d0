// Stand-in for CameraX's Preview (androidx.camera.core alpha, not served): a camera preview stream. No
// camera opens here, so no output is ever reported to the listener.
package androidx.camera.core;

import android.graphics.SurfaceTexture;
import android.util.Size;

public class Preview {

    public interface OnPreviewOutputUpdateListener {
        void onUpdated(PreviewOutput output);
    }

    public abstract static class PreviewOutput {
        public abstract SurfaceTexture getSurfaceTexture();

        public abstract Size getTextureSize();

        public abstract int getRotationDegrees();
    }

    private final PreviewConfig config;
    private OnPreviewOutputUpdateListener listener;

    public Preview(PreviewConfig config) {
        this.config = config;
    }

    public void setOnPreviewOutputUpdateListener(OnPreviewOutputUpdateListener listener) {
        this.listener = listener;
    }
}
