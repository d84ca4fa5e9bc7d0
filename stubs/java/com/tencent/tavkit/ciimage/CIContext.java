// Stand-in for TAVKit's CIContext (com.tencent.tavkit, not served): the renderer's GL context. There
// is no GL here: textures are handles only, and the EGL context is none (null).
package com.tencent.tavkit.ciimage;

import android.opengl.EGLContext;

import com.tencent.tav.coremedia.CGSize;
import com.tencent.tav.coremedia.TextureInfo;

public class CIContext {

    public static class RenderContext {
        public EGLContext eglContext() {
            return null;
        }
    }

    private final RenderContext renderContext = new RenderContext();

    public static TextureInfo newTextureInfo(CGSize size) {
        return new TextureInfo(0, (int) size.width, (int) size.height);
    }

    public void convertImageToTexture(CIImage image, TextureInfo texture) {
    }

    public RenderContext getRenderContext() {
        return renderContext;
    }
}
