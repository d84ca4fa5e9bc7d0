/*
 * Maps a renderer type code to a new renderer: 101 gives a plain Texture2dRenderer, 102 an
 * EffectRenderer for external textures, and any other code throws IllegalArgumentException.
 */
package com.tencent.abcmouse.bobblehead.video;

/**
 * Renderer by type: 101 draws a 2D texture, 102 an external (OES) one.
 */
public class EffectFactory {
    public static final int TYPE_TEXTURE_2D = 101;
    public static final int TYPE_TEXTURE_OES = 102;

    public static Texture2dRenderer create(int type) {
        switch (type) {
            case TYPE_TEXTURE_2D:
                return new Texture2dRenderer();
            case TYPE_TEXTURE_OES:
                return new EffectRenderer();
            default:
                throw new IllegalArgumentException("unknown renderer type " + type);
        }
    }
}
