/*
 * Wraps the encoder's input Surface in an EGL window surface with a GL ES 2 context of its own, so
 * GL draws become encoded frames. setup must come first; drawFrame and release re-bind that
 * context with eglMakeCurrent before touching GL. release tears things down in reverse order and
 * also releases the Surface, so this class owns it once setup is given it.
 */
package com.tencent.abcmouse.bobblehead.video;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

/**
 * The encoder's input surface as an EGL window surface with a GL ES 2 context of its own: setup
 * makes that context current on the calling thread, drawFrame draws one texture into the surface
 * and hands it to the encoder with its timestamp (nanoseconds).
 */
public class EncoderSurface {
    /**
     * Asks for a config whose surfaces a video encoder can take as input.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private Surface surface;
    private TextureDrawer drawer;
    private int width;
    private int height;

    public void setup(ComposeConfig config, Surface surface) {
        this.surface = surface;
        width = config.width;
        height = config.height;
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // Major and minor version go into the same array at offsets 0 and 1.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed");
        }
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only one matching config is requested; getting none at all is fatal.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new RuntimeException("no recordable EGL config");
        }
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // The window surface wraps the encoder's Surface, so buffers swapped here go to the
        // encoder.
        eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface, new int[]{EGL14.EGL_NONE}, 0);
        if (context == EGL14.EGL_NO_CONTEXT || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("can't create the encoder's EGL surface");
        }
        // The context is current before TextureDrawer is built, because its GL objects belong to
        // this context.
        makeCurrent();
        drawer = new TextureDrawer();
    }

    public void drawFrame(int textureType, int textureId, float[] mvpMatrix, float[] texMatrix, long timestampNs) {
        makeCurrent();
        // The viewport is per-context state that a framebuffer bind in the same context may have
        // changed, so it is reset to the encoder size before every draw.
        GLES20.glViewport(0, 0, width, height);
        drawer.drawFrame(textureType, textureId, mvpMatrix, texMatrix);
        // The timestamp has to be set before the swap, since eglSwapBuffers submits the frame with
        // whatever time is set then.
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, timestampNs);
        EGL14.eglSwapBuffers(display, eglSurface);
    }

    /**
     * Safe to call twice: the display is reset to EGL_NO_DISPLAY and surface to null, so a second
     * call skips all teardown.
     */
    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            if (drawer != null) {
                // The drawer's GL objects are deleted while their context is still current, before
                // it is unbound and destroyed.
                makeCurrent();
                drawer.release();
                drawer = null;
            }
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, eglSurface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    private void makeCurrent() {
        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);
    }
}
