/*
 * Compiles one shader program and draws a textured quad that fills clip space. init builds the
 * program and looks up its attribute and uniform locations. Each draw or drawFrame then binds the
 * texture to unit 0, uploads both matrices, points the two attributes at shared static buffers and
 * draws four vertices. Subclasses swap the texture target and fragment shader through the
 * protected constructor and keep the vertex shader. After each draw, the program, the bound
 * texture and both attribute arrays are reset to their defaults.
 */
package com.tencent.abcmouse.bobblehead.video;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.tencent.abcmouse.log.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a GL_TEXTURE_2D texture over the whole viewport, through an MVP and a texture matrix
 * (null for either is the identity). draw first sets the viewport to the size given by setSize,
 * drawFrame draws into the viewport as it is. init and release need a current GL context.
 */
public class Texture2dRenderer {
    /**
     * Positions pass through uMVPMatrix, and texture coordinates through uTexMatrix, before only
     * their x and y reach the fragment shader.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "  gl_Position = uMVPMatrix * aPosition;\n"
            + "  vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
            + "}\n";
    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform sampler2D sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";
    /**
     * Filled once by the static block; it stands in for any null matrix passed to drawFrame.
     */
    private static final float[] IDENTITY = new float[16];
    /**
     * Quad corners as x,y pairs in clip space, in strip order: bottom-left, bottom-right,
     * top-left, top-right.
     */
    private static final FloatBuffer VERTICES = floatBuffer(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
    /**
     * Same corner order as VERTICES, so texture coordinate (0,0) lands on the bottom-left of the
     * viewport before uTexMatrix is applied.
     */
    private static final FloatBuffer TEXTURE_COORDS = floatBuffer(new float[]{0, 0, 1, 0, 0, 1, 1, 1});

    static {
        Matrix.setIdentityM(IDENTITY, 0);
    }

    /**
     * The binding target used in drawFrame; it must match the sampler type of fragmentShader.
     */
    private final int target;
    private final String fragmentShader;
    /**
     * 0 until init runs and again after release.
     */
    private int program;
    private int positionLocation;
    private int textureCoordLocation;
    private int mvpMatrixLocation;
    private int texMatrixLocation;
    /**
     * Both stay 0 until setSize is called, and draw skips glViewport while either is 0 or less.
     */
    private int width;
    private int height;

    public Texture2dRenderer() {
        this(GLES20.GL_TEXTURE_2D, FRAGMENT_SHADER_2D);
    }

    protected Texture2dRenderer(int target, String fragmentShader) {
        this.target = target;
        this.fragmentShader = fragmentShader;
    }

    /**
     * Needs the GL context current on the calling thread; a name missing from the shaders yields
     * location -1.
     */
    public void init() {
        program = createProgram(VERTEX_SHADER, fragmentShader);
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        textureCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
        mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void draw(int textureId, float[] mvpMatrix, float[] texMatrix) {
        if (width > 0 && height > 0) {
            GLES20.glViewport(0, 0, width, height);
        }
        drawFrame(textureId, mvpMatrix, texMatrix);
    }

    public void drawFrame(int textureId, float[] mvpMatrix, float[] texMatrix) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        // Each array is read as 16 floats from index 0 in column-major order, as
        // android.opengl.Matrix builds them.
        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix != null ? mvpMatrix : IDENTITY, 0);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix != null ? texMatrix : IDENTITY, 0);
        GLES20.glEnableVertexAttribArray(positionLocation);
        // Stride 8 bytes is 2 floats of 4 bytes, matching size 2; GL reads from the buffer's
        // current position, which floatBuffer leaves at 0.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 8, VERTICES);
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 8, TEXTURE_COORDS);
        // Four strip vertices make two triangles covering the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
        GLES20.glBindTexture(target, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Resetting program to 0 makes a second release do nothing and lets init run again.
     */
    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    static FloatBuffer floatBuffer(float[] values) {
        // Four bytes per float, in native byte order, in a direct buffer, because GL reads the
        // memory directly.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        int vertexShader = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // Shaders flagged for deletion stay alive while attached and are freed together with the
        // program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link is logged, not thrown, and the handle is returned either way.
        if (status[0] != GLES20.GL_TRUE) {
            Logger.error("Texture2dRenderer", "link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Logger.error("Texture2dRenderer", "compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
