package com.tencent.abcmouse.wslive.ws.filter.gl.adapter;

import android.opengl.GLES20;

import com.tencent.abcmouse.bobblehead.video.RenderTarget;
import com.tencent.abcmouse.wslive.core.filter.VideoFilter;
import com.tencent.abcmouse.wslive.ws.filter.gl.BaseGlFilter;

/**
 * Puts a BaseGlFilter in a filter chain: it draws into a framebuffer of the frame's size, whose
 * texture goes on to the next filter.
 */
public class GlFilterAdapter extends VideoFilter {
    private final BaseGlFilter filter;
    private RenderTarget target;

    public GlFilterAdapter(BaseGlFilter filter) {
        this.filter = filter;
    }

    @Override
    public void onInit(int width, int height) {
        filter.init();
        target = new RenderTarget(width, height, GLES20.GL_TEXTURE0);
    }

    @Override
    public int onDraw(int texture) {
        target.bind();
        filter.draw(texture);
        target.unbind();
        return target.getTexture();
    }

    @Override
    public void onDestroy() {
        filter.destroy();
        if (target != null) {
            target.release();
            target = null;
        }
    }
}
