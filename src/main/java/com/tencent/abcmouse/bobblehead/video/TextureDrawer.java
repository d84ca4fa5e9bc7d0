/*
 * Routes each texture draw to one of two renderers by its GL target: external OES textures go to
 * an EffectRenderer and 2D textures go to a Texture2dRenderer, and any other target throws. Both
 * renderers are created and initialized in the constructor and released together by release().
 */
package com.tencent.abcmouse.bobblehead.video;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * 用于将OES类型或者普通贴图绘制到目标窗口
 */

public class TextureDrawer {
    private Texture2dRenderer texture2dRenderer;
    private EffectRenderer oesRenderer;

    public TextureDrawer() {
        texture2dRenderer = new Texture2dRenderer();
        oesRenderer = new EffectRenderer();

        texture2dRenderer.init();
        oesRenderer.init();

    }

    public void drawFrame(int textureType,int textureId,float[] mvpMatrix,float[] texMatrix ){
        if(textureType == GLES11Ext.GL_TEXTURE_EXTERNAL_OES){
            oesRenderer.drawFrame(textureId,mvpMatrix,texMatrix);
        }else if(textureType == GLES20.GL_TEXTURE_2D){
            texture2dRenderer.drawFrame(textureId,mvpMatrix,texMatrix);
        }else{
            throw new RuntimeException("textureType must be GLES11Ext.GL_TEXTURE_EXTERNAL_OES or GLES20.GL_TEXTURE_2D.");
        }
    }


    public void release() {
        texture2dRenderer.release();
        oesRenderer.release();
    }
}
