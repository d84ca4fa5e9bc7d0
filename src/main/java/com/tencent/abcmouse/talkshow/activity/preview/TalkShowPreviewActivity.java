/*
 * Shows the recording preview: it plays either a pre-study video whose URL comes from the
 * launching intent, or the composed output held by the PreviewManager singleton. Try-again
 * relaunches TalkShowMainActivity with the same intent payload, and close or back goes through
 * handleExit, which may show a continue-study dialog. A network receiver registered in onCreate
 * shows an error dialog, and ShowListener and DismissListener pause and resume playback around it
 * through weak references. The flags inDialogShow and inDialog make onPause and onResume leave the
 * video alone while a dialog is up, and wasPaused limits resuming to video this class paused.
 * Usage events go to TalkShowReport, and onDestroy reports activity_end unless try-again cleared
 * reportActivityEnd.
 */
package com.tencent.abcmouse.talkshow.activity.preview;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.abcmouse.R;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.talkshow.activity.TalkShowMainActivity;
import com.tencent.abcmouse.talkshow.network.NetworkConnectChangedReceiver;
import com.tencent.abcmouse.talkshow.report.TalkShowReport;
import com.tencent.abcmouse.talkshow.util.TalkShowSetup;
import com.tencent.abcmouse.util.AppUtils;
import com.tencent.abcmouse.util.ToastUtils;
import com.tencent.abcmouse.widget.ContinueStudyDialog;
import com.tencent.mobileqq.webviewplugin.util.NetworkUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkShowPreviewActivity extends AppCompatActivity implements View.OnClickListener {
  private MediaControlHelper videoPlayer;
  private ImageView tryAgainButton;
  private ImageView closeButton;
  /**
   * Cached by getScreenSize on first use.
   */
  private Point screenSize;
  private Handler handler;
  /**
   * Starts as an empty object, so try-again passes an empty JSON string when the intent data is
   * missing or unparsable.
   */
  private JSONObject payloadJson = new JSONObject();
  private String preStudyVideoUrl;
  private boolean canLearn = true;
  /**
   * Both ids stay 0 when the payload lacks them, because optLong and optInt return 0 for absent
   * keys.
   */
  private long gameResultId = 0;
  private int activityId = 0;
  private int ticketNum = 0;
  /**
   * True only when onPause itself paused a playing video, so onResume never starts a video the
   * user had not been watching.
   */
  private boolean wasPaused = false;
  /**
   * Shared by try-again, close and back, so a tap on one button also throttles the others for one
   * second.
   */
  private long lastClickTime = 0;
  /**
   * Set while the network error dialog is shown; inDialog covers the continue-study dialog
   * instead.
   */
  private boolean inDialogShow = false;
  private boolean inDialog = false;
  private boolean reportActivityEnd = true; // 是否在onDestroy时上报activity_end事件
  // 录制态或预览态,共享数据
  private PreviewManager previewManager = PreviewManager.getInstance();

  private NetworkConnectChangedReceiver networkReceiver; // 监听网络切换

  /**
   * Computed once; the size object is passed to MediaControlHelper in onCreate. API 13 and later
   * use Display.getSize, older versions the width and height getters.
   */
  @TargetApi(13)
  private Point getScreenSize() {
    if (screenSize != null) {
      return screenSize;
    }
    Display display = ((WindowManager) (TalkShowPreviewActivity.this.getSystemService("window")))
                          .getDefaultDisplay();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      // 13
      screenSize = new Point();
      display.getSize(screenSize);
    } else {
      screenSize = new Point(display.getWidth(), display.getHeight());
    }

    return screenSize;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.talk_show_activity_preview);
    Logger.debug("TalkShowPreviewActivity", "onCreate");
    // Keeps the screen on during playback; onDestroy clears the flag.
    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // 先注册网络感知，监听网络切换
    networkReceiver = new NetworkConnectChangedReceiver();
    // Arguments are the dialog show and dismiss listeners, then the retry and exit click handlers
    // for the error dialog.
    networkReceiver.register(this, new ShowListener(TalkShowPreviewActivity.this),
        new DismissListener(TalkShowPreviewActivity.this),
        // 再次检查网络点击
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // The dialog stays open with a toast while no network is available; it is dismissed
            // only once a connection is found.
            if (networkReceiver == null || !NetworkUtils.isNetworkAvailable(view.getContext())) {
              ToastUtils.showToast("\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc");
              return;
            }
            networkReceiver.dismissErrorDialog();
          }
        },
        // 退出点击
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            TalkShowPreviewActivity.this.finish();
          }
        });
    TalkShowSetup.init();
    TalkShowReport.reportPreview("view", "", new JSONObject());

    Intent intent = getIntent();
    String args = intent.getStringExtra("TalkShowExtraData");
    // Absent extras fall back to ticket count 0 and canLearn true; the two URL and data strings
    // may be null.
    ticketNum = intent.getIntExtra("TalkShowExtraTicketNum", 0);
    preStudyVideoUrl = intent.getStringExtra("TalkShowPreStudyVideoUrl");
    canLearn = intent.getBooleanExtra("TalkShowCanLearn", true);

    Logger.debug("TalkShowPreviewActivity", "data=" + args);
    if (!TextUtils.isEmpty(args)) {
      try {
        // Example: {"payload":{"game_result_id":12,"engine_info":{"activity_info":{"id":5}}}}
        // gives gameResultId 12 and activityId 5. On malformed text the constructor throws before
        // assignment, so payloadJson stays empty.
        payloadJson = new JSONObject(args);
        JSONObject payload = payloadJson.optJSONObject("payload");
        if (payload != null) {
          gameResultId = payload.optLong("game_result_id");
          JSONObject engineInfo = payload.optJSONObject("engine_info");
          if (engineInfo != null) {
            JSONObject activityInfo = engineInfo.optJSONObject("activity_info");
            if (activityInfo != null) {
              activityId = activityInfo.optInt("id");
            }
          }
        }
      } catch (JSONException e) {
        Logger.debug("TalkShowPreviewActivity",  "jsonexception = ", e);
      }
    }

    // video player
    videoPlayer =
        new MediaControlHelper(findViewById(R.id.video_player), getScreenSize());
    // try again btn
    tryAgainButton = (ImageView) findViewById(R.id.btn_try_again_record);
    // Try-again is enabled only when PreviewManager's state is at or below STATE_IDLE, and the
    // same test picks the enabled or disabled background.
    tryAgainButton.setOnClickListener(this);
    boolean tryAgainEnabled = previewManager.getState() <= PreviewManager.STATE_IDLE;
    tryAgainButton.setEnabled(tryAgainEnabled);
    // try again btn 背景色
    if (tryAgainEnabled) {
      tryAgainButton.setBackground(getDrawable(R.drawable.talk_show_try_again));
    } else {
      tryAgainButton.setBackground(getDrawable(R.drawable.talk_show_try_again_disable));
    }
    tryAgainButton.setEnabled(previewManager.getState() <= PreviewManager.STATE_IDLE);
    closeButton = (ImageView) findViewById(R.id.btn_close);
    closeButton.setOnClickListener(this);

    Logger.debug("TalkShowPreviewActivity", "mPreStudyVideoUrl=" + preStudyVideoUrl);
    // The pre-study URL takes precedence; otherwise the composition's 1280x720 output is loaded,
    // and with neither nothing is loaded.
    if (!TextUtils.isEmpty(preStudyVideoUrl)) {
      videoPlayer.load(preStudyVideoUrl);
    } else {
      if (previewManager.getComposition() != null) {
        videoPlayer.load(previewManager.getComposition().getOutputPath(1280, 720));
      }
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_try_again_record:
        // A second tap within 1000 ms is ignored. Clearing reportActivityEnd before finish keeps
        // onDestroy from reporting activity_end for a session that continues in
        // TalkShowMainActivity.
        if (canLearn) {
          if (isQuickClick(1000)) {
            Logger.debug("TalkShowPreviewActivity", "quick click record");
            break;
          }
          Logger.debug("TalkShowPreviewActivity", "try again record.");
          setReportActivityEnd(false); // 不在onDestroy时上报activity_end事件
          TalkShowReport.reportPreview("click", "replay",
              new JSONObject());
          Intent intent = new Intent(TalkShowPreviewActivity.this,
                  TalkShowMainActivity.class);
          intent.putExtra(TalkShowMainActivity.TALKSHOW_EXTRA_DATA, payloadJson.toString());
          intent.putExtra(TalkShowMainActivity.TALKSHOW_EXTRA_TRYAGAIN_FIELD, true);
          startActivity(intent);
          finish();
        } else {
          // canLearn false comes from the intent extra; the screen stays open and a toast is
          // shown.
          Logger.error("TalkShowPreviewActivity", "current device not supoort study talkshow");
          ToastUtils.showToast(
              "\u5f53\u524d\u8bbe\u5907\u4e0d\u652f\u6301\u5b66\u4e60\u53e3\u8bed\u79c0\uff0c\u8bf7\u66f4\u6362\u8bbe\u5907\u518d\u91cd\u8bd5");
        }
        break;
      case R.id.btn_close:
        Logger.debug("TalkShowPreviewActivity", "click back btn");
        handleExit();
        break;
      default:
        break;
    }
  }

  /**
   * 手机上的返回键和页面上的关闭返回键，要触发的逻辑：有预习视频的直接finish，没有预习视频的弹出是否继续学习的dialog并上报；
   * 继续学习，继续预览+上报；后续再学，finish+上报
   */
  private void handleExit() {
    // The return event is reported as compose or preview depending on PreviewManager's state at
    // this moment; composing is kept final so the dialog callbacks report the same label.
    if (isQuickClick(1000)) {
      Logger.debug("TalkShowPreviewActivity", "quick click close");
      return;
    }
    final boolean composing =
        com.tencent.abcmouse.talkshow.activity.preview.PreviewManager.getInstance().getState() == PreviewManager.STATE_COMPOSING;
    if (composing) {
      TalkShowReport.reportCompose("return", "", new JSONObject());
    } else {
      TalkShowReport.reportPreview("return", "", new JSONObject());
    }
    if (TextUtils.isEmpty(preStudyVideoUrl)) { // 没有预习视频
      final ContinueStudyDialog dialog = new ContinueStudyDialog(this);
      dialog.showDialog(
          this,
          /*continue studing*/ new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              TalkShowReport.reportPopUp(
                  "click",
                  "continue_study",
                  composing ? "compose" : "preview");
              inDialog = false;
              dialog.closeDialog();
              // inDialog must be cleared first, otherwise onResume would skip resuming the video
              // paused when the dialog opened.
              onResume();
            }
          },
          /*stop study*/ new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              TalkShowReport.reportPopUp(
                  "click",
                  "study_later",
                  composing ? "compose" : "preview");
              Logger.debug("TalkShowPreviewActivity", "close.");
              inDialog = false;
              dialog.closeDialog();
              finish();
            }
          });
      // onPause runs before inDialog is set, because onPause does nothing while inDialog is true
      // and the video would keep playing.
      onPause();
      inDialog = true;
      // 上报继续学习弹窗view
      TalkShowReport.reportPopUp(
          "view", "", composing ? "compose" : "preview");
    } else {
      finish();
    }
  }

  // 是否频繁点击
  private boolean isQuickClick(long threshold) {
    // Example with threshold 1000: last accepted tap at 10000, now 10500; the gap of 500 is not
    // above 1000, so the tap counts as quick and lastClickTime stays 10000. The first tap is
    // always accepted because lastClickTime starts at 0.
    long curTime = System.currentTimeMillis();
    boolean retVal = false;
    if ((curTime - lastClickTime) > threshold) {
      lastClickTime = curTime;
    } else {
      retVal = true;
    }
    return retVal;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Skipped while either dialog is up, so the dialog code stays in control of playback.
    if (!inDialogShow && !inDialog && videoPlayer.isPlaying()) {
      videoPlayer.pause();
      wasPaused = true;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Resumes only when onPause paused the video, then clears the flag so a second onResume does
    // nothing.
    if (!inDialogShow && !inDialog && wasPaused) {
      videoPlayer.resume();
      wasPaused = false;
    }
  }

  /**
   * Called with false by try-again so onDestroy omits activity_end; true is the default.
   */
  public void setReportActivityEnd(boolean b) {
    reportActivityEnd = b;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Logger.debug("TalkShowPreviewActivity", "onDestroy()");
    this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // The end event is reported on every destroy; activity_end is reported only when the flag is
    // still true.
    TalkShowReport.reportPreview("end", "", new JSONObject());
    if (reportActivityEnd) {
      // 上报activity_end事件
      TalkShowReport.reportPreview("activity_end", "", new JSONObject());
    }
    if (videoPlayer != null) {
      videoPlayer.release();
    }
    if (handler != null) {
      // Passing null removes every pending callback and message on this handler.
      handler.removeCallbacksAndMessages(null);
      handler = null;
    }
    if (networkReceiver != null) {
      // Unregistering here pairs with the registration in onCreate.
      networkReceiver.unregister();
      networkReceiver = null;
    }
  }

  @Override
  public void onBackPressed() {
    Logger.debug("TalkShowPreviewActivity", "onBackPressed");
    handleExit();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Hide system bars.
    if (hasFocus) {
      AppUtils.hideSystemUI(this);
    }
  }

  /**
   * Holds the activity weakly so the receiver's dialog does not keep a destroyed activity alive.
   * onPause runs before inDialogShow is set, since onPause does nothing while that flag is true.
   */
  static class ShowListener implements android.content.DialogInterface.OnShowListener {
    private WeakReference<TalkShowPreviewActivity> activityRef;

    public ShowListener(TalkShowPreviewActivity activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onShow(DialogInterface dialog) {
      if (activityRef != null) {
        final TalkShowPreviewActivity activity = activityRef.get();
        if (activity != null) {
          activity.onPause();
          activity.inDialogShow = true;
        }
      }
    }
  }

  /**
   * inDialogShow is cleared before onResume, because onResume does nothing while the flag is set;
   * a collected activity is skipped.
   */
  static class DismissListener implements android.content.DialogInterface.OnDismissListener {
    private WeakReference<TalkShowPreviewActivity> activityRef;

    public DismissListener(TalkShowPreviewActivity activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
      if (activityRef != null) {
        final TalkShowPreviewActivity activity = activityRef.get();
        if (activity != null) {
          activity.inDialogShow = false;
          activity.onResume();
        }
      }
    }
  }
}
