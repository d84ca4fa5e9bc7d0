/*
 * Plays the talk-show sound effects and background music whose URLs come from ServerBean. play
 * resolves an AudioType to its URL, loads it through ArmAudioPlayerController and stores the
 * returned player id under that type. stop and setVolume then look up that id to act on the sound.
 * Only the most recent id is kept for each type.
 */
package com.tencent.abcmouse.talkshow.controller;

import android.text.TextUtils;

import com.tencent.abcmouse.audio.ArmAudioPlayerController;
import com.tencent.abcmouse.talkshow.bean.ServerBean;

import java.util.HashMap;
import java.util.Map;

public class TalkShowAudioController {
  /**
   * Player id of the latest play for each type; each play of that type overwrites it.
   */
  private Map<TalkShowAudioController.AudioType, String> audioPaths;
  private ServerBean serverBean;

  public TalkShowAudioController(ServerBean serverBean) {
    this.serverBean = serverBean;
    this.audioPaths = new HashMap<>();
  }

  public void play(AudioType audioType) {
    this.play(audioType, null);
  }

  /**
   * BGM plays at volume 0.2 and every other type at 1; a null or empty URL plays nothing and
   * leaves the stored id unchanged.
   */
  public void play(AudioType audioType, ArmAudioPlayerController.AudioCallback callback) {
    String url = null;
    float volume = 1;
    switch (audioType) {
      case BLING:
        url = serverBean.getStartBlingMp3();
        break;
      case CALLING:
        url = serverBean.getCallingMp3();
        break;
      case RECORDING_HINT:
        url = serverBean.getRecordingHintMp3();
        break;
      case LEARNED:
        url = serverBean.getLearnedMp3();
        break;
      case HUNG_UP:
        url = serverBean.getHungUpMp3();
        break;
      case BGM:
        url = serverBean.getBgmMp3();
        volume = 0.2f;
        break;
      default:
    }
    if (!TextUtils.isEmpty(url)) {
      String id = load(url, false, volume, callback);
      audioPaths.put(audioType, id);
    }
  }

  public void stop(AudioType audioType) {
    // The id stays in the map after stopping, so a later setVolume still targets it.
    if (!TextUtils.isEmpty(audioPaths.get(audioType))) {
      ArmAudioPlayerController.stop(audioPaths.get(audioType));
    }
  }

  public void setVolume(AudioType audioType, float volume) {
    String id = audioPaths.get(audioType);
    if (!TextUtils.isEmpty(id)) {
      ArmAudioPlayerController.setVolume(id, volume);
    }
  }

  /**
   * play always passes false for playInstantly; an empty uri gives "", which stop and setVolume
   * treat as having no id.
   */
  private String load(String uri, boolean playInstantly, float volume,
      ArmAudioPlayerController.AudioCallback audioCallback) {
    if (!TextUtils.isEmpty(uri)) {
      String id = null;
      if (audioCallback != null) {
        id = ArmAudioPlayerController.loadAndPlay(false, uri, playInstantly, volume, audioCallback);
      } else {
        id = ArmAudioPlayerController.loadAndPlay(false, uri, playInstantly, volume);
      }
      return id;
    }

    return "";
  }

  enum AudioType {
    BGM,
    CALLING,
    HUNG_UP,
    LEARNED,
    BLING,
    RECORDING_HINT
  }
}
