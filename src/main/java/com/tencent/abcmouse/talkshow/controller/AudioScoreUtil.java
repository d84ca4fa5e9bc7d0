/*
 * Cleans up 16 kHz mono PCM frames, runs voice activity detection on them and encodes the audio as
 * MP3, which is fed in fixed-size fragments to the English word scorer. start() must be called
 * first: it sets up the scorer, the encoder, the detector and the buffers. processAudio is then
 * called once per frame and a final time with isEnd true. That final call releases the detector,
 * flushes and closes the encoder and sends what is left, with the last fragment flagged. Until
 * vad.AddData returns 2, frames wait in a bounded pre-buffer so the start of speech is not lost.
 * All state is static and shared by every caller.
 */
package com.tencent.abcmouse.talkshow.controller;

import android.media.AudioRecord;

import com.qq.wx.voice.vad.EVad;
import com.tencent.abcmouse.audio.recorder.EnglishAudioScorer;
import com.tencent.abcmouse.audio.recorder.LameMp3Encoder;
import com.tencent.abcmouse.audio.recorder.ScoreCallback;
import com.tencent.abcmouse.audio.recorder.ScoreCallback2;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.nslibtool.TraeNsJni;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONObject;

public class AudioScoreUtil {
  public static int sampleRate = 16000;
  /**
   * 16-bit mono: 16000 samples * 2 bytes * 1 channel = 32000 bytes per second.
   */
  private static int bytesPerSecond = sampleRate * 2 * 1;
  /**
   * 0.55 * 32000 = 17600 bytes of PCM, which sets how much audio from before speech onset is kept.
   */
  private static int speechMinBytes = (int) (0.55F * bytesPerSecond);
  private static int vadMinDurationMs = 500;
  private static byte[] mp3Buffer;
  private static int maxPreFrames;
  /**
   * (32000 / 8) * 0.15 = 600 bytes, the size of every fragment except a shorter final one.
   */
  private static int flushThreshold = (int) ((bytesPerSecond / 8) * 0.15);
  /**
   * Encoded MP3 bytes waiting to be cut into fragments; initVad replaces it with a new list.
   */
  static LinkedList<Byte> pendingBytes = new LinkedList<>();

  private static EVad vad;
  private static LinkedList<byte[]> preBuffer;
  private static boolean speechDetected = false;
  /**
   * 640 bytes = 320 samples = 20 ms at 16 kHz.
   */
  private static int frameSize = 640;

  public static void start(ArrayList<String> wordList, JSONObject scoreParams,
      ScoreCallback callback) {
    Logger.info("AudioScoreUtil", "init");
    EnglishAudioScorer.getInstance().init(wordList, scoreParams, callback);
    initVad();
  }

  /**
   * Only resets the scorer; the detector and encoder are released on the isEnd call of
   * processAudio.
   */
  public static void stop() {
    EnglishAudioScorer.getInstance().reset();
  }

  private static void initVad() {
    initEncoder();
    // 7200 + 640 * 1.25 = 8000 bytes; every encode call writes its output from index 0.
    mp3Buffer = new byte[(int) (7200 + frameSize * 1.25)];
    vad = new EVad();
    int minSpeechDuration = Math.max(500, vadMinDurationMs);
    vad.Init(sampleRate, minSpeechDuration, 3.0f, 500, 300);
    // 17600 / 640 = 27 frames after integer division, about 540 ms of audio kept before speech.
    maxPreFrames = speechMinBytes / frameSize;
    preBuffer = new LinkedList<>();
    pendingBytes = new LinkedList<>();
    speechDetected = false;
  }

  public static void processAudio(boolean isEnd, byte[] audioData, int length,
      ScoreCallback2 callback) {
    // Any exception is caught and logged, so callers never see a failure from this method.
    try {
      if (!isEnd) {
        // A negative AudioRecord error code is only logged, and the frame never reaches the
        // detector or the buffers.
        if (length == AudioRecord.ERROR_BAD_VALUE
            || length == AudioRecord.ERROR_INVALID_OPERATION
            || length == AudioRecord.ERROR_DEAD_OBJECT) {
          Logger.error("AudioScoreUtil", "record failed " + length);
        } else {

          /*
           * 降噪处理
           * */
          byte[] denoiseData = TraeNsJni.getInstance().process(audioData, frameSize);

          int vadState = vad.AddData(denoiseData, frameSize);
          // On the first detection, the pre-buffered frames are encoded before the current frame,
          // so the MP3 keeps the speech onset in order.
          if (vadState == 2 && !speechDetected) {
            speechDetected = true;
            int encodeLen = 0;
            while (!preBuffer.isEmpty()) {
              byte[] temp = preBuffer.removeFirst();
              short[] out = toShortArray(temp);
              // mp3Buffer is overwritten by the next encode, so its bytes must be copied into
              // pendingBytes first.
              encodeLen = encodePcm(out, length / 2);
              for (int i = 0; i < encodeLen; i++) {
                pendingBytes.add(mp3Buffer[i]);
              }
            }
          }
          if (speechDetected) {
            short[] out = toShortArray(denoiseData);
            int encodeLen = encodePcm(out, length / 2);
            for (int i = 0; i < encodeLen; i++) {
              pendingBytes.add(mp3Buffer[i]);
            }
          } else {
            //加入frameSize到preBuffer，控制在speechMinBytes即可
            byte[] frameBytes = new byte[length];
            System.arraycopy(denoiseData, 0, frameBytes, 0, length);
            preBuffer.add(frameBytes);
            // Keeps at most maxPreFrames (27) frames by dropping the oldest one.
            if (preBuffer.size() > maxPreFrames) {
              preBuffer.removeFirst();
            }
          }

          // A strict comparison, so 1500 pending bytes gives two 600-byte fragments and leaves 300
          // for later calls.
          while (pendingBytes.size() > flushThreshold) {
            byte[] bytesArray = drainPendingBytes(pendingBytes);
            EnglishAudioScorer.getInstance().addFragment(false, bytesArray, callback);
          }
        }
      } else {
        vad.Release();

        // If no speech was found, the last frames (up to 27) are still encoded so the scorer gets
        // some audio.
        if (!speechDetected) {
          while (!preBuffer.isEmpty()) {
            byte[] temp = preBuffer.removeFirst();
            if (temp.length != frameSize) {
              Logger.warn("AudioScoreUtil", "illegal data ,break");
              break;
            }
            short[] out = toShortArray(temp);
            int encodeLen = encodePcm(out, frameSize / 2);
            for (int i = 0; i < encodeLen; i++) {
              pendingBytes.add(mp3Buffer[i]);
            }
          }
          Logger.debug("AudioScoreUtil", "record over but not detect sound.");
        }

        // Closes the encoder, so start must run again before the next session.
        int mp3Length = flushEncoder();
        Logger.debug("AudioScoreUtil", "flush length " + mp3Length);
        for (int i = 0; i < mp3Length; i++) {
          pendingBytes.add(mp3Buffer[i]);
        }

        while (!pendingBytes.isEmpty()) {
          // This is computed before draining, so the chunk that empties the queue is flagged last:
          // for example, 1300 bytes gives 600, 600 and then 100 flagged last. An empty queue sends
          // no fragment at all.
          boolean isLast = pendingBytes.size() <= flushThreshold;
          byte[] bytesArray = drainPendingBytes(pendingBytes);
          EnglishAudioScorer.getInstance().addFragment(isLast, bytesArray, callback);
        }
      }
    } catch (Exception e) {
      Logger.info("AudioScoreUtil", "exception", e);
    }
  }

  /**
   * Returns 0 and leaves the encoder open when the thread is interrupted.
   */
  private synchronized static int flushEncoder() {
    if(Thread.currentThread().isInterrupted()) {
      return 0;
    }
    int length = LameMp3Encoder.flush(mp3Buffer);
    LameMp3Encoder.close();
    return length;
  }

  /**
   * Takes up to flushThreshold bytes from the head, in a new array sized to the smaller of that
   * limit and the queue size; an empty queue gives a zero-length array.
   */
  private static byte[] drainPendingBytes(LinkedList<Byte> pendingBytes) {
    byte[] bytesArray;
    if (pendingBytes.size() <= 0) {
      bytesArray = new byte[0];
    } else {
      if (pendingBytes.size() >= flushThreshold) {
        bytesArray = new byte[flushThreshold];
      } else {
        bytesArray = new byte[pendingBytes.size()];
      }
      int i = 0;
      while (!pendingBytes.isEmpty() && i < flushThreshold) {
        bytesArray[i] = pendingBytes.removeFirst();
        i++;
      }
    }
    return bytesArray;
  }

  /**
   * Synchronized on the class together with init and flush, so encoder calls never interleave; the
   * same samples are passed for both channel arguments.
   */
  private synchronized static int encodePcm(short[] out, int i) {
    return LameMp3Encoder.encode(out, out, i, mp3Buffer);
  }

  /**
   * Reads little-endian 16-bit samples; an odd trailing byte is ignored, and null input gives
   * null.
   */
  private static short[] toShortArray(byte[] temp) {
    short[] out = null;
    if (temp != null) {
      out = new short[temp.length / 2];
      ByteBuffer.wrap(temp)
          .order(ByteOrder.LITTLE_ENDIAN)
          .asShortBuffer()
          .get(out);
    }
    return out;
  }

  /**
   * Skipped entirely if the thread is interrupted.
   */
  private synchronized static void initEncoder() {
    if(!Thread.currentThread().isInterrupted()) {
      LameMp3Encoder.init(sampleRate, 1, sampleRate, 32, 7);
    }
  }
}
