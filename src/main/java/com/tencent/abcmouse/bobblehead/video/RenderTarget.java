/*
 * Creates its texture and framebuffer in the constructor, so it needs a current GL context on the
 * calling thread. bind sends drawing into the texture at full size, unbind returns drawing to the
 * default framebuffer, and getTexture lets the result be sampled elsewhere.
 */
package com.tencent.abcmouse.bobblehead.video;

import android.opengl.GLES20;

/**
 * An offscreen framebuffer with one RGBA texture of width x height, made on texture unit
 * textureUnit. While bound, drawing goes into the texture.
 */
public class RenderTarget {
    private final int width;
    private final int height;
    private int texture;
    private int framebuffer;

    public RenderTarget(int width, int height, int textureUnit) {
        this.width = width;
        this.height = height;
        // The texture is made on the given unit, which stays the active unit afterwards.
        GLES20.glActiveTexture(textureUnit);
        texture = GlTextures.generateTexture(GLES20.GL_TEXTURE_2D);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Null data allocates width x height RGBA storage with undefined contents; the first draw
        // into it fills it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        int[] framebuffers = new int[1];
        GLES20.glGenFramebuffers(1, framebuffers, 0);
        framebuffer = framebuffers[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        // The viewport is set on each bind so that drawing covers the whole texture, whatever the
        // last viewport was.
        GLES20.glViewport(0, 0, width, height);
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public int getTexture() {
        return texture;
    }

    /**
     * Each handle is zeroed after deletion, so a second release deletes nothing.
     */
    public void release() {
        if (framebuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
            framebuffer = 0;
        }
        if (texture != 0) {
            GlTextures.deleteTexture(texture);
            texture = 0;
        }
    }
}
