package com.tencent.abcmouse.wslive.core.filter;

/**
 * One step of the camera picture's GL processing: onInit once the GL context and the frame size
 * are there, onDraw takes a 2D texture and gives the texture it drew, onDestroy frees its GL
 * objects. All three run on the GL thread.
 */
public abstract class VideoFilter {

    public abstract void onInit(int width, int height);

    public abstract int onDraw(int texture);

    public abstract void onDestroy();
}
