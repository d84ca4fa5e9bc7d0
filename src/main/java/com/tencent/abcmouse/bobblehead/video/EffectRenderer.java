/*
 * Hands the shared renderer the external texture target and a fragment shader that samples it;
 * that shader needs the GL_OES_EGL_image_external extension line before anything else. All drawing
 * is left to the parent.
 */
package com.tencent.abcmouse.bobblehead.video;

import android.opengl.GLES11Ext;

/**
 * Texture2dRenderer for an external (OES) texture, such as a decoder's SurfaceTexture output.
 */
public class EffectRenderer extends Texture2dRenderer {
    private static final String FRAGMENT_SHADER_OES =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    public EffectRenderer() {
        super(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, FRAGMENT_SHADER_OES);
    }
}
