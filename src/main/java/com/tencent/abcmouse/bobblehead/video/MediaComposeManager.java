/*
 * Runs one compose at a time: start stops any earlier run and gives everything to a fresh
 * ComposeRun. The decoder thread and the compose thread meet through frameLock: the decoder counts
 * each frame it releases and waits until the compose thread has drawn as many. The finished flag
 * and the listener field are what every end path checks and clears, so the first of completion,
 * failure or stop decides which listener call, if any, is made. GL objects are then freed by a
 * task on the compose thread, which also quits that thread.
 */
package com.tencent.abcmouse.bobblehead.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.abcmouse.bobblehead.BobbleheadDataParser.FrameData;
import com.tencent.abcmouse.log.Logger;

import java.util.Map;

/**
 * Composes the bobble head video offscreen, as fast as the codecs go: the source video is decoded
 * into an external texture, each frame drawn into a framebuffer with the head of that frame on
 * it (EffectPipeline) and encoded without sound to outPath. All GL work runs on one thread of
 * its own, in the encoder surface's context; the decoder waits for each frame to be drawn. The
 * listener hears onComposeStart once the encoder runs, then onComposeFinish with the file or
 * onComposeError; after stop it hears nothing more.
 */
public class MediaComposeManager {
    private static final String TAG = "MediaComposeManager";
    /**
     * Longest wait in onFrame for one decoded frame to be drawn. Past it the decoder thread throws
     * InterruptedException, and because the run is still unfinished, that ends as an error through
     * onCancelled.
     */
    private static final int FRAME_WAIT_TIMEOUT_MS = 2500;

    public interface ComposeListener {
        void onComposeStart();

        void onComposeFinish(String outputPath);

        void onComposeError();
    }

    /**
     * The current run, or null when none was started or the last was stopped.
     */
    private ComposeRun run;

    public void start(Context context, String videoPath, MediaMetadataUtils.VideoMetadata metadata, String outPath,
                      String headPng, String mouthPng, Map<String, String> labelPngs, FrameData[] frames, float fps,
                      ComposeListener composeListener) {
        // The earlier run is silenced first (its listener cleared), so its callbacks can't reach
        // the new listener.
        stop();
        run = new ComposeRun();
        run.start(context, videoPath, metadata, outPath, headPng, mouthPng, labelPngs, frames, fps, composeListener);
    }

    /**
     * Stops a running compose; its file is left unfinished and no listener call follows.
     */
    public void stop() {
        if (run != null) {
            run.stop();
            run = null;
        }
    }

    /**
     * One compose, with its own thread and GL objects.
     */
    private static class ComposeRun implements VideoDecoder.DecodeCallback, SurfaceTexture.OnFrameAvailableListener,
            VideoEncoder.EncodeCallback {

        private HandlerThread thread;
        private Handler handler;
        private VideoDecoder decoder;
        private VideoEncoder encoder;
        private EffectRenderer videoRenderer;
        private RenderTarget frameBuffer;
        private EffectPipeline pipeline;
        /**
         * -1 means no external texture has been made yet, which is what releaseOnThread checks.
         */
        private int videoTexture = -1;
        /**
         * Counts frames drawn and picks the FrameData for each, so the nth decoded frame gets
         * frames[n] whatever its timestamp.
         */
        private int frameIndex;
        private final Object frameLock = new Object();
        /**
         * framesDecoded and framesDrawn are read and written only under frameLock.
         */
        private int framesDecoded;
        private int framesDrawn;
        /**
         * setup reads this right after startEncoding returns, so an onStart that arrives any later
         * is treated as a failed start.
         */
        private boolean encoderStarted;
        /**
         * Starts true so that an idle run counts as ended; start sets it false.
         */
        private volatile boolean finished = true;
        private volatile ComposeListener listener;
        private final float[] texMatrix = new float[16];

        void start(final Context context, final String videoPath, final MediaMetadataUtils.VideoMetadata metadata,
                          final String outPath, final String headPng, final String mouthPng,
                          final Map<String, String> labelPngs, final FrameData[] frames, final float fps,
                          ComposeListener composeListener) {
            listener = composeListener;
            finished = false;
            // Fails before any thread exists; handler is still null, so fail reports the error and
            // posts nothing.
            if (metadata == null || metadata.width <= 0 || metadata.height <= 0) {
                Logger.error(TAG, "no video size for " + videoPath);
                fail();
                return;
            }
            thread = new HandlerThread("compose_offscreen_thread");
            thread.start();
            handler = new Handler(thread.getLooper());
            // setup runs on the compose thread, so the encoder's GL context becomes current there
            // and all later GL calls happen on that thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        setup(context, videoPath, metadata, outPath, headPng, mouthPng, labelPngs, frames, fps);
                    } catch (Exception e) {
                        Logger.error(TAG, "compose setup failed", e);
                        fail();
                    }
                }
            });
        }

        private void setup(Context context, String videoPath, MediaMetadataUtils.VideoMetadata metadata, String outPath,
                           String headPng, String mouthPng, Map<String, String> labelPngs, FrameData[] frames, float fps)
                throws Exception {
            ComposeConfig config = new ComposeConfig();
            config.outputPath = outPath;
            // AVC encoders take even sizes only
            config.width = metadata.width & ~1;
            config.height = metadata.height & ~1;
            // A fractional rate is rounded, e.g. 29.97 becomes 30; 0 or below falls back to 25.
            config.frameRate = fps > 0 ? Math.round(fps) : 25;
            // A quarter bit per pixel per frame, e.g. 720 x 1280 at 30 fps gives 6,912,000 bits
            // per second.
            config.bitrate = config.width * config.height * config.frameRate / 4;
            encoder = new VideoEncoder();
            encoder.startEncoding(config, this);
            if (!encoderStarted) {
                throw new IllegalStateException("encoder did not start");
            }
            // GL objects are made only after the encoder started, because they need its context
            // current on this thread.
            videoTexture = GlTextures.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            frameBuffer = new RenderTarget(config.width, config.height, GLES20.GL_TEXTURE0);
            videoRenderer = new EffectRenderer();
            videoRenderer.init();
            pipeline = new EffectPipeline(context, config.width, config.height);
            pipeline.setOverlay(headPng, mouthPng, labelPngs);
            pipeline.setFrames(frames);
            decoder = new VideoDecoder();
            // noSleep is true so frames go out as fast as they can be drawn; the range is 0..0,
            // with the whole duration and the frame rate passed as extra. This run serves as both
            // the decode callback and the SurfaceTexture listener.
            decoder.start(new DecodeConfig(videoPath, 0, false, true, 0, 0, metadata.duration, config.frameRate),
                    videoTexture, this, this);
            // A stop or failure during setup sets finished, so the decoder that just started is
            // stopped again.
            if (finished) {
                decoder.stop();
            }
        }

        /**
         * On the compose thread: the decoded frame, with its head, into the encoder.
         */
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            if (finished) {
                return;
            }
            // updateTexImage latches the newest decoded frame into videoTexture; it needs this
            // thread's current context.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(texMatrix);
            frameBuffer.bind();
            // The frame's transform is not applied here but later, when the framebuffer goes to
            // the encoder with texMatrix.
            videoRenderer.drawFrame(videoTexture, null, null);
            pipeline.applyFrame(frameIndex++);
            frameBuffer.unbind();
            // SurfaceTexture timestamps are in nanoseconds, the unit EncoderSurface hands to EGL
            // as presentation time.
            encoder.drawFrame(GLES20.GL_TEXTURE_2D, frameBuffer.getTexture(), null, texMatrix, surfaceTexture.getTimestamp());
            // Tells the decoder thread this frame was drawn and encoded, so its onFrame wait can
            // end.
            synchronized (frameLock) {
                framesDrawn++;
                frameLock.notifyAll();
            }
        }

        @Override
        public void onStarted() {
            Logger.debug(TAG, "decoder started");
        }

        /**
         * On the decoder thread, once a frame went to the texture: waits until it is drawn.
         */
        @Override
        public void onFrame(long ptsUs) throws InterruptedException {
            synchronized (frameLock) {
                framesDecoded++;
                // The deadline is fixed on entry, so wakeups with nothing drawn don't extend the
                // 2.5 s.
                long deadline = System.currentTimeMillis() + FRAME_WAIT_TIMEOUT_MS;
                // Leaves once the drawn count catches up, or once fail or stop set finished and
                // notify the lock.
                while (framesDrawn < framesDecoded && !finished) {
                    long wait = deadline - System.currentTimeMillis();
                    if (wait <= 0) {
                        throw new InterruptedException("frame " + framesDecoded + " was not drawn");
                    }
                    frameLock.wait(wait);
                }
            }
        }

        @Override
        public void onCompleted() {
            // Finishing runs on the compose thread and comes before releaseOnThread, which
            // releases the encoder.
            post(new Runnable() {
                @Override
                public void run() {
                    if (!finished) {
                        encoder.finish();
                    }
                    releaseOnThread();
                }
            });
        }

        /**
         * The decoder gave up (a frame not drawn in time) or was stopped: the first is an error.
         */
        @Override
        public void onCancelled() {
            // After stop or fail, only the cleanup is left; otherwise the decoder gave up on its
            // own, which is a failure.
            post(new Runnable() {
                @Override
                public void run() {
                    if (finished) {
                        releaseOnThread();
                    } else {
                        fail();
                    }
                }
            });
        }

        @Override
        public void onDecodeError(int level, Throwable e) {
            Logger.warn(TAG, "decode error " + level, e);
            // fail is posted to the compose thread so it runs in line with queued frame draws.
            post(new Runnable() {
                @Override
                public void run() {
                    fail();
                }
            });
        }

        @Override
        public void onStart() {
            encoderStarted = true;
            // Read into a local because other threads may clear listener at any time.
            ComposeListener l = listener;
            if (l != null) {
                l.onComposeStart();
            }
        }

        @Override
        public void onFrameEncoded() {
        }

        @Override
        public void onComplete(String path) {
            ComposeListener l = listener;
            // finished is set before the listener is told, so any encoder error reported later is
            // only logged.
            finished = true;
            listener = null;
            if (l != null) {
                l.onComposeFinish(path);
            }
        }

        /**
         * An encoder error while running fails the compose; a cancel's report (level 2) after the
         * run ended is only logged.
         */
        @Override
        public void onError(int level, Throwable t) {
            Logger.warn(TAG, "encode error " + level, t);
            if (!finished) {
                fail();
            }
        }

        /**
         * Ends the run with onComposeError, once.
         */
        private void fail() {
            // May run on any thread. The listener is taken and finished set at the start, so a
            // second call finds finished already true and makes no second onComposeError.
            ComposeListener l = listener;
            boolean wasRunning = !finished;
            finished = true;
            listener = null;
            // Wakes a decoder thread waiting in onFrame, so it can return and stop.
            synchronized (frameLock) {
                frameLock.notifyAll();
            }
            if (decoder != null) {
                decoder.stop();
            }
            if (encoder != null) {
                encoder.cancel();
            }
            if (wasRunning && l != null) {
                l.onComposeError();
            }
            // handler is null when failing before the thread existed, and then there is nothing to
            // release.
            if (handler != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        releaseOnThread();
                    }
                });
            }
        }

        /**
         * Runs on the caller's thread, so the encoder cancel and GL release are posted to the
         * compose thread, where the context is current.
         */
        void stop() {
            finished = true;
            listener = null;
            synchronized (frameLock) {
                frameLock.notifyAll();
            }
            if (decoder != null) {
                decoder.stop();
            }
            post(new Runnable() {
                @Override
                public void run() {
                    if (encoder != null) {
                        encoder.cancel();
                    }
                    releaseOnThread();
                }
            });
        }

        /**
         * When no thread was ever started the task is dropped.
         */
        private void post(Runnable runnable) {
            Handler h = handler;
            if (h != null) {
                h.post(runnable);
            }
        }

        /**
         * Can run more than once per run, e.g. after fail and again from onCancelled; each object
         * is nulled after release, so a repeat does nothing. GL objects go before the encoder,
         * whose surface holds their context.
         */
        private void releaseOnThread() {
            if (pipeline != null) {
                pipeline.release();
                pipeline = null;
            }
            if (videoRenderer != null) {
                videoRenderer.release();
                videoRenderer = null;
            }
            if (frameBuffer != null) {
                frameBuffer.release();
                frameBuffer = null;
            }
            if (videoTexture != -1) {
                GlTextures.deleteTexture(videoTexture);
                videoTexture = -1;
            }
            if (encoder != null) {
                encoder.releaseEncoder();
                encoder = null;
            }
            decoder = null;
            // The thread quits only from its own task; quitSafely still lets the messages already
            // due run first.
            if (thread != null && Thread.currentThread() == thread) {
                thread.quitSafely();
                thread = null;
                handler = null;
            }
        }
    }
}
