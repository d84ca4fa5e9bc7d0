/*
 * Runs the talk-show screen. onCreate wires the close button and a network receiver, then checks
 * four runtime permissions; startTalkShow runs only when all of them are held, either at once or
 * later through onPermissionsGranted. startTalkShow reads the intent's JSON, finds the views, sets
 * up the camera stream and passes them to a TalkShowController, which drives the call. The
 * controller reaches the screen through the TalkShowView methods. Dialogs pause and resume
 * playback by calling onPause and onResume directly, and three flags make those methods return
 * early while a dialog is up. onDestroy sends report events and frees the stream, controller,
 * handler and receiver.
 */
package com.tencent.abcmouse.talkshow.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.abcmouse.R;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.network.AbcNetwork;
import com.tencent.abcmouse.permission.PermissionHelper;
import com.tencent.abcmouse.talkshow.controller.TalkShowController;
import com.tencent.abcmouse.talkshow.controller.TalkshowVideoController;
import com.tencent.abcmouse.talkshow.network.NetworkConnectChangedReceiver;
import com.tencent.abcmouse.talkshow.report.TalkShowReport;
import com.tencent.abcmouse.util.AppUtils;
import com.tencent.abcmouse.util.ToastUtils;
import com.tencent.abcmouse.widget.ContinueStudyDialog;
import com.tencent.abcmouse.widget.ErrorDialog;
import com.tencent.abcmouse.wslive.core.filter.FilterChain;
import com.tencent.abcmouse.wslive.core.filter.VideoFilter;
import com.tencent.abcmouse.wslive.ws.LiveStreamManager;
import com.tencent.abcmouse.wslive.ws.StreamLiveCameraView;
import com.tencent.abcmouse.wslive.ws.filter.gl.BaseGlFilter;
import com.tencent.abcmouse.wslive.ws.filter.gl.adapter.GlFilterAdapter;
import com.tencent.edu.arm.player.proxy.LocalFilePlayCache;
import com.tencent.edu.arm.player.view.ARMVideoView;
import com.tencent.mobileqq.webviewplugin.util.NetworkUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkShowMainActivity extends AppCompatActivity
        implements PermissionHelper.PermissionResultListener, TalkShowView {
    private static final String TAG = "TalkShowMainActivity";
    public static final String TALKSHOW_EXTRA_DATA = "TalkShowExtraData";
    public static final String TALKSHOW_EXTRA_TRYAGAIN_FIELD = "TalkShowTryAgain";

    /**
     * Set by the network dialog's show and dismiss listeners. exitDialogShowing belongs to the
     * exit dialog and errorDialogShowing to the play-error dialog. onPause returns early while any
     * of the three is true, but onResume checks only the first two.
     */
    private boolean dialogShowing = false;
    private boolean exitDialogShowing = false;
    private boolean errorDialogShowing = false;
    private ARMVideoView videoView;
    private TextView debugText;
    private ImageView previewImage;
    private ImageView closeButton;
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private TalkShowController talkShowController;
    private JSONObject activityData = new JSONObject();
    /**
     * Time of the last accepted close-button click, used to ignore clicks that come less than 500
     * ms apart.
     */
    private long lastClickTime = 0;
    /**
     * The controller can clear this through setReportActivityEnd, which stops onDestroy from
     * sending the activity_end event.
     */
    private boolean reportActivityEnd = true;
    /**
     * Size of the latest permission request result. onPermissionsGranted compares the granted list
     * against it to decide whether the whole set was granted.
     */
    private int permissionCount = 0;

    private TalkshowVideoController previewController;

    private NetworkConnectChangedReceiver networkReceiver;

    private TextView recordTipText;

    @Override
    public void setReportActivityEnd(boolean end) {
        reportActivityEnd = end;
    }

    private CallingViewController callingView;

    private View guiderView;

    private TalkShowStickerHandler stickerLayer;
    private StreamLiveCameraView streamView;
    private LiveStreamManager liveManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.talk_show_activity_main);
        Logger.info(TAG, "onCreate");
        closeButton = (ImageView) findViewById(R.id.btn_close);
        closeButton.setOnClickListener(view -> {
            long currentMs = System.currentTimeMillis();

            // Example: with clicks at 1000 ms and 1300 ms, the second is only 300 ms later and is
            // ignored. lastClickTime stays at 1000, so a click at 1600 ms (600 ms later) opens the
            // dialog.
            if (currentMs - lastClickTime > 500) {
                lastClickTime = currentMs;
                showExitDialog();
            } else {
                Logger.warn(TAG, "quick click return .");
            }
        });
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.RECORD_AUDIO);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.CAMERA);
        // When every permission is already held, the show starts now. Otherwise a request is made
        // and the start waits for onPermissionsGranted.
        if (checkAndRequestPermissions(permissions)) {
            startTalkShow();
        }

        // 监听网络变化
        networkReceiver = new NetworkConnectChangedReceiver();
        // The show and dismiss listeners hold the activity only weakly and pause or resume it
        // around the network dialog. The retry button closes that dialog only once the network is
        // available and shows a toast otherwise. The last button finishes the activity.
        networkReceiver.register(this, new WeakShowListener(this), new WeakDismissListener(this),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ((networkReceiver != null) && (NetworkUtils.isNetworkAvailable(v.getContext()))) {
                            networkReceiver.dismissErrorDialog();
                        } else {
                            ToastUtils.showToast("网络不可用，请检查网络");
                        }
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
    }

    private boolean checkAndRequestPermissions(List<String> perms) {
        boolean hasPerm;
        String[] list = perms.toArray(new String[perms.size()]);
        hasPerm = PermissionHelper.hasPermissions(this, list);
        if (!hasPerm) {
            // Returns false so onCreate does not start the show while the system request is still
            // pending.
            PermissionHelper.requestPermissions(this, PermissionHelper.REQUEST_ALL_CODE, list);
            return false;
        }
        return true;
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Recorded before passing the result on, because the helper's granted or denied callback,
        // which may use this count, comes from the next call.
        permissionCount = permissions.length;
        Logger.info(TAG, "onRequestPermissionsResult()" + permissionCount);
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Logger.info(TAG, "onPermissionsDenied() requestCode=" + requestCode + " perms=" + perms.toString());

        // Only the full request made from onCreate or the rationale dialog leads to the denial
        // dialog. Other request codes are just logged.
        if (requestCode == PermissionHelper.REQUEST_ALL_CODE) {
            // 提示用户开启相关权限
            showPermissionDeniedDialog(perms);
        }
    }

    private void showPermissionDeniedDialog(final List<String> perms) {
        DialogInterface.OnClickListener deniedListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };
        DialogInterface.OnClickListener permissionRequestListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens this app's page in system settings, then finishes, so this instance does
                // not stay around to receive that request's result.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", getPackageName(), null));
                startActivityForResult(intent, PermissionHelper.REQUEST_ALL_CODE);
                finish();
            }
        };
        // The settings and exit listeners and their button labels are passed to the helper. This
        // method shows its own rationale dialog, which can request the permissions again, only
        // when the helper returns false.
        if (!PermissionHelper.somePermissionPermanentlyDenied(this, perms, permissionRequestListener
                , "开启", deniedListener, "退出")) {
            // 向用户申请权限
            String[] array = perms.toArray(new String[perms.size()]);
            showPermissionRationale(perms, deniedListener, array);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Logger.debug(TAG, "onPermissionsGranted " + perms.toString() + " perms.size="
                + perms.size() + " mRequestPermissionLen=" + permissionCount);
        // Example: if four permissions were requested and four come back granted, 4 >= 4 and the
        // show starts. If only three come back granted, it does not start here and the denial path
        // takes over.
        if ((requestCode == PermissionHelper.REQUEST_ALL_CODE) && perms.size() >= permissionCount) {
            startTalkShow();
        }
    }

    private void showPermissionRationale(List<String> perms, DialogInterface.OnClickListener deniedListener
            , final String[] requestPermissions) {
        Logger.info(TAG, "requestPermissionDialog()");
        // One label per line. A permission that getPermissionLabel does not know adds an empty
        // line.
        StringBuffer buffer = new StringBuffer();
        for (String perm : perms) {
            buffer.append(getPermissionLabel(perm)).append("\n");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("需要开启" + buffer + "权限才能正常使用口语秀");
        builder.setPositiveButton("开启", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionHelper.requestPermissions(TalkShowMainActivity.this, PermissionHelper.REQUEST_ALL_CODE
                        , requestPermissions);
            }
        });
        builder.setNegativeButton("退出", deniedListener);
        AlertDialog dialog = builder.create();
        // Touching outside cannot dismiss the dialog, so the user has to choose between requesting
        // again and leaving.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Covers the four permissions requested in onCreate and returns an empty string for anything
     * else.
     */
    private String getPermissionLabel(String perm) {
        String label = "";
        if (Manifest.permission.RECORD_AUDIO.equals(perm)) {
            label = "录音";
        } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(perm)) {
            label = "写入存储";
        } else if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(perm)) {
            label = "读取存储";
        } else if (Manifest.permission.CAMERA.equals(perm)) {
            label = "相机";
        }
        return label;
    }

    /**
     * With no intent nothing is set up, so the controller stays null, and the lifecycle methods
     * and releaseResources check for that. If the extra cannot be parsed as JSON, activityData
     * keeps the empty object from its field initializer.
     */
    private void startTalkShow() {
        Intent intent = getIntent();
        if (intent != null) {
            String data = intent.getStringExtra(TALKSHOW_EXTRA_DATA);
            boolean tryAgain = intent.getBooleanExtra(TALKSHOW_EXTRA_TRYAGAIN_FIELD, false);
            Logger.info(TAG, "data=" + data);
            if (!TextUtils.isEmpty(data)) {
                try {
                    activityData = new JSONObject(data);
                } catch (JSONException e) {
                    Logger.info(TAG, "json exception = ", e);
                }
            }
            // The views and the camera stream must exist before the controllers are built, because
            // the video view, the preview image and the stream view are passed into them.
            initViews();
            initStreamView();

            previewController = new TalkshowVideoController(videoView, previewImage);
            talkShowController = new TalkShowController(activityData, tryAgain, this, previewController);
            // Shows the calling screen, then schedules the call for 3000 ms later. The call button
            // in initViews posts the same call with no delay, so the user can pick up early.
            talkShowController.showCalling();
            talkShowController.postCallDelayed(3000L);

            talkShowController.setCameraView(streamView);
        }
    }

    private void initViews() {
        videoView = (ARMVideoView) findViewById(R.id.video_view);
        videoView.setPlayProxy(new LocalFilePlayCache());
        previewImage = (ImageView) findViewById(R.id.preview_imgage);
        debugText = (TextView) findViewById(R.id.debugtextview);
        recordTipText = (TextView) findViewById(R.id.record_tip_text);
        Typeface mTypeFace = Typeface.createFromAsset(getAssets(), "fonts/ABCmouse-medium.ttf");
        recordTipText.setTypeface(mTypeFace);
        // Only wraps the stub here; CallingViewController inflates it on the first show.
        callingView = new CallingViewController((ViewStub) findViewById(R.id.calling_layout));
        callingView.setCallBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts the call with zero delay, so picking up skips the rest of the 3000 ms wait
                // scheduled in startTalkShow.
                talkShowController.postCallDelayed(0L);

                TalkShowReport.reportEvent("click", "pick", new JSONObject());
            }
        });
        stickerLayer = new TalkShowStickerHandler((ViewStub) findViewById(R.id.sticker_layout));
    }

    private void initStreamView() {
        streamView = findViewById(R.id.stream_previewView);

        liveManager = new LiveStreamManager();
        // These are static fields, so the 1280x720 size is set for the whole class, ahead of
        // streamView.init.
        LiveStreamManager.videoWidth = 1280;
        LiveStreamManager.videoHeight = 720;

        streamView.init(this, liveManager);

        //设置一些镜头滤镜，这将会对从摄像头实时拿到的图像进行特殊处理
        List<VideoFilter> filters = new LinkedList<>();
        // The chain holds one GL filter, wrapped by an adapter so it fits the VideoFilter list
        // given to the stream view.
        filters.add(new GlFilterAdapter(new BaseGlFilter()));
        streamView.setHardVideoFilter(new FilterChain(filters));
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();

        Logger.info(TAG, "onDestroy");

        //上报视频播放结束事件
        TalkShowReport.reportPreview("end", "", new JSONObject());

        if (reportActivityEnd) {
            TalkShowReport.reportPreview("activity_end", "", new JSONObject());
        }
        releaseResources();
    }

    @Override
    public void onBackPressed() {
        Logger.info(TAG, "onBackPressed");
        showExitDialog();
    }

    /**
     * Each resource is set to null after it is released, so a second call does nothing and later
     * null checks see that it is gone.
     */
    private void releaseResources() {
        if (streamView != null) {
            streamView.stop();
            streamView = null;
        }

        if (talkShowController != null) {
            talkShowController.release();
            talkShowController = null;
        }
        if (uiHandler != null) {
            // Drops runnables still queued on this handler, including the finish posted from
            // showRewardTicket. With uiHandler null, showRewardTicket no longer posts anything.
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
        if (networkReceiver != null) {
            networkReceiver.unregister();
            networkReceiver = null;
        }

    }

    @Override
    public void onPlayError(int code, int extraPara) {
        // The play-error dialog appears only while the network is available. Otherwise the error
        // is just logged.
        if (AbcNetwork.isAvailable()) {
            final ErrorDialog errorDialog = new ErrorDialog(this);
            errorDialog.showDialog(new DialogInterface.OnShowListener() {
                                       @Override
                                       public void onShow(DialogInterface dialog) {
                                           errorDialogShowing = true;
                                       }
                                   }, new DialogInterface.OnDismissListener() {
                                       @Override
                                       public void onDismiss(DialogInterface dialog) {
                                           errorDialogShowing = false;
                                       }
                                   }, new View.OnClickListener() {
                                       @Override
                                       public void onClick(View view) {
                                           if (errorDialog != null) {
                                               errorDialog.closeDialog();
                                           }
                                           // Calls onResume directly to continue playback.
                                           // onResume does not check errorDialogShowing, so this
                                           // works whether or not the dismiss listener has already
                                           // cleared the flag.
                                           onResume();
                                       }
                                   }, new View.OnClickListener() {
                                       @Override
                                       public void onClick(View view) {
                                           if (errorDialog != null) {
                                               errorDialog.closeDialog();
                                           }
                                           finish();
                                       }
                                   },
                    getResources().getString(R.string.dialog_alert_play_error) + "(" + code + "," + extraPara + ")");
            // Pauses right after the dialog is shown. onPause skips its work only once
            // errorDialogShowing has been set by the dialog's show listener.
            onPause();
        } else {
            Logger.warn(TAG, "network is disable.");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.info(TAG, "onPause");

        // Once a dialog has paused playback and set its flag, later pauses, from the system or
        // from another dialog, skip the snapshot and the controller pause.
        if (dialogShowing || exitDialogShowing || errorDialogShowing) {
            return;
        }

        // The snapshot of the current frame is put over the video, so the paused screen keeps
        // showing the last frame.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            Bitmap bit = videoView.snapshot();
            if (bit != null && previewImage != null) {
                Logger.info(TAG, "onPause updatePreImage()");
                previewImage.setImageBitmap(bit);
                previewImage.setVisibility(View.VISIBLE);
            }
        }

        if (talkShowController != null) {
            talkShowController.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info(TAG, "onResume");
        // Resuming is blocked while the network or exit dialog is up, and the dismiss and continue
        // handlers clear their flag first.
        if (dialogShowing || exitDialogShowing) {
            return;
        }
        if (talkShowController != null) {
            talkShowController.onResume();
        }
    }

    /**
     * The exit dialog is shown, then onPause runs, and only then is exitDialogShowing set. If the
     * flag were set first, onPause would return early and playback would keep running behind the
     * dialog.
     */
    private void showExitDialog() {
        TalkShowReport.reportEvent("return", "", new JSONObject());

        final ContinueStudyDialog continueDialog = new ContinueStudyDialog(this);
        continueDialog.showDialog(this, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TalkShowReport.reportPopUp("click", "continue_study", "teach_learn");

                        // The flag is cleared before onResume, because onResume returns at once
                        // while it is true.
                        exitDialogShowing = false;
                        continueDialog.closeDialog();
                        onResume();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TalkShowReport.reportPopUp("click", "study_later", "teach_learn");

                        exitDialogShowing = false;
                        continueDialog.closeDialog();
                        // Leaving goes through the reward-ticket flow, which ends by finishing the
                        // activity.
                        showRewardTicket();
                    }
                }
        );
        onPause();
        exitDialogShowing = true;

        TalkShowReport.reportPopUp("view", "", "teach_learn");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Hides the system UI again each time the window regains focus, for example after a
            // dialog closes.
            AppUtils.hideSystemUI(this);
        }
    }

    public void showRewardTicket() {
        // The Cocos JavaScript calls run on the GL thread. Only finish is posted back to the main
        // handler.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String js = "window.JumpingNode.setEnabled(true)";
                    Cocos2dxJavascriptJavaBridge.evalString(js);

                    JSONObject extra = new JSONObject();
                    try {
                        // activity_id is added only when there is a server bean. ticketNum 0 and
                        // isSkipActivity true go with every call, along with the report session
                        // time.
                        if (talkShowController.getServerBean() != null) {
                            extra.put("activity_id", talkShowController.getServerBean().mActivityId);
                        }
                        extra.put("ticketNum", 0);
                        extra.put("isSkipActivity", true);
                        extra.put("activitySessionTime", TalkShowReport.sessionTime);
                    } catch (Exception e) {
                        Logger.info(TAG, "exception=", e);
                    }
                    // 调用 ticketutil.show，传入任务 id 和结算信息 extra
                    js = "window.NewDcReport.nativeType='talk_show';" +
                            "window.ticketutil.show('" +
                            ((talkShowController != null && talkShowController.getServerBean() != null) ? talkShowController.getServerBean().mGameResultId : 0L) + "'," + extra.toString() + ")";
                    // The script sets the native type, then calls ticketutil.show with the game
                    // result id as a quoted string and the JSON extra. The id falls back to 0 when
                    // there is no controller or no server bean.
                    Cocos2dxJavascriptJavaBridge.evalString(js);
                    // uiHandler is null after releaseResources, so a destroyed activity does not
                    // have finish called again.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }
                } catch (Exception e) {
                    Logger.info(TAG, "弹起奖励票失败！", e);
                }
            }
        });
    }

    /**
     * Holds the activity weakly, so the network receiver does not keep a destroyed activity alive.
     * onShow pauses before setting dialogShowing, because onPause returns early once that flag is
     * true.
     */
    static class WeakShowListener implements DialogInterface.OnShowListener {
        private WeakReference<TalkShowMainActivity> activityRef;

        public WeakShowListener(TalkShowMainActivity activity) {
            activityRef = new WeakReference<TalkShowMainActivity>(activity);
        }

        @Override
        public void onShow(DialogInterface dialog) {
            if (activityRef != null) {
                TalkShowMainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.onPause();
                    activity.dialogShowing = true;
                }
            }
        }
    }

    static class WeakDismissListener implements DialogInterface.OnDismissListener {
        private WeakReference<TalkShowMainActivity> activityRef;

        public WeakDismissListener(TalkShowMainActivity activity) {
            activityRef = new WeakReference<TalkShowMainActivity>(activity);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (activityRef != null) {
                TalkShowMainActivity activity = activityRef.get();
                if (activity != null) {
                    // The flag is cleared before onResume, because onResume returns early while it
                    // is true.
                    activity.dialogShowing = false;
                    activity.onResume();
                }
            }
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public CallingViewController getCallingView() {
        return callingView;
    }

    @Override
    public void setGuiderVisible(boolean show) {
        // The guider view is looked up in the sticker layer the first time it is shown and then
        // cached. Hiding it before any show does nothing.
        if (show) {
            if (guiderView == null) {
                guiderView = stickerLayer.getContentView().findViewById(R.id.guider);
            }
            if (guiderView != null) {
                guiderView.setVisibility(View.VISIBLE);
            }
        } else {
            if (guiderView != null) {
                guiderView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        Logger.info(TAG, "finish");
        // Applies the fade animation to every finish, including the exits from the permission,
        // network and reward-ticket paths.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    public TalkShowStickerHandler getStickerLayer() {
        return stickerLayer;
    }

    /**
     * Turning the camera off is for good: it comes when the show hands over to the preview.
     */
    @Override
    public void setCameraEnabled(boolean enabled) {
        // Passing true does nothing here. Only false acts, and only once the stream view exists.
        if (!enabled && streamView != null) {
            streamView.stop();
        }
    }

}
