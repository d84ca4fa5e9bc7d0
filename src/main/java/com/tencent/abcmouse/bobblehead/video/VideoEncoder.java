/*
 * Encodes frames drawn into a codec input surface and writes the compressed stream into an MP4
 * file. startEncoding configures an encoder from ComposeConfig, creates and starts its input
 * surface, recreates the output file, opens a MediaMuxer and wraps the surface in an
 * EncoderSurface. Each drawFrame first moves finished output into the muxer and then draws the
 * next frame; finish or cancel signal end of stream, drain the rest and release everything. The
 * muxer track is added and started only when the encoder reports its output format, and drawFrame,
 * cancel and finish do nothing unless running is set.
 */
package com.tencent.abcmouse.bobblehead.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.text.TextUtils;
import android.view.Surface;

import com.tencent.abcmouse.bobblehead.BobbleHeadCommon;
import com.tencent.abcmouse.log.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 对绘制好的画面以相应的参数编码为视频文件
 */

public class VideoEncoder {

    private String outputPath;

    private EncoderSurface encoderSurface;
    private MediaCodec encoder;
    private MediaMuxer muxer;
    /**
     * Stays -1 until the encoder's output format arrives and the track is added.
     */
    private int videoTrackIndex;
    /**
     * Samples can only be written once this is set, and releaseEncoder checks it to decide whether
     * muxer.stop may be called.
     */
    private boolean muxerStarted;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * Set only at the end of a successful startEncoding; cleared by finish, by cancel or by a
     * failed drawFrame.
     */
    private volatile boolean running = false;

    /**
     * Assigned only after startEncoding succeeds; before that, errors go straight to the callback
     * argument.
     */
    private EncodeCallback callback;

    public interface EncodeCallback {

        void onStart();
        void onFrameEncoded();
        void onComplete(String path);

        /**
         * level 1 is used for setup failures in startEncoding, 2 for failures while encoding or
         * finishing and for cancel.
         */
        void onError(int level, Throwable t);
    }

    /**
     * A session still running is finished first, so its file is completed and onComplete reaches
     * the old callback. Setup failures report onError level 1 to the given callback and return
     * with running false, while an IOException from createNewFile or the MediaMuxer constructor is
     * thrown to the caller instead.
     */
    public void startEncoding(ComposeConfig c, EncodeCallback callback) throws IOException {
        if (running) {
            this.finish();
        }


        outputPath = c.outputPath;

        MediaFormat mediaFormat = MediaFormat.createVideoFormat(c.mimeType, c.width, c.height);
        // COLOR_FormatSurface means input comes from a Surface rather than from byte buffers,
        // which is why createInputSurface is used below.
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, c.bitrate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, c.frameRate);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, c.iFrameInterval);

        try {
            encoder = MediaCodec.createEncoderByType(c.mimeType);
            encoder.configure(mediaFormat, null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            Logger.error("VideoEncoder", "mediaCodec createEncoderByType failed !!!  ", e);
            // Retries with the codec name BobbleHeadCommon.getSupportedCodecName picks for this
            // format; with no name the session is abandoned.
            String codecName = BobbleHeadCommon.getSupportedCodecName(true, true, mediaFormat);
            if(TextUtils.isEmpty(codecName)){
                Logger.error("VideoEncoder", "mediaCodec can not find encoder from createByCodecName");
                if(callback != null){
                    callback.onError(1,e);
                }
                return;
            }else{
                try {
                    if(encoder != null){
                        encoder.stop();
                        encoder.release();
                    }
                    // 通过 createByCodecName 创建编码器
                    Logger.info("VideoEncoder", "mediaCodec createByCodecName codecName = " + codecName);
                    encoder = MediaCodec.createByCodecName(codecName);
                    encoder.configure(mediaFormat, null, null,
                            MediaCodec.CONFIGURE_FLAG_ENCODE);

                } catch (Exception e1) {
                    Logger.warn("VideoEncoder", "mediaCodec createByCodecName" +
                            "   mediaFormat = " + mediaFormat +
                            " ", e1);
                    if(callback != null){
                        callback.onError(1,e1);
                    }
                    return;
                }
            }
        }

        // MediaCodec requires the input surface to be created after configure and before start.
        Surface surface = encoder.createInputSurface();
        try {
            encoder.start();
        } catch (Exception e) {
            Logger.error("VideoEncoder", "Encoder.start failed " + e.toString());
            releaseEncoder();
            surface.release();
            if(callback != null){
                callback.onError(1,e);
            }
            return;
        }

        File outputFile = new File(outputPath);

        // An existing file is deleted and recreated empty, so the muxer writes into a new file.
        if (outputFile.exists()) {
            outputFile.delete();
        }

        // 创建新文件
        if (!outputFile.createNewFile()) {
            Logger.info("VideoEncoder", "create out file failed !!!!!");
            releaseEncoder();
            surface.release();
            if(callback != null){
                callback.onError(1,new Exception("can not create file"));
            }
            return;
        } else {
            muxer = new MediaMuxer(outputPath,
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // 直接设置角度
            muxer.setOrientationHint(c.orientation);
            videoTrackIndex = -1;


            encoderSurface = new EncoderSurface();
            encoderSurface.setup(c,surface);

            running = true;
            this.callback = callback;
            if(this.callback != null){
                this.callback.onStart();
            }
        }
    }


    /**
     * Drains output produced so far before drawing, which frees the codec's output buffers. A
     * drain failure reports level 2, tears everything down and clears running, so later calls do
     * nothing; timestamp is handed to encoderSurface unchanged.
     */
    public void drawFrame(int textureType, int textureId, float[] mvpMatrix, float[] texMatrix, long timestamp) {
        if (running) {
            try {
                drainEncoder(false);
            } catch (Exception e) {
                if(this.callback != null){
                    this.callback.onError(2,e);
                }
                if (encoder != null) {
                    releaseEncoder();
                }
                if(encoderSurface != null) {
                    encoderSurface.release();
                }
                running = false;
                return;
            }

            encoderSurface.drawFrame(textureType, textureId, mvpMatrix, texMatrix, timestamp);

            if(this.callback != null){
                this.callback.onFrameEncoded();
            }
        }
    }

    /**
     * Without endOfStream it returns as soon as no output is ready within 10 ms. With it, end of
     * input is signalled and draining continues until a buffer carries END_OF_STREAM, giving up
     * after 101 consecutive empty 10 ms waits, about one second.
     */
    private void drainEncoder(boolean endOfStream) {
        if (endOfStream) {
            encoder.signalEndOfInputStream();
        }

        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        int encodeTimeOut = 0;
        while (true) {
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 10000);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    break;
                } else { // handle EOS
                    encodeTimeOut++;
                    if (encodeTimeOut > 100) {
                        throw new RuntimeException("Encoder is not stopped after dequeue 100 times.");
                    }
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = encoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The output format arrives before the first data buffer; the track must be added
                // and the muxer started at that point, since MediaMuxer accepts no tracks after
                // start.
                if (muxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = encoder.getOutputFormat();
                videoTrackIndex = muxer.addTrack(newFormat);
                muxer.start();
                muxerStarted = true;
            } else if (encoderStatus < 0) {
            } else {
                ByteBuffer encoderOutputBuffer = encoderOutputBuffers[encoderStatus];
                if (encoderOutputBuffer == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }

                // Codec config data is not written as a sample; the muxer gets it from the format
                // passed to addTrack.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {
                    if (!muxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }

                    // adjust the ByteBuffer values to match BufferInfo
                    ((Buffer) encoderOutputBuffer).position(bufferInfo.offset);
                    ((Buffer) encoderOutputBuffer).limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(videoTrackIndex, encoderOutputBuffer, bufferInfo);
                }

                encoder.releaseOutputBuffer(encoderStatus, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;      // out of while
                }
                // The count restarts after each real buffer, so the limit applies only to
                // consecutive empty waits.
                encodeTimeOut = 0;
            }
        }
    }

    /**
     * Closes the file like finish but always reports onError level 2 with a cancel exception
     * instead of onComplete. Errors while draining are swallowed, releaseEncoder's second call is
     * a no-op, and the callback is kept.
     */
    public void cancel() {
        if (!running) {
            return;
        }
        try {
            drainEncoder(true);
            releaseEncoder();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            // 其他错误忽略，照常结束
        } finally {
            releaseEncoder();
            if (callback != null) {
                callback.onError(2, new Exception("cancel"));
            }
            if(encoderSurface != null) {
                encoderSurface.release();
            }
            running = false;
        }
    }

    /**
     * On success, drains to end-of-stream, releases the encoder and muxer, then calls onComplete
     * with the path once and drops the callback. On failure it reports onError level 2, releases
     * the encoder, muxer and surface, and keeps the callback.
     */
    public void finish() {
        if (!running) {
            return;
        }
        try {
            drainEncoder(true);
            releaseEncoder();
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(2, e);
            }
            try{
                if (encoder != null) {
                    releaseEncoder();
                }
            }catch (Exception e1){ // 存在部分异常情况
                Logger.debug("VideoEncoder","finishEncoder release exception:",e1);
            }


            if(encoderSurface != null) {
                encoderSurface.release();
            }
            running = false;
            return;
        }
        if (callback != null) {
            callback.onComplete(outputPath);
            callback = null;
        }
        if(encoderSurface != null) {
            encoderSurface.release();
        }
        running = false;

    }

    /**
     * Each stop and release has its own try, so one failure does not skip the rest, and fields are
     * nulled so repeated calls do nothing. muxer.stop runs only after the muxer started, since
     * MediaMuxer rejects stop before start, and muxerStarted is cleared first so a throwing stop
     * is not retried.
     */
    public void releaseEncoder() {
        if (encoder != null) {
            try{
                encoder.stop();
            }catch (Exception ex){
                Logger.debug("VideoEncoder","mEncoder stop exception:",ex);
            }
            try{
                encoder.release();
            }catch (Exception ex){
                Logger.debug("VideoEncoder","mEncoder release exception:",ex);
            }

            encoder = null;
        }
        if (muxer != null) {
            try{
                if (muxerStarted) {
                    muxerStarted = false;
                    muxer.stop();
                }
                muxer.release();
            }catch (Exception ex){
                Logger.debug("VideoEncoder","Muxer stop exception:",ex);
            }
            muxer = null;
        }
    }
}
