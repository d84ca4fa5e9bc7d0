/*
 * Runs the front camera on its own GL handler thread. Once the TextureView's surface exists,
 * startPreview sets up EGL, the camera's external texture and the renderers. After that,
 * onFrameAvailable draws each camera frame into an offscreen target, runs the filter chain and
 * shows the result. startRecord creates a Recording: its video encoder surface is attached on the
 * GL thread so later frames are drawn there too, and its own thread reads the microphone.
 * stopRecord ends audio, then drains video on the GL thread, then closes the codecs and the muxer;
 * stop and release tear down the camera, EGL and the thread.
 */
package com.tencent.abcmouse.wslive.ws;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.abcmouse.bobblehead.video.EffectRenderer;
import com.tencent.abcmouse.bobblehead.video.GlTextures;
import com.tencent.abcmouse.bobblehead.video.RenderTarget;
import com.tencent.abcmouse.bobblehead.video.Texture2dRenderer;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.wslive.core.filter.FilterChain;
import com.tencent.abcmouse.wslive.ws.vad.VadListener;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The front camera's live picture, run through the hard (GL) filter chain and shown in a
 * TextureView, and its recording: while recording, each filtered frame also goes to an H.264
 * encoder and the microphone (16-bit mono PCM) to the VadListener and to an AAC encoder, both
 * muxed into an MP4 in the app's cache. GL, the camera and the video encoder run on one thread of
 * their own, the microphone on another. Where the device has no camera or codec the failure is
 * logged and the view stays blank.
 */
public class StreamLiveCameraView extends FrameLayout implements TextureView.SurfaceTextureListener,
        SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "StreamLiveCameraView";
    /**
     * Requested in the config attributes so the chosen config can also render into the video
     * encoder's input Surface.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    // the listeners (AudioScoreUtil, VadUtils) take frames of 640 bytes
    private static final int AUDIO_BUFFER_SIZE = 640;

    private LiveStreamManager manager;
    private FilterChain filter;
    private TextureView previewView;
    private HandlerThread glThread;
    /**
     * Every GL, camera and video-encoder call goes through this handler, so the EGL context is
     * only current on its one thread. It is null before init and after stop, and then posted work
     * is dropped.
     */
    private Handler glHandler;

    // GL thread state
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    /**
     * The one config serves both the preview and the encoder window surfaces, so both can use the
     * same context.
     */
    private EGLConfig eglConfig;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface previewSurface = EGL14.EGL_NO_SURFACE;
    /**
     * Set only while a recording's encoder is attached; onFrameAvailable draws a second time into
     * it when it is set.
     */
    private EGLSurface encoderSurface = EGL14.EGL_NO_SURFACE;
    private Camera camera;
    private SurfaceTexture cameraTexture;
    private int cameraTextureId;
    private EffectRenderer cameraRenderer;
    private RenderTarget cameraFrame;
    private Texture2dRenderer screenRenderer;
    /**
     * Filled on each frame from the camera SurfaceTexture, so the external texture is sampled with
     * the camera's own transform.
     */
    private final float[] texMatrix = new float[16];
    /**
     * Viewport for the screen draw, kept in step with the TextureView's size; the encoder draw
     * uses the video size instead.
     */
    private int previewWidth;
    private int previewHeight;

    // recording
    private volatile Recording recording;

    public StreamLiveCameraView(Context context) {
        this(context, null);
    }

    public StreamLiveCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run once before anything else: until then glHandler is null and every GL task is
     * silently dropped.
     */
    public void init(Activity activity, LiveStreamManager liveStreamManager) {
        manager = liveStreamManager;
        previewView = new TextureView(activity);
        previewView.setSurfaceTextureListener(this);
        addView(previewView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        glThread = new HandlerThread("live_camera_gl");
        glThread.start();
        // The HandlerThread has its Looper only after start, so the handler is made afterwards.
        glHandler = new Handler(glThread.getLooper());
    }

    /**
     * Swaps the filter on the GL thread. If GL is already up (cameraFrame is set), the old filter
     * frees its GL objects and the new one is set up at the video size. Before that, startPreview
     * sets up whichever filter is current then, and null turns filtering off.
     */
    public void setHardVideoFilter(final FilterChain filterChain) {
        runOnGl(new Runnable() {
            @Override
            public void run() {
                if (filter != null && cameraFrame != null) {
                    filter.onDestroy();
                }
                filter = filterChain;
                if (filter != null && cameraFrame != null) {
                    filter.onInit(LiveStreamManager.videoWidth, LiveStreamManager.videoHeight);
                }
            }
        });
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        // Setup runs on the GL thread, because the context made current there must own every later
        // GL object. Any failure, such as having no camera, is only logged.
        runOnGl(new Runnable() {
            @Override
            public void run() {
                try {
                    startPreview(surface, width, height);
                } catch (Throwable e) {
                    Logger.warn(TAG, "camera preview failed", e);
                }
            }
        });
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, final int width, final int height) {
        // Only the on-screen viewport changes; the offscreen frame and the encoder keep the fixed
        // video size.
        runOnGl(new Runnable() {
            @Override
            public void run() {
                previewWidth = width;
                previewHeight = height;
            }
        });
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // By the time this returns, stop has waited, for at most about 3 s, for the GL thread to
        // tear down EGL. Returning true then lets the TextureView release the SurfaceTexture
        // itself.
        stop();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private void startPreview(SurfaceTexture surface, int width, int height) throws IOException {
        previewWidth = width;
        previewHeight = height;
        // The display also serves as the flag that tells releaseGl and startRecord whether EGL is
        // up.
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0);
        eglConfig = configs[0];
        context = EGL14.eglCreateContext(display, eglConfig, EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        previewSurface = EGL14.eglCreateWindowSurface(display, eglConfig, surface, new int[]{EGL14.EGL_NONE}, 0);
        // Made current before any GL object is created, since the textures, renderers and
        // offscreen target all belong to this context.
        EGL14.eglMakeCurrent(display, previewSurface, previewSurface, context);

        // The offscreen frame and the filters take the static video size as it is at this moment.
        int videoWidth = LiveStreamManager.videoWidth;
        int videoHeight = LiveStreamManager.videoHeight;
        // The camera writes into an external OES texture, which only cameraRenderer samples.
        // Drawing it into cameraFrame turns it into the plain 2D texture the filters take.
        cameraTextureId = GlTextures.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        cameraRenderer = new EffectRenderer();
        cameraRenderer.init();
        cameraFrame = new RenderTarget(videoWidth, videoHeight, GLES20.GL_TEXTURE0);
        screenRenderer = new Texture2dRenderer();
        screenRenderer.init();
        if (filter != null) {
            filter.onInit(videoWidth, videoHeight);
        }

        camera = Camera.open(frontCameraId());
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        // Picks the supported size whose pixel count is nearest the video's. For 1280x720 (921600
        // px), 1024x768 is off by 135168 and 1920x1080 by 1152000, so 1024x768 wins. Only area is
        // compared, and the first of equal candidates is kept.
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (best == null || Math.abs(size.width * size.height - videoWidth * videoHeight)
                    < Math.abs(best.width * best.height - videoWidth * videoHeight)) {
                best = size;
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
            camera.setParameters(parameters);
        }
        cameraTexture = new SurfaceTexture(cameraTextureId);
        // The SurfaceTexture is created on the GL thread, whose Looper then delivers its frame
        // callbacks, so onFrameAvailable runs there.
        cameraTexture.setOnFrameAvailableListener(this);
        camera.setPreviewTexture(cameraTexture);
        camera.startPreview();
    }

    /**
     * Returns the first front-facing camera, or index 0 when none faces front; with no camera at
     * all, Camera.open fails and the failure is logged.
     */
    private static int frontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return 0;
    }

    /**
     * On the GL thread: a camera frame, filtered, to the screen and to a running recording.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // After releaseGl the texture is null, so a frame callback that was already queued does
        // nothing.
        if (cameraTexture == null) {
            return;
        }
        // Made current on the preview surface again, since the previous frame may have left the
        // encoder surface current.
        EGL14.eglMakeCurrent(display, previewSurface, previewSurface, context);
        // Latches the newest camera image into cameraTextureId; this needs the owning context to
        // be current.
        cameraTexture.updateTexImage();
        cameraTexture.getTransformMatrix(texMatrix);
        cameraFrame.bind();
        cameraRenderer.drawFrame(cameraTextureId, null, texMatrix);
        cameraFrame.unbind();
        // Without a filter, the plain 2D frame is used directly; either way, this texture is what
        // both the screen and the encoder show.
        int texture = filter != null ? filter.onDraw(cameraFrame.getTexture()) : cameraFrame.getTexture();
        // Set on every frame, because the offscreen target and the encoder draw use other
        // viewports.
        GLES20.glViewport(0, 0, previewWidth, previewHeight);
        screenRenderer.drawFrame(texture, null, null);
        EGL14.eglSwapBuffers(display, previewSurface);
        // Copied once, so the check and drainVideo use the same Recording even if stopRecord
        // clears the field on another thread.
        Recording r = recording;
        // Frames that arrive before the encoder surface is attached are shown but not recorded.
        if (r != null && encoderSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglMakeCurrent(display, encoderSurface, encoderSurface, context);
            GLES20.glViewport(0, 0, LiveStreamManager.videoWidth, LiveStreamManager.videoHeight);
            screenRenderer.drawFrame(texture, null, null);
            // The time comes from System.nanoTime; the audio uses the same clock in microseconds,
            // so both tracks share one time base.
            EGLExt.eglPresentationTimeANDROID(display, encoderSurface, System.nanoTime());
            EGL14.eglSwapBuffers(display, encoderSurface);
            // A non-blocking drain that takes whatever encoded output is ready and returns.
            r.drainVideo(false);
        }
    }

    /**
     * Starts recording to a new MP4 named prefix + time; a recording already running goes on.
     */
    public synchronized void startRecord(String prefix, final VadListener listener) {
        // Synchronized with stopRecord, so a start and a stop from different threads can't
        // interleave.
        if (recording != null) {
            return;
        }
        // Uses the external cache when there is one, otherwise the internal cache.
        File dir = getContext().getExternalCacheDir() != null ? getContext().getExternalCacheDir() : getContext().getCacheDir();
        final Recording r = new Recording(new File(dir, prefix + System.currentTimeMillis() + ".mp4").getPath(), listener);
        // Set before the GL task is posted, so frames arriving in between see a recording without
        // an encoder surface and skip recording.
        recording = r;
        runOnGl(new Runnable() {
            @Override
            public void run() {
                try {
                    Surface input = r.startVideo();
                    // If preview setup never ran, the encoder still starts, but no frames reach
                    // it.
                    if (display != EGL14.EGL_NO_DISPLAY) {
                        encoderSurface = EGL14.eglCreateWindowSurface(display, eglConfig, input, new int[]{EGL14.EGL_NONE}, 0);
                    }
                } catch (Throwable e) {
                    Logger.warn(TAG, "video encoder failed", e);
                }
            }
        });
        // Audio starts right away on its own thread, without waiting for the video encoder.
        r.startAudio();
    }

    /**
     * Ends the recording and returns its MP4's path, or null when none runs.
     */
    public synchronized String stopRecord() {
        final Recording r = recording;
        if (r == null) {
            return null;
        }
        // Cleared first, so onFrameAvailable stops drawing to the encoder before its surface is
        // destroyed below.
        recording = null;
        // Audio ends first: the audio thread's last pass queues end-of-stream and drains the audio
        // encoder, and the join is capped at 3 s.
        r.stopAudio();
        // Waits, for at most about 3 s, so the encoder surface is gone and video end-of-stream is
        // drained before close stops the codecs.
        runOnGlAndWait(new Runnable() {
            @Override
            public void run() {
                if (encoderSurface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(display, encoderSurface);
                    encoderSurface = EGL14.EGL_NO_SURFACE;
                }
                // Signals end of input, then drains until the encoder hands back its remaining
                // frames.
                r.stopVideo();
            }
        });
        // Runs on the calling thread after both drains, and finishes the MP4 only if the muxer was
        // started.
        r.close();
        return r.path;
    }

    public boolean isRecording() {
        return recording != null;
    }

    /**
     * Ends a recording and the camera; the view can't be used again.
     */
    public void stop() {
        if (isRecording()) {
            stopRecord();
        }
        // Blocks until GL teardown ends or about 3 s pass; called on the GL thread itself, it runs
        // directly.
        runOnGlAndWait(new Runnable() {
            @Override
            public void run() {
                releaseGl();
            }
        });
        if (glThread != null) {
            // quitSafely lets tasks already queued run first, and later runOnGl calls find a null
            // handler and drop their work.
            glThread.quitSafely();
            glThread = null;
            glHandler = null;
        }
    }

    public void release() {
        stop();
        removeAllViews();
    }

    private void releaseGl() {
        // The camera is stopped first, so it no longer writes into cameraTexture when that is
        // released.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (cameraTexture != null) {
            cameraTexture.release();
            cameraTexture = null;
        }
        if (display != EGL14.EGL_NO_DISPLAY) {
            // The context must be current for the GL deletes that follow.
            EGL14.eglMakeCurrent(display, previewSurface, previewSurface, context);
            if (filter != null) {
                filter.onDestroy();
            }
            cameraRenderer.release();
            screenRenderer.release();
            cameraFrame.release();
            GlTextures.deleteTexture(cameraTextureId);
            // Unbound before the surface and context are destroyed, so neither is current at that
            // point.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, previewSurface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
            display = EGL14.EGL_NO_DISPLAY;
        }
    }

    private void runOnGl(Runnable runnable) {
        // Read into a local, since stop can null the field from another thread.
        Handler handler = glHandler;
        if (handler != null) {
            handler.post(runnable);
        }
    }

    private void runOnGlAndWait(final Runnable runnable) {
        Handler handler = glHandler;
        if (handler == null) {
            return;
        }
        // Waiting on the GL thread for a task queued behind itself would never end, so the task
        // runs inline.
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            runnable.run();
            return;
        }
        final Object done = new Object();
        // A one-element array lets the anonymous Runnable set the flag; it is read and written
        // only under the done lock.
        final boolean[] finished = {false};
        boolean posted = handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    synchronized (done) {
                        finished[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            // Gives up after 3 s, and the caller goes on while the task may still run later. If
            // post returned false because the looper is quitting, the method returns at once.
            long deadline = System.currentTimeMillis() + 3000;
            while (posted && !finished[0] && System.currentTimeMillis() < deadline) {
                try {
                    // Waits in 100 ms slices, so the deadline is checked even without a notify.
                    done.wait(100);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early; the task may not have run yet.
                    return;
                }
            }
        }
    }

    /**
     * One recording: its muxer, its two encoders and its microphone thread. The muxer starts once
     * both encoders gave their formats; output before that is dropped.
     */
    private class Recording {
        final String path;
        final VadListener listener;
        private MediaMuxer muxer;
        private MediaCodec videoEncoder;
        private MediaCodec audioEncoder;
        private Surface inputSurface;
        /**
         * Stays -1 until the encoder reports its output format and addTrack registers it.
         */
        private int videoTrack = -1;
        private int audioTrack = -1;
        /**
         * Guarded by this Recording's lock, because addTrack and writeSample are called from both
         * the GL thread and the audio thread.
         */
        private boolean muxerStarted;
        private Thread audioThread;
        /**
         * Written by the thread that calls stopAudio and read by the audio loop.
         */
        private volatile boolean audioRunning;
        private final MediaCodec.BufferInfo videoInfo = new MediaCodec.BufferInfo();

        Recording(String path, VadListener listener) {
            this.path = path;
            this.listener = listener;
            try {
                // On failure muxer stays null: addTrack then ignores formats and nothing is
                // written, while the encoders still run.
                muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (Throwable e) {
                Logger.warn(TAG, "can't create " + path, e);
            }
        }

        Surface startVideo() throws IOException {
            // The encoder size is read from the static settings at this moment; each frame is
            // drawn into it with a viewport of the current static size.
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", LiveStreamManager.videoWidth, LiveStreamManager.videoHeight);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, manager.videoBitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, manager.frameRate);
            // One key frame per second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            videoEncoder = MediaCodec.createEncoderByType("video/avc");
            videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface must be created between configure and start.
            Surface input = videoEncoder.createInputSurface();
            inputSurface = input;
            videoEncoder.start();
            return input;
        }

        void startAudio() {
            // Set before the thread starts, so its loop can't see false on its first pass.
            audioRunning = true;
            audioThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    recordAudio();
                }
            }, "live_camera_audio");
            audioThread.start();
        }

        private void recordAudio() {
            AudioRecord record = null;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            if (listener != null) {
                listener.onStartRecord2();
            }
            try {
                int rate = manager.audioSampleRate;
                int minBuffer = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, AUDIO_BUFFER_SIZE * 2));
                record.startRecording();
                try {
                    // Mono AAC-LC at the manager's sample rate, fed with the same 16-bit PCM that
                    // the listener receives.
                    MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", rate, 1);
                    format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                    format.setInteger(MediaFormat.KEY_BIT_RATE, manager.audioBitrate);
                    audioEncoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
                    audioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    audioEncoder.start();
                } catch (Throwable e) {
                    // the listener still hears the microphone; the video has no sound
                    Logger.warn(TAG, "audio encoder failed", e);
                    audioEncoder = null;
                }
                byte[] buffer = new byte[AUDIO_BUFFER_SIZE];
                boolean last = false;
                while (!last) {
                    // last is taken before the read, so once audioRunning turns false exactly one
                    // more buffer is read, passed on as last and queued with end-of-stream.
                    last = !audioRunning;
                    int read = record.read(buffer, 0, buffer.length);
                    if (read < 0) {
                        // A negative count is an AudioRecord error code; the exception ends the
                        // loop, and finally still frees the recorder and tells the listener.
                        throw new IOException("AudioRecord.read " + read);
                    }
                    if (listener != null) {
                        // The same byte array is wrapped and reused on every read, so the listener
                        // gets a view of bytes that the next read overwrites.
                        listener.onTransferData2(last, ByteBuffer.wrap(buffer, 0, read), read);
                    }
                    if (audioEncoder == null) {
                        continue;
                    }
                    // Every chunk of one read gets this same time, in microseconds of the clock
                    // used for the video frames.
                    long timeUs = System.nanoTime() / 1000;
                    // Splits one read over as many input buffers as needed, and the second
                    // condition makes a last read of 0 bytes still queue one empty end-of-stream
                    // buffer. For 640 bytes with 512-byte buffers, 512 go first, then 128, and the
                    // second carries end-of-stream on the last pass.
                    for (int offset = 0; offset < read || (last && offset == 0); ) {
                        int index = audioEncoder.dequeueInputBuffer(10000);
                        // If no input buffer is free within 10 ms, the rest of this read is not
                        // encoded.
                        if (index < 0) {
                            break;
                        }
                        ByteBuffer input = audioEncoder.getInputBuffer(index);
                        input.clear();
                        int length = Math.min(read - offset, input.remaining());
                        input.put(buffer, offset, length);
                        offset += length;
                        boolean end = last && offset >= read;
                        audioEncoder.queueInputBuffer(index, 0, length, timeUs, end ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        if (end) {
                            break;
                        }
                    }
                    // On the last pass the drain waits for end-of-stream output.
                    drain(audioEncoder, info, false, last);
                }
            } catch (Throwable e) {
                Logger.warn(TAG, "audio recording failed", e);
            } finally {
                if (record != null) {
                    record.release();
                }
                if (listener != null) {
                    listener.onStopRecord2();
                }
            }
        }

        /**
         * On the GL thread.
         */
        void drainVideo(boolean endOfStream) {
            if (videoEncoder == null) {
                return;
            }
            if (endOfStream) {
                videoEncoder.signalEndOfInputStream();
            }
            drain(videoEncoder, videoInfo, true, endOfStream);
        }

        private void drain(MediaCodec codec, MediaCodec.BufferInfo info, boolean video, boolean endOfStream) {
            // Only empty polls count, so an end-of-stream drain gives up after 100 empty 10 ms
            // polls (about 1 s); without end-of-stream, the first empty poll returns.
            for (int tries = 0; tries < 100; ) {
                int index = codec.dequeueOutputBuffer(info, endOfStream ? 10000 : 0);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream) {
                        return;
                    }
                    tries++;
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Each encoder reports its format once before its first data, and the muxer
                    // needs both before it starts.
                    addTrack(video, codec.getOutputFormat());
                } else if (index >= 0) {
                    writeSample(video ? videoTrack : audioTrack, codec.getOutputBuffer(index), info);
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                }
            }
        }

        /**
         * The video format arrives on the GL thread and the audio format on the audio thread;
         * whichever comes second starts the muxer.
         */
        private synchronized void addTrack(boolean video, MediaFormat format) {
            if (muxer == null) {
                return;
            }
            if (video) {
                videoTrack = muxer.addTrack(format);
            } else {
                audioTrack = muxer.addTrack(format);
            }
            if (videoTrack >= 0 && audioTrack >= 0) {
                muxer.start();
                muxerStarted = true;
            }
        }

        private synchronized void writeSample(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
            // Drops output before the muxer starts, codec-config buffers (their data is carried by
            // the format) and empty buffers such as a bare end-of-stream.
            if (muxerStarted && track >= 0 && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                // Position and limit frame exactly this sample's bytes for writeSampleData.
                data.position(info.offset);
                data.limit(info.offset + info.size);
                muxer.writeSampleData(track, data, info);
            }
        }

        void stopAudio() {
            audioRunning = false;
            if (audioThread != null) {
                try {
                    // Waits up to 3 s for the final audio buffer and drain; after that, stopRecord
                    // goes on anyway.
                    audioThread.join(3000);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the caller can still see it.
                    Thread.currentThread().interrupt();
                }
            }
        }

        /**
         * On the GL thread.
         */
        void stopVideo() {
            try {
                drainVideo(true);
            } catch (Throwable e) {
                Logger.warn(TAG, "video drain failed", e);
            }
        }

        synchronized void close() {
            // The video encoder is stopped and released before the audio one; a failure on one is
            // logged and the other is still released.
            for (MediaCodec codec : new MediaCodec[]{videoEncoder, audioEncoder}) {
                if (codec != null) {
                    try {
                        codec.stop();
                        codec.release();
                    } catch (Throwable e) {
                        Logger.warn(TAG, "codec release failed", e);
                    }
                }
            }
            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }
            if (muxer != null) {
                try {
                    // Only a started muxer is stopped; release frees it in both cases.
                    if (muxerStarted) {
                        muxer.stop();
                    }
                    muxer.release();
                } catch (Throwable e) {
                    Logger.warn(TAG, "muxer release failed", e);
                }
                muxer = null;
            }
        }
    }
}
