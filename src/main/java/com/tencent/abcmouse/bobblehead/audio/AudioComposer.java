/*
 * Builds an AAC audio file in an MPEG-4 container by mixing a background track with short sound
 * clips placed at given start times, and marks the animation frames during which each clip plays.
 * compose drives the whole flow. It decodes clips and the background to raw PCM in the target
 * format through MediaExtractor and MediaCodec, and runs lip-shape recognition on clips whose keys
 * end in "_wav". It then builds one SoundTrack per timed word and writes mouth states into the
 * parser. Finally it streams the background in chunks, adds each active track's aligned chunk with
 * weights and clamping, and feeds the result to an AAC encoder whose output goes to a MediaMuxer.
 * The encoder, muxer, time counters and buffer size are instance fields shared across these steps,
 * so initEncoder must run before encodeSamples, the muxer must exist before mixing, and
 * finishEncoding comes before release.
 */
package com.tencent.abcmouse.bobblehead.audio;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.abcmouse.audio.recorder.PcmToWavConverter;
import com.tencent.abcmouse.bobblehead.BobbleHeadCommon;
import com.tencent.abcmouse.bobblehead.BobbleheadDataParser;
import com.tencent.abcmouse.lipsanimation.LipsAnimation;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Instances hold per-composition state (format, maps, encoder, muxer, time counters), so two
 * compose calls on one instance at the same time would overwrite each other's fields; the static
 * helpers depend on no such state.
 */
public class AudioComposer {
    private final String TAG = "AudioComposer";

    /**
     * Chunk size in bytes for reading the background PCM in mixTracks, and the size of each
     * SoundTrack's chunkBuffer; compose replaces this 16000 before any track is built.
     */
    private int mBufferSize = 16000;
    /**
     * Target output format. compose overwrites these defaults (16 kHz, 2-byte samples, mono), and
     * decoded clips are converted to them.
     */
    private int mSampleRate = 16000;

    private int mBytesPerSample = 2;
    private int mChannels = 1;
    /**
     * Bytes per second of PCM: 16000 Hz × 2 bytes × 1 channel = 32000.
     * Track start times in seconds are multiplied by it to get byte offsets in the mixed stream.
     */
    private int mBytesPerSecond = mSampleRate*mBytesPerSample*mChannels;
    /**
     * 嘴型 frame 集合
     */
    private LinkedHashMap<Float, String> mFrameMap;

    /**
     * 音效文件 相关数据
     */
    private HashMap<String, String> mPathMap = new HashMap<String, String>();
    /**
     * Filled by buildLipsMap: each key is a sound key ending in "_wav", each value holds one model
     * name per recognized shape index; createSoundTracks reads it.
     */
    private HashMap<String, String[]> mLipsMap; // 一个音频对应的预测的嘴型集合
    /**
     * Presentation time of the first encoded buffer, subtracted from every later one so the muxed
     * track starts near zero; 0 means not yet set.
     */
    private long mFirstPresentationUs = 0;
    /**
     * PCM file decoded from the background music; set in compose and read by mixTracks.
     */
    private String mPcmPath;
    /**
     * True on big-endian devices; all PCM sample bytes in this class are read and written in this
     * byte order.
     */
    private boolean mIsBigEnd;

    public AudioComposer() {
        this.mIsBigEnd = (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
    }

    /**
     * bytes <--> short
     */
    public static byte[] toBytes(short s, boolean bigEndian) {
        // Splits a 16-bit sample into two bytes: 0x1234 becomes {0x12, 0x34} when bigEndian and
        // {0x34, 0x12} otherwise; each & 0xff keeps exactly one byte.
        byte[] buf = new byte[2];
        if (bigEndian) {
            buf[1] = (byte) (s & 0xff);
            buf[0] = (byte) ((s >> 8) & 0xff);
        } else {
            buf[0] = (byte) (s & 0xff);
            buf[1] = (byte) ((s >> 8) & 0xff);
        }

        return buf;
    }

    public static short toShort(byte b0, byte b1, boolean bigEndian){
        // Reverses toBytes: the high byte is the first one when bigEndian and the second
        // otherwise. Masking with 0xff stops a negative byte from sign-extending into the other
        // half, so {0x12, 0x34} big-endian gives 0x1234.
        short result = 0;

        if (bigEndian) {
            result |= (b0 & 0xff);
            result <<= 8;
            result |= (b1 & 0xff);
        } else {
            result |= (b1 & 0xff);
            result <<= 8;
            result |= (b0 & 0xff);
        }

        return result;
    }

    /**
     * mix two shorts
     */
    public static byte[] mixSamples(byte b00, byte b01, byte b10, byte b11, boolean bigEndian) {
        short sample0 = toShort(b00, b01, bigEndian);
        short sample1 = toShort(b10, b11, bigEndian);

        // Each sample is halved before adding, so the sum stays in short range: 32767 and 32767
        // give 16383 + 16383 = 32766, and 1000 and 3000 give 2000. Integer division drops
        // remainders, so odd samples lose up to 1 each.
        short mixed = (short)((sample0 / 2) + (sample1 / 2));

        return toBytes(mixed, bigEndian);
    }

    public static FileInputStream openInput(String filePath){
        // Returns null when the file cannot be opened; the error is only printed, so callers must
        // check for null.
        FileInputStream in = null;
        try {
            File f = new File(filePath);
            in = new FileInputStream(f);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return in;
    }

    public static BufferedOutputStream openOutput(String filePath){
        // An existing file is deleted and recreated, so the output always starts empty; on any
        // exception the result is null.
        BufferedOutputStream os = null;
        try {
            File f = new File(filePath);
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            os = new BufferedOutputStream(new FileOutputStream(f));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return os;
    }

    public String compose(int sampleRate, int byteDepth, int channels, String bgmusicPath, String outfilePath, BobbleheadDataParser dataParser,
            HashMap<String, String> soundPaths) {
        // The format must be set first: mBytesPerSecond, the buffer size and every decode
        // conversion below read these fields.
        mSampleRate = sampleRate;
        mBytesPerSample = byteDepth;
        mChannels = channels;
        mBytesPerSecond = mSampleRate*mBytesPerSample*mChannels;

        // Keys of the word map are start times in seconds, which SoundTrack scales by
        // mBytesPerSecond; values are keys into soundPaths.
        mFrameMap = dataParser.getWords();
        // The caller's map object itself is kept, so decodeSoundPaths rewrites the caller's
        // entries to the new PCM paths.
        mPathMap = soundPaths;

        // This also sizes each SoundTrack's chunkBuffer, which is allocated when the track is
        // built, so it must stay before createSoundTracks. At 16000 Hz it is 16000 bytes per read.
        // Each read goes whole into one encoder input buffer, which holds the 16384 bytes of
        // KEY_MAX_INPUT_SIZE, so at higher rates (44100 Hz) a read is 16384 bytes.
        mBufferSize = Math.min(mSampleRate, 16384);

        // Fails fast, before any decoding, on a bad background path or an empty clip map; like
        // every other failure here, both return null.
        if(!FileUtils.isPathValid(bgmusicPath)) {
            Logger.error(TAG, "compose bgmusicPath is invalid " + bgmusicPath);
            return null;
        }

        if (mPathMap == null || mPathMap.isEmpty()) {
            Logger.error(TAG, "compose mSoundPaths is null ");
            return null;
        }

        // 非 pcm 音效先转换成 pcm
        if (!decodeSoundPaths()) {
            // Any clip that fails to decode aborts the whole compose.
            return null;
        }

        // Lip recognition must run after decodeSoundPaths and before createSoundTracks, because
        // tracks copy their lip names from mLipsMap when they are built. A failure is not fatal:
        // mLipsMap is left empty and tracks are built without lips.
        boolean buildSuccess = buildLipsMap();

        if (!buildSuccess) {
            Logger.error(TAG, "wav格式转换shape 失败,清空脸部数据,后面将走老逻辑");
            // After a recognition failure composition still continues; only the shared
            // composeResultMap is emptied.
            if (BobbleHeadCommon.composeResultMap != null) {
                BobbleHeadCommon.composeResultMap.clear();
            }
        }
        /**
         * 将解码 和 音频文件 对应
         */
        SoundTrack[] lines = createSoundTracks();
        if (lines == null) {
            // 解码失败
            return null;
        }
        /**
         * 设置嘴型坐标 , 同时设置 shape 相关
         */
        updateMouthFrames(lines, dataParser);

        // Timing is used only for the logs below.
        Long startTime = SystemClock.uptimeMillis();//获取系统开机至今所经过的毫秒数
        // For a background already ending in ".pcm", toPcmPath yields the same path and
        // convertToPcm returns at once without writing.
        mPcmPath = toPcmPath(bgmusicPath);
        /**
         * convert mp3 to pcm
         */
        boolean convertRes = convertToPcm(bgmusicPath, mPcmPath);
        try {
            // The muxer must exist before mixTracks, because encodeSamples adds the track to it
            // and starts it on the encoder's first format change.
            mMediaMuxer = new MediaMuxer(outfilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            Logger.warn(TAG,"MediaMuxer init failed ", e);
            return null;
        }

        if (convertRes) {

            Logger.info(TAG, "decode success " + (SystemClock.uptimeMillis() - startTime));
            Long startTime2 = SystemClock.uptimeMillis();
            // compose all together
            boolean musicRes = mixTracks(mPcmPath, lines, false, 1.3f, 0.8f);
            if (musicRes) {
                Logger.info(TAG, "compose success " + (SystemClock.uptimeMillis() - startTime2));
            } else {
                return null;
            }
        } else {
            Logger.error(TAG, "decode failed ....");
            // On a failed background decode, the tracks' open streams and the muxer are released
            // here, because mixTracks, which normally does this, never runs.
            for (SoundTrack line : lines) {
                line.closeStream();
            }
            mMediaMuxer.release();
            mMediaMuxer = null;
            return null;
        }

        return outfilePath;
    }

    private boolean mixTracks(String bgpath, SoundTrack[] lines, boolean deleteOrigin, float vWeight, float bWeight) {

        // buff holds raw background bytes and out the mixed result. Both are mBufferSize long, as
        // is each track's chunkBuffer, so index i is valid in all of them for every i < res.
        byte[] buff = new byte[mBufferSize];
        byte[] out = new byte[mBufferSize];

        // Only the background's length decides how long the output is, so a track running past the
        // background's end is cut off.
        FileInputStream is = openInput(bgpath);
        int total = 0;
        int i = 0;
        boolean allsucc = false;
        int linesize = lines.length;

        // The encoder must be started before the first encodeSamples call.
        initEncoder(mSampleRate, mChannels);

        List<byte[]> linebuffs = new ArrayList<byte[]>();
        while (!allsucc) {
            try {
                int res = is.read(buff);
                if (res >= 0) {
                    // total counts background bytes read, including this chunk, so it is the
                    // stream offset of the chunk's end; tracks compare it with their startByte.
                    total += res;
                } else {
                    // The end of the background ends mixing; the encoder is flushed after the
                    // loop.
                    allsucc = true;
                    is.close();
                    break;
                }

                // Only tracks that return a chunk this round are mixed; null means the track has
                // not started, has ended or has no data.
                linebuffs.clear();

                for (int k = 0; k < linesize; k++) {
                    byte[] chunk = lines[k].readChunk(total, res);
                    if (null != chunk) {
                        linebuffs.add(chunk);
                    }
                }

                // 16-bit samples, mixed as numbers and kept within their range
                for (i = 0; i + 1 < res; i += 2) {

                    int sum = 0;
                    for (int j = 0; j < linebuffs.size(); j++) {
                        sum += toShort(linebuffs.get(j)[i], linebuffs.get(j)[i + 1], mIsBigEnd);
                    }

                    // With bWeight 0.8 and vWeight 1.3, background 1000 and one track at 2000 give
                    // 800 + 2600 = 3400, while background 20000 and track 20000 give 42000,
                    // clamped to 32767. The int cast truncates the float result toward zero.
                    int mixed = (int) (toShort(buff[i], buff[i + 1], mIsBigEnd) * bWeight + sum * vWeight);
                    byte[] sample = toBytes((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mixed)), mIsBigEnd);
                    out[i] = sample[0];
                    out[i + 1] = sample[1];
                }

                if (res > 0) {
                    // Only the res bytes actually read are queued to the encoder, so a short last
                    // chunk adds no padding.
                    encodeSamples(out, res);
                }

            } catch (IOException e) {
                // An I/O error is printed and the loop goes on to the next read; only end of
                // stream stops it.
                e.printStackTrace();
            }
        }

        // Flushing must come before release, which stops the encoder and muxer; otherwise the last
        // encoded frames would not reach the file.
        finishEncoding();

        for (i = 0; i < linesize; i++) {
            lines[i].closeStream();
        }

        release();

        // With deleteOrigin set, the background PCM and each track's source file are removed;
        // compose passes false.
        if(deleteOrigin) {
            FileUtils.DeleteFile(bgpath);
            for (i = 0; i < linesize; i++) {
                FileUtils.DeleteFile(lines[i].sourcePath);
            }
        }


        return true;
    }

    private FileOutputStream mAudioFos;

    private boolean convertToPcm(String srcFilePath, String outPcmFilePath) {

        // A name already ending in pcm (any case) is taken as decoded, so nothing is written and
        // outPcmFilePath is not checked.
        if (srcFilePath.toLowerCase().endsWith("pcm")) {
            return true;
        }
        if (!FileUtils.isPathValid(srcFilePath)) {
            Logger.error(TAG, "convertToPcm can not find " + srcFilePath);
            return false;
        }

        MediaExtractor mediaExtractor = new MediaExtractor();
        MediaFormat mediaFormat = null;
        MediaCodec mediaCodec = null;
        String mime = "";
        int sampleRate = 0;
        int channels = 0;
        long duration = 0;

        try {
            mediaExtractor.setDataSource(srcFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error(TAG, srcFilePath + "\nmediaExtractor ERROR:" + e);
            return false;
        }

        // The loop does not stop at the first audio track. Every audio track is selected, mime and
        // mediaFormat end as those of the last track examined, and rate, channels and duration
        // come from the last audio track, defaulting to 16000, 1 and 0.
        for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
            mediaFormat = mediaExtractor.getTrackFormat(i);
            mime = mediaFormat.getString(MediaFormat.KEY_MIME);
            if (!TextUtils.isEmpty(mime) && mime.startsWith("audio/")) {
                mediaExtractor.selectTrack(i);

                sampleRate = mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? mediaFormat.
                        getInteger(MediaFormat.KEY_SAMPLE_RATE) : 16000;
                channels = mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? mediaFormat
                        .getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
                duration = mediaFormat.containsKey(MediaFormat.KEY_DURATION) ? mediaFormat.getLong
                        (MediaFormat.KEY_DURATION) : 0;
            }
        }

        Logger.info(TAG, "music Track info: mime:" + mime + " sampleRate:" + sampleRate + " channels:"
                + channels + " duration:" + duration + " srcFilePath = " + srcFilePath);
        // Rejected when the last track examined is not audio.
        if (TextUtils.isEmpty(mime) || !mime.startsWith("audio/")) {
            Logger.error(TAG, "解码文件不是音频文件" + "mime:" + mime);
            return false;
        }

        // audio/ffmpeg 按 audio/mpeg 处理
        if (mime.equals("audio/ffmpeg")) {
            mime = "audio/mpeg";
            mediaFormat.setString(MediaFormat.KEY_MIME, "audio/mpeg");
        }
        try {
            // The decoder is first created by MIME type. On any failure, the fallback below asks
            // BobbleHeadCommon for a codec name matching the format, and each failing path
            // releases the extractor before returning false.
            mediaCodec = MediaCodec.createDecoderByType(mime);
            mediaCodec.configure(mediaFormat, null, null, 0);
        } catch (Exception e) {

            Logger.error(TAG, "mediaCodec createDecoderByType " + "  mine = " + mime + " mediaFormat = " + mediaFormat + " " + e);
            if (mediaCodec != null) {
                mediaCodec.release();
                mediaCodec = null;
            }

            String codecName = BobbleHeadCommon.getSupportedCodecName(true, false, mediaFormat);
            if (TextUtils.isEmpty(codecName)) {
                Logger.error(TAG, "mediaCodec can not find decoder from createByCodecName");
                mediaExtractor.release();
                return false;
            }

            try {
                Logger.debug(TAG, "mediaCodec createByCodecName " + "codecName = " + codecName);
                mediaCodec = MediaCodec.createByCodecName(codecName);
                mediaCodec.configure(mediaFormat, null, null, 0);
            } catch (IOException e1) {
                e1.printStackTrace();
                Logger.error(TAG, "mediaCodec createByCodecName " + "  mine = " + mime + " mediaFormat = " + mediaFormat + " " + e1);
                if (mediaCodec != null) {
                    mediaCodec.release();
                }
                mediaExtractor.release();
                return false;
            }

        }

        if (mediaCodec != null) {
            // The duration is passed as maxTimeUs, so decoding stops once input past it has been
            // queued, and a duration of 0 sets no limit. The result is true as soon as decoding
            // has run, whatever it wrote.
            decodeToPcm(mediaExtractor, mediaCodec, outPcmFilePath, sampleRate, channels, 0, duration);
        } else {
            Logger.error(TAG, "mediaCodec is null");
            return false;
        }

        return true;
    }

    /**
     * pcm 转 wav
     */
    private boolean convertFile(String wavSrcPath, String wavTempPath) {
        // The WAV file is written by PcmToWavConverter with the fixed arguments 16000 and 2048,
        // not mSampleRate. The result is always true; only the log shows whether the file exists.
        Logger.debug(TAG, "convert" + wavSrcPath + " to" + wavTempPath);
        PcmToWavConverter.INSTANCE.convertToWav(16000, 2048, wavSrcPath, wavTempPath);
        File f = new File(wavTempPath);
        Logger.debug(TAG, "convert result" + f.exists());
        return true;
    }

    /**
     * minTimeUs 裁剪 音频的开始时间点
     */
    private void decodeToPcm(MediaExtractor extractor, MediaCodec codec, String out,
            int sampleRate, int channels, long minTimeUs, long maxTimeUs) {
        // channelCount, sampleRate and bytesPerSample start from the container values and a 16-bit
        // guess, and are replaced when the decoder reports its output format.
        int channelCount = channels;
        long presentationTimeUs = 0;
        int bytesPerSample = 2;
        // Uses the buffer-array API, so decoderOutputBuffers is fetched again on
        // INFO_OUTPUT_BUFFERS_CHANGED.
        codec.start();

        ByteBuffer[] decoderInputBuffers;
        ByteBuffer[] decoderOutputBuffers;
        decoderInputBuffers = codec.getInputBuffers();
        decoderOutputBuffers = codec.getOutputBuffers();
        MediaCodec.BufferInfo decodeBuffInfo = new MediaCodec.BufferInfo();

        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;
        BufferedOutputStream pcmStream = openOutput(out);
        // Once end of input is queued, the loop drains the decoder until its end of output.
        while (!sawOutputEOS) {
            try {
                // After end of input no more input buffers are requested; the 100 µs waits keep
                // the loop polling both input and output.
                int index = sawInputEOS ? -1 : codec.dequeueInputBuffer(100);
                if (index >= 0) {
                    ByteBuffer buffer = decoderInputBuffers[index];
                    int sampleSize = extractor.readSampleData(buffer, 0);
                    // A negative size means the extractor has no more samples; an empty buffer is
                    // then queued with the end-of-stream flag so the decoder can flush.
                    if (sampleSize < 0) {
                        sawInputEOS = true;
                        sampleSize = 0;
                    } else {
                        // Records the time of the sample about to be queued. The output handling
                        // below compares this input time, not the output buffer's own time, with
                        // minTimeUs and maxTimeUs.
                        presentationTimeUs = extractor.getSampleTime();
                    }

                    if (sawInputEOS) {
                        codec.queueInputBuffer(index, 0, sampleSize, presentationTimeUs,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    } else {
                        codec.queueInputBuffer(index, 0, sampleSize, presentationTimeUs, 0);
                        extractor.advance();
                    }
                }

                int outIndex = codec.dequeueOutputBuffer(decodeBuffInfo, 100);
                if (outIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat format = codec.getOutputFormat();
                        // The decoder's actual output rate, channel count and encoding replace the
                        // container's values. bytesPerSample: 1 for 8-bit, 2
                        // for 16-bit, 4 for float, and 2 for anything else.
                        if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        int pcmEncoding = format.containsKey(MediaFormat.KEY_PCM_ENCODING) ? format.getInteger(MediaFormat.KEY_PCM_ENCODING)
                                : AudioFormat.ENCODING_PCM_16BIT;
                        if (pcmEncoding == AudioFormat.ENCODING_PCM_8BIT) {
                            bytesPerSample = 1;
                        } else if (pcmEncoding == AudioFormat.ENCODING_PCM_16BIT) {
                            bytesPerSample = 2;
                        } else if (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT) {
                            bytesPerSample = 4;
                        } else {
                            bytesPerSample = 2;
                        }
                        Logger.info(TAG, "MediaCodec.INFO_OUTPUT_FORMAT_CHANGED" + "[AudioDecoder]output format has changed to " + format);
                    } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        decoderOutputBuffers = codec.getOutputBuffers();
                    } else {
                        // Codec config buffers hold no PCM and are handed back to the decoder
                        // without writing.
                        if ((decodeBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            codec.releaseOutputBuffer(outIndex, false);
                        } else {
                            if (outIndex < 0) {
                                Logger.warn(TAG,
                                        "unexpected result from encoder.dequeueOutputBuffer: "
                                                + mOutBuffIndex);
                            } else {
                                if ((decodeBuffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                    decodeBuffInfo.size = 0;
                                }
                                ByteBuffer byteBuffer = decoderOutputBuffers[outIndex];

                                if (decodeBuffInfo.size > 0) {
                                    byteBuffer.position(decodeBuffInfo.offset);
                                    byteBuffer.limit(decodeBuffInfo.offset + decodeBuffInfo.size);

                                    byte[] outBuffer = new byte[byteBuffer.remaining()];
                                    byteBuffer.get(outBuffer);
                                    // Each output buffer is copied out and converted to the target
                                    // byte depth first, then to the target channel count, because
                                    // convertChannels assumes samples already have mBytesPerSample
                                    // bytes.
                                    if (outBuffer.length > 0 && pcmStream != null) {
                                        if (presentationTimeUs < minTimeUs) {
                                            continue;
                                        }

                                        // 检查通道数是否一致, 不一致要转换
                                        outBuffer = convertBitDepth(bytesPerSample, mBytesPerSample,
                                                outBuffer);

                                        outBuffer = convertChannels(channelCount, mChannels,
                                                mBytesPerSample, outBuffer);

                                        // A failed write is logged and decoding goes on.
                                        try {
                                            pcmStream.write(outBuffer);
                                        } catch (Exception e) {
                                            Logger.error("AudioComposer", "" + e);
                                        }
                                    }
                                }

                                // The end-of-stream flag on an output buffer ends the loop after
                                // this buffer has been written and released.
                                if (
                                        (decodeBuffInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                                != 0) {
                                    sawOutputEOS = true;
                                }

                                codec.releaseOutputBuffer(outIndex, false);
                                // presentationTimeUs is the time of the latest queued input
                                // sample, compared with the track duration in microseconds. A
                                // duration of 0 (key absent) sets no limit.
                                if (maxTimeUs > 0 && presentationTimeUs > maxTimeUs) {
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // An exception in one pass is logged and the loop continues; only end-of-stream
                // output or passing maxTimeUs ends it.
                Logger.error("AudioComposer", "" + e);
            }
        }

        // The stream, codec and extractor are all closed here, so callers must not reuse the
        // extractor or codec they passed in.
        if (pcmStream != null) {
            try {
                pcmStream.close();
            } catch (IOException e) {
                Logger.error("AudioComposer", "" + e);
            }
        }

        if (codec != null) {
            codec.stop();
            codec.release();
        }

        if (extractor != null) {
            extractor.release();
        }

        Long startTime = SystemClock.uptimeMillis();
        // Resampling runs in place on the finished file, only when the decoder's rate differs from
        // the target. Channels and depth are already converted at this point, so mChannels is
        // passed.
        if (sampleRate != mSampleRate) {
            Logger.warn(TAG, " need  transform samplerate sampleRate = " + sampleRate + " mSampleRate = " + mSampleRate);
            // 重采样
            resample(sampleRate, mChannels, out);
            Logger.info(TAG, "resample cost time = " + (SystemClock.uptimeMillis() - startTime));

        }
    }

    private void resample(int srcRate, int channels, String out) {

        // Writes to a sibling file named out + "new" and then renames it over out. An I/O error
        // before the rename leaves the original file as it was.
        String tmpFile = out + "new";
        try {
            FileInputStream is = new FileInputStream(new File(out));
            FileOutputStream os = new FileOutputStream(new File(tmpFile));

            // The whole conversion happens in this constructor call: the object is not kept, and
            // both streams are closed right after.
            new SampleRateConverter(is, os, srcRate, mSampleRate,
                    mBytesPerSample, mBytesPerSample, channels, Integer.MAX_VALUE, 0.0, 0, true);
            is.close();
            os.close();

            FileUtils.reNameFile(tmpFile, out);

        } catch (IOException e) {
            Logger.error(TAG, "" + e);
        }

    }

    private byte[] convertBitDepth(int fromByteDepth, int toByteDepth, byte[] src) {
        // Only 1-to-2 and 2-to-1 byte depths are converted; any other pair, such as 4-byte float
        // to 2, returns src unchanged.
        if (fromByteDepth == toByteDepth) {
            return src;
        }

        byte[] dst = src;
        int len = src.length;

        switch (fromByteDepth) {
            case 1:
                switch (toByteDepth) {
                    case 2:
                        dst = new byte[len * 2];
                        for (int i = 0; i < len; i++) {
                            // 8-bit to 16-bit scales by 256: a byte of 64 becomes 16384, and -128
                            // becomes -32768.
                            short s = (short) (src[i] * 256);
                            byte[] buf = toBytes(s, mIsBigEnd);
                            dst[i * 2] = buf[0];
                            dst[i * 2 + 1] = buf[1];
                        }
                        break;
                }
                break;
            case 2:
                switch (toByteDepth) {
                    case 1:
                        dst = new byte[len / 2];
                        for (int i = 0; i < len / 2; i++) {
                            // 16-bit to 8-bit divides by 256 and keeps the high part: 16384
                            // becomes 64. The quotient rounds toward zero, so -100 becomes 0.
                            byte s = (byte) (toShort(src[i * 2], src[i * 2 + 1], mIsBigEnd) / 256);
                            dst[i] = s;
                        }
                        break;
                }
                break;
        }
        return dst;
    }

    /**
     * 简单实现一下，实际情况可能还需要根据实际情况判断数据安排方式
     */
    private byte[] convertChannels(int fromChannel, int toChannel, int bytesPerSample,
            byte[] src) {
        // Only mono-to-stereo and stereo-to-mono are handled, for 1- or 2-byte samples; any other
        // combination returns src unchanged.
        if (fromChannel == toChannel) {
            return src;
        }

        switch (bytesPerSample) {
            case 1:
            case 2:
                byte[] dstBytes = src;
                int len = src.length;
                switch (fromChannel) {
                    case 1:
                        switch (toChannel) {
                            case 2:
                                dstBytes = new byte[len * 2];
                                switch (bytesPerSample) {
                                    case 1:
                                        for (int i = 0; i < len; i++) {
                                            dstBytes[i * 2] = src[i];
                                            dstBytes[i * 2 + 1] = src[i];
                                        }
                                        break;
                                    case 2:
                                        // Each 2-byte mono sample at i is written twice, at i*2
                                        // and i*2+2, as left then right: the sample at bytes 2-3
                                        // fills output bytes 4-7.
                                        for (int i = 0; i < len; i = i + 2) {
                                            dstBytes[i * 2] = src[i];
                                            dstBytes[i * 2 + 1] = src[i + 1];
                                            dstBytes[i * 2 + 2] = src[i];
                                            dstBytes[i * 2 + 3] = src[i + 1];
                                        }
                                        break;

                                }
                                break;
                        }
                        break;
                    case 2:
                        switch (toChannel) {
                            case 1:
                                dstBytes = new byte[len / 2];
                                switch (bytesPerSample) {
                                    case 1:
                                        for (int i = 0; i < dstBytes.length; i = i + 2) {
                                            dstBytes[i] = (byte) (((short) src[i * 2] + (short) src[i * 2 + 1])
                                                    >> 1);
                                        }
                                        break;
                                    case 2:
                                        // Each 4-byte stereo frame (left at i*2, right at i*2+2)
                                        // becomes one 2-byte sample at i, the halved sum from
                                        // mixSamples: left 1000 and right 3000 give 2000.
                                        for (int i = 0; i < dstBytes.length; i = i + 2) {
                                            byte[] data = mixSamples(src[i * 2], src[i * 2 + 1], src[i * 2 + 2],
                                                    src[i * 2 + 3], mIsBigEnd);
                                            dstBytes[i] = data[0];
                                            dstBytes[i + 1] = data[1];
                                        }
                                        break;

                                }
                                break;
                        }
                        break;
                }
                return dstBytes;
            default:
                return src;
        }

    }

    /**
     * 根据嘴型 frame 和音频路径创建音轨
     */
    private SoundTrack[] createSoundTracks(){
        // One track per word entry, in the map's insertion order. A word whose path is unknown
        // still gets a silent track with equal start and end times.
        SoundTrack[] lines = new SoundTrack[mFrameMap.size()];
        int index = 0;
        for (Map.Entry<Float, String> entry : mFrameMap.entrySet()){
            String path = mPathMap.get(entry.getValue());
            if (TextUtils.isEmpty(path)) {
                Logger.warn(TAG,"can not get path !!!! " + entry.getValue());
            }
            SoundTrack line;
            // Lip names are looked up under the word's value plus "_wav", the key form
            // buildLipsMap stores; words with no such entry get a track without lips.
            if (mLipsMap != null && mLipsMap.containsKey(entry.getValue() + "_wav")) {
                String[] temp = mLipsMap.get(entry.getValue() + "_wav");
                line = new SoundTrack(entry.getKey(), path, temp);
            } else {
                line = new SoundTrack(entry.getKey(), path);
            }
            lines[index++] = line;
        }

        return lines;
    }


    /**
     * 非 pcm 文件转换成 pcm
     */
    private boolean decodeSoundPaths() {
        // Entries whose key ends in "_wav" keep their original path, as do values already ending
        // in pcm; every other value is decoded to a .pcm file beside it.
        String path;
        for (Map.Entry<String, String> entry:mPathMap.entrySet()){
            path = entry.getValue();
            if (!path.toLowerCase().endsWith("pcm") && !entry.getKey().toLowerCase().endsWith("_wav")) {
                path = toPcmPath(entry.getValue());
                if (!convertToPcm(entry.getValue(), path)) {
                    // The first failure stops the loop; entries already rewritten stay rewritten.
                    return false;
                }
                // put on an existing key replaces its value without a structural change, so the
                // HashMap iteration stays valid; adding a new key here would throw
                // ConcurrentModificationException.
                mPathMap.put(entry.getKey(), path);
            }
        }
        return true;
    }

    /**
     * 嘴型增强 -- wav 文件
     */
    private boolean buildLipsMap() {
        // Rebuilt from scratch on each call, so names from an earlier compose are dropped.
        mLipsMap = new HashMap<String, String[]>();
        for (Map.Entry<String, String> entry : mPathMap.entrySet()) {
            String wavPath = entry.getValue();
            if (!entry.getKey().toLowerCase().endsWith("_wav")) {
                continue;
            }

            // A trailing ".pcm" extension is replaced with ".wav".
            String suppWavPath = wavPath.replaceFirst("\\.pcm$", ".wav");

            // Only .pcm sources get a .wav companion, and only when it does not exist yet; for any
            // other path suppWavPath is the original path unchanged.
            if (!TextUtils.isEmpty(wavPath) && wavPath.endsWith(".pcm")) {

                File wavFile = new File(suppWavPath);
                if (!wavFile.exists()) {
                    convertFile(wavPath, suppWavPath);
                }
            }
            // 填充嘴型数据
            int[] shapeIndices = LipsAnimation.startReconize(suppWavPath);
            // A null or empty result from any single clip clears every entry built so far and
            // fails the whole step, so either all clips get lips or none do.
            if (shapeIndices == null || shapeIndices.length == 0) {
                Logger.error(TAG, "get result empty");
                mLipsMap.clear();

                return false;
            }
            // Shape index n names ModelA for 0 up to ModelF for 5: [0, 2, 5] gives ModelA, ModelC,
            // ModelF. An index of 6 or more leaves null at that position.
            String[] models = new String[]{"ModelA", "ModelB", "ModelC", "ModelD", "ModelE", "ModelF"};
            String[] newModels = new String[shapeIndices.length];
            for (int i = 0; i < shapeIndices.length; i++) {
                if (shapeIndices[i] < models.length) {
                    newModels[i] = models[shapeIndices[i]];
                    Logger.debug(TAG, "index" + i + newModels[i]);
                }
            }
            mLipsMap.put(entry.getKey(), newModels);
        }
        return true;
    }

    /**
     * One timed clip: its byte range in the mixed stream, its open PCM stream and optional lip
     * names. readChunk is called once per background chunk, in stream order.
     */
    class SoundTrack {

        FileInputStream stream;
        /**
         * Offset in the background stream where this track's next bytes go; once the track is
         * playing, readChunk moves it forward to each chunk's end.
         */
        int startByte;
        /**
         * Offset in the background stream where the track's data runs out.
         */
        int endByte;
        float startTime;
        float endTime;
        String pcmFilePath;
        /**
         * Set once the track's data is used up; after that readChunk always returns null.
         */
        boolean endOfStream;
        String sourcePath;
        int readCount;
        byte[] chunkBuffer = new byte[mBufferSize]; // 1 s
        int chunkLength;

        String[] lips; // 口型 tag

        public SoundTrack(float start, String path) {
            sourcePath = path;
            // A missing path makes a silent track: no stream and start equal to end, so
            // updateMouthFrames skips it and readChunk rejects it.
            if (TextUtils.isEmpty(path)) {
                stream = null;
                startTime = start;
                endTime = startTime;
                pcmFilePath = null;
            } else {
                if (path.toLowerCase().endsWith("pcm")) {
                    pcmFilePath = path;
                } else {
                    pcmFilePath = toPcmPath(sourcePath);
                    // Non-PCM paths are decoded here too; a failed decode leaves a track with no
                    // data.
                    if (!convertToPcm(sourcePath, pcmFilePath)) {
                        pcmFilePath = null;
                    }
                }

                startTime = start;
                // The start offset is truncated, then rounded down to a whole frame of
                // mBytesPerSample*mChannels bytes: at 32000 bytes/s, a product of 101.5 becomes
                // 101 and then 100, so no sample is split.
                startByte = (int)(mBytesPerSecond*start) / (mBytesPerSample*mChannels) * (mBytesPerSample*mChannels);
                if (!TextUtils.isEmpty(pcmFilePath)) {
                    // 在转换之后，直接获取数据是否正确
                    File f = new File(pcmFilePath);
                    long trackDataLen = f.length();
                    // endByte and endTime come from the PCM file length: 64000 bytes at 32000
                    // bytes/s starting at 1.5 s end at 3.5 s.
                    endByte = startByte + (int)trackDataLen;
                    stream = openInput(pcmFilePath);
                    endTime = startTime + trackDataLen/(1.0f*mBytesPerSecond);
                } else {
                    endByte = startByte;
                    stream = null;
                    endTime = startTime;
                }
            }
        }

        public SoundTrack(float start, String path, String[] lips) {
            this(start, path);
            this.lips = lips;
        }

        public byte[] readChunk(int totalRead, int chunkRead) throws IOException {

            // A track contributes nothing until its start offset falls inside the current chunk,
            // and nothing after it has ended.
            if (totalRead < startByte || endOfStream) {
                return null;
            }
            if (stream == null || TextUtils.isEmpty(sourcePath) || TextUtils.isEmpty(pcmFilePath)) {
                return null;
            }

            // Zeroing first makes the part before the track's start, and any part a short read
            // leaves unfilled, silence in the mix.
            Arrays.fill(chunkBuffer, (byte)0);

            chunkLength = totalRead - startByte; // 当前需要写入的长度

            // The track's bytes go where they sit in the current chunk of chunkRead bytes, so they
            // line up with the background, whether or not the track also ends in it. With a
            // 16000-byte chunk, startByte 40000 and totalRead 48000, chunkLength is 8000 and the
            // data fills offsets 8000 to 15999. Later calls have startByte equal to the previous
            // totalRead, so chunkLength is the whole chunk, read at offset 0.
            readCount = stream.read(chunkBuffer, chunkRead - chunkLength, chunkLength);
            // End of file on the stream also ends the track, even if endByte has not been reached.
            if (readCount < 0) {
                endOfStream = true;
                return null;
            }

            // When the chunk end reaches endByte this is the last chunk; otherwise startByte moves
            // to the chunk end, so the next call reads a full chunk at offset 0.
            if (totalRead >= endByte) {
                endOfStream = true;
            } else {
                startByte = totalRead;
            }

            // The same buffer is returned on every call and refilled on the next, so callers must
            // use its contents before calling readChunk again.
            return chunkBuffer;
        }

        public void closeStream() {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Encoder and muxer state shared by initEncoder, encodeSamples, finishEncoding and release;
     * mAudioTrackIndex stays -1 until the encoder reports its output format.
     */
    private MediaCodec mMediaCodec;
    private MediaMuxer mMediaMuxer;
    private int mAudioTrackIndex = -1;
    private MediaCodec.BufferInfo mAudioBufferInfo;
    private ByteBuffer[] mInputBuffers;
    private ByteBuffer[] mOutputBuffers;
    int mOutInputBuffIndex;
    int mOutBuffIndex;
    int mOutBitSize;
    ByteBuffer mInputBuff;
    ByteBuffer mOutPutBuff;

    private void initEncoder(int sampleRate, int channels) {
        MediaFormat format = null;
        try {
            // AAC LC at 128*100 = 12800 bit/s, with 16384 as the largest input buffer size.
            format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);

            format.setInteger(MediaFormat.KEY_BIT_RATE, 128 * 100); // 比特率 声音中的比特率是指将模拟声音信号转换成数字声音信号后，单位时间内的二进制数据量，是间接衡量音频质量的一个指标
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC); // AAC LC
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
            mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            mMediaCodec.configure(format, null, null , MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.debug(TAG, "mediaCodec createEncoderByType failed !!!  " + e);

            // The fallback asks BobbleHeadCommon for a named encoder for the same format. If none
            // is found or it fails, mMediaCodec can stay null and only an error is logged.
            String codecName = BobbleHeadCommon.getSupportedCodecName(true, true, format);
            if (!TextUtils.isEmpty(codecName)) {

                try {
                    if (mMediaCodec != null) {
                        mMediaCodec.stop();
                        mMediaCodec.release();
                    }

                    Logger.debug(TAG, "mediaCodec createByCodecName " + "codecName = " + codecName);
                    mMediaCodec = MediaCodec.createByCodecName(codecName);
                    mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Logger.error(TAG, "mediaCodec createByCodecName " + "  mediaFormat = " + format + " " + e1);
                }
            } else {
                Logger.error(TAG, "mediaCodec can not find encoder from createByCodecName");
            }
        }

        if (mMediaCodec == null) {
            Logger.error(TAG, "create mediaEncode failed");
        } else {
            mMediaCodec.start();
        }
    }

    private void encodeSamples(byte[] output, int encodeBytes) {

        // Called once per mixed chunk; the buffer arrays are fetched again on every call.
        mInputBuffers = mMediaCodec.getInputBuffers();
        mOutputBuffers = mMediaCodec.getOutputBuffers();

        mAudioBufferInfo = new MediaCodec.BufferInfo();

        // A timeout of -1 blocks until the encoder frees an input buffer.
        mOutInputBuffIndex = mMediaCodec.dequeueInputBuffer(-1); // 等待 时间，以微秒为单位
        if (mOutInputBuffIndex >= 0) {
            mInputBuff = mInputBuffers[mOutInputBuffIndex];
            mInputBuff.clear(); // 清空，重新写入
            // The whole output array is copied, but only encodeBytes of it are queued below.
            mInputBuff.put(output); // 从byteBuffer 读取数据到 CodeBuffer 中

            // pts is the running total after adding this chunk, so each buffer is stamped with its
            // end time: 16000 bytes at 16000 Hz mono 16-bit is 0.5 s, so the first chunk gets
            // 500000 µs and the second 1000000.
            long pts = computeTimeUs(encodeBytes, mSampleRate, mChannels , mBytesPerSample);

            mMediaCodec.queueInputBuffer(mOutInputBuffIndex, 0, encodeBytes, pts, 0); // 将输入的数据，加入到输入队列中
        }

        // Only one result is taken from this first dequeue. If it is a format change or a
        // buffers-changed notice, encoded data behind it is collected on a later call or in
        // finishEncoding.
        mOutBuffIndex = mMediaCodec.dequeueOutputBuffer(mAudioBufferInfo, 10000);
        if (mOutBuffIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // AAC框架头，播放过程中需要用到，本质上就是csd-0,csd-1
            mAudioTrackIndex = mMediaMuxer.addTrack(mMediaCodec.getOutputFormat());
            mMediaMuxer.start();
        } else if (mOutBuffIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            mOutputBuffers = mMediaCodec.getOutputBuffers();
            Logger.warn(TAG, "getOutputBuffers " + mOutBuffIndex);
        } else if ((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            mMediaCodec.releaseOutputBuffer(mOutBuffIndex, false);
            Logger.warn(TAG, "releaseOutputBuffer ");
        } else if (mOutBuffIndex < 0) {
            Logger.warn(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + mOutBuffIndex);
        } else {
            // Drains each output that becomes ready within 10 ms and writes it to the muxer.
            while (mOutBuffIndex >= 0) {

                if ((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mAudioBufferInfo.size = 0;
                }

                mOutBitSize = mAudioBufferInfo.size;

                mOutPutBuff = mOutputBuffers[mOutBuffIndex];

                mOutPutBuff.position(mAudioBufferInfo.offset); // 获取 mOutPutBuff
                mOutPutBuff.limit(mAudioBufferInfo.offset + mOutBitSize);

                // 更新  presentationTimeUs
                if (mFirstPresentationUs == 0) {
                    // The first encoded buffer's time becomes the origin: if it carries 500000 µs
                    // it is written at 0, and a later one at 564000 µs is written at 64000.
                    mFirstPresentationUs = mAudioBufferInfo.presentationTimeUs;
                }

                mAudioBufferInfo.presentationTimeUs = mAudioBufferInfo.presentationTimeUs - mFirstPresentationUs;

                // Empty buffers and buffers earlier than the origin are skipped with a warning,
                // which keeps muxer times non-negative.
                if (mOutBitSize != 0 && mAudioBufferInfo.presentationTimeUs >= 0) {
                    mMediaMuxer.writeSampleData(mAudioTrackIndex, mOutPutBuff, mAudioBufferInfo); // ByteBuffer 中的数据，已经是编码过后的数据了，我们直接写入文件
                } else {
                    Logger.warn(TAG, "mOutBitSize = " + mOutBitSize + " mAudioBufferInfo.presentationTimeUs = " + mAudioBufferInfo.presentationTimeUs);
                }

                mMediaCodec.releaseOutputBuffer(mOutBuffIndex, false); // mMediaCodec 复用输入输出Buffer

                mOutBuffIndex = mMediaCodec.dequeueOutputBuffer(mAudioBufferInfo, 10000);
            }

            if ((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Logger.warn(TAG, "BUFFER_FLAG_END_OF_STREAM ");
            }
        }
    }
    /**
     * Running input timestamp in microseconds. Only computeTimeUs advances it, finishEncoding uses
     * it as the end-of-stream time, and no shown code resets it.
     */
    private long timeUs = 0;

    private long computeTimeUs(int encodeBytes, int sampleRate,
            int channels, int bytesPerSample) {

        // Bytes divided by bytes per second gives seconds, and times 10^6 gives microseconds; the
        // cast truncates, so any fraction of a microsecond in each chunk is dropped.
        timeUs += (long) (1.0*encodeBytes/(sampleRate*channels*bytesPerSample)*1000000);

        return timeUs;
    }

    private void finishEncoding() {
        if (mMediaCodec == null) {
            return;
        }
        mOutputBuffers = mMediaCodec.getOutputBuffers();
        // An empty buffer with the end-of-stream flag, stamped with the last input time, tells the
        // encoder that no more input is coming.
        int inIndex = mMediaCodec.dequeueInputBuffer(-1);
        if (inIndex >= 0) {
            mMediaCodec.queueInputBuffer(inIndex, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Loops until an output carries the end-of-stream flag; timeouts just repeat the dequeue.
        while ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
            int outIndex = mMediaCodec.dequeueOutputBuffer(info, 10000);
            // The format change can first arrive here if encodeSamples never saw it, so the track
            // is added and the muxer started in this loop as well.
            if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mAudioTrackIndex = mMediaMuxer.addTrack(mMediaCodec.getOutputFormat());
                mMediaMuxer.start();
            } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                mOutputBuffers = mMediaCodec.getOutputBuffers();
            } else if (outIndex >= 0) {
                // Writes only real encoded data, and only once the track exists; every dequeued
                // buffer is released either way.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size != 0
                        && mAudioTrackIndex >= 0) {
                    if (mFirstPresentationUs == 0) {
                        mFirstPresentationUs = info.presentationTimeUs;
                    }
                    info.presentationTimeUs = info.presentationTimeUs - mFirstPresentationUs;
                    if (info.presentationTimeUs >= 0) {
                        ByteBuffer buf = mOutputBuffers[outIndex];
                        buf.position(info.offset);
                        buf.limit(info.offset + info.size);
                        mMediaMuxer.writeSampleData(mAudioTrackIndex, buf, info);
                    }
                }
                mMediaCodec.releaseOutputBuffer(outIndex, false);
            }
        }
    }

    public void release() {
        try {
            // Stopping a muxer that never started throws IllegalStateException. It is caught so
            // the codec below is still released, and each resource is set to null in finally
            // whatever happens.
            if (mMediaMuxer != null) {
                mMediaMuxer.stop();
                mMediaMuxer.release();
            }
        } catch (IllegalStateException e) {
            Logger.warn(TAG, "end mediaMuxer " , e);
        } finally {
            mMediaMuxer = null;
        }

        try {
            if (mAudioFos != null) {
                mAudioFos.close();
            }
        } catch (IOException e) {
            Logger.warn(TAG, "end mAudioFos " , e);
        } finally {
            mAudioFos = null;
        }

        try {
            if (mMediaCodec != null) {
                mMediaCodec.stop();
                mMediaCodec.release();
            }
        } catch (IllegalStateException e) {
            Logger.warn(TAG, "end mMediaCodecs " , e);
        } finally {
            mMediaCodec = null;
        }
    }

    /**
     * "/a/b.mp3" => "/a/b.pcm"
     */
    private String toPcmPath(String mp3) {
        String mp3Path = mp3;

        if (!TextUtils.isEmpty(mp3Path)) {
            // The path must contain a dot: otherwise lastIndexOf returns -1 and substring(0, -1)
            // throws. Null or empty input is returned as is.
            mp3Path = mp3Path.substring(0, mp3Path.lastIndexOf("."));
            mp3Path += ".pcm";
        }

        return mp3Path;
    }

    /**
     * 设置嘴型坐标
     */
    private void updateMouthFrames(SoundTrack[] lines, BobbleheadDataParser dataParser) {
        // Times in seconds become frame numbers at the parser's rate: at 25 per second, a track
        // from 1.0 s to 1.6 s covers frames 25 to 40 inclusive, and each is set open.
        float speed = dataParser.getUnitsPerSecond(); //每秒帧数
        for (int i = 0; i < lines.length; i++) {
            SoundTrack line = lines[i];
            // Tracks with no data have equal start and end times and open no frames.
            if (line.startTime == line.endTime) {
                continue;
            }

            int startFrame = Math.round(line.startTime*speed);
            int endFrame = Math.round(line.endTime*speed);
            Logger.debug(TAG, "updateFrameOpenMouth i = " + i + " " + startFrame + " " + endFrame);
            for (int k = startFrame; k <= endFrame; k++) {
                if (BobbleHeadCommon.useOptimizedWav && line.lips != null
                        && line.lips.length > 0) {
                    // Spreads the lip names evenly across the frames: frames 10 to 20 with 5 names
                    // pick indices 0, 2 and 4 at frames 10, 15 and 20. When the start and end
                    // frames are equal, the division is 0.0/0, giving NaN, which the int cast
                    // turns into 0, so the first name is used.
                    int index = (int)Math.floor((1.0*(k-startFrame))/(endFrame-startFrame)
                            *(line.lips.length-1));
                    dataParser.setFrameState(k, true, line.lips[index]);
                } else {
                    // With the optimized path off or no lips, frames are opened with an empty
                    // shape name.
                    dataParser.setFrameState(k, true, "");
                }
            }
        }
    }

}
