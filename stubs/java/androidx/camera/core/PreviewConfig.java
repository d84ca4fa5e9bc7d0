// Stand-in for CameraX's PreviewConfig (androidx.camera.core alpha, not served): a preview's settings.
package androidx.camera.core;

public class PreviewConfig {
}
