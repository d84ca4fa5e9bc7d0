/*
 * Decodes the video track of a file on a dedicated thread into a Surface built on a SurfaceTexture
 * that wraps the caller's OES texture id, so each released frame fires the caller's
 * frame-available listener. start creates the SurfaceTexture and a DecodeTask, stopping and
 * joining any earlier thread first; stop flags the task and interrupts its thread. DecodeTask.run
 * sets up the extractor and codec, starts it and applies a pending seek. It then loops feeding
 * samples and draining output, pacing releases against the wall clock unless noSleep is set.
 * Progress goes through DecodeCallback: onStarted, onFrame for each rendered frame, then
 * onCompleted at end of stream or onCancelled on stop, while failures go to onDecodeError.
 */
package com.tencent.abcmouse.bobblehead.video;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;
import android.view.Surface;

import com.tencent.abcmouse.bobblehead.BobbleHeadCommon;
import com.tencent.abcmouse.log.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 解码：
 * 以传入的OES纹理创建surfaceTexture，在解码线程中将视频帧解码输出到该surfaceTexture。
 */

public class VideoDecoder {

    /**
     * A new one is created by every start call from the given OES texture id; the task started
     * with it keeps its own reference and releases it in releaseResources.
     */
    private SurfaceTexture surfaceTexture;

    /**
     * stop sets this to null even while the thread may still be winding down.
     */
    private Thread decodeThread;

    private DecodeTask task;

    /**
     * Every callback is invoked on the decode thread, not on the thread that called start.
     */
    public interface DecodeCallback{
        void onCompleted();
        void onStarted();

        /**
         * Receives the frame's presentation time multiplied by 1000, so a 40,000 µs frame arrives
         * as 40,000,000; throwing from it stops the loop after that step, normally ending with
         * onCancelled.
         */
        void onFrame(long ptsUs)throws  InterruptedException;
        void onCancelled();

        /**
         * level is 1 when no decoder could be created or configured, 2 when codec start or buffer
         * lookup failed, and 3 when a decode step threw; after any level the task ends without
         * onCompleted or onCancelled.
         */
        void onDecodeError(int level,Throwable e);
    }

    public void start(DecodeConfig config, int oesTextureId, SurfaceTexture.OnFrameAvailableListener frameAvailableListener, DecodeCallback callback){
        if(config == null){
            throw new IllegalArgumentException("decodeConfigshould not be null");
        }

        // The decoder renders into a Surface over this SurfaceTexture, so each released frame
        // lands in the OES texture and triggers frameAvailableListener.
        surfaceTexture = new SurfaceTexture(oesTextureId);
        surfaceTexture.setOnFrameAvailableListener(frameAvailableListener);

        Surface surface = new Surface(surfaceTexture);
        Logger.info("VideoDecoder","VideoDecoder start "+Thread.currentThread().getName());
        if(surface == null){
            throw new IllegalArgumentException("decodeConfigshould not be null");
        }
        // The earlier decode is stopped and joined before the new task starts, so its codec and
        // extractor are released first; this blocks the caller until that thread exits, and an
        // interrupt of the caller only cuts the wait short.
        if(decodeThread != null){
            Thread  oldThread = decodeThread;
            stop();
            try {
                oldThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The DecodeTask constructor validates the range and can throw IllegalArgumentException
        // here, on the caller's thread, before any decode thread exists.
        task = new DecodeTask(config,surface,surfaceTexture,callback);
        decodeThread = new Thread(task,"VideoDecoderThread");
        decodeThread.setPriority(Thread.NORM_PRIORITY);
        decodeThread.start();
    }

    /**
     * The flag is set before the interrupt because run's loop checks both, and the flag still ends
     * it after a catch in the task has cleared the interrupt status through Thread.interrupted().
     * Nothing here waits; the thread reports onCancelled, or onCompleted if it had already reached
     * end of stream, as it exits.
     */
    public void stop(){
        if(decodeThread != null){
            if(task != null) {
                task.setStopRequested(true);
            }
            decodeThread.interrupt();
        }
         decodeThread = null;
    }


    /**
     * Holds one decode's extractor, codec and SurfaceTexture; run creates and releases them on the
     * decode thread, so each task serves a single run.
     */
    private static class DecodeTask implements Runnable{

        private final String sourcePath;
        private final DecodeConfig decodeConfig;
        private final DecodeConfig playbackConfig;
        private SurfaceTexture texture;
        private MediaExtractor extractor;
        private MediaCodec codec;
        private Surface outputSurface;
        /**
         * Seek target in microseconds, with -1 meaning none; run takes it once through
         * getAndSet(-1) right after the codec starts.
         */
        private final AtomicLong pendingSeekUs = new AtomicLong(-1);
        private final Object waitLock = new Object();
        boolean stopRequested = false;
        /**
         * Used by setRange to clamp or ignore a range that reaches past the video.
         */
        public final long totalDurationUs;

        /**
         * Array-style codec buffers, indexed by the index that dequeueInputBuffer or
         * dequeueOutputBuffer returns.
         */
        ByteBuffer[] inputBuffers, outputBuffers;
        MediaCodec.BufferInfo bufferInfo;

        /**
         * This is the wall-clock time that stands for presentation time 0. A frame with pts P
         * microseconds is released no earlier than baseTimeMs + P/1000. It is reset in startCodec
         * and after a start seek, and again after resuming from pause.
         */
        long baseTimeMs = System.currentTimeMillis(); // 播放起始参考时间

        private DecodeCallback callback;

        private int frameCount = 0;

        /**
         * inputEos is set once end of stream has been queued to the codec and outputEos once a
         * decoded buffer carries the end-of-stream flag; each switches off its half of decodeStep,
         * and outputEos ends run's loop.
         */
        private boolean inputEos = false;
        private boolean outputEos = false;

        /**
         * When true, run blocks on waitLock after a step and, on waking, rebases baseTimeMs on the
         * last dequeued frame's time so pacing resumes without a jump.
         */
        private volatile boolean paused = false;


        public DecodeTask(DecodeConfig c, Surface surface, SurfaceTexture texture, DecodeCallback decodeCallback){
            this.outputSurface = surface;
            this.sourcePath = c.inputPath;
            this.totalDurationUs = c.duration;

            // decodeConfig keeps the caller's mode, flag and noSleep and is the copy setRange
            // edits; playbackConfig is what the decode loop reads, refreshed from decodeConfig
            // through copyFrom before every step.
            this.decodeConfig = new DecodeConfig(sourcePath,
                    c.mode,
                    c.flag,
                    c.noSleep,
                    0,
                    totalDurationUs,
                    0,
                    c.extra);
            this.playbackConfig = new DecodeConfig(sourcePath,
                    0, true,
                    false,
                    0,
                    totalDurationUs,
                    0,
                    c.extra);
            // A range that differs from the one decodeConfig was built with queues an initial seek
            // to its start.
            setRange(c.startTime,c.endTime);

            callback = decodeCallback;
            this.texture = texture;
        }

        /**
         * Takes milliseconds and stores microseconds: 1500 becomes 1,500,000.
         */
        public void setSeekTime(long seekTimeMs) {
            pendingSeekUs.set(seekTimeMs * 1000);
        }
        /**
         * Times are in microseconds. With totalDurationUs 10,000,000, (2,000,000, 0) becomes start
         * 2,000,000 and end 10,000,000 and queues a seek to 2,000,000; (3,000,000, 15,000,000)
         * clamps the end to 10,000,000; (12,000,000, 15,000,000) is ignored because the start lies
         * past the end.
         */
        public void setRange(long startTimeUs, long endTimeUs) {
            if (startTimeUs < 0 || endTimeUs < 0) {
                throw new IllegalArgumentException("both start time and end time should not less than 0");
            }
            if (endTimeUs < startTimeUs) {
                throw new IllegalArgumentException("end time should not less than start time");
            }
            // 允许非法，默认遇到则忽略
            if (startTimeUs >= totalDurationUs) {
                return;
            }
            if (endTimeUs > totalDurationUs) {
                endTimeUs = totalDurationUs;
            }
            if (endTimeUs == 0) {
                endTimeUs = totalDurationUs;
            }
            // 相同范围，忽略
            if (startTimeUs == decodeConfig.startTime && endTimeUs == decodeConfig.endTime) {
                return;
            }
            decodeConfig.startTime = startTimeUs;
            decodeConfig.endTime = endTimeUs;
            // The seek goes to the new start; the new end takes effect when feedInput compares
            // sample times against playbackConfig.endTime.
            pendingSeekUs.set(startTimeUs);
        }

        public void setStopRequested(boolean stopRequested){
            this.stopRequested = stopRequested;
        }

        @Override
        public void run() {

            // Either failure releases whatever was created and ends the task with no onCompleted
            // or onCancelled; a file that cannot be opened, or one with no video track, fails here
            // without any onDecodeError.
            if (!setupCodec() || !startCodec()) {
                releaseResources();
                return;
            }
            // SEEK_TO_PREVIOUS_SYNC lands on the key frame at or before the target, and baseTimeMs
            // is moved back so the target counts as already elapsed. For a 2,000,000 µs seek it
            // becomes now minus 2000 ms: frames before the target are released at once, and a
            // frame at 2,040,000 µs waits about 40 ms.
            long seekUs = pendingSeekUs.getAndSet(-1);
            if (seekUs >= 0) {
                extractor.seekTo(seekUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                baseTimeMs = System.currentTimeMillis() - seekUs / 1000;
            }
            while (!Thread.interrupted() && !stopRequested) {
                // 复制播放参数
                playbackConfig.copyFrom(decodeConfig);
                // A throw while the thread is interrupted counts as part of stopping and the loop
                // rechecks its condition; because Thread.interrupted() clears the status, only
                // stopRequested can end it then. Any other throw reports level 3 and ends the
                // task.
                try {
                    decodeStep(true);
                } catch (Throwable e) {
                    if (!Thread.interrupted()) {
                        RuntimeException wrappedException = new RuntimeException(e);
                        callback.onDecodeError(3, wrappedException);
                        releaseResources();
                        return;
                    }
                }
                if (outputEos) {
                    break;
                }
                if (paused) {
                    try {
                        synchronized (waitLock) {
                            waitLock.wait();
                        }
                        baseTimeMs = System.currentTimeMillis() - bufferInfo.presentationTimeUs / 1000;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        stopRequested = true;
                    }
                }
            }

            // Resources are released before the final callback, so the codec and SurfaceTexture
            // are already gone when onCompleted or onCancelled runs; the callback is dropped
            // afterwards.
            releaseResources();
            if (outputEos) {
                callback.onCompleted();
            } else {
                callback.onCancelled();
            }
            callback = null;
        }

        /**
         * codec.stop has its own try so a failing stop still lets release run, and each field is
         * nulled after release so a second call does nothing.
         */
        private void releaseResources() {
            if (codec != null) {
                try {
                    codec.stop();
                } catch (Exception e) {
                    Logger.warn("VideoDecoder","decoder stop error ",e);
                }
            }
            try{
                if (codec != null) {
                    codec.release();
                    codec = null;
                }
                if (extractor != null) {
                    extractor.release();
                    extractor = null;
                }
            }catch (Exception e){ // codec release 可能会部分情况异常
                Logger.warn("VideoDecoder","decoder stop error ",e);
            }
            if (texture != null) {
                texture.release();
                texture = null;
                Logger.debug("VideoDecoder","releaseSurfaceTexture");
            }
        }



        /**
         * Picks the first video track and configures a decoder for it that outputs to
         * outputSurface, zeroing KEY_ROTATION so the decoder does not rotate what it renders. If
         * creating or configuring by type fails, it retries with the name
         * BobbleHeadCommon.getSupportedCodecName picks for the format, and reports level 1 only
         * when that also fails or yields no name.
         */
        private boolean setupCodec(){
            extractor = new MediaExtractor();

            try {
                extractor.setDataSource(sourcePath);
            } catch (IOException e) {
                e.printStackTrace();
                Logger.warn("VideoDecoder","init failed ",e);
                return false;
            }
            for (int i=0 ; i<extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    // 去掉格式中的rotate数据
                    format.setInteger(MediaFormat.KEY_ROTATION, 0);
                    try {
                        codec = MediaCodec.createDecoderByType(mime);
                        // An invalid surface is turned into an exception so it takes the same
                        // fallback path as a failed creation.
                        if(!outputSurface.isValid()){
                            throw new RuntimeException("surface is not valid.");
                        }
                        codec.configure(format,outputSurface,null,0);
                        break;
                    } catch (Throwable e) {
                        // MediaCodec createDecoderByType
                        Logger.error("VideoDecoder","mediaCodec createDecoderByType failed !!!  ",e);
                        if (codec != null) {
                            codec.release();
                            codec = null;
                        }
                        String codecName = BobbleHeadCommon.getSupportedCodecName(false, false, format);
                        if (!TextUtils.isEmpty(codecName)) {
                            try {
                                // createByCodecName 解码
                                Logger.info("VideoDecoder","mediaCodec createByCodecName codecName = " + codecName);
                                codec = MediaCodec.createByCodecName(codecName);
                                codec.configure(format,outputSurface,null,0);
                                break;
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                Logger.error("VideoDecoder","mediaCodec createByCodecName" +
                                        "   mine = " + mime +
                                        " mediaFormat = " + format +
                                        " " + e1);
                            }
                        } else {
                            Logger.error("VideoDecoder","mediaCodec can not find decoder from createByCodecName");
                        }
                        // Reporting is skipped when the thread was interrupted, which is taken as
                        // a stop rather than an error.
                        if (!Thread.interrupted()) {
                            RuntimeException wrappedException = new RuntimeException(e);
                            callback.onDecodeError(1, wrappedException);
                        }
                        return false;
                    }
                }
            }
            return true;
        }





        /**
         * onStarted fires before codec.start(), so a start failure arrives as onStarted followed
         * by onDecodeError level 2. The array buffer API is used here, and INFO_OUTPUT_BUFFERS_CHANGED
         * refreshes outputBuffers later.
         */
        private boolean startCodec() {
            // A null codec here means no video track was found, and the method returns before
            // onStarted.
            if (codec == null) {
                return false;
            }
            callback.onStarted();
            try {
                codec.start();
            } catch (Throwable e) {
                e.printStackTrace();
                if (!Thread.interrupted()) {
                    Logger.warn("VideoDecoder","decoder start failed" ,e);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && e instanceof MediaCodec.CodecException) {
                        MediaCodec.CodecException codecException = (MediaCodec.CodecException) e;
                        Logger.error("VideoDecoder", " MediaCodec.CodecException "
                                + codecException.isRecoverable() + " "
                                + codecException.isTransient());
                    }
                    callback.onDecodeError(2, e);
                }
                return false;
            }

            try {
                inputBuffers = codec.getInputBuffers();
                outputBuffers = codec.getOutputBuffers();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error("VideoDecoder","decoder get buffers failed");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && e instanceof MediaCodec.CodecException) {
                    MediaCodec.CodecException codecException = (MediaCodec.CodecException) e;
                    Logger.error("VideoDecoder", " MediaCodec.CodecException "
                            + codecException.isRecoverable() + " "
                            + codecException.isTransient());
                }
                callback.onDecodeError(2, e);
                return false;
            }
            bufferInfo = new MediaCodec.BufferInfo();
            // Pacing starts from this moment, so a frame at pts 0 is due at once; a pending seek
            // in run then shifts this base.
            baseTimeMs = System.currentTimeMillis();
            return true;
        }



        /**
         * run always passes true, so every non-empty output buffer is shown and paced.
         */
        private void decodeStep(boolean render) {
            if (!inputEos) {
                feedInput();
            }

            if (!outputEos) {
                drainOutput(render);
            }
        }

        /**
         * Waits up to 10 ms for a free input buffer and returns false if none came. Otherwise it
         * queues one sample, or an empty end-of-stream buffer once the extractor has no data or
         * the sample lies past playbackConfig.endTime; with endTime 5,000,000 a sample at
         * 5,033,000 µs ends input, and an endTime of 0 disables the limit.
         */
        private boolean feedInput() {
            boolean ret = false;
            int inputIndex = codec.dequeueInputBuffer(10 * 1000);
            if (inputIndex >= 0) {
                ByteBuffer inputBuffer = inputBuffers[inputIndex];
                int sampleSize = extractor.readSampleData(inputBuffer, 0);
                if (sampleSize < 0 || (playbackConfig.endTime > 0 && extractor.getSampleTime() > playbackConfig.endTime)) {
                    codec.queueInputBuffer(inputIndex,
                            0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputEos = true;
                } else {
                    // 此处获取到的时间戳，单位是us
                    long sampleTimeUs = extractor.getSampleTime();
                    codec.queueInputBuffer(inputIndex, 0, sampleSize, sampleTimeUs, 0);
                    extractor.advance();
                }
                ret = true;
            }
            return ret;
        }


        /**
         * Waits up to 10 ms for output; format changes and timeouts are ignored, so the next step
         * simply tries again.
         */
        private boolean drainOutput(boolean render) {
            int outputIndex = codec.dequeueOutputBuffer(bufferInfo,10000);

            switch (outputIndex){
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:

                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:

                    break;
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    outputBuffers = codec.getOutputBuffers();
                    break;
                default:
                    // The end-of-stream buffer is still released below; when its size is 0 it is
                    // neither rendered nor passed to onFrame.
                    if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)!= 0){
                        outputEos = true;

                    }

                    // Sleeps in 10 ms slices until pts/1000 ms have passed since baseTimeMs: a
                    // frame at 1,040,000 µs with 1000 ms elapsed sleeps about four times. An
                    // interrupt here only records a stop, and the wait still runs until the frame
                    // is due.
                    if (!playbackConfig.noSleep && render) {
                        while (bufferInfo.presentationTimeUs / 1000 > System.currentTimeMillis() - baseTimeMs) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                stopRequested = true;
                            }
                        }
                    }

                    boolean doRender = render && (bufferInfo.size != 0);


                    // Releasing with doRender true sends the frame to outputSurface, which fires
                    // the SurfaceTexture's frame-available listener.
                    codec.releaseOutputBuffer(outputIndex,doRender);

                    // An exception from onFrame, including InterruptedException, stops the loop
                    // after this step.
                    if(doRender) {
                        try {
                            callback.onFrame(bufferInfo.presentationTimeUs*1000 );
                        } catch (Exception e) {
                            e.printStackTrace();
                            stopRequested = true;
                        }
                    }
                    break;
            }

            return true;
        }

    }
}
