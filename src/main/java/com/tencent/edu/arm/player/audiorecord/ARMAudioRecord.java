/*
 * Captures PCM audio from an Android AudioRecord on its own HandlerThread and passes each chunk it
 * reads to a registered DataCallback. The public start, pause, stop and destroy methods set the
 * volatile mIsReading flag on the caller's thread and post a message. The handler thread then runs
 * the matching execute method, so every AudioRecord call and every mStatus change made by those
 * methods happens on that one thread. A start message stays inside readLoop until the recording
 * state, the status or the flag changes, so later messages wait in the queue until it returns.
 * Stop and destroy release the AudioRecord, and the next start creates a new one.
 */
package com.tencent.edu.arm.player.audiorecord;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.tencent.edu.arm.player.log.ARMLog;

import java.util.Arrays;

/**
 * 音频采集
 */
public class ARMAudioRecord implements IAudioRecord {

    private static final String TAG = "ARMAudioRecord";

    /**
     * 默认参数，按照AudioRecord构造参数要求填写
     *
     * @see AudioRecord#AudioRecord(int, int, int, int, int)
     */
    public static final int DEFAULT_INPUT = MediaRecorder.AudioSource.MIC;
    public static final int DEFAULT_SAMPLE_RATE_IN_HZ = 16000;
    public static final int DEFAULT_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    public static final int DEFAULT_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    public static final int DEFAULT_BUFFER_SIZE_IN_BYTES = 1024 * 2;

    /**
     * 未初始化
     */
    public static final int STATUS_NO_READY = 0;

    /**
     * 初始化成功，可以开始录音
     */
    public static final int STATUS_READY = 1;

    /**
     * 录音已开始，线程已进入 READING
     */
    public static final int STATUS_START = 2;

    /**
     * 录音暂停中
     */
    public static final int STATUS_PAUSE = 3;

    /**
     * 结束录音
     */
    public static final int STATUS_STOP = 4;

    private static final int MSG_START = 1;

    private static final int MSG_PAUSE = 2;

    private static final int MSG_STOP = 3;

    private static final int MSG_DESTROY = 4;

    private AudioRecord mAudioRecord;
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    private volatile boolean mIsReading;

    private int mAudioSource;
    private int mSampleRateInHz;
    private int mChannelConfig;
    private int mAudioFormat;
    private int mBufferSizeInBytes;
    private byte[] mBuffer;

    private int mStatus;

    private DataCallback mDataCallback;

    /**
     * 获取采集到的音频数据回调
     */
    public interface DataCallback {
        /**
         * 当成功获得音频数据时
         * @param data 采集到的音频数据
         */
        void onSuccess(byte[] data);

        /**
         * 当出现AudioRecord错误时,error中携带错误信息
         * @param error 错误信息
         */
        void onError(Exception error);
    }

    /**
     * 注册数据回调对象
     * @param dataCallback 数据回调对象
     */
    public void setDataCallback(DataCallback dataCallback) {
        this.mDataCallback = dataCallback;
    }

    protected ARMAudioRecord(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, byte[] buffer) {
        mAudioSource = audioSource;
        mSampleRateInHz = sampleRateInHz;
        mChannelConfig = channelConfig;
        mAudioFormat = audioFormat;
        mBufferSizeInBytes = bufferSizeInBytes;
        mBuffer = buffer;

        // init
        mStatus = STATUS_NO_READY;
        // getMinBufferSize returns the platform minimum for this rate, channel and format, so a
        // smaller request is raised to it. For example, if the minimum were 4096, the default 2048
        // would become 4096; a larger request is kept.
        mBufferSizeInBytes = Math.max(mBufferSizeInBytes, AudioRecord.getMinBufferSize(mSampleRateInHz, mChannelConfig, mAudioFormat));
        // If creation fails, the status stays STATUS_NO_READY and mAudioRecord is null;
        // executeStart tries to create it again.
        createAudioRecord();
        createHandler();
    }

    private void createAudioRecord() {
        // Only the STOP and NO_READY states build a new instance. READY, START and PAUSE reuse the
        // existing one, so a resume after pause keeps the same AudioRecord.
        if (mStatus == STATUS_STOP || mStatus == STATUS_NO_READY) {
            mAudioRecord = new AudioRecord(mAudioSource, mSampleRateInHz, mChannelConfig, mAudioFormat, mBufferSizeInBytes);
            // The constructor can return an object that failed to initialize, so the state is
            // checked, and a failed object is released and dropped.
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                mAudioRecord.release();
                mAudioRecord = null;
                mStatus = STATUS_NO_READY;
                ARMLog.e(TAG, "createAudioRecord, audio record init failed");
                return;
            }
            mStatus = STATUS_READY;
            ARMLog.i(TAG, "createAudioRecord, audio record ready");
        }
    }

    private void createHandler() {
        mHandlerThread = new HandlerThread("arm-audio-thread");
        mHandlerThread.start();
        // The callback runs on the HandlerThread's looper; returning true marks each message as
        // handled.
        mHandler = new Handler(mHandlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case MSG_START:
                        executeStart();
                        // 在当前线程中循环读取数据
                        executeReading();
                        break;
                    case MSG_PAUSE:
                        executePause();
                        break;
                    case MSG_STOP:
                        executeStop();
                        break;
                    case MSG_DESTROY:
                        executeDestroy();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public void start() {
        // The flag is set before posting so that readLoop sees true when it begins.
        mIsReading = true;
        mHandler.sendEmptyMessage(MSG_START);
    }

    @Override
    public void pause() {
        // Clearing the flag first is what makes a running readLoop exit, which lets the queued
        // pause message run on the same thread.
        mIsReading = false;
        mHandler.sendEmptyMessage(MSG_PAUSE);
    }

    @Override
    public void stop() {
        mIsReading = false;
        mHandler.sendEmptyMessage(MSG_STOP);
    }

    @Override
    public void destroy() {
        mIsReading = false;
        mHandler.sendEmptyMessage(MSG_DESTROY);
    }

    private void executeStart() {
        // stop或destroy后需要重新创建AudioRecord
        createAudioRecord();
        // NO_READY means creation failed just now; START means a second start arrived without a
        // pause or stop. Only READY or PAUSE go on to record.
        if (mStatus == STATUS_NO_READY) {
            ARMLog.e(TAG, "audio record is not ready, should be init!");
        } else if (mStatus == STATUS_START) {
            ARMLog.w(TAG, "audio record has started already!");
        } else {
            mStatus = STATUS_START;
            mAudioRecord.startRecording();
            ARMLog.i(TAG, "start");
        }
    }

    private void executePause() {
        // Pause acts only from START. It stops the AudioRecord but keeps it, so a later start can
        // resume with it.
        if (mStatus != STATUS_START) {
            ARMLog.w(TAG, "pause , audio record does not start!");
        } else {
            mAudioRecord.stop();
            mStatus = STATUS_PAUSE;
            ARMLog.i(TAG, "pause");
        }
    }

    private void executeStop() {
        // Stop acts from START, PAUSE or STOP. It then releases through executeDestroy, so the
        // status ends at STATUS_NO_READY, not STATUS_STOP.
        if (mStatus == STATUS_NO_READY || mStatus == STATUS_READY) {
            ARMLog.w(TAG, "stop , audio record does not start!");
        } else {
            mAudioRecord.stop();
            mStatus = STATUS_STOP;
            ARMLog.i(TAG, "stop");
            executeDestroy();
        }
    }

    private void executeDestroy() {
        // The null check means a second destroy, or a destroy after stop, only resets the status.
        if(mAudioRecord != null){
            mAudioRecord.release();
            mAudioRecord = null;
        }
        mStatus = STATUS_NO_READY;
        ARMLog.i(TAG, "destroy");
    }

    private void executeReading() {
        try {
            readLoop();
        } catch (Exception e){
            // Any exception thrown while reading goes to the callback, and then the AudioRecord is
            // released.
            handleError(e);
            // 读取出现异常, 则destroy
            executeDestroy();
        }
    }

    private void readLoop() {
        // All three must hold on every pass. A pause, stop or destroy clears mIsReading from
        // another thread, and the loop ends after the read in progress.
        while (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING
                && mStatus == STATUS_START && mIsReading) {
            // A read is capped by both the array length and the configured size. For example, a
            // 2048-byte array with a 4096-byte size reads at most 2048 bytes.
            int readSize = mAudioRecord.read(mBuffer, 0, Math.min(mBuffer.length, mBufferSizeInBytes));
            if (readSize > 0) {
                // A full read hands over mBuffer itself, which the next read overwrites, so the
                // callback must use or copy the data before it returns. A partial read, say 1000
                // bytes, gets a new 1000-byte copy.
                handleSuccess(readSize == mBuffer.length ? mBuffer : Arrays.copyOf(mBuffer, readSize));
            } else if (readSize < 0) {
                // A zero-length read is skipped. Negative codes are reported, and the loop keeps
                // running.
                handleErrorRead(readSize);
            }
        }
    }

    private void handleErrorRead(int readCode) {
        // Each known AudioRecord error code becomes an Exception with a message. Unknown negative
        // codes are ignored.
        switch (readCode) {
            // AudioRecord对象已失效，需要重新创建
            case AudioRecord.ERROR_DEAD_OBJECT:
                handleError(new Exception("the object is not valid anymore and" +
                        "needs to be recreated. The dead object error code is not returned if some data was" +
                        "successfully transferred. In this case, the error is returned at the next read"));
                break;

            // 读取AudioRecord数据出现一般错误
            case AudioRecord.ERROR:
                handleError(new Exception("unknown error"));
                break;

            // 传入read函数的参数中audioData为null，或者offsetInBytes，sizeInBytes错误
            case AudioRecord.ERROR_BAD_VALUE:
                handleError(new Exception("the parameters don't resolve to valid data and indexes"));
                break;

            // 当AudioRecord没有init或者创建失败时会返回
            case AudioRecord.ERROR_INVALID_OPERATION:
                handleError(new Exception("the object isn't properly initialized"));
                break;

            default:
                break;
        }
    }

    private void handleSuccess(byte[] bytes) {
        if (mDataCallback != null) {
            mDataCallback.onSuccess(bytes);
        }
    }

    private void handleError(Exception error) {
        if (mDataCallback != null) {
            mDataCallback.onError(error);
        }
    }

    /**
     * 获得音频采集当前状态
     *
     * @return 音频采集状态码
     */
    public int getState() {
        // Returns one of the STATUS_ constants. Changes made by the methods above are written on
        // the handler thread, so the value may lag behind a call that was just posted.
        return mStatus;
    }

    /**
     * 参数配置
     */
    public static final class Builder {
        private int mAudioSource;
        private int mSampleRateInHz;
        private int mChannelConfig;
        private int mAudioFormat;
        private int mBufferSizeInBytes;
        private byte[] mBuffer;

        public Builder() {
            // The default array length matches the default buffer size, so a full read fills it
            // exactly.
            this(DEFAULT_INPUT, DEFAULT_SAMPLE_RATE_IN_HZ, DEFAULT_CHANNEL_CONFIG, DEFAULT_ENCODING, DEFAULT_BUFFER_SIZE_IN_BYTES, new byte[DEFAULT_BUFFER_SIZE_IN_BYTES]);
        }

        /**
         * The byte array is kept as given and shared with the recorder; it is the read buffer for
         * every read.
         */
        public Builder(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, byte[] buffer) {
            mAudioSource = audioSource;
            mSampleRateInHz = sampleRateInHz;
            mChannelConfig = channelConfig;
            mAudioFormat = audioFormat;
            mBufferSizeInBytes = bufferSizeInBytes;
            mBuffer = buffer;
        }

        public Builder setAudioSource(int audioSource) {
            mAudioSource = audioSource;
            return this;
        }

        public Builder setSampleRateInHz(int sampleRateInHz) {
            mSampleRateInHz = sampleRateInHz;
            return this;
        }

        public Builder setChannelConfig(int channelConfig) {
            mChannelConfig = channelConfig;
            return this;
        }

        public Builder setAudioFormat(int audioFormat) {
            mAudioFormat = audioFormat;
            return this;
        }

        public Builder setBufferSizeInBytes(int bufferSizeInBytes) {
            mBufferSizeInBytes = bufferSizeInBytes;
            return this;
        }

        /**
         * 输出参数并创建ARMAudioRecord对象
         * @return ARMAudioRecord
         */
        public ARMAudioRecord build() {
            // The new object creates its AudioRecord and starts its handler thread at once, so
            // each build call creates one thread.
            return new ARMAudioRecord(mAudioSource, mSampleRateInHz, mChannelConfig, mAudioFormat, mBufferSizeInBytes, mBuffer);
        }
    }

}
