/*
 * Plays three PAG sticker views (a topic board, a microphone sticker and a feedback sticker) that
 * are inflated lazily from a ViewStub. Every view operation is posted to a main-looper Handler,
 * and ensureInflated posts the inflation before anything else, so later posts find the views
 * assigned. Showing the board downloads an image, swaps the board's image and text layers in
 * updateStickerContent, then plays it through playBookSticker. bookStatus is shared by these
 * steps: while a hide is running, a new show is parked in pendingShowTask and hideBookRunnable
 * starts it once the hide animation stops. The microphone view's tag holds the last requested
 * animation index, and every clip is started by playSticker, which seeks, plays and schedules an
 * end runnable.
 */
package com.tencent.abcmouse.talkshow.activity;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;

import com.tencent.abcmouse.R;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.talkshow.store.TalkShowStore;
import com.tencent.base.Global;
import com.tencent.tavsticker.TAVStickerHelper;
import com.tencent.tavsticker.core.TAVFontManager;
import com.tencent.tavsticker.core.TAVStickerView;

import java.io.File;

import org.libpag.PAGFile;
import org.libpag.PAGImage;
import org.libpag.PAGLayer;
import org.libpag.PAGText;

public class TalkShowStickerHandler {
  private ViewStub stubView;
  private TAVStickerView bookStickerView;
  private TAVStickerView micStickerView;
  private TAVStickerView positiveFeedbackView;
  /**
   * Set inside playBookSticker's posted task and reset to 0 by hideBookRunnable; showTopicBoard
   * reads it to decide whether a show must wait.
   */
  private int bookStatus = 0;
  /**
   * Set to true before the posted inflation actually runs, so repeated calls queue only one
   * inflate.
   */
  private boolean inflated;
  private Handler mainHandler;
  private View contentView;
  /**
   * Holds only the newest show request; a later download success overwrites it, so only the latest
   * title and image are shown after a hide.
   */
  private Runnable pendingShowTask = null;
  private boolean showPending = false;
  /**
   * Scheduled by playSticker on the board view for both show and hide, so the board returns to
   * status 0 after either animation ends, then runs any show that arrived during the hide.
   */
  private Runnable hideBookRunnable = new Runnable() {
    @Override
    public void run() {
      if (bookStickerView != null) {
        bookStickerView.stop();
      }
      bookStatus = 0;
      if (showPending && pendingShowTask != null) {
        showPending = false;
        pendingShowTask.run();
      }
    }
  };

  /**
   * The tag is still the index that started this clip, because playSticker's removeCallbacks keeps
   * only the newest end runnable; when it is 1, playMicSticker(4) passes its same-index guard.
   */
  private Runnable hideMicRunnable = new Runnable() {
    @Override
    public void run() {
      if (micStickerView != null) {
        micStickerView.stop();
        // after animation 1 has finished, continue with animation 4
        if ((int)micStickerView.getTag() == 1) {
          playMicSticker(4);
        }
      }
    }
  };

  public TalkShowStickerHandler(ViewStub stubview) {
    this.stubView = stubview;
    inflated = false;
    // Bound to the main looper so posted view work runs on the UI thread whichever thread calls
    // the public methods.
    mainHandler = new Handler(Looper.getMainLooper());
  }

  public View getContentView() {
    return contentView;
  }

  /**
   * The inflate runs later on the main thread; fields stay null until then, which is why every
   * posted task null-checks its view.
   */
  private void ensureInflated() {
    if (!inflated) {
      inflated = true;
      mainHandler.post(
          () -> {
            contentView = stubView.inflate();
            bookStickerView = (TAVStickerView) contentView.findViewById(R.id.book_sticker_view);
            micStickerView = (TAVStickerView) contentView.findViewById(R.id.mic_sticker_view);
            positiveFeedbackView =
                (TAVStickerView) contentView.findViewById(R.id.positive_feedback);
          });
    }
  }

  /**
   * Status is set to 2 synchronously, so a download that completes before the posted hide runs is
   * already deferred.
   */
  public void hideTopicBoard() {
    Logger.debug("StickerViewHandler", "hide TopicBoard");
    bookStatus = 2; // 0 - idle 1 - show 2 - hide
    playBookSticker(false, 0);
  }

  /**
   * The success path checks the file and may defer; the failure path skips that check and plays
   * the default image after a 1000 ms delay.
   */
  public void showTopicBoard(String title, String pic) {
    ensureInflated();
    Logger.info("StickerViewHandler", "showTopicBoard:" + title + " " + pic);
    TalkShowStore.download(
        pic,
        new TalkShowStore.DownloadCallback() {
          @Override
          public void onDownloadSuccess(String downloadFilePath) {
            Logger.info("StickerViewHandler", "download Success，" + downloadFilePath);
            File file = new File(downloadFilePath);
            if (!file.exists()) {
              Logger.error("StickerViewHandler", "file not exist " + downloadFilePath);
              return;
            }

            pendingShowTask =
                new Runnable() {
                  @Override
                  public void run() {
                    Logger.debug("StickerViewHandler", "showTopic bookStatus:" + bookStatus);
                    updateStickerContent(title, downloadFilePath);
                    playBookSticker(true, 0);
                  }
                };
            // Example: hideTopicBoard sets status 2, then the download completes; the task is
            // parked and runs from hideBookRunnable once the hide stops and status is back to 0.
            if (bookStatus != 2) {
              showPending = false;
              pendingShowTask.run();
            } else {
              showPending = true;
            }
          }

          @Override
          public void onDownloadFailed() {
            Logger.info("StickerViewHandler", "onDownloadFailed");
            updateStickerContent(title, "");
            playBookSticker(true, 1000);
          }
        });
  }

  private void updateStickerContent(String learnWrod, String filePath) {
    if (mainHandler == null) {
      return;
    }
    mainHandler.post(
        () -> {
          if (bookStickerView == null) {
            return;
          }
          final PAGFile pagFile = bookStickerView.getPagFile();
          if (pagFile == null) {
            return;
          }

          // Stays 0 if no layer named replace_layer.png has layer type 5, so editable index 0 is
          // replaced.
          int IMGEditIndex = 0;
          PAGLayer[] pagLayers = pagFile.getLayersByName("replace_layer.png");
          PAGLayer[] textLayers = pagFile.getLayersByName("replace_word");

          // Finds image layer (layer type 5)
          for (PAGLayer pagLayer : pagLayers) {
            if (5 == pagLayer.layerType()) {
              // editable index of image layer
              IMGEditIndex = pagLayer.editableIndex();
              break;
            }
          }

          // An empty path comes only from the download-failure callback and selects the bundled
          // default drawable.
          if (!TextUtils.isEmpty(filePath)) {
            bookStickerView.replaceImage(
                IMGEditIndex, PAGImage.FromBitmap(BitmapFactory.decodeFile(filePath)));
          } else {
            bookStickerView.replaceImage(
                IMGEditIndex,
                PAGImage.FromBitmap(
                    BitmapFactory.decodeResource(
                        Global.getResources(), R.drawable.book_sticker_word_img_default)));
          }

          int TXTEditIndex = 0;
          // Finds text layer (layer type 3)
          for (PAGLayer pagLayer : textLayers) {
            if (3 == pagLayer.layerType()) {
              // editable index of text layer
              TXTEditIndex = pagLayer.editableIndex();
              break;
            }
          }

          // Get current text data.
          PAGText textData = pagFile.getTextData(TXTEditIndex);
          // The font is loaded from the asset file and only its family name is copied into the
          // layer's existing text data.
          if (textData != null) {
            textData.fontFamily =
                TAVFontManager.getInstance()
                    .fontWithAssetPath(TAVStickerHelper.getContext(), "fonts/GothamRnd-Bold.ttf")
                    .fontFamily;
            textData.text = learnWrod;
            bookStickerView.setTextData(TXTEditIndex, textData);
          }
        });
  }

  /**
   * Show plays from progress 0 and stops after 1000 ms; hide starts at a later progress point and
   * stops after 2000 ms; both finish in hideBookRunnable. The delay applies to the whole task,
   * including the status update.
   */
  private void playBookSticker(boolean show, long delay) {
    ensureInflated();
    if (mainHandler == null) {
      return;
    }
    mainHandler.postDelayed(
        () -> {
          bookStatus = show ? 1 : 2;
          if (bookStickerView == null) {
            return;
          }
          if (show) {
            playSticker(bookStickerView, 0.0, 1000, hideBookRunnable);
          } else {
            playSticker(
                bookStickerView,
                0.6666666666666666,
                2000,
                hideBookRunnable);
          }
          bookStickerView.setVisibility(View.VISIBLE);
        },
        delay);
  }

  /**
   * Stopping first lets a replay restart from startTime. Removing endRun before reposting leaves
   * one pending end per runnable instance, so a replay restarts its timer. A null endRun schedules
   * nothing, and keepTime is then ignored.
   */
  private void playSticker(
      TAVStickerView stickerView, double startTime, long keepTime, Runnable endRun) {
    if (stickerView == null) {
      return;
    }
    if (stickerView.isPlaying()) {
      stickerView.stop();
    }
    stickerView.setProgress(startTime);
    stickerView.play(1);
    if (endRun != null) {
      stickerView.removeCallbacks(endRun);
      stickerView.postDelayed(endRun, keepTime);
    }
  }

  /**
   * No end runnable is scheduled, so the feedback view stays visible until hideAll hides it.
   */
  public void showPositiveFeedback() {
    ensureInflated();
    if (mainHandler == null) {
      return;
    }
    mainHandler.post(
        () -> {
          if (positiveFeedbackView == null) {
            return;
          }
          playSticker(positiveFeedbackView, 0, -1, null);
          positiveFeedbackView.setVisibility(View.VISIBLE);
        });
  }

  /**
   * The guard reads the tag on the calling thread before posting. The tag is not cleared when a
   * clip ends, so repeating the last index is ignored: after 2 plays, playMicSticker(2) returns at
   * once until another index is requested.
   */
  public void playMicSticker(int animationIndex) {
    ensureInflated();
    if (mainHandler == null
        || (micStickerView != null
            && micStickerView.getTag() != null
            && (int) micStickerView.getTag() == animationIndex)) {
      return;
    }
    mainHandler.post(
        () -> {
          Logger.debug(
              "StickerViewHandler", "playMicStickerReal animationIndex=" + animationIndex);
          if (micStickerView == null) {
            return;
          }
          micStickerView.setTag(animationIndex);
          switch (animationIndex) {
            case 1:
              playSticker(
                  micStickerView,
                  0.0,
                  1000,
                  hideMicRunnable);
              break;
            case 2:
              playSticker(
                  micStickerView,
                  0.5714285714285714,
                  3000,
                  hideMicRunnable);
              break;
            case 3:
              playSticker(
                  micStickerView,
                  0.9285714285714286,
                  2000,
                  hideMicRunnable);
              break;
            case 4:
              playSticker(
                  micStickerView,
                  0.21428571428571427,
                  4000,
                  hideMicRunnable);
            default:
              break;
          }
          micStickerView.setVisibility(View.VISIBLE);
        });
  }

  /**
   * No same-index guard and no 1-to-4 chaining. Each call builds a new end runnable that only
   * stops the view, so removeCallbacks in playSticker removes only that fresh instance.
   */
  public void playMicStickerWithCallback(int animationIndex) {
    ensureInflated();
    if (mainHandler == null) {
      return;
    }
    Runnable endRunnable = new Runnable() {
      @Override
      public void run() {
        if (micStickerView != null) {
          micStickerView.stop();
        }
      }
    };
    mainHandler.post(
        () -> {
          Logger.debug(
              "StickerViewHandler", "playMicStickerReal animationIndex=" + animationIndex);
          if (micStickerView == null) {
            return;
          }
          micStickerView.setTag(animationIndex);
          switch (animationIndex) {
            case 1:
              playSticker(
                  micStickerView,
                  0.0,
                  1000,
                  endRunnable);
              break;
            case 2:
              playSticker(
                  micStickerView,
                  0.5714285714285714,
                  3000,
                  endRunnable);
              break;
            case 3:
              playSticker(
                  micStickerView,
                  0.9285714285714286,
                  2000,
                  endRunnable);
              break;
            case 4:
              playSticker(
                  micStickerView,
                  0.21428571428571427,
                  4000,
                  endRunnable);
            default:
              break;
          }
          micStickerView.setVisibility(View.VISIBLE);
        });
  }

  /**
   * Only the microphone's end runnable is cancelled; hideBookRunnable stays scheduled, so
   * bookStatus still resets and a parked show can still run.
   */
  public void hideAll() {
    ensureInflated();
    if (micStickerView != null) {
      micStickerView.removeCallbacks(hideMicRunnable);
      micStickerView.setVisibility(View.GONE);
    }
    if (bookStickerView != null) {
      bookStickerView.setVisibility(View.GONE);
    }
    if (positiveFeedbackView != null) {
      positiveFeedbackView.setVisibility(View.GONE);
    }
  }
}
