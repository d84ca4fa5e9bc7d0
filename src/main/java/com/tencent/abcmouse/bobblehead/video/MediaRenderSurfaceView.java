/*
 * Plays a video inside an OpenGL ES 2.0 view with an overlay drawn per frame and background music
 * from a MediaPlayer. A VideoDecoder is started on a private HandlerThread with the external
 * texture textureId. onDrawFrame latches each image, draws it into an offscreen RenderTarget where
 * EffectPipeline adds that frame's overlay, then draws the result to screen. onFrame and
 * onDrawFrame run in lockstep through shared flags and locks. playState reaches READY once
 * onSurfaceChanged builds the GL objects and PLAYING once the decoder starts; setMediaData must
 * come before startPlay.
 */
package com.tencent.abcmouse.bobblehead.video;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.tencent.abcmouse.bobblehead.BobbleheadDataParser.FrameData;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.util.FileUtils;

import java.io.IOException;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MediaRenderSurfaceView extends GLSurfaceView implements SurfaceTexture.OnFrameAvailableListener, GLSurfaceView.Renderer, VideoDecoder.DecodeCallback {
    private static final String TAG = "MediaRenderSurfaceView";
    private static final int FRAME_WAIT_TIMEOUT_MS = 2500;

    /**
     * reqGlEsVersion holds the major version in the upper 16 bits and the minor in the lower 16,
     * so 0x20000 means 2.0 and any 3.x device passes too.
     */
    private static final int REQUIRED_GLES_VERSION = 0x20000;   // support OpenGL ES 2.0

    /**
     * INIT: no GL objects yet, or after stopPlayback. READY: onSurfaceChanged has built them.
     * PENDING_PLAY: startPlay came too early. PLAYING: the decoder start task has run. Changes are
     * made under stateLock, except the switch to PLAYING inside the posted task.
     */
    private static final int INIT = 0X0;
    private static final int READY = 0X01;
    private static final int PENDING_PLAY = 0X02;
    private static final int PLAYING = 0X03;

    private VideoDecoder renderer;
    private DecodeConfig videoSource;

    private int textureId;

    private RenderTarget frameBuffer;
    private EffectRenderer firstFilter;
    private Texture2dRenderer secondFilter;
    private EffectPipeline effectPipeline;
    private MediaMetadataUtils.VideoMetadata metaData;
    private Context context;
    private int videoWidth;
    private int videoHeight;
    private String bgMusicPath;

    private HandlerThread renderThread;
    private Handler messageHandler;

    private PlaybackListener listener;
    protected int playState = INIT;

    private SurfaceTexture surfaceTexture;

    /**
     * drawLock pairs one onFrame call with one onDrawFrame; updateLock only serves to wake the 5
     * ms polling loop in onDrawFrame early.
     */
    private Object drawLock = new Object();
    private Object updateLock = new Object();

    private boolean frameDrawn = false;
    private boolean frameAvailable = false;
    private long requestedTime = -1;
    private long drawnTime = -1;
    private boolean stopped;
    /**
     * Set by the stop paths and by onFrame for a stale frame; it lets onDrawFrame leave its wait
     * without drawing.
     */
    private boolean skipRender = false;
    private int errorCode = 0;
    private MediaPlayer bgMusicPlayer = new MediaPlayer();
    private float frameRate;

    /**
     * Counts frames announced by onFrameAvailable from -1, so the first frame is index 0; it
     * selects the EffectPipeline frame data.
     */
    private int frameIndex = -1;
    /**
     * frameLock hands each new image from onFrameAvailable to onFrame; stateLock guards playState.
     */
    private Object frameLock = new Object();
    private Object stateLock = new Object();

    private int frameCount;
    private int surfaceWidth;
    private int surfaceHeight;

    public MediaRenderSurfaceView(Context context) {
        this(context, null);
    }

    public MediaRenderSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean supported = am.getDeviceConfigurationInfo().reqGlEsVersion >= REQUIRED_GLES_VERSION;
        if (!supported) {
            Toast.makeText(context, "该设备不支持OpenGL.ES 2.0", Toast.LENGTH_SHORT).show();
            throw new RuntimeException("该设备不支持OpenGL.ES 2.0");
        }

        setEGLContextClientVersion(2);    // Select OpenGL ES 2.0
        renderer = new VideoDecoder();
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        this.context = context;
    }


    /**
     * Returns without building anything if either path fails FileUtils.isPathValid or the metadata
     * is null, though bgMusicPath is already stored by then. The frameRate argument drives
     * decoding even when the metadata has its own fps.
     */
    public void setMediaData(String videoPath, MediaMetadataUtils.VideoMetadata mediaMetadata
            , String bgm, String animPath, String animName, Map<String, String> animReplaceTable, FrameData[] frameData, float frameRate) {

        if (!(FileUtils.isPathValid(videoPath) && FileUtils.isPathValid(animPath))) {
            Logger.error(TAG, "some data is null !!! " + videoPath + " " + bgm + " " + animPath);
            return;
        }
        bgMusicPath = bgm;
        metaData = mediaMetadata;
        if (metaData == null) {
            Logger.error(TAG, "can not get video meta data!!!");
            return;
        }

        // fps 缺失时使用传入的帧率
        if (metaData.fps == 0) {
            metaData.fps = (int) frameRate;
        }
        this.frameRate = frameRate;

        videoWidth = metaData.width;
        videoHeight = metaData.height;

        videoSource = new DecodeConfig(videoPath, 0, false, false
                , 0, 0, metaData.duration, (int) this.frameRate);

        // The pipeline is sized to the video, not the view; frameCount limits which indices
        // onDrawFrame passes to applyFrame.
        effectPipeline = new EffectPipeline(context, videoWidth, videoHeight);

        effectPipeline.setOverlay(animPath, animName, animReplaceTable);

        effectPipeline.setFrames(frameData);
        frameCount = frameData.length;

        requestLayout();
        invalidate();
    }

    /**
     * Fits the video's aspect ratio to the height spec. Example: for a 1280 x 720 video and a 1080
     * px height spec, widthByHeight = 1280 * 1080 / 720 = 1920. With an AT_MOST width of 1080 the
     * view becomes 1080 x 607 (720 * 1080 / 1280), otherwise 1920 x 1080. Before a video is set
     * both sizes are 0 and getDefaultSize's result is kept.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);

        if (videoWidth > 0 && videoHeight > 0) {
            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

            int widthByHeight = videoWidth * heightSpecSize / videoHeight;

            if (widthSpecMode == MeasureSpec.AT_MOST && widthByHeight > widthSpecSize) {
                height = videoHeight * widthSpecSize / videoWidth;
                width = widthSpecSize;
            } else {
                height = heightSpecSize;
                width = widthByHeight;
            }
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Starts only in READY; otherwise it records PENDING_PLAY and keeps the listener, and
     * onSurfaceChanged calls back in later. A start clears any earlier render thread and its
     * queued messages, makes a fresh HandlerThread, and posts a task that restarts the decoder
     * with this view as both callbacks.
     */
    public void startPlay(final PlaybackListener playbackListener) {
        if (videoSource == null) {
            Logger.error(TAG, "You should call setMediaData first");
            return;
        }
        listener = playbackListener;

        synchronized (stateLock) {
            if (playState == READY) {
                // Music failures are only logged; video playback goes on without sound.
                if (!TextUtils.isEmpty(bgMusicPath)) {
                    // stopPlayback releases and nulls the player, so each later start needs a new
                    // one.
                    if (bgMusicPlayer == null) {
                        bgMusicPlayer = new MediaPlayer();
                    }
                    try {
                        bgMusicPlayer.setDataSource(bgMusicPath);
                        bgMusicPlayer.prepare();
                        bgMusicPlayer.start();
                        Logger.debug(TAG, "mediaplay start ");
                        bgMusicPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                Logger.debug(TAG, "onError  " + what + " " + extra + " " + bgMusicPath);
                                return false;
                            }
                        });
                    } catch (IOException e) {
                        Logger.warn(TAG, "startPlay failed ", e);
                    } catch (IllegalStateException e) {
                        Logger.warn(TAG, "startPlay failed ", e);
                    }
                } else {
                    Logger.debug(TAG, "mBgMusicPath is null ");
                }
                resetPlayback();
                Logger.info(TAG, "startPlay " + bgMusicPath);

                if (messageHandler != null) {
                    messageHandler.removeCallbacksAndMessages(null);
                    messageHandler = null;
                }
                releaseRenderThread();
                renderThread = new HandlerThread("compose_online_thread");
                renderThread.start();
                messageHandler = new MessageHandler(renderThread.getLooper());
                messageHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        renderer.stop();
                        renderer.start(videoSource, textureId, MediaRenderSurfaceView.this, MediaRenderSurfaceView.this);
                        playState = PLAYING;
                    }
                });
            } else {
                playState = PENDING_PLAY;
                Logger.info(TAG, "startPlay postDelay ");
            }
        }
    }

    /**
     * Clears the frame handshake so a new run starts with no pending or drawn frame and frameIndex
     * back at -1.
     */
    private void resetPlayback() {
        drawnTime = -1;
        requestedTime = -1;
        stopped = false;

        frameDrawn = false;
        frameAvailable = false;
        skipRender = false;
        errorCode = 0;
        frameIndex = -1;
    }

    /**
     * Only records the texture and wakes onFrame; updateTexImage is left to the GL thread in
     * onDrawFrame.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
        synchronized (frameLock) {
            if (frameAvailable) {
                throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
            }
            frameIndex++;
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

    }

    /**
     * Rebuilds only when the size really changes. While PLAYING the external texture is kept,
     * because the running decoder holds that textureId; the frame buffer and both filters are
     * recreated at the new size. A pending start is replayed, with startPlay re-entering stateLock
     * on the same thread.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (width != surfaceWidth || height != surfaceHeight) {
            surfaceWidth = width;
            surfaceHeight = height;
            Logger.info(TAG, "onSurfaceChanged  " + width + " " + height);
            boolean playing = playState == PLAYING;
            if (textureId != -1 && !playing) {
                GlTextures.deleteTexture(textureId);
            }
            if (frameBuffer != null) {
                frameBuffer.release();
            }
            if (firstFilter != null) {
                firstFilter.release();
            }
            if (secondFilter != null) {
                secondFilter.release();
            }
            if (!playing) {
                textureId = GlTextures.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            }

            frameBuffer = new RenderTarget(width, height, GLES30.GL_TEXTURE0);
            firstFilter = (EffectRenderer) EffectFactory.create(102);
            firstFilter.setSize(width, height);
            firstFilter.init();

            secondFilter = EffectFactory.create(101);
            secondFilter.setSize(width, height);
            secondFilter.init();

            synchronized (stateLock) {
                if (playState == PENDING_PLAY) {
                    playState = READY;
                    startPlay(listener);
                } else if (playState != PLAYING) {
                    playState = READY;
                }
            }
        }
    }

    /**
     * Polls in 5 ms waits until onFrame publishes a newer requestedTime or skipRender is set, so a
     * draw with no new frame stays blocked. On stop or error it still sets frameDrawn and
     * notifies, which ends onFrame's wait. Otherwise it draws the frame and its overlay through
     * frameBuffer to screen, then signals onFrame the same way.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        //如果当前刷新的时间不到，等待
        while (drawnTime >= requestedTime && !skipRender) {
            synchronized (updateLock) {
                try {
                    updateLock.wait(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if (skipRender) {
            return;
        }
        //渲染主流程
        synchronized (drawLock) {
            if (stopped || (0 != errorCode)) {
                frameDrawn = true;
                drawLock.notifyAll();
                return;
            }
            if (frameDrawn) {
                onDecodeError(5,
                        new RuntimeException("mFrameDrawed already set, frame could be dropped"));
            }
            // Recorded before drawing so the next call waits again until onFrame moves
            // requestedTime forward.
            drawnTime = requestedTime;
            if (null != surfaceTexture && playState == PLAYING) {
                surfaceTexture.updateTexImage();
                float[] texMatrix = new float[16];
                surfaceTexture.getTransformMatrix(texMatrix);
                frameBuffer.bind();
                //将解码得到的外部纹理绘制到 frameBuffer
                firstFilter.draw(textureId, null, null);
                if (frameIndex < 0) {
                    frameIndex = 0;
                }
                if (frameIndex < frameCount) {
                    effectPipeline.applyFrame(frameIndex);
                }
                frameBuffer.unbind();
                //将 frameBuffer 的纹理绘制到屏幕
                secondFilter.draw(frameBuffer.getTexture(), texMatrix, null);

                if (null != listener) {
                    listener.onFrameRendered(frameIndex);
                }
            }
            frameDrawn = true;
            drawLock.notifyAll();
        }
    }

    /**
     * skipRender is set first so onDrawFrame cannot stay in its wait loop; GL objects are freed by
     * a task queued on the GL thread.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.info(TAG, "surfaceDestroyed  ");
        skipRender = true;
        stopPlayback();
        releaseGlResources();
        super.surfaceDestroyed(holder);
    }


    @Override
    public void onStarted() {
        if (null != listener) {
            listener.onPlayStart();
        }
    }

    /**
     * Blocks the caller's thread twice per frame: first until onFrameAvailable, then until
     * onDrawFrame has drawn. A frame not later than the last request is skipped: with
     * requestedTime 40000, a frame at 40000 sets skipRender and returns. drawLock.wait releases
     * drawLock, so onDrawFrame can enter its block.
     */
    @Override
    public void onFrame(long presentationTimeUs) {
        //wait for frame  decoded by decoder
        synchronized (frameLock) {
            // Each 2500 ms wait that sees no frame reports error 3. onDecodeError sets stopped, which
            // ends the loop.
            while (!frameAvailable && !stopped) {
                try {
                    frameLock.wait(FRAME_WAIT_TIMEOUT_MS);
                    if (!frameAvailable) {
                        onDecodeError(3,
                                new RuntimeException("frame wait timed out"));
                    }
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            frameAvailable = false;
        }

        synchronized (drawLock) {
            if (requestedTime >= presentationTimeUs) {
                skipRender = true;
                return;
            }
            skipRender = false;
            requestedTime = presentationTimeUs;
            requestRender();
            // Wakes onDrawFrame's 5 ms poll at once instead of after its next timeout.
            synchronized (updateLock) {
                updateLock.notifyAll();
            }
            //wait for frame drawed by GLRenderer
            try {
                drawLock.wait(FRAME_WAIT_TIMEOUT_MS);
                if (!frameDrawn && (0 == errorCode) && !stopped) {
                    onDecodeError(3,
                            new RuntimeException("frame draw timed out"));
                }
            } catch (InterruptedException e) {
                frameDrawn = false;
                e.printStackTrace();
            }
            frameDrawn = false;
        }

    }


    /**
     * Notifies the listener once and clears it, sets the stop flags that free any waiting thread,
     * and stops music and decoder. If the surface is still sized (surfaceWidth > 0), INIT goes
     * back to READY so startPlay can run again directly; onCancelled and onDecodeError leave INIT.
     * The release message queues behind stopPlayback's stop message.
     */
    @Override
    public void onCompleted() {
        if (null != listener) {
            listener.onCompleted();
            listener = null;
        }
        stopped = true;
        skipRender = true;
        stopPlayback();
        synchronized (stateLock) {
            if (playState == INIT && surfaceWidth > 0) {
                playState = READY;
            }
        }
        sendReleaseMessage();
    }


    @Override
    public void onCancelled() {
        if (null != listener) {
            listener.onPlayCancel();
            listener = null;
        }
        stopped = true;
        skipRender = true;
        stopPlayback();
        sendReleaseMessage();
    }

    /**
     * Besides the DecodeCallback path, this class calls it with code 3 for wait timeouts and 5 for
     * a repeated draw flag. Unlike onCancelled it also releases surfaceTexture, so later draws
     * skip updateTexImage.
     */
    @Override
    public void onDecodeError(int errCode, Throwable throwable) {
        Logger.warn(TAG, "onDecodeError ", throwable);
        if (null != listener) {
            listener.onDecodeError();
            listener = null;
        }
        stopped = true;
        skipRender = true;
        stopPlayback();
        releaseSurfaceTexture();
        sendReleaseMessage();
    }

    // 停止背景音乐，并通知解码线程停止
    public void stopPlayback() {
        synchronized (stateLock) {
            if (playState != INIT) {
                Logger.debug(TAG, "stopPlay ");
                if (bgMusicPlayer != null) {
                    try {
                        bgMusicPlayer.stop();
                        bgMusicPlayer.release();
                    } catch (IllegalStateException e) {
                        Logger.warn(TAG, "stop MediaPlayer failed ", e);
                    } finally {
                        bgMusicPlayer = null;
                    }
                }
                Message msg = Message.obtain();
                msg.what = 1;
                if (null != messageHandler) {
                    messageHandler.sendMessage(msg);
                }
                playState = INIT;
            }
        }
    }

    /**
     * Also drops videoSource, so setMediaData must run again before startPlay, and sets the
     * surface size to -1 so the next onSurfaceChanged rebuilds even at the same size.
     */
    private void releaseGlResources() {
        // GL 资源需在 GL 线程中释放
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (textureId != -1) {
                    GlTextures.deleteTexture(textureId);
                    textureId = -1;
                }

                if (frameBuffer != null) {
                    frameBuffer.release();
                    frameBuffer = null;
                }
                if (firstFilter != null) {
                    firstFilter.release();
                    firstFilter = null;
                }
                if (secondFilter != null) {
                    secondFilter.release();
                    secondFilter = null;
                }
                if (effectPipeline != null) {
                    effectPipeline.release();
                    effectPipeline = null;
                    videoSource = null;
                }

                listener = null;
                surfaceWidth = surfaceHeight = -1;
            }
        });
    }

    /**
     * Message 2 makes the render thread shut itself down.
     */
    private void sendReleaseMessage() {
        Message msg = Message.obtain();
        msg.what = 2;
        if (messageHandler != null) {
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * quitSafely, on API 18 and later, lets messages already due finish before the looper ends,
     * while quit drops them. With messageHandler null, later stop and release messages are not
     * sent.
     */
    private void releaseRenderThread() {
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
            messageHandler = null;
        }
        if (renderThread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                renderThread.quitSafely();
            } else {
                renderThread.quit();
            }
            renderThread = null;
        }
    }

    private void releaseSurfaceTexture() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    private class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    stopped = true;
                    skipRender = true;
                    renderer.stop();
                    break;
                case 2:
                    releaseRenderThread();
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Of onDecodeError, onPlayCancel and onCompleted, at most one is called per start, since each
     * clears the listener; onFrameRendered receives the index just drawn, on the GL thread.
     */
    public interface PlaybackListener {

        void onDecodeError();

        void onPlayCancel();

        void onCompleted();

        void onPlayStart();

        void onFrameRendered(int index);
    }


}
