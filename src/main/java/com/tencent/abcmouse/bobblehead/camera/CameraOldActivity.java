/*
 * Runs a camera screen that takes a face photo, cuts it to a head-shaped mask, sends it for face
 * detection and, once confirmed, saves and uploads the results. onResume checks the camera
 * permission and starts CameraView; a capture arrives in onPictureTaken and is processed on a
 * lazily created background HandlerThread, which rotates, scales and crops the picture to the face
 * shade view and then calls detectFace. Detection outcomes and UI requests come back as numbered
 * messages to CameraHandler, which updates views on the thread that built the activity. State
 * shared across these steps lives in resultBitmap, shadeBitmap and the mouth point fields, which
 * take_ok later reads to write three images. A device rotation tip and the audio cues chosen by
 * playAudio's numeric types run alongside the capture flow.
 */
package com.tencent.abcmouse.bobblehead.camera;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.tencent.abcmouse.R;
import com.tencent.abcmouse.audio.ArmAudioPlayerController;
import com.tencent.abcmouse.bobblehead.BobbleHeadCommon;
import com.tencent.abcmouse.bobblehead.BobbleHeadUploader;
import com.tencent.abcmouse.bobblehead.view.CustomImageView;
import com.tencent.abcmouse.permission.PermissionHelper;
import com.tencent.abcmouse.report.ActivityReportTimer;
import com.tencent.abcmouse.report.NewDcReport;
import com.tencent.abcmouse.util.AppUtils;
import com.tencent.abcmouse.util.DeviceUtils;
import com.tencent.abcmouse.util.OrientationManager;
import com.tencent.abcmouse.util.SharePreferencesUtils;
import com.tencent.abcmouse.util.ThirdPartyDeviceAdapter;
import com.tencent.abcmouse.util.Util;
import com.tencent.abcmouse.widget.CustomTextView;
import com.tencent.abcmouse.wns.ABCWnsTransferCallback;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraOldActivity extends BaseCameraActivity implements View.OnClickListener {

    /**
     * Besides logging, logTag is the second argument to the SharePreferencesUtils calls that read
     * and write the rotation-tip flag, so changing it changes where that flag is looked up.
     */
    private final String logTag = "CameraOldActivity";

    private RelativeLayout rootLayout;
    private CustomImageView faceShadeImage;
    private ImageView facePreview;
    private ImageView closeButton;
    private LinearLayout takeAgainRoot;
    private LinearLayout takeOkRoot;
    private ImageView takeOkButton;
    private ImageView takeAgainButton;
    private CustomTextView tipsText;
    private ImageView previewBackground;
    private CameraView cameraView;
    private CustomTextView tipsText2;
    private ImageView faceDetectTip;
    private ImageView switchCameraButton;
    private ImageView takePictureButton;
    private ImageView justUseThisButton;
    private CustomTextView takeOkText;

    /**
     * Built once by getReportParams and reused for every report event; reset to null only when
     * building it throws.
     */
    private JSONObject reportJson;
    private final String takePhotoEvent = "take_photo";

    /**
     * Bitmap that take_ok saves as the first image; onPictureTaken points it at the masked crop,
     * and a successful detection replaces it with the image decoded from the response.
     */
    private Bitmap resultBitmap;
    private AspectRatio aspectRatio;
    /**
     * Set after the first upright cue; from then on playAudio type 1 only stops other cues instead
     * of starting the smile cue again.
     */
    private boolean cueAudioPlayed;
    /**
     * Each audio cue has a path from the intent and a handle from
     * ArmAudioPlayerController.loadAndPlay; an empty handle makes playAudio load the path again, a
     * non-empty one lets it resume or stop the loaded clip.
     */
    private String smileAudioPath;
    private String smileAudioHandle;
    private String verticalCameraAudioHandle;
    private String verticalCameraAudioPath;
    private String searchingAudioHandle;
    private String searchingAudioPath;
    private String foundAudioPath;
    private String notFoundAudioHandle;
    private String foundAudioHandle;
    private String notFoundAudioPath;
    private String rephotographAudioPath;
    private String rephotographAudioHandle;
    private String alignMouthAudioPath;
    private String alignMouthAudioHandle;
    /**
     * Both come from intent extras in onCreate and are passed to every loadAndPlay call; volume
     * defaults to 0.8 when the extra is absent.
     */
    private boolean loopAudio;
    private float audioVolume;
    /**
     * True while the captured result is shown; playAudio skips the orientation cues (types 1 and
     * 2) while it is set.
     */
    private boolean resultShown;
    /**
     * Guards the delayed permission request in onResume so it is queued once; the permission
     * dialog's positive button also sets it.
     */
    private boolean permissionRequested;
    private Handler backgroundHandler;
    private AlertDialog permissionDialog;
    /**
     * True only when the permission is granted and cameraView.start() did not throw;
     * onRequestPermissionsResult reads it to decide whether to offer the settings dialog.
     */
    private boolean realGranted;
    private AlertDialog settingDialog;
    /**
     * Loaded from shared preferences in onCreate and set by the skip button; while false, the
     * rotation tip, its animator and the orientation manager are active.
     */
    private boolean rotationTipDismissed;
    private RelativeLayout rotationAnimLayout;
    private LinearLayout rotationWrapLayout;
    private ImageView deviceImage;
    private ObjectAnimator rotationAnimator;
    private OrientationManager orientationManager;
    /**
     * True for orientations 0 and 180 and after the tip is skipped; selects cue type 1 (upright)
     * or 2 (sideways) for message 11.
     */
    private boolean uprightOrientation = true;
    private ImageView skipButton;

    private OrientationManager.OnOrientationChangeListener orientationListener;
    /**
     * Masked crop produced by onPictureTaken, saved by take_ok as the third image; recycled before
     * each new capture and in onDestroy.
     */
    private Bitmap shadeBitmap;

    private ActivityReportTimer reportTimer = new ActivityReportTimer();

    /**
     * Leftmost and rightmost mouth points from detection; an x of -1 marks them unset, which
     * onPictureTaken sets before each detection so getMouthRect falls back to the shade's default
     * rect.
     */
    private PointF mouthTopLeft = new PointF();
    private PointF mouthBottomRight = new PointF();
    /**
     * Vertical span of the detected mouth points; getMouthRect forces it to 30 when it is zero or
     * negative, and applyToothOverlay uses half of it as the tooth strip height.
     */
    private int mouthHeight;

    /**
     * Created in a field initializer, so it runs on the activity's creating thread; background
     * code posts here to touch views. The weak reference lets queued or delayed messages outlive
     * the activity without holding it.
     */
    private Handler cameraHandler = new CameraHandler(new WeakReference<>(this));
    static class CameraHandler extends Handler {

        private WeakReference<CameraOldActivity> activityRef;

        CameraHandler(WeakReference<CameraOldActivity> activity) {
            activityRef = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // If the activity has been collected the message is dropped without effect.
            CameraOldActivity cameraActivity = activityRef.get();
            if (cameraActivity != null) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Posted 500 ms after resume and after returning to capture; the orientation
                    // listener removes it and plays the cue at once instead.
                    case 11:
                        // 方向提示音
                        cameraActivity.playAudio(cameraActivity.uprightOrientation ? 1 : 2);
                        break;
                    // Sent from the background thread when the shade view's bounds cannot be used
                    // for cropping; layout and view state changes have to run here on the view
                    // thread.
                    case 22:
                        // 面罩位置无效，重新布局后回到拍照状态
                        cameraActivity.layoutFaceShade();
                        cameraActivity.setPreviewMode(false);
                        break;
                    // msg.obj carries the parsed response JSON from detectFace's callback.
                    case 33:
                        // 人脸识别成功
                        cameraActivity.handleDetectResult(msg);
                        break;
                    // Sent for an empty Base64 encoding, an unparseable response, or a failed
                    // response without a biz_code in the accepted range.
                    case 44:
                        // 人脸识别失败
                        cameraActivity.resetCaptureState(true, true);
                        break;
                    // Sent for failures whose biz_code is 10013 to 10020 inclusive; the user can
                    // still keep the photo through the just-use-this button.
                    case 55:
                        // biz_code 在 10013 到 10020 之间
                        cameraActivity.showJustUseThisState();
                        break;
                    // Sent by detectFace just before the request starts, so the searching cue
                    // begins while the request is in flight.
                    case 66:
                        // 开始人脸识别
                        cameraActivity.playAudio(4);
                        break;
                }
            }
        }
    }

    /**
     * Receives CameraView events; only onPictureTaken does heavy work, and it hands that work to
     * the background handler.
     */
    private CameraView.CameraCallback cameraListener = new CameraView.CameraCallback() {

        @Override
        public void onCameraOpened(CameraView cameraView) {
            com.tencent.abcmouse.log.Logger.debug(logTag, "onCameraOpened");
            // Re-enables the capture controls that take_picture and switch_camera disabled, once
            // the (new) camera is open.
            setControlsEnabled(true);
        }

        @Override
        public void onCameraClosed(CameraView cameraView) {
            com.tencent.abcmouse.log.Logger.debug(logTag, "onCameraClosed");
        }

        @Override
        public void onPictureTaken(CameraView view, final byte[] data) {
            com.tencent.abcmouse.log.Logger.debug(logTag, "onPictureTaken "
                    + (data != null ? data.length : 0));
            // Decoding, rotating, scaling and masking run on the single background thread, so
            // captures are processed one after another and never block the view thread.
            getBackgroundHandler().post(new Runnable() {
                @Override
                public void run() {
                    // An empty capture returns to capture mode; setPreviewMode is posted to
                    // cameraHandler because it changes views.
                    if (data == null || data.length == 0) {
                        com.tencent.abcmouse.log.Logger.warn(logTag, "onPictureTaken data is null or length is 0");
                        Toast.makeText(CameraOldActivity.this, "拍照失败，请重新拍照", Toast.LENGTH_SHORT).show();
                        cameraHandler.post(() -> setPreviewMode(false));
                        return;
                    }

                    Bitmap rawBitmap = BitmapFactory.decodeByteArray(data, 0,
                            data.length);
                    if (rawBitmap == null) {
                        com.tencent.abcmouse.log.Logger.warn(logTag, "onPictureTaken rawBitmap is null");
                        Toast.makeText(CameraOldActivity.this, "拍照失败，请重新拍照", Toast.LENGTH_SHORT).show();
                        cameraHandler.post(() -> setPreviewMode(false));
                        return;
                    }

                    Bitmap rotatedBitmap = null;
                    Matrix matrix = new Matrix();
                    // For facing value 1 the image is rotated 270 degrees then mirrored; for
                    // example a 1920x1080 JPEG comes out 1080x1920, since createBitmap sizes the
                    // output from the transformed bounds.
                    if (cameraView.getFacing() == 1) {
                        matrix.postRotate(270);
                        matrix.postScale(-1, 1);

                        rotatedBitmap = Bitmap.createBitmap(rawBitmap, 0, 0,
                                rawBitmap.getWidth(), rawBitmap.getHeight(),
                                matrix, true);
                    } else {
                        // With the adapter flag set, this postScale and the one below cancel,
                        // leaving the image neither rotated nor mirrored; without it the image is
                        // rotated 90 degrees and mirrored once.
                        if (ThirdPartyDeviceAdapter.isHandleRearCameraOnBobbleHead()) {
                            matrix.postScale(-1, 1);
                        } else {
                            matrix.postRotate(90);
                        }
                        matrix.postScale(-1, 1);

                        rotatedBitmap = Bitmap.createBitmap(rawBitmap, 0, 0,
                                rawBitmap.getWidth(), rawBitmap.getHeight(),
                                matrix, true);
                    }

                    // Stretched to exactly the preview view size, so the shade view's position
                    // inside that view can be used as pixel coordinates for the crop below.
                    Size2 viewSize = cameraView.getPreviewViewSize();
                    final Bitmap previewBitmap = Bitmap.createScaledBitmap(
                            rotatedBitmap, viewSize.getWidth(), viewSize.getHeight(), true);

                    //裁剪照片，以面罩的位置为准
                    final Rect bound = new Rect(faceShadeImage.getLeft(), faceShadeImage.getTop(),
                            faceShadeImage.getLeft() + faceShadeImage.getWidth(), faceShadeImage.getTop() + faceShadeImage.getHeight());
                    // An empty or negative-origin bound means the shade has not been laid out
                    // usefully; message 22 re-runs layoutFaceShade and returns to capture instead
                    // of cropping.
                    if (bound.width() <= 0 || bound.height() <= 0
                            || bound.left < 0 || bound.top < 0) {
                        com.tencent.abcmouse.log.Logger.warn(logTag, "onPictureTaken getbound failed, need relayout");
                        Toast.makeText(CameraOldActivity.this, "拍照失败，请重新拍照", Toast.LENGTH_SHORT).show();
                        // Removing first keeps at most one pending relayout request.
                        cameraHandler.removeMessages(22);
                        cameraHandler.sendEmptyMessage(22);
                        return;
                    }

                    // Unmasked crop under the shade; it is kept alive because the posted runnable
                    // below shows it as the shade's background.
                    Bitmap cutPositionBitmap = Bitmap
                            .createBitmap(previewBitmap, bound.left, bound.top,
                                    bound.width(), bound.height());

                    // The previous mask result is released before a new one is created; the canvas
                    // below draws the crop into it.
                    if (shadeBitmap != null) {
                        shadeBitmap.recycle();
                        shadeBitmap = null;
                    }
                    shadeBitmap = Bitmap.createBitmap(bound.width(), bound.height(), Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(shadeBitmap);
                    canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // Draws the crop into an offscreen layer and then the shade drawable with
                    // DST_IN, which keeps each crop pixel scaled by the drawable's alpha at that
                    // point, so only the head-shaped area survives when the layer is restored.
                    int layerId = canvas.saveLayer(0, 0, bound.width(),
                            bound.height(), paint, Canvas.ALL_SAVE_FLAG);
                    canvas.drawBitmap(cutPositionBitmap, 0, 0, paint);
                    Bitmap blackBitmap = BitmapFactory
                            .decodeResource(
                                    getResources(),
                                    R.drawable.bobblehead_shade_black);
                    paint.setXfermode(new PorterDuffXfermode(
                            PorterDuff.Mode.DST_IN));
                    canvas.drawBitmap(blackBitmap, null, new Rect(0, 0,
                            bound.width(), bound.height()), paint);
                    paint.setXfermode(null);
                    canvas.restoreToCount(layerId);
                    // Only intermediates are recycled here; cutPositionBitmap and shadeBitmap are
                    // still in use afterwards.
                    rawBitmap.recycle();
                    rotatedBitmap.recycle();
                    previewBitmap.recycle();

                    // Marks the mouth as unknown so a failed or missing detection makes
                    // getMouthRect use the shade's default rect.
                    mouthTopLeft.set(-1, -1);
                    mouthBottomRight.set(-1, -1);

                    if (resultBitmap != null) {
                        resultBitmap.recycle();
                    }

                    // resultBitmap and shadeBitmap now refer to the same bitmap until detection
                    // supplies a separate one.
                    resultBitmap = shadeBitmap;
                    // Runs on this background thread; the network answer later arrives at
                    // cameraHandler as message 33, 44 or 55.
                    detectFace(shadeBitmap);
                    // Switches to the captured-result state on the view thread and shows the
                    // unmasked crop behind the shade image.
                    cameraHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setPreviewMode(true);
                            faceShadeImage.setBackground(new BitmapDrawable(getResources(), cutPositionBitmap));
                        }
                    });
                }
            });
        }

        @Override
        public void onCameraDisconnected() {
            // Only a toast and a log entry; the activity stays open and controls keep their
            // current state.
            Toast.makeText(CameraOldActivity.this, R.string.camera_open_failed, Toast.LENGTH_SHORT).show();
            com.tencent.abcmouse.log.Logger.warn(logTag, "onCameraDisconnected");
        }

        @Override
        public void onCameraError() {
            Toast.makeText(CameraOldActivity.this, R.string.camera_open_failed, Toast.LENGTH_SHORT).show();
            com.tencent.abcmouse.log.Logger.warn(logTag, "onCameraError");
        }

    };

    /**
     * Shows the retake/OK rows through resetCaptureState, then disables OK until the just-use-this
     * button is pressed, whose handler re-enables it.
     */
    private void showJustUseThisState() {
        resetCaptureState(false, true);
        justUseThisButton.setVisibility(View.VISIBLE);
        justUseThisButton.setEnabled(true);
        takeOkButton.setEnabled(false);
        takeOkText.setEnabled(false);
    }

    /**
     * Handles message 33 on the view thread. A decodable dst_img_base64 replaces resultBitmap and
     * the mouth points are scanned; an undecodable image or a JSON error resets the capture state,
     * and every path stops the shade animation and shows the retake and OK rows.
     */
    private void handleDetectResult(Message msg) {
        JSONObject detectResult = (JSONObject) msg.obj;
        try {
            // getString and getJSONArray throw JSONException for a missing key, which lands in the
            // catch below.
            Bitmap bitmap = Util.base64ToBitmap(detectResult.getString("dst_img_base64"));
            if (bitmap != null) {
                resultBitmap = bitmap;

                //嘴巴的矩形
                JSONArray mouth = detectResult.getJSONArray("mouth");
                // Tracks the leftmost point, the rightmost point and the y range. For points
                // (10,50), (30,40), (50,55): mouthTopLeft ends at (10,50), mouthBottomRight at
                // (50,55), minY 40, maxY 55.
                if (mouth != null && mouth.length() > 0) {
                    int maxY = -1, minY = -1;
                    for (int i = 0; i < mouth.length(); i ++) {
                        JSONObject jsonObject = mouth.getJSONObject(i);
                        int x = jsonObject.getInt("x");
                        int y = jsonObject.getInt("y");

                        if (minY == -1) {
                            minY = y;
                        }

                        if (maxY == -1) {
                            maxY = y;
                        }

                        if (mouthTopLeft.x == -1) {
                            mouthTopLeft.set(x, y);
                        }

                        if (mouthBottomRight.x == -1) {
                            mouthBottomRight.set(x, y);
                        }

                        if (mouthTopLeft.x > x) {
                            mouthTopLeft.set(x, y);
                        }

                        if (mouthBottomRight.x < x) {
                            mouthBottomRight.set(x, y);
                        }

                        if (minY > y) {
                            minY = y;
                        }

                        if (maxY < y) {
                            maxY = y;
                        }
                    }
                    // With the example points this is 55 - 40 = 15; getMouthRect later raises
                    // values of zero or below to 30.
                    mouthHeight = maxY - minY;
                }
            } else {
                resetCaptureState(true, true);
            }
        } catch (JSONException e) {
            com.tencent.abcmouse.log.Logger.info(logTag," detect face error", e);
            resetCaptureState(true, true);
        }

        // Runs after both success and failure, so the user can always retake or confirm once an
        // answer arrives.
        faceShadeImage.setAnimating(false);
        takeAgainRoot.setVisibility(View.VISIBLE);
        takeOkRoot.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The requested orientation is set before super.onCreate and before the matching layout is
        // inflated, so the first layout uses the final orientation.
        if (ThirdPartyDeviceAdapter.IsLandscapeCameraOnBobbleHead()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);

        if (ThirdPartyDeviceAdapter.IsLandscapeCameraOnBobbleHead()) {
            setContentView(R.layout.bobblehead_activity_camera_land);
        } else {
            setContentView(R.layout.bobblehead_activity_camera);
        }

        reportTimer.startReport(true, "bobble_head",
                BobbleHeadCommon.scene + "", BobbleHeadCommon.cid + "");

        Intent intent = getIntent();
        // Audio settings and cue paths all come from the launching intent; a missing path leaves
        // that cue silent because playAudio checks for empty paths.
        loopAudio = intent.getBooleanExtra("loop", false);
        audioVolume = intent.getFloatExtra("volume", 0.8f);
        smileAudioPath = intent.getStringExtra("takeSmilyPictureAudioUrl");
        verticalCameraAudioPath = intent.getStringExtra("audioVerticalCameraUrl");
        searchingAudioPath = intent.getStringExtra("searchingAvatarAudioUrl");
        foundAudioPath = intent.getStringExtra("foundAvatarAudioUrl");
        notFoundAudioPath = intent.getStringExtra("notfindAvatarAudioUrl");
        rephotographAudioPath = intent.getStringExtra("rephotographAudioUrl");
        alignMouthAudioPath = intent.getStringExtra("audioLineAlignMouthUrl");

        rootLayout = (RelativeLayout) findViewById(R.id.root_camera_layout);
        cameraView = (CameraView) findViewById(R.id.camera_view);
        // Registered before any start() call so onCameraOpened and onPictureTaken reach this
        // activity.
        cameraView.addCallback(cameraListener);
        faceShadeImage = (CustomImageView) findViewById(R.id.face_shade_image);
        facePreview = (ImageView) findViewById(R.id.face_preview);
        closeButton = (ImageView) findViewById(R.id.btn_close);
        previewBackground = (ImageView) findViewById(R.id.preview_bg);
        takeAgainRoot = (LinearLayout) findViewById(R.id.take_again_root);
        takeOkRoot = (LinearLayout) findViewById(R.id.take_ok_root);
        takeOkButton = (ImageView) findViewById(R.id.take_ok);
        takeAgainButton = (ImageView) findViewById(R.id.take_again);
        tipsText = (CustomTextView) findViewById(R.id.txt_tips);
        tipsText2 = (CustomTextView) findViewById(R.id.txt_tips2);
        faceDetectTip = (ImageView) findViewById(R.id.face_detect_tip);

        takePictureButton = (ImageView) findViewById(R.id.take_picture);
        switchCameraButton = (ImageView) findViewById(R.id.switch_camera);
        // Devices flagged by the adapter never see the switch button, so the switch_camera click
        // path cannot run for them.
        if (ThirdPartyDeviceAdapter.IsDisableSwitchCameraOnBobbleHead()) {
            switchCameraButton.setVisibility(View.GONE);
        }

        justUseThisButton = (ImageView) findViewById(R.id.just_use_this);
        takeOkText = (CustomTextView) findViewById(R.id.take_ok_txt);

        // Only these four buttons get the press-scale animation.
        addPressScaleEffect(takeOkButton);
        addPressScaleEffect(takeAgainButton);
        addPressScaleEffect(switchCameraButton);
        addPressScaleEffect(takePictureButton);

        // Null forces onResume to compute the ratio on its first run and reuse it afterwards.
        aspectRatio = null;

        //visit
        NewDcReport.reportEventDataForNative(true, NewDcReport.mLevel, NewDcReport.mModuleType,
                takePhotoEvent, NewDcReport.mGroupType, "bobble_head", "", "view", "", "", getReportParams());
        // Whenever the system bars become visible again they are hidden at once;
        // onWindowFocusChanged does the same on regaining focus.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange
                            (int visibility) {
                        if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                            AppUtils.hideSystemUI(CameraOldActivity.this);
                        }
                    }
                });
        //初始化旋转
        rotationAnimLayout = (RelativeLayout) findViewById(R.id.device_rotation_anim_layout);
        rotationWrapLayout = (LinearLayout) findViewById(R.id.device_rotation_wrap_layout);
        deviceImage = (ImageView) findViewById(R.id.img_device);
        skipButton = (ImageView) findViewById(R.id.skip_btn);

        // 25 dp converted to pixels; used as the skip button's margin from the screen edge in
        // sideways orientations.
        int paddingPx = (int) DeviceUtils.dipToPx(this, 25);
        orientationManager = new OrientationManager(this);
        // Shows or hides the rotation tip as the device turns and picks the matching orientation
        // cue; it is registered only while the tip has not been dismissed.
        orientationListener = new OrientationManager.OnOrientationChangeListener() {
            @Override
            public void onOrientationChanged(OrientationManager orientationManager1, int orientation) {
                // Counter-rotates the tip so it stays readable; orientation 90 gives a rotation of
                // 270.
                rotationWrapLayout.setRotation(360 - orientation);
                if (rotationAnimator != null) {
                    rotationAnimator.cancel();
                }
                rotationAnimLayout.setClickable(false);
                // Only 0, 90, 180 and 270 change the tip; any other value falls through and still
                // re-plays the cue below.
                switch (orientation) {
                    case 0:
                    case 180:
                        rotationAnimLayout.animate().alpha(0.f).setDuration(300);
                        uprightOrientation = true;
                        break;
                    case 90:
                    case 270:
                        // For 270 the skip button moves to the bottom-left corner with a 25 dp
                        // bottom margin; for 90 it moves to the top-right corner with a 25 dp top
                        // margin, and the rules from the other corner are removed so they do not
                        // conflict.
                        skipButton.setRotation(360 - orientation);

                        //更改底部或者顶部的margin
                        RelativeLayout.LayoutParams skipLayoutParams = (RelativeLayout.LayoutParams)skipButton.getLayoutParams();
                        if (orientation == 270) {
                            skipLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            skipLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            skipLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                            skipLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            skipLayoutParams.bottomMargin = paddingPx;
                            skipLayoutParams.topMargin = 0;
                        } else {
                            skipLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            skipLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            skipLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            skipLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            skipLayoutParams.topMargin = paddingPx;
                            skipLayoutParams.bottomMargin = 0;
                        }

                        skipButton.setLayoutParams(skipLayoutParams);
                        uprightOrientation = false;
                        rotationAnimLayout.setClickable(true);
                        rotationAnimLayout.animate().alpha(1.f).setDuration(300);

                        // Repeats forever, 1.5 s per cycle: the device image turns from 90 (or -90
                        // for orientation 270) back to 0 degrees while fading from 0.8 to full
                        // alpha.
                        PropertyValuesHolder alphaHolder = PropertyValuesHolder
                                .ofFloat(View.ALPHA, 0.8f, 1.0f);
                        PropertyValuesHolder rotationHolder = PropertyValuesHolder
                                .ofFloat(View.ROTATION, orientation == 90 ? 90.f : -90.f, 0.f);
                        rotationAnimator = ObjectAnimator
                                .ofPropertyValuesHolder(deviceImage,
                                        alphaHolder, rotationHolder);
                        rotationAnimator.setInterpolator
                                (new AccelerateDecelerateInterpolator());
                        rotationAnimator.setRepeatMode(ValueAnimator.RESTART);
                        rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                        rotationAnimator.setDuration(1500);
                        rotationAnimator.start();
                        break;
                    default:
                        break;
                }

                // Cancels the delayed resume cue so the orientation cue is not played twice.
                cameraHandler.removeMessages(11);
                playAudio(uprightOrientation ? 1 : 2);
            }
        };

        // Once the user has skipped the tip it stays off in later sessions, because the flag is
        // persisted under this key.
        rotationTipDismissed = SharePreferencesUtils.
                getBooleanSharePreference(CameraOldActivity.this, logTag, "KEY_NO_MORE_SHOW_ROTATION_ANIM");
        if (!rotationTipDismissed && !ThirdPartyDeviceAdapter.isDisableRotationTipOnBobbleHead()) {
            orientationManager.addOnOrientationChangeListener(orientationListener);
        } else {
            rotationAnimLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Computed once per activity instance from the screen size; later resumes reuse it.
        if (aspectRatio == null) {
            aspectRatio = computeAspectRatio();
        }

        // The orientation manager and animator are resumed only while the tip is still active,
        // mirroring onPause.
        if (!rotationTipDismissed) {
            if (!ThirdPartyDeviceAdapter.isDisableOrientationOperateOnBobbleHead()) {
                orientationManager.resume();
            }

            if (rotationAnimator != null) {
                rotationAnimator.resume();
            }
        }

        // Set before checkCameraPermission, which also starts the camera, so the camera starts
        // with the requested ratio.
        cameraView.setAspectRatio(aspectRatio);

        // checkCameraPermission returns true only when permission is granted and the camera
        // started without an exception.
        if (checkCameraPermission()) {
            CameraActionStats.reportCameraPermission(true);

            // A permission or settings dialog left over from an earlier denial is closed once the
            // camera runs.
            if (permissionDialog != null && permissionDialog.isShowing()) {
                permissionDialog.dismiss();
                permissionDialog = null;
            }

            if (settingDialog != null && settingDialog.isShowing()) {
                settingDialog.dismiss();
                settingDialog = null;
            }

            // Reads back the ratio CameraView actually uses, which may differ from the one
            // requested.
            aspectRatio = cameraView.getAspectRatio();
            rootLayout.setVisibility(View.VISIBLE);
            // One-shot listener: the shade and buttons are placed after the camera view has a
            // measured size, then the listener removes itself.
            cameraView.getViewTreeObserver().addOnGlobalLayoutListener
                    (new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            com.tencent.abcmouse.log.Logger.info(logTag, " camera "
                                    + cameraView.getWidth() + " " + cameraView.getHeight()
                                    + " " + cameraView.getPreviewViewSize().toString());
                            layoutFaceShade();
                            cameraView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });

            //500毫秒后播放方向提示音
            cameraHandler.sendEmptyMessageDelayed(11, 500);
        } else {
            // When the system says a rationale should be shown, the custom dialog explains before
            // requesting; otherwise the screen stays hidden and a request is queued.
            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(CameraOldActivity.this, Manifest.permission.CAMERA)) {
                rootLayout.setVisibility(View.GONE);
                // Show permission explanation dialog in the client app.
                showPermissionDialog();
            } else {
                CameraActionStats.reportCameraPermission(false);
                // Handle the normal flow of using Android system permission request.
                rootLayout.setVisibility(View.GONE);
                Toast.makeText(CameraOldActivity.this, R.string.camera_permission_not_granted,
                        Toast.LENGTH_SHORT).show();
                closeButton.setVisibility(View.VISIBLE);
                // The request is posted 1 s later and only once per activity instance, so repeated
                // resumes without permission do not stack requests.
                if (!permissionRequested) {
                    //延迟一下再请求权限
                    cameraHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PermissionHelper.requestPermissions(CameraOldActivity.this, 1,
                                    new String[] {Manifest.permission.CAMERA});
                            permissionRequested = true;
                        }
                    }, 1000);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        com.tencent.abcmouse.log.Logger.debug(logTag, "onPause");

        // Stopping errors are logged and swallowed so the rest of pause still runs.
        if (cameraView != null) {
            try {
                cameraView.stop();
            } catch (Exception e) {
                com.tencent.abcmouse.log.Logger.warn(logTag, " camera stop failed " + e.toString());
            }
        }

        if (!rotationTipDismissed) {
            if (!ThirdPartyDeviceAdapter.isDisableOrientationOperateOnBobbleHead()) {
                orientationManager.pause();
            }

            if (rotationAnimator != null) {
                rotationAnimator.pause();
            }
        }

        super.onPause();

        // Type 3 stops and clears every cue, so audio never continues while the activity is
        // paused.
        playAudio(3);
    }

    @Override
    protected void onDestroy() {
        com.tencent.abcmouse.log.Logger.debug(logTag, "onDestroy ");
        // Closes the timer started in onCreate and sends the end event that pairs with the view
        // event from onCreate.
        reportTimer.endReport(true);
        NewDcReport.reportEventDataForNative(true, NewDcReport.mLevel, NewDcReport.mModuleType,
                takePhotoEvent, NewDcReport.mGroupType, "bobble_head", "", "end", "", "", getReportParams());
        super.onDestroy();

        // The bitmaps are released on the background thread after its queued work, so a photo
        // still being masked there is not recycled under it.
        Runnable releaseBitmaps = new Runnable() {
            @Override
            public void run() {
                if (shadeBitmap != null) {
                    shadeBitmap.recycle();
                    shadeBitmap = null;
                }

                if (resultBitmap != null) {
                    resultBitmap.recycle();
                    resultBitmap = null;
                }
            }
        };

        // quitSafely, on API 18 and up, lets already queued background work finish. Older versions
        // quit at once and leave the bitmaps to the garbage collector.
        if (backgroundHandler != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                backgroundHandler.post(releaseBitmaps);
                backgroundHandler.getLooper().quitSafely();
            } else {
                backgroundHandler.getLooper().quit();
            }
            backgroundHandler = null;
        } else {
            releaseBitmaps.run();
        }

        // Drops delayed cues, relayouts and detection messages so none reach a destroyed activity.
        cameraHandler.removeCallbacksAndMessages(null);
        rotationAnimator = null;
    }

    /**
     * Lazily starts one HandlerThread; all capture processing is serialized on it until onDestroy
     * quits its looper and clears this field.
     */
    private Handler getBackgroundHandler() {
        if (backgroundHandler == null) {
            HandlerThread thread = new HandlerThread("background");
            thread.start();
            backgroundHandler = new Handler(thread.getLooper());
        }
        return backgroundHandler;
    }

    @Override
    public void onClick(View v) {
        // All capture actions route through this method; buttons are disabled while a capture or
        // camera switch is in progress.
        switch (v.getId()) {
            case R.id.btn_close:
                //手动点击关闭，和系统返回效果一样
                setControlsEnabled(false);
                reportCancelAndFinish();
                break;
            case R.id.skip_btn:
                //跳过旋转提示，以后不再显示
                SharePreferencesUtils.setBooleanSharePreference(
                        CameraOldActivity.this, logTag, "KEY_NO_MORE_SHOW_ROTATION_ANIM", true);
                orientationManager.removeOnOrientationChangeListener(orientationListener);

                // Removes any pending orientation cue; type 3 below also stops whatever cue is
                // playing.
                cameraHandler.removeMessages(11);

                uprightOrientation = true;
                rotationTipDismissed = true;
                orientationManager.pause();

                if (rotationAnimator != null) {
                    rotationAnimator.pause();
                }

                rotationAnimLayout.animate().alpha(0.f).setDuration(300);
                playAudio(3);
                rotationAnimLayout.setClickable(false);
                break;
            case R.id.switch_camera:
                // Controls stay disabled until onCameraOpened re-enables them for the new camera;
                // a failed switch closes the screen.
                CameraActionStats.reportSwitchCamera();

                if (cameraView != null) {
                    setControlsEnabled(false);
                    int facing = cameraView.getFacing();
                    try {
                        // Toggles between facing values 1 and 0.
                        cameraView.setFacing(facing == 1 ? 0 : 1);
                    } catch (Exception e) {
                        Toast.makeText(CameraOldActivity.this, "相机切换摄像头失败", Toast.LENGTH_SHORT).show();
                        com.tencent.abcmouse.log.Logger.warn(logTag, " camera switch camera failed " + e.toString());
                        reportCancelAndFinish();
                    }
                }
                break;
            case R.id.take_picture:
                // A thrown exception skips the disable below, leaving the controls usable for
                // another try.
                try {
                    if (cameraView != null) {
                        cameraView.takePicture();
                    }

                    CameraActionStats.reportTakePicture(true);
                } catch (Exception e) {
                    Toast.makeText(CameraOldActivity.this, "拍照失败", Toast.LENGTH_SHORT).show();
                    com.tencent.abcmouse.log.Logger.warn(logTag, " camera take picture failed " + e.toString());

                    CameraActionStats.reportTakePicture(false);
                    break;
                }

                // Disabled until onPictureTaken's flow calls setPreviewMode, or until the camera
                // reopens.
                setControlsEnabled(false);
                break;
            case R.id.take_again:
                //重拍
                if (faceDetectTip.getVisibility() == View.VISIBLE) {
                    CameraActionStats.reportRetakeWithTip();
                } else {
                    CameraActionStats.reportRetake();
                }

                setPreviewMode(false);
                // Clears the unmasked crop set in onPictureTaken so the live camera shows through
                // the shade again.
                faceShadeImage.setBackground(null);
                NewDcReport.reportEventDataForNative(true, NewDcReport.mLevel, NewDcReport.mModuleType,
                        takePhotoEvent, NewDcReport.mGroupType, "bobble_head", "", "click", "refuse", "", getReportParams());
                break;
            case R.id.take_ok:
                if (faceDetectTip.getVisibility() == View.VISIBLE) {
                    CameraActionStats.reportConfirmWithTip();
                } else {
                    CameraActionStats.reportConfirm();
                }

                // Disabling the take buttons stops a second confirm while files are written.
                setTakeButtonsEnabled(false);
                if (picturePaths == null) {
                    picturePaths = BobbleHeadCommon.getHeadImagePaths(CameraOldActivity.this);
                }

                // Writes three files: index 0 the result image, index 1 the result with the tooth
                // overlay (or the plain result when no mouth rect is available), index 2 the
                // masked crop.
                saveBitmap(picturePaths[0], resultBitmap);

                // getMouthRect falls back to the shade view's own rect when detection found no
                // mouth, so it is non-null whenever that view returns one.
                Rect mouthRect = getMouthRect();

                if (mouthRect != null) {
                    Bitmap finalToothBitmap = applyToothOverlay(resultBitmap, mouthRect);
                    saveBitmap(picturePaths[1], finalToothBitmap);
                    finalToothBitmap.recycle();
                } else {
                    saveBitmap(picturePaths[1], resultBitmap);
                }

                saveBitmap(picturePaths[2], shadeBitmap);
                // Both upload calls run after all three files are written, then the activity
                // closes.
                uploadPictures(picturePaths);

                uploadHeadImages();

                NewDcReport.reportEventDataForNative(true, NewDcReport.mLevel, NewDcReport.mModuleType,
                        takePhotoEvent, NewDcReport.mGroupType, "bobble_head", "", "click", "allow", "", getReportParams());
                finish();
                break;
            case R.id.just_use_this:
                // Re-shows the retake and OK rows with OK enabled and plays the align-mouth cue.
                CameraActionStats.reportJustUseThis();
                resetCaptureState(true, false);
                justUseThisButton.setVisibility(View.GONE);
                playAudio(8);
                break;
            default:
                break;
        }
    }

    /**
     * Sends a type "2" notification through BobbleHeadCommon and then closes; every cancel path in
     * this class goes through here.
     */
    private void reportCancelAndFinish() {
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "2");
        BobbleHeadCommon.notifyCocos(params);
        finish();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity; the same type "2" notification as
        // reportCancelAndFinish is then sent.
        super.onBackPressed();
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "2");
        BobbleHeadCommon.notifyCocos(params);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Code 1 is the request code used by every permission request in this class.
        switch (requestCode) {
            case 1:
                // Only a single CAMERA result is expected; anything else is logged and ignored.
                if (permissions.length != 1 || grantResults.length != 1) {
                    com.tencent.abcmouse.log.Logger.warn(logTag, "Error on requesting camera permission.");
                } else {
                    boolean requestAgain =
                            androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(CameraOldActivity.this, Manifest.permission.CAMERA);
                    com.tencent.abcmouse.log.Logger.info(logTag, "onRequestPermissionsResult " +
                            "" + grantResults[0] + " " + requestAgain);
                    // On denial, a rationale that can still be shown means the user may be asked
                    // again later, so the screen simply closes; otherwise the only way forward is
                    // the system settings dialog.
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(CameraOldActivity.this, R.string.camera_permission_not_granted,
                                Toast.LENGTH_SHORT).show();

                        if (requestAgain) {
                            reportCancelAndFinish();
                        } else {
                            showGoToSettingDialog();
                            com.tencent.abcmouse.log.Logger.info(logTag, "onRequestPermissionsResult goToSetting");
                        }
                    } else {
                        // A grant while the camera had not yet started successfully and no
                        // rationale applies shows the settings dialog; onResume dismisses it once
                        // the camera starts.
                        if (!requestAgain && !realGranted) {
                            showGoToSettingDialog();
                            com.tencent.abcmouse.log.Logger.info(logTag, "onRequestPermissionsResult goToSetting");
                        }
                    }
                }
                break;
        }
    }

    /**
     * Has a side effect: when permission is granted it starts the camera, and any exception from
     * start() stops the camera and reports the permission as not usable.
     */
    private boolean checkCameraPermission() {
        boolean isGranted = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        if (isGranted) {
            realGranted = true;

            try {
                cameraView.start();
            } catch (Exception e) {
                com.tencent.abcmouse.log.Logger.info(logTag, " camera open failed " + e.toString(), e);

                if (cameraView != null) {
                    try {
                        cameraView.stop();
                    } catch (Exception e1) {
                        com.tencent.abcmouse.log.Logger.warn(logTag, " camera stop failed " + e1.toString());
                    }
                }

                // A granted permission with a failing camera is treated like a denial by the
                // caller.
                realGranted = false;
            }

            com.tencent.abcmouse.log.Logger.debug(logTag, "checkCameraPermission isGranted = "
                    + isGranted + " isRealGranted = " + realGranted);

            return realGranted;
        }

        return false;
    }

    /**
     * Reuses one dialog instance, showing it again if it was hidden. The positive button requests
     * the permission; the negative button closes the screen.
     */
    private void showPermissionDialog() {
        if (permissionDialog != null) {
            if (!permissionDialog.isShowing()) {
                permissionDialog.show();
            }
        } else {
            com.tencent.abcmouse.log.Logger.debug(logTag, "showConfirmDialog ");

            permissionDialog = new AlertDialog.Builder(CameraOldActivity.this).create();
            permissionDialog.setMessage("\u83b7\u53d6\u4eba\u8138\u9700\u8981\u5f00\u542f\u76f8\u673a\u7684\u6743\u9650");
            permissionDialog.setButton(DialogInterface.BUTTON_POSITIVE, "\u5f00\u542f", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    PermissionHelper.requestPermissions(CameraOldActivity.this, 1,
                            new String[] {Manifest.permission.CAMERA});
                    permissionRequested = true;
                }
            });
            permissionDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "\u53d6\u6d88", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // When the user cancels the confirmation dialog, we close the activity.
                    Toast.makeText(CameraOldActivity.this, R.string.camera_permission_not_granted,
                            Toast.LENGTH_SHORT).show();
                    reportCancelAndFinish();
                }
            });
            // The user must pick a button, because back and outside touches cannot dismiss it.
            permissionDialog.setCancelable(false);
            permissionDialog.setCanceledOnTouchOutside(false);
            permissionDialog.show();

            // Both buttons get the same layout params with weight 10, so they share the button bar
            // width equally.
            Button positiveBtn = permissionDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negativeBtn = permissionDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if(null != positiveBtn){
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)positiveBtn.getLayoutParams();
                params.weight = 10;
                positiveBtn.setLayoutParams(params);
                negativeBtn.setLayoutParams(params);
            }

        }
    }

    /**
     * Built once and reused; either button ends the activity, and the positive one opens the app's
     * permission settings first.
     */
    private void showGoToSettingDialog() {
        if (settingDialog != null) {
            if (!settingDialog.isShowing()) {
                settingDialog.show();
            }
        } else {
            com.tencent.abcmouse.log.Logger.debug(logTag, "goToSetting ");

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this);
            builder.setMessage("\u53bb\u5e94\u7528\u8bbe\u7f6e\u754c\u9762\u5f00\u542f\u76f8\u673a" +
                    "\u6743\u9650");
            builder.setPositiveButton("\u524d\u5f80",
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            // 跳转到权限设置页面
                            PermissionHelper.gotoPermissionSetting();

                            // The activity closes even when settings is opened, so the flow starts
                            // fresh when the user comes back.
                            reportCancelAndFinish();
                        }
                    });

            builder.setNegativeButton("\u9000\u51fa",
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            reportCancelAndFinish();
                        }
                    });
            settingDialog = builder.create();
            settingDialog.setCanceledOnTouchOutside(false);
            settingDialog.show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Estimates the preview's height-to-width ratio as the long screen side minus the take-picture
     * button height, divided by the short side, then picks the largest preset whose ratio is below
     * it.
     */
    private AspectRatio computeAspectRatio() {
        // 计算预览界面宽高比
        DisplayMetrics metrics =
                CameraOldActivity.this.getResources().getDisplayMetrics();
        int min = metrics.widthPixels;
        if (min > metrics.heightPixels) {
            min = metrics.heightPixels;
        }
        int max = metrics.widthPixels;
        if (max < metrics.heightPixels) {
            max = metrics.heightPixels;
        }
        Drawable drawable = getResources()
                .getDrawable(
                        R.drawable.bobblehead_take_picture_pressed);// 用拍照按钮高度估量预览高度
        // For a 1080x2340 screen and a 200 px button: height = 2340 - 200 = 2140 and rate = 2140 /
        // 1080 ≈ 1.98, which is then compared with LARGE and MEDIUM.
        int height = max - drawable.getIntrinsicHeight();
        float rate = (float) height / min;
        if (rate > AspectRatioPresets.LARGE.getRatio()) {
            return AspectRatioPresets.LARGE;
        } else if (rate > AspectRatioPresets.MEDIUM.getRatio()) {
            return AspectRatioPresets.MEDIUM;
        } else {
            return AspectRatioPresets.SMALL;
        }
    }

    /**
     * Sizes the shade to half the preview width with its drawable's aspect ratio, centres it
     * vertically in the preview, and centres the capture and switch buttons in the area below the
     * preview.
     */
    private void layoutFaceShade() {
        Size2 size = cameraView.getPreviewViewSize();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) faceShadeImage
                .getLayoutParams();
        Rect faceShadeBound = faceShadeImage.getDrawable().getBounds();
        // For a 1080x1440 preview and a 400x480 drawable: width 540, ratio 1.2, height 648, top
        // margin (1440 - 648) / 2 = 396.
        int width = size.getWidth() * 1 / 2;
        float ratio = faceShadeBound.height() / (float) faceShadeBound.width();
        int height = (int) (ratio * width);
        params.width = width;
        params.height = height;
        int margin = (size.getHeight() - height) / 2;
        params.topMargin = margin;
        faceShadeImage.setLayoutParams(params);
        // facePreview receives the same LayoutParams object, so it matches the shade's size and
        // position.
        facePreview.setLayoutParams(params);

        ImageView capture_pictureView = findViewById(R.id.take_picture);
        RelativeLayout.LayoutParams capture_picture_layoutParams = (RelativeLayout.LayoutParams) capture_pictureView
                .getLayoutParams();
        // Centres each button in the strip below the preview: a 2000 px view, a 1440 px preview
        // and a 200 px button give (2000 - 1440 - 200) / 2 = 180.
        capture_picture_layoutParams.bottomMargin = (cameraView.getHeight() - size.getHeight()
                - capture_pictureView.getHeight()) / 2;
        capture_pictureView.setLayoutParams(capture_picture_layoutParams);

        ImageView switch_cameraView = findViewById(R.id.switch_camera);
        RelativeLayout.LayoutParams switch_camera_layoutParams = (RelativeLayout.LayoutParams)
                switch_cameraView.getLayoutParams();
        switch_camera_layoutParams.bottomMargin = (cameraView.getHeight() - size.getHeight()
                - switch_cameraView.getHeight()) / 2;
        switch_cameraView.setLayoutParams(switch_camera_layoutParams);
    }

    /**
     * Returns the cached JSON string; on a JSONException it clears the cache and returns null, so
     * the next call tries again.
     */
    private String getReportParams() {
        if (reportJson != null) {
            return reportJson.toString();
        } else {
            reportJson = new JSONObject();

            try {
                reportJson.put("cid", BobbleHeadCommon.cid);
                reportJson.put("activityName", BobbleHeadCommon.activityName);
                reportJson.put("activitySessionTime", BobbleHeadCommon.activitySessionTime);

                return reportJson.toString();
            } catch (JSONException e) {
                com.tencent.abcmouse.log.Logger.error(logTag, "getKVP failed " + e.toString());
                // Resetting the cache stops a half-filled object from being reused.
                reportJson = null;
                return null;
            }
        }
    }

    /**
     * Scales the view to 1.2x on press and back to 1x on release, over 100 ms each.
     */
    private void addPressScaleEffect(final View button) {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        button.animate().scaleX(1.2f).scaleY(1.2f).setDuration(100);
                        break;
                    case MotionEvent.ACTION_UP:
                        button.animate().scaleX(1f).scaleY(1f).setDuration(100);
                        break;
                    default:
                        break;
                }

                // Returning false leaves the event unconsumed, so normal click handling still
                // runs.
                return false;
            }
        });
    }

    /**
     * true switches to showing the captured result with confirm and retake enabled; false returns
     * to live capture, hides the result rows and re-enables the capture controls.
     */
    private void setPreviewMode(boolean preview) {
        resultShown = preview;
        if (preview) {
            previewBackground.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.GONE);
            tipsText.setVisibility(View.GONE);

            // The shade is enlarged by 10% while the result is shown and restored on return to
            // capture.
            faceShadeImage.setScaleX(1.1f);
            faceShadeImage.setScaleY(1.1f);

            setTakeButtonsEnabled(true);

            // The rotation tip is hidden during result display and shown again on return, with the
            // orientation cue re-queued 500 ms later.
            if (!rotationTipDismissed) {
                rotationAnimLayout.setVisibility(View.GONE);
            }
        } else {
            previewBackground.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
            takeAgainRoot.setVisibility(View.GONE);
            takeOkRoot.setVisibility(View.GONE);
            tipsText2.setVisibility(View.GONE);
            faceDetectTip.setVisibility(View.GONE);

            faceShadeImage.setScaleX(1.f);
            faceShadeImage.setScaleY(1.f);

            justUseThisButton.setVisibility(View.GONE);

            // Capture controls on, confirm/retake off: the two groups are never both enabled by
            // this method.
            setControlsEnabled(true);
            setTakeButtonsEnabled(false);

            if (!rotationTipDismissed) {
                rotationAnimLayout.setVisibility(View.VISIBLE);

                cameraHandler.sendEmptyMessageDelayed(11, 500);
            }
        }
    }

    private void setControlsEnabled(boolean enabled) {
        takePictureButton.setEnabled(enabled);
        switchCameraButton.setEnabled(enabled);
        closeButton.setEnabled(enabled);
    }

    private void setTakeButtonsEnabled(boolean enabled) {
        takeOkButton.setEnabled(enabled);
        takeOkText.setEnabled(enabled);
        takeAgainButton.setEnabled(enabled);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog closes, hides the system bars again.
        if (hasFocus) {
            AppUtils.hideSystemUI(CameraOldActivity.this);
        }
    }

    //应用嘴巴区域
    private Bitmap applyToothOverlay(Bitmap mainBitmap, Rect mouth) {
        // Builds a new bitmap from mainBitmap in which the mouth rect is cleared, a tooth image
        // fills a strip at its top, and the original mouth area is squeezed into the rest. The
        // caller owns and recycles the result.
        final int width = mainBitmap.getWidth();
        final int height = mainBitmap.getHeight();

        // For mouth (100,300)-(260,480) and mouthHeight 40: srcDown spans y 320 to 480 and srcUp
        // spans y 300 to 320, so the 160x180 mouth area is drawn into 160x160 and the tooth fills
        // a 160x20 strip.
        Rect srcDown = new Rect();
        srcDown.left = mouth.left;
        srcDown.right = mouth.right;
        srcDown.top = mouth.top + mouthHeight / 2;
        srcDown.bottom = mouth.bottom;

        Rect srcUp = new Rect();
        srcUp.top = mouth.top;
        srcUp.left = mouth.left;
        srcUp.right = mouth.right;
        srcUp.bottom = srcDown.top;

        //嘴巴区域位图
        Bitmap downMouthBitmap = Bitmap.createBitmap(mainBitmap, mouth.left, mouth.top,
                mouth.width(), mouth.height());

        // Any mouth rect outside mainBitmap makes createBitmap above throw, so callers pass a rect
        // within its bounds.
        final Bitmap resultBitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int saveLayer = canvas.saveLayer(0, 0, width, height, paint,
                Canvas.ALL_SAVE_FLAG);
        canvas.drawBitmap(mainBitmap, 0, 0, paint);
        //用空白位图清除嘴巴区域
        Bitmap blankBitmap = Bitmap.createBitmap(mouth.width(), mouth.height(), Bitmap.Config.ARGB_8888);
        // blankBitmap is a freshly created, fully transparent ARGB_8888 bitmap. Drawing it with
        // DST_IN over the mouth rect zeroes the layer's alpha there.
        paint.setXfermode(new PorterDuffXfermode(
                PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(blankBitmap, null,
                mouth, paint);
        paint.setXfermode(null);
        canvas.restoreToCount(saveLayer);
        // Drawn after the layer is restored, so the tooth and the shifted mouth land on top of the
        // cleared area at normal blending.
        Bitmap tooth = BitmapFactory.decodeResource(getResources(), R.drawable.bobblehead_tooth);
        canvas.drawBitmap(tooth, null, srcUp, paint);
        canvas.drawBitmap(downMouthBitmap, null, srcDown, paint);
        blankBitmap.recycle();
        tooth.recycle();
        downMouthBitmap.recycle();

        return resultBitmap;
    }

    /**
     * Type 1 is the upright cue, 2 the sideways cue, 3 stops everything, 4 the searching cue, 5 to
     * 7 the found, not-found and rephotograph cues, and 8 the align-mouth cue. Each playing type
     * stops the cues it replaces and clears their handles.
     */
    private void playAudio(int type) {
        com.tencent.abcmouse.log.Logger.debug(logTag, "playAudio audioIndex = " + type);
        switch (type) {
            // On the first call the smile cue is loaded once; later calls only stop the other
            // cues, because cueAudioPlayed stays true.
            case 1:
                //竖屏方向提示，预览结果时不播放
                if (!resultShown) {
                    if (cueAudioPlayed) {
                        ArmAudioPlayerController.stop(verticalCameraAudioHandle);
                        ArmAudioPlayerController.stop(notFoundAudioHandle);
                        ArmAudioPlayerController.stop(rephotographAudioHandle);
                        ArmAudioPlayerController.stop(foundAudioHandle);
                        ArmAudioPlayerController.stop(alignMouthAudioHandle);
                        alignMouthAudioHandle = null;
                        foundAudioHandle = null;
                        rephotographAudioHandle = null;
                        notFoundAudioHandle = null;
                        verticalCameraAudioHandle = null;
                    } else {
                        // The smile cue is loaded only when it has no handle and a path was given,
                        // so repeated calls do not start a second copy.
                        if (TextUtils.isEmpty(smileAudioHandle)) {
                            if (!TextUtils.isEmpty(smileAudioPath)) {
                                smileAudioHandle = ArmAudioPlayerController.loadAndPlay(false, smileAudioPath,
                                        loopAudio, audioVolume);
                            }
                        }

                        ArmAudioPlayerController.stop(verticalCameraAudioHandle);
                        verticalCameraAudioHandle = null;
                        cueAudioPlayed = true;
                    }
                }
                break;
            // Loads the sideways cue if needed, or restarts it when loaded but not playing, then
            // silences the smile and result cues.
            case 2:
                //横屏方向提示
                if (!resultShown) {
                    // Pattern shared by the playing types: an empty handle loads from the path, a
                    // non-playing handle is played again, and a playing one is left alone.
                    if (TextUtils.isEmpty(verticalCameraAudioHandle)) {
                        if (!TextUtils.isEmpty(verticalCameraAudioPath)) {
                            verticalCameraAudioHandle = ArmAudioPlayerController.loadAndPlay(false, verticalCameraAudioPath,
                                    loopAudio, audioVolume);
                        }
                    } else if (!ArmAudioPlayerController.isPlaying(verticalCameraAudioHandle)) {
                        ArmAudioPlayerController.play(verticalCameraAudioHandle);
                    }

                    // Clearing these handles makes the next use of these cues load them again.
                    ArmAudioPlayerController.stop(smileAudioHandle);
                    ArmAudioPlayerController.stop(notFoundAudioHandle);
                    ArmAudioPlayerController.stop(rephotographAudioHandle);
                    rephotographAudioHandle = null;
                    notFoundAudioHandle = null;
                    smileAudioHandle = null;
                }
                break;
            // Used on pause and when the rotation tip is skipped.
            case 3:
                //停止全部声音
                ArmAudioPlayerController.stop(smileAudioHandle);
                ArmAudioPlayerController.stop(verticalCameraAudioHandle);
                ArmAudioPlayerController.stop(searchingAudioHandle);
                ArmAudioPlayerController.stop(foundAudioHandle);
                ArmAudioPlayerController.stop(notFoundAudioHandle);
                ArmAudioPlayerController.stop(rephotographAudioHandle);
                ArmAudioPlayerController.stop(alignMouthAudioHandle);
                alignMouthAudioHandle = null;
                verticalCameraAudioHandle = null;
                smileAudioHandle = null;
                searchingAudioHandle = null;
                rephotographAudioHandle = null;
                notFoundAudioHandle = null;
                foundAudioHandle = null;
                break;
            // Triggered by message 66 from detectFace; it replaces the orientation cues with the
            // searching cue.
            case 4:
                //开始人脸识别
                if (TextUtils.isEmpty(searchingAudioHandle)) {
                    if (!TextUtils.isEmpty(searchingAudioPath)) {
                        searchingAudioHandle = ArmAudioPlayerController.loadAndPlay(false, searchingAudioPath,
                                loopAudio, audioVolume);
                    }
                } else if (!ArmAudioPlayerController.isPlaying(searchingAudioHandle)) {
                    ArmAudioPlayerController.play(searchingAudioHandle);
                }

                ArmAudioPlayerController.stop(smileAudioHandle);
                ArmAudioPlayerController.stop(verticalCameraAudioHandle);
                verticalCameraAudioHandle = null;
                smileAudioHandle = null;
                break;
            // Types 5, 6 and 7 each end the searching cue when a detection outcome is announced.
            case 5:
                if (TextUtils.isEmpty(foundAudioHandle)) {
                    if (!TextUtils.isEmpty(foundAudioPath)) {
                        foundAudioHandle = ArmAudioPlayerController.loadAndPlay(false, foundAudioPath,
                                loopAudio, audioVolume);
                    }
                } else if (!ArmAudioPlayerController.isPlaying(foundAudioHandle)) {
                    ArmAudioPlayerController.play(foundAudioHandle);
                }

                ArmAudioPlayerController.stop(searchingAudioHandle);
                searchingAudioHandle = null;
                break;
            // Same pattern as type 5, for the not-found cue.
            case 6:
                if (TextUtils.isEmpty(notFoundAudioHandle)) {
                    if (!TextUtils.isEmpty(notFoundAudioPath)) {
                        notFoundAudioHandle = ArmAudioPlayerController.loadAndPlay(false, notFoundAudioPath,
                                loopAudio, audioVolume);
                    }
                } else if (!ArmAudioPlayerController.isPlaying(notFoundAudioHandle)) {
                    ArmAudioPlayerController.play(notFoundAudioHandle);
                }

                ArmAudioPlayerController.stop(searchingAudioHandle);
                searchingAudioHandle = null;
                break;
            // Same pattern as type 5, for the rephotograph cue.
            case 7:
                if (TextUtils.isEmpty(rephotographAudioHandle)) {
                    if (!TextUtils.isEmpty(rephotographAudioPath)) {
                        rephotographAudioHandle = ArmAudioPlayerController.loadAndPlay(false, rephotographAudioPath,
                                loopAudio, audioVolume);
                    }
                } else if (!ArmAudioPlayerController.isPlaying(rephotographAudioHandle)) {
                    ArmAudioPlayerController.play(rephotographAudioHandle);
                }

                ArmAudioPlayerController.stop(searchingAudioHandle);
                searchingAudioHandle = null;
                break;
            // Played from the just-use-this button; it stops the rephotograph cue.
            case 8:
                //直接使用这张照片
                if (TextUtils.isEmpty(alignMouthAudioHandle)) {
                    if (!TextUtils.isEmpty(alignMouthAudioPath)) {
                        alignMouthAudioHandle = ArmAudioPlayerController.loadAndPlay(false, alignMouthAudioPath,
                                loopAudio, audioVolume);
                    }
                } else if (!ArmAudioPlayerController.isPlaying(alignMouthAudioHandle)) {
                    ArmAudioPlayerController.play(alignMouthAudioHandle);
                }
                ArmAudioPlayerController.stop(rephotographAudioHandle);
                rephotographAudioHandle = null;
                break;
            default:
                break;
        }
    }

    /**
     * Runs on the background thread from onPictureTaken. It encodes the masked crop, queues the
     * searching cue, and sends the request; every outcome is forwarded to cameraHandler as message
     * 33, 44 or 55.
     */
    private void detectFace(Bitmap confirmBitmap) {
        if (confirmBitmap == null || confirmBitmap.isRecycled()) {
            com.tencent.abcmouse.log.Logger.warn(logTag, "detectFace failed");
            return;
        }
        //开始识别人脸
        String bitmapBase64 = Util.bitmapToBase64(confirmBitmap);

        // An empty encoding is treated as a failed detection (message 44) without any request.
        if (TextUtils.isEmpty(bitmapBase64)) {
            com.tencent.abcmouse.log.Logger.warn(logTag, "detectFace failed bitmapBase64 is null");
            cameraHandler.sendEmptyMessage(44);
            return;
        }

        // Removing first keeps a single searching cue pending even after quick retakes.
        cameraHandler.removeMessages(66);
        cameraHandler.sendEmptyMessage(66);

        // The callback only parses and posts messages, so all view changes for the answer happen
        // on cameraHandler's thread.
        BobbleHeadUploader.requestAvatar(bitmapBase64, new ABCWnsTransferCallback() {
            @Override
            public void onTransferData(String requestPath, String responseData,
                                       boolean isSuccess) {

                try {
                    JSONObject jsonObject = new JSONObject(responseData);
                    com.tencent.abcmouse.log.Logger.info(logTag, "isSuccess = " + isSuccess);

                    // A failure with biz_code 10013 to 10020 offers the just-use-this path
                    // (message 55); any other failure resets to retake/confirm (message 44).
                    if(!isSuccess) {
                        if (jsonObject.has("biz_code")) {
                            int bizCode = jsonObject.getInt("biz_code");
                            com.tencent.abcmouse.log.Logger.info(logTag, "bzcode = " + bizCode);
                            if (bizCode >= 10013 && bizCode <= 10020) {
                                cameraHandler.sendEmptyMessage(55);
                            } else {
                                cameraHandler.sendEmptyMessage(44);
                            }
                        } else {
                            cameraHandler.sendEmptyMessage(44);
                        }
                    } else {
                        // Message.obtain reuses a pooled message; the whole response JSON travels
                        // as obj to handleDetectResult.
                        Message msg = Message.obtain();
                        msg.what = 33;
                        msg.obj = jsonObject;
                        cameraHandler.sendMessage(msg);
                    }

                } catch (JSONException e) {
                    // An unparseable response counts as a failed detection.
                    com.tencent.abcmouse.log.Logger.warn(logTag, "detectFace call failed", e);
                    cameraHandler.sendEmptyMessage(44);
                }

            }
        }, this);

        com.tencent.abcmouse.log.Logger.info(logTag, "detectFace end");
    }

    /**
     * Returns the rect used for the tooth overlay: either the shade view's default mouth rect or
     * one built from the detected points, reaching down to the bottom of the result image.
     */
    private Rect getMouthRect() {
        // A zero or negative height, as before any detection, becomes 30 so applyToothOverlay
        // always gets a non-empty tooth strip.
        if (mouthHeight <=  0) {
            mouthHeight = 30;
        }

        //如果嘴唇区域的数据不存在或者工作异常，总是使用默认的Rect区域
        if (mouthTopLeft.x == -1 || mouthBottomRight.x == -1
                || resultBitmap == null || resultBitmap.isRecycled()) {
            // Unset mouth points (x of -1) or a missing or recycled result image select the shade
            // view's default rect.
            return faceShadeImage.getMouthRect();
        } else {
            //底部取到图片的底边
            Rect mouthRect = new Rect();
            // With mouthTopLeft (10,50), mouthBottomRight (50,55) and a 400 px tall result, the
            // rect is (10,50)-(50,400); the top comes from the leftmost point's y.
            mouthRect.left = (int) mouthTopLeft.x;
            mouthRect.top = (int) mouthTopLeft.y;
            mouthRect.right = (int) mouthBottomRight.x;
            mouthRect.bottom = resultBitmap.getHeight();
            return mouthRect;
        }
    }

    /**
     * Returns the view to the "answer received" state: the detection tip is hidden, the retake and
     * OK rows are visible, and OK is enabled. The retake button's own enabled state is left as it
     * is.
     */
    private void resetCaptureState(boolean isDetectFaceResult, boolean visible) {
        faceDetectTip.setVisibility(View.GONE);
        takeAgainRoot.setVisibility(View.VISIBLE);
        takeOkRoot.setVisibility(View.VISIBLE);
        takeOkButton.setEnabled(true);
        takeOkText.setEnabled(true);
    }
}
