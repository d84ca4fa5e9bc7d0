/*
 * Sends recorder callbacks to two consumers, chosen by the controller's state: VadUtils while
 * recording, and AudioScoreUtil while following words. As the scorer's ScoreCallback, it records
 * the outcome of scorer setup in scoreStatus. That value decides whether audio reaches the scorer
 * and whether stopping reports an error. Silence-detection events are passed on to the controller.
 * After release(), every callback does nothing.
 */
package com.tencent.abcmouse.talkshow.controller;

import com.tencent.abcmouse.audio.recorder.ScoreCallback;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.talkshow.callback.ProgressListener;
import com.tencent.abcmouse.wslive.ws.vad.VadListener;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class RecordController implements ScoreCallback, ProgressListener, VadListener {
  private TalkShowController controller;
  /**
   * Reset to 0 on each follow-word start, and only 1 lets audio through to the scorer.
   */
  private int scoreStatus = 0;// 0 未初始化，1 初始化ok，2 初始化失败

  public RecordController(TalkShowController controller) {
    this.controller = controller;
  }

  @Override
  public void onStartRecord2() {
    if (controller != null) {
      Logger.info("RecordController", "onStartRecord recordtype=" + controller.getCurrentStatus());
      if (controller.isRecordingState()) {
        Logger.info("RecordController", "onStartRecord() VadUtils.init");
        VadUtils.start(RecordController.this, 1000);
      }
      if (controller.isFollowWordState()) {
        //初始化单词评分
        Logger.info("RecordController", "onStartRecord() score init");
        // Cleared before start so that only this session's onSuccess or onFailure decides the
        // status.
        scoreStatus = 0;
        AudioScoreUtil.start(controller.getWordList(), controller.getScoreParams(), this);
      }
    }
  }

  @Override
  public void onTransferData2(boolean isFinish, ByteBuffer audioData, int audioReadLen) {
    if (controller != null) {
      // Frames that arrive before onSuccess are dropped from scoring, including the isFinish call.
      if (controller.isFollowWordState() && scoreStatus == 1) {
        if (isFinish) {
          Logger.info("RecordController", "onTransferData() isEnd=" + isFinish);
        }
        // Each consumer gets its own copy, so neither read moves the position of the other's
        // buffer or the caller's buffer.
        AudioScoreUtil.processAudio(isFinish,
            audioData != null ? toByteArray(copyBuffer(audioData)) : null, audioReadLen, controller);
      }
      if (controller.isRecordingState()) {
        VadUtils.processAudio(isFinish,
            audioData != null ? toByteArray(copyBuffer(audioData)) : null, audioReadLen,
            4000L);
      }
    }
  }

  @Override
  public void onStopRecord2() {
    if (controller != null && controller.isFollowWordState()) {
      AudioScoreUtil.stop();
      Logger.warn("RecordController", "onStopRecord() initStatus=" + scoreStatus);
      // A status that is still pending (0) or failed (2) is reported as an error when recording
      // stops.
      if (scoreStatus != 1) {
        controller.onError("scoreInit fail");
      }
    }
  }

  /**
   * Reads from the position to the limit and advances the buffer's position.
   */
  public byte[] toByteArray(ByteBuffer buffer) {
    byte[] bytes;
    bytes = new byte[buffer.remaining()];
    buffer.get(bytes);
    return bytes;
  }

  /**
   * Copies bytes 0 to limit into a new direct buffer, sets the source's position back to 0, and
   * flips the copy so it is ready to read; audioReadLen plays no part in this.
   */
  public ByteBuffer copyBuffer(ByteBuffer source) {
    ByteBuffer clone = ByteBuffer.allocateDirect(source.capacity());
    ((Buffer) source).rewind();//copy from the beginning
    clone.put(source);
    ((Buffer) source).rewind();
    ((Buffer) clone).flip();
    return clone;
  }

  @Override
  public void onFailure(String errorMessage) {
    Logger.info("RecordController", "score init fail" + errorMessage);
    // Marks the failure before stopping, so onStopRecord2 also sees a status other than 1.
    scoreStatus = 2;
    if (controller != null) {
      controller.stopRecord();
    }
  }

  @Override
  public void onSuccess() {
    Logger.info("RecordController", "score init success");
    scoreStatus = 1;
  }

  @Override
  public void onComplete() {
    if (controller != null) {
      controller.onSpeakToSilent();
    }
  }

  @Override
  public void onProgress(long silenceTime) {
    if (controller != null) {
      controller.onSilentTimeout(silenceTime);
    }
  }

  public void release() {
    // Every callback checks controller for null, so all of them become no-ops after this.
    controller = null;
  }
}
