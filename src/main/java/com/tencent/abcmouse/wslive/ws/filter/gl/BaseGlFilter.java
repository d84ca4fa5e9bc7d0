package com.tencent.abcmouse.wslive.ws.filter.gl;

import com.tencent.abcmouse.bobblehead.video.Texture2dRenderer;

/**
 * A GL filter drawing a 2D texture into the bound framebuffer. This base draws it unchanged; a
 * filter with an effect draws its own way.
 */
public class BaseGlFilter {
    private Texture2dRenderer renderer;

    public void init() {
        renderer = new Texture2dRenderer();
        renderer.init();
    }

    public void draw(int texture) {
        renderer.drawFrame(texture, null, null);
    }

    public void destroy() {
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
    }
}
