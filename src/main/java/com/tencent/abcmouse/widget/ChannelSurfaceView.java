/*
 * Draws a Bitmap onto a SurfaceView from a separate thread. surfaceCreated sets mIsRunning and
 * starts a thread that calls draw in a loop until surfaceDestroyed clears the flag. setBitmap
 * swaps the image that the next pass paints at the top-left corner. The flag is volatile so the
 * drawing thread sees the stop request.
 */
package com.tencent.abcmouse.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tencent.abcmouse.log.Logger;

public class ChannelSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    private Canvas mCanvas;
    private SurfaceHolder mHolder;
    private volatile boolean mIsRunning;
    private Thread drawThread;
    private boolean isDrawBitmap = false;

    public ChannelSurfaceView(Context context) {
        this(context, null);
    }

    public ChannelSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChannelSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mIsRunning = true;
        // Each surfaceCreated starts a fresh thread, since the previous one leaves its loop once
        // mIsRunning is cleared.
        drawThread = new Thread(this);
        drawThread.start();
        Logger.verbose("ChannelSurfaceView", "surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mIsRunning = false;
        Logger.verbose("ChannelSurfaceView", "surfaceDestroyed");
    }

    @Override
    public void run() {
        System.currentTimeMillis();
        // There is no sleep between passes; each pass is one lock, draw and post.
        while(mIsRunning) {
            draw();
        }
    }

    private Bitmap bitmap;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    private void draw() {
        mCanvas = mHolder.lockCanvas();
        // lockCanvas returns null when the surface is not available; this pass then draws nothing
        // and the loop tries again.
        if(mCanvas == null) {
            return;
        }

        try {
            if (bitmap != null){
                Paint p = new Paint();
                mCanvas.drawBitmap(bitmap, 0, 0, p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The locked canvas is always posted, even after mIsRunning is cleared.
            if (mCanvas != null) {
                mHolder.unlockCanvasAndPost(mCanvas);
            }
        }
    }
}
