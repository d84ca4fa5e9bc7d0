/*
 * Holds the overlay's picture paths and per-frame placements, plus a cache of GL textures keyed by
 * file path that fills as frames need them. For each frame, applyFrame picks the picture through
 * pathOf and gets or makes its texture through texture. It then turns the placement into four
 * clip-space corners and draws them as a blended quad with its own small shader. setOverlay and
 * setFrames touch no GL, while applyFrame and release need the GL context current on the calling
 * thread; after release a later applyFrame rebuilds the program and reloads textures.
 */
package com.tencent.abcmouse.bobblehead.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.text.TextUtils;

import com.tencent.abcmouse.bobblehead.BobbleheadDataParser.FrameData;
import com.tencent.abcmouse.log.Logger;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Draws the bobble head over one video frame: frame i of the frame data places the head picture
 * at its position (video pixels), scale (percent), rotation (degrees, clockwise) and opacity
 * (percent). A frame whose mouth is closed (not enabled) shows the head, an open one the picture
 * of its lip shape (label) from the replace table, or else the open-mouth head. Pictures are
 * loaded on the GL thread at the first frame that shows them. applyFrame draws into the bound
 * framebuffer, which holds the video upside down as a decoder's texture does.
 */
public class EffectPipeline {
    private static final String TAG = "EffectPipeline";
    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
            + "attribute vec2 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTextureCoord = aTextureCoord;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "uniform float uAlpha;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTextureCoord) * uAlpha;\n"
            + "}\n";
    /**
     * Listed in the same corner order as the vertices, so the bitmap's first row (t = 0) lands on
     * the corners with the smaller y, the upper edge in video pixels.
     */
    private static final FloatBuffer TEXTURE_COORDS = Texture2dRenderer.floatBuffer(new float[]{0, 0, 1, 0, 0, 1, 1, 1});

    private final int videoWidth;
    private final int videoHeight;
    private String headPath;
    private String mouthPath;
    /**
     * Lip-shape label to picture path; setOverlay replaces null with an empty map, so lookups need
     * no null check.
     */
    private Map<String, String> labelPaths = new HashMap<>();
    /**
     * Indexed by frame number; an index past the end draws nothing.
     */
    private FrameData[] frames = new FrameData[0];
    /** path -> {texture, width, height} */
    private final Map<String, int[]> textures = new HashMap<>();
    /**
     * 0 means not built yet; applyFrame builds it lazily and release resets it.
     */
    private int program;
    private int alphaLocation;
    private int positionLocation;
    private int textureCoordLocation;
    /**
     * Reused every frame: four corners as x, y pairs.
     */
    private final FloatBuffer vertexBuffer = Texture2dRenderer.floatBuffer(new float[8]);

    public EffectPipeline(Context context, int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public void setOverlay(String headPath, String mouthPath, Map<String, String> labelPaths) {
        this.headPath = headPath;
        this.mouthPath = mouthPath;
        this.labelPaths = labelPaths != null ? labelPaths : new HashMap<String, String>();
    }

    public void setFrames(FrameData[] frames) {
        this.frames = frames != null ? frames : new FrameData[0];
    }

    public void applyFrame(int index) {
        // Any of these leaves the frame as decoded video alone; the size check also keeps the
        // pixel-to-clip division below from dividing by zero.
        if (index < 0 || index >= frames.length || frames[index] == null || videoWidth <= 0 || videoHeight <= 0) {
            return;
        }
        FrameData frame = frames[index];
        int[] picture = texture(pathOf(frame));
        // No path, or a file that won't decode, also draws nothing for this frame.
        if (picture == null) {
            return;
        }
        if (program == 0) {
            program = Texture2dRenderer.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            alphaLocation = GLES20.glGetUniformLocation(program, "uAlpha");
            positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
            textureCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
        }
        // Half of the scaled picture size, e.g. a 200 x 100 picture at scale 50 gives halfWidth 50
        // and halfHeight 25.
        float halfWidth = picture[1] * frame.scaleX / 100f / 2;
        float halfHeight = picture[2] * frame.scaleY / 100f / 2;
        double angle = Math.toRadians(frame.rotation);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float[] corners = {-halfWidth, -halfHeight, halfWidth, -halfHeight, -halfWidth, halfHeight, halfWidth, halfHeight};
        float[] vertices = new float[8];
        for (int i = 0; i < 8; i += 2) {
            // Rotates each corner about the picture's centre, then moves it to the frame's
            // position. E.g. rotation 90 (cos 0, sin 1) at (360, 640) turns corner (-50, -25) into
            // (385, 590).
            float x = frame.positionX + corners[i] * cos - corners[i + 1] * sin;
            float y = frame.positionY + corners[i] * sin + corners[i + 1] * cos;
            // Pixels to clip space: in a 720 x 1280 video, (385, 590) becomes about (0.069,
            // -0.078). y is not flipped, because the framebuffer already holds the video upside
            // down.
            vertices[i] = -1 + 2 * x / videoWidth;
            vertices[i + 1] = -1 + 2 * y / videoHeight;
        }
        GLES20.glUseProgram(program);
        GLES20.glEnable(GLES20.GL_BLEND);
        // ONE, ONE_MINUS_SRC_ALPHA treats the texture colour as premultiplied by alpha; the shader
        // scales all four channels by uAlpha, which keeps that form while fading.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, picture[0]);
        // Opacity is a percentage clamped to 0..1, so 150 draws fully opaque and a negative value
        // draws nothing visible.
        GLES20.glUniform1f(alphaLocation, Math.max(0, Math.min(1, frame.opacity / 100f)));
        vertexBuffer.put(vertices).position(0);
        GLES20.glEnableVertexAttribArray(positionLocation);
        // A stride of 8 bytes is two floats, one x, y pair per corner.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 8, TEXTURE_COORDS);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
        // Blending, texture and program are reset so that later draws in this context do not
        // inherit them.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    private String pathOf(FrameData frame) {
        if (!frame.enabled) {
            return headPath;
        }
        // An open mouth with an empty label, or with a label missing from the table, falls back to
        // the open-mouth picture.
        String labelPath = TextUtils.isEmpty(frame.label) ? null : labelPaths.get(frame.label);
        return labelPath != null ? labelPath : mouthPath;
    }

    private int[] texture(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        int[] texture = textures.get(path);
        if (texture == null) {
            // A failed decode is not cached, so the file is tried again at every frame that uses
            // it.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                Logger.warn(TAG, "can't decode " + path);
                return null;
            }
            texture = new int[]{GlTextures.generateTexture(GLES20.GL_TEXTURE_2D), bitmap.getWidth(), bitmap.getHeight()};
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            // The bitmap can be recycled once uploaded, because texImage2D copied its pixels into
            // GL.
            bitmap.recycle();
            textures.put(path, texture);
        }
        return texture;
    }

    /**
     * Needs the same GL context current as the one the textures and program were made in.
     */
    public void release() {
        for (int[] texture : textures.values()) {
            GlTextures.deleteTexture(texture[0]);
        }
        textures.clear();
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }
}
