/*
 * Checks, requests and explains Android runtime permissions for the Cocos game layer and native
 * callers. Each request first shows an explanation. Usually that is a top guide dialog that hands
 * off to the system prompt after one second. When any of the permissions was refused before, per
 * PermissionRecorder, it is instead a dialog leading to app settings, while the current grant
 * states are reported at once. All answers flow into onRequestPermissionsResult, which records
 * refusals, closes the guide dialog held in mDialog, and passes REQUESR_PERMISSION answers to
 * callbacks queued in permissionCallbacks by the Transfer bridge methods. Below Android M the
 * request methods go straight to the settings screen.
 */
package com.tencent.abcmouse.permission;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tencent.abckit.binding.Transfer;
import com.tencent.abckit.binding.TransferData;
import com.tencent.abcmouse.AppActivityManager;
import com.tencent.abcmouse.R;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.util.AppUtils;
import com.tencent.abcmouse.util.GlobalContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

/**
 * 动态权限相关帮助函数
 */
public class PermissionHelper {
    private static String TAG = "PermissionHelper";

    /**
     * Callbacks queued by the Cocos bridge methods, in order, each with the permissions it asked
     * for. Each answer in onRequestPermissionsResult for REQUESR_PERMISSION goes to one of them,
     * which is removed after it runs once.
     */
    private static Map<PermissionHelper.RequestResultCallback, String[]> permissionCallbacks = new LinkedHashMap<>();

    //类似取值的key，返回时根据requestCode判断
    public static int REQUEST_ALL_CODE = 11;                 //所有权限
    /**
     * REQUEST_DEFAULT and REQUEST_AGAIN_WHEN_DENDY are picked by the againWhenDenied flag of the
     * requestXxxPermissions methods, and REQUEST_CAMERA_DEFAULT by
     * requestCameraPermissionThenCallback; the result handler passes the code on so a listener can
     * tell requests apart.
     */
    public static int REQUEST_DEFAULT = 22;                  //普通
    public static int REQUEST_AGAIN_WHEN_DENDY = 33;         //再次请求
    public static int REQUEST_CAMERA_DEFAULT = 34;
    public static int REQUEST_CAMERA = 44;                   //摄像头
    /**
     * Only answers carrying this code are matched against permissionCallbacks; answers with any
     * other code reach only the listener given to onRequestPermissionsResult.
     */
    public static int REQUESR_PERMISSION = 999;              //请求权限回调

    /**
     * Returns true only if every permission is granted, so an empty array yields true; a null
     * context throws rather than returning false.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        if (context == null) {
            throw new IllegalArgumentException("Can't check permissions for null context");
        }

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }
    public static boolean hasPermission(Context context, String permission) {
        if (context == null) {
            throw new IllegalArgumentException("Can't check permissions for null context");
        }

        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Nothing is returned from here: the system answer, or the answer posted below, arrives later
     * through onRequestPermissionsResult with the same requestCode. A null or empty array returns
     * without showing anything or requesting.
     */
    public static void requestPermissions(final Activity activity, final int requestCode, final String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissions == null || permissions.length < 1) {
                return;
            }
            //whether there is a refused permission
            if (PermissionRecorder.hasRefusedPermission(permissions)) {
                //if has permission tips, show the permissionTips,  jump to permission page when dialog ok
                String permissionTips = getPermissionString(permissions);
                if (TextUtils.isEmpty(permissionTips)) {
                    showPermissionToast(permissions, new Runnable() {
                        @Override
                        public void run() {
                            ActivityCompat.requestPermissions(activity, permissions, requestCode);
                        }
                    });
                } else {
                    // On this path no system prompt is raised; the user can only grant through the
                    // settings screen opened by the dialog's positive button.
                    showPermissionDialog(permissionTips);
                    // The callers waiting for an answer hear each permission's present state.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        int[] grantResults = new int[permissions.length];
                        for (int i = 0; i < permissions.length; i++) {
                            grantResults[i] = ContextCompat.checkSelfPermission(activity, permissions[i]);
                        }
                        onRequestPermissionsResult(requestCode, permissions, grantResults, null);
                    });
                }
            } else {
                //after show the guide toast, request the permissions
                showPermissionToast(permissions, new Runnable() {
                    @Override
                    public void run() {
                        ActivityCompat.requestPermissions(activity, permissions, requestCode);
                    }
                });
            }
        } else {
            // Before M permissions are granted at install time, so there is no prompt to show and
            // the settings screen is the only way to change them.
            gotoPermissionSetting();
        }
    }

    /**
     * Shows a modal dialog with the tips whose positive button opens permission settings; an
     * outside touch does not close it. It uses the current activity from AppActivityManager, not
     * the one given to requestPermissions, and posts to that activity's UI thread so callers on
     * any thread can use it.
     */
    private static void showPermissionDialog(String permissions) {
        if (permissions == null || permissions.isEmpty()) {
            return;
        }
        Activity activity = AppActivityManager.getInstance().getCurrentActivity();
        //use Runnable to execute UI interface
        activity.runOnUiThread(()->{
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("权限相关");
            builder.setMessage(permissions);
            //设置对话框的按钮
            builder.setPositiveButton("去设置", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface  dialog, int which){
                    gotoPermissionSetting();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface  dialog, int which){
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        });
    }

    /**
     * Builds the explanation from fixed tips, one for each permission not granted on the current
     * activity. Read and write storage share one tip, added at most once through
     * isStoragePermissionTipsTouched; permissions other than microphone, storage and camera add
     * nothing. Example: {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA} with none granted
     * gives the storage tip then the camera tip; with all granted it gives an empty string.
     */
    private static String getPermissionString(String[] permissions) {
        Activity activity = AppActivityManager.getInstance().getCurrentActivity();
        StringBuilder permissionBuilder = new StringBuilder();
        boolean isStoragePermissionTipsTouched = false;
        for (String permission: permissions) {
            switch (permission) {
                case Manifest.permission.RECORD_AUDIO:
                    if(!hasPermission(activity, Manifest.permission.RECORD_AUDIO)) {
                        permissionBuilder.append("“小熊乐园”想访问您的麦克风权限\n\n")
                                .append("- 用于英语口语类活动打分评估以及语文拼音、跟读类活动录制\n");
                    }
                    break;
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    if(!hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                            && !isStoragePermissionTipsTouched) {
                        permissionBuilder.append("“小熊乐园”想访问您的存储权限\n\n")
                                .append("- 用于用户头像修改、存储用户拍摄的视频作品、拍摄视频进行素材合成\n");
                        isStoragePermissionTipsTouched = true;
                    }
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    if(!hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            && !isStoragePermissionTipsTouched) {
                        permissionBuilder.append("“小熊乐园”想访问您的存储权限\n\n")
                                .append("- 用于用户头像修改、存储用户拍摄的视频作品、拍摄视频进行素材合成\n");
                        isStoragePermissionTipsTouched = true;
                    }
                    break;
                case Manifest.permission.CAMERA:
                    if(!hasPermission(activity, Manifest.permission.CAMERA)) {
                        permissionBuilder.append("“小熊乐园”想访问您的相机权限\n\n")
                                .append("- 用于用户头像修改、大头娃娃活动进行拍摄、打开护眼模式\n");
                    }
                    break;

            }
        }
        return permissionBuilder.toString();
    }

    /**
     * Latest guide dialog from showPermissionToast, read by its delayed task and cancelled in
     * onRequestPermissionsResult; being weak, the reference does not keep the dialog or its
     * activity alive.
     */
    private static WeakReference<AlertDialog> mDialog;
    /**
     * Shows the tips as a top-aligned guide dialog, then after 1000 ms on the main looper runs
     * callback, so the system prompt opens over an explanation that is already visible. The
     * callback runs even when the tips are empty and no dialog was shown.
     */
    private static void showPermissionToast(String[] permissions, Runnable callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        final String permissionTips = getPermissionString(permissions);
        if (!TextUtils.isEmpty(permissionTips)) {
            Activity activity = AppActivityManager.getInstance().getCurrentActivity();
            //setContenView 用法
            activity.runOnUiThread(()->{
                AlertDialog dialog = new AlertDialog.Builder(activity).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.getWindow().setGravity(Gravity.TOP);
                dialog.show();
                // show runs before setContentView so the custom layout replaces the content the
                // dialog built for itself when shown.
                dialog.setContentView(R.layout.permission_dialog);
                TextView title = (TextView)dialog.findViewById(R.id.permission_content);
                title.setText(permissionTips);
                mDialog = new WeakReference<>(dialog);
            });
        }
        handler.postDelayed(() -> {
            // Before the delay an outside touch is ignored; after it the guide may be dismissed
            // that way, while the system prompt is up.
            if (mDialog != null && mDialog.get() != null) {
                mDialog.get().setCanceledOnTouchOutside(true);
            }
            if(callback != null){
                callback.run();
            }
        }, 1000);
    }

    //cocos action
    public static void permissionRequest(final Transfer transfer) {
        // Bridge entry for one permission named in the Transfer key "permission", empty when
        // absent. The callback is queued under a fresh one-element array that is matched by
        // content against the answer. It replies "true" only when the first result is granted,
        // else "false". Exceptions are printed only, and the transfer then gets no reply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                android.app.Activity activity = Cocos2dxHelper.getActivity();
                // The value is used as an Android permission name as it stands, unlike
                // requestPermissions(Transfer), which maps abc names through PermissionMapper.
                requestPermissions(activity, REQUESR_PERMISSION, new String[]{transfer.get("permission", "")});
                permissionCallbacks.put(new PermissionHelper.RequestResultCallback() {
                    @Override
                    public void onRequestResult(int requestCode, String[] permissions, int[] grantResults) {
                        if (requestCode == REQUESR_PERMISSION) {
                            TransferData transferData = new TransferData();
                            // An empty grantResults, as in a cancelled request, gives "false".
                            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                                transferData.put("result", "true");
                            } else {
                                transferData.put("result", "false");
                            }

                            transfer.onSuccess(transferData);
                        }
                    }
                }, new String[]{transfer.get("permission", "")});
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            gotoPermissionSetting();
        }
    }

    //cocos action  request permission
    public static void requestPermissions(final Transfer transfer) {
        // Bridge entry for several permissions: "permissions" holds a JSON array of abc names,
        // converted and deduplicated by PermissionMapper. If none map, the reply is "{}" at once
        // without a request. Otherwise the reply maps each abc name to 1 when granted or 0
        // otherwise, e.g. {"abc.permission.CAMERA":1,"abc.permission.RECORD_AUDIO":0}.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final android.app.Activity activity = Cocos2dxHelper.getActivity();
            String permissionArray = transfer.get("permissions", "");
            // An empty or absent key requests nothing and sends no reply.
            if (!TextUtils.isEmpty(permissionArray)) {
                final String[] permissions = PermissionMapper.convertToAndroidPermissions(permissionArray);
                if (permissions == null || permissions.length == 0) {
                    TransferData emptyData = new TransferData();
                    emptyData.put("result", new JSONObject().toString());
                    transfer.onSuccess(emptyData);
                    return;
                }
                requestPermissions(activity, REQUESR_PERMISSION, permissions);
                // The callback is keyed with the same converted array that was requested, so an
                // answer listing these permissions in the same order matches it.
                permissionCallbacks.put(new PermissionHelper.RequestResultCallback() {
                    @Override
                    public void onRequestResult(int requestCode, String[] permissions, int[] grantResults) {
                        // The length check keeps the loop from reading past grantResults; an
                        // answer that fails any check is consumed without a reply to the transfer.
                        if(requestCode == REQUESR_PERMISSION && permissions != null && grantResults != null && permissions.length == grantResults.length) {
                            TransferData transferData = new TransferData();
                            try {
                                int len = permissions.length;
                                JSONObject result = new JSONObject();
                                for (int i = 0; i < len; ++i) {
                                    int val = grantResults[i] == android.content.pm.PackageManager.PERMISSION_GRANTED?1:0;
                                    result.put(PermissionMapper.toAbcPermission(permissions[i]), val);
                                }
                                transferData.put("result", result.toString());
                                transfer.onSuccess(transferData);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, permissions);
            }
        } else {
            gotoPermissionSetting();
        }
    }

    /**
     * A missing Cocos context makes hasPermissions throw IllegalArgumentException instead of
     * returning false.
     */
    public static boolean hasPhonePermissions() {
        //动态权限申请
        String[] permissions = {Manifest.permission.READ_PHONE_STATE};
        return hasPermissions(Cocos2dxActivity.getContext(), permissions);
    }

    /**
     * Returns true only when the permission is already held. It returns false both when no context
     * is available and when a request was just started; the answer to a request arrives later
     * through onRequestPermissionsResult. againWhenDenied selects REQUEST_AGAIN_WHEN_DENDY instead
     * of REQUEST_DEFAULT.
     */
    public static boolean requestPhonePermissions(boolean againWhenDenied) {
        boolean ret = true;
        if (Cocos2dxActivity.getContext() == null) {
            Log.w(TAG, "can not request phone permissions because activity is null");
            ret = false;
        }
        else {
            //动态权限申请
            String[] permissions = {Manifest.permission.READ_PHONE_STATE};
            if (!hasPermissions(Cocos2dxActivity.getContext(), permissions)) {
                // The Cocos context is cast to Activity because the request needs an Activity to
                // show the system prompt on.
                requestPermissions((Activity)Cocos2dxActivity.getContext(), againWhenDenied?REQUEST_AGAIN_WHEN_DENDY:REQUEST_DEFAULT, permissions);
                ret = false;
            }
        }
        return ret;
    }

    //动态SMS权限申请
    public static boolean requestSMSPermissions(boolean againWhenDenied) {
        // Same pattern as requestPhonePermissions for READ_SMS and SEND_SMS; true only when both
        // are already held.
        boolean ret = true;
        if (Cocos2dxActivity.getContext() == null) {
            Log.w(TAG, "can not request phone permissions because activity is null");
            ret = false;
        }
        else {
            //动态权限申请
            String[] permissions = {
                    Manifest.permission.READ_SMS,
                    Manifest.permission.SEND_SMS
            };
            if (!hasPermissions(Cocos2dxActivity.getContext(), permissions)) {
                requestPermissions((Activity)Cocos2dxActivity.getContext(), againWhenDenied?REQUEST_AGAIN_WHEN_DENDY:REQUEST_DEFAULT, permissions);
                ret = false;
            }
        }
        return ret;
    }


    //动态存储卡权限申请
    public static boolean hasStoragePermission() {
        //动态权限申请
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        return hasPermissions(Cocos2dxActivity.getContext(), permissions);
    }

    /**
     * Same pattern for read and write storage; true only when both are already held, otherwise one
     * request asks for both.
     */
    public static boolean requestStoragePermissions(boolean againWhenDenied) {
        boolean ret = true;
        if (Cocos2dxActivity.getContext() == null) {
            Log.w(TAG, "can not request phone permissions because activity is null");
            ret = false;
        }
        else {
            //动态权限申请
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            if (!hasPermissions(Cocos2dxActivity.getContext(), permissions)) {
                requestPermissions((Activity)Cocos2dxActivity.getContext(), againWhenDenied?REQUEST_AGAIN_WHEN_DENDY:REQUEST_DEFAULT, permissions);
                ret = false;
            }
        }
        return ret;
    }


    //动态麦克风权限申请
    public static boolean hasRecordPermission() {
        //动态权限申请
        String[] permissions = {Manifest.permission.RECORD_AUDIO};
        return hasPermissions(Cocos2dxActivity.getContext(), permissions);
    }

    /**
     * Same pattern for RECORD_AUDIO; returns false while a request is pending, and the answer
     * comes through onRequestPermissionsResult.
     */
    public static boolean requestRecordPermissions(boolean againWhenDenied) {
        boolean ret = true;
        if (Cocos2dxActivity.getContext() == null) {
            Log.w(TAG, "can not request phone permissions because activity is null");
            ret = false;
        }
        else {
            //动态权限申请
            String[] permissions = {Manifest.permission.RECORD_AUDIO};
            if (!hasPermissions(Cocos2dxActivity.getContext(), permissions)) {
                requestPermissions((Activity)Cocos2dxActivity.getContext(), againWhenDenied?REQUEST_AGAIN_WHEN_DENDY:REQUEST_DEFAULT, permissions);
                ret = false;
            }
        }
        return ret;
    }



    //动态相机权限申请
    public static boolean hasCameraPermission() {
        // On M and above this needs both the runtime grant and a camera that really opens; below M
        // only the open test counts. Each call opens and releases the camera, so it returns false
        // while the camera is held elsewhere. It uses GlobalContext, not the Cocos context.
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.CAMERA};
            // Because || stops at the first true operand, the camera is opened only when the grant
            // is present.
            if (!hasPermissions(GlobalContext.getContext(), permissions) || !isCameraCanUse()) {
                Log.d(TAG, "hasCameraPermission false");
                ret = false;
            } else {
                Log.d(TAG, "hasCameraPermission true");
                ret = true;
            }
        } else {
            ret = isCameraCanUse();
        }
        return ret;
    }

    /**
     * No-op frame callback installed during the probe preview and cleared again before the camera
     * is released.
     */
    @SuppressWarnings("deprecation")
    private static final android.hardware.Camera.PreviewCallback PREVIEW_CALLBACK = new android.hardware.Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(byte[] data, android.hardware.Camera camera) {

        }
    };

    /**
     * Probes the first back-facing camera through the deprecated Camera API: open it, write its
     * parameters back, start a preview. Any exception, including the null pointer when open finds
     * no camera, gives false. Whenever open succeeded the camera is stopped and released, even if
     * a later step threw.
     */
    @SuppressWarnings("deprecation")
    private static boolean isCameraCanUse() {
        boolean canUse;
        Camera camera = null;
        try {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            camera.setParameters(parameters);
            camera.setPreviewCallback(PREVIEW_CALLBACK);
            camera.startPreview();
            canUse = true;
        } catch (Exception e) {
            canUse = false;
        }
        if ((camera) != null) {
            try {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return canUse;
    }

    /**
     * Unlike the other request methods it tests hasCameraPermission, so a granted camera that
     * cannot be opened still leads to a request.
     */
    public static boolean requestCameraPermissions(boolean againWhenDenied) {
        boolean ret = true;
        if (Cocos2dxActivity.getContext() == null) {
            Log.w(TAG, "can not request phone permissions because activity is null");
            ret = false;
        }
        else {
            //动态权限申请
            String[] permissions = {Manifest.permission.CAMERA};
            if (!hasCameraPermission()) {
                requestPermissions((Activity)Cocos2dxActivity.getContext(), againWhenDenied?REQUEST_AGAIN_WHEN_DENDY:REQUEST_DEFAULT, permissions);
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Like requestCameraPermissions(false) but tags the request with REQUEST_CAMERA_DEFAULT so the
     * result listener can tell this request apart.
     */
    public static boolean requestCameraPermissionThenCallback() {
        boolean ret = true;
        if (Cocos2dxActivity.getContext() == null) {
            Log.w(TAG, "can not request phone permissions because activity is null");
            ret = false;
        }
        else {
            //动态权限申请
            String[] permissions = {Manifest.permission.CAMERA};
            if (!hasCameraPermission()) {
                requestPermissions((Activity)Cocos2dxActivity.getContext(), REQUEST_CAMERA_DEFAULT, permissions);
                ret = false;
            }
        }
        return ret;
    }

    /**
     *
     * @param activity
     * @param permissions     要检查的权限列表
     */
    public static void somePermissionPermanentlyDeniedDefault(Activity activity,List<String> permissions) {
        // Uses fixed button texts; the positive button opens this app's details settings for
        // result REQUEST_ALL_CODE, the negative one only closes the dialog. The boolean result is
        // dropped.
        somePermissionPermanentlyDenied(
                activity,
                permissions,
                new Dialog.OnClickListener() {
                    @SuppressLint("ObsoleteSdkInt")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivityForResult(intent, REQUEST_ALL_CODE);
                    }
                },"开启",
                null,"取消");
    }
    /**
     * 权限是否被冻结
     *
     * @param activity activity 上下文
     * @return 是否需要显示dialog 提示
     */
    public static boolean somePermissionPermanentlyDenied(Activity activity,
                                                          List<String> permissions,
                                                          Dialog.OnClickListener positiveListener,
                                                          String positiveText,
                                                     Dialog.OnClickListener negativeListener,
                                                          String negativeText) {
        // If any permission has no rationale to show, the message lists all the given permissions,
        // not just that one. The buffer is rebuilt for each match, so the text is the same however
        // many match. Example: [CAMERA, RECORD_AUDIO] gives the two full names joined by one
        // newline.
        StringBuffer permissionString = null;
        for (String permission : permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                permissionString = new StringBuffer();
                for (String requested : permissions){
                    permissionString.append(requested);
                    permissionString.append("\n");
                }
                // Removes the trailing newline; an empty list never gets here, as the outer loop
                // does not run.
                permissionString.replace(permissionString.length() - 1, permissionString.length(), "");
            }
        }
        // Returns true exactly when a dialog was shown; it shows the dialog directly without
        // switching threads, so the caller must be on the UI thread.
        if (permissionString != null && permissionString.length() > 0) {
            Logger.log(TAG,"show dialog");
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("需要开启" + permissionString + "权限才能保证功能正常");
            // A null positive listener gets the same app-details settings action that the Default
            // wrapper supplies.
            builder.setPositiveButton(positiveText, positiveListener == null ? new Dialog.OnClickListener() {
                @SuppressLint("ObsoleteSdkInt")
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivityForResult(intent, REQUEST_ALL_CODE);
                }
            } : positiveListener);
            builder.setNegativeButton(negativeText, negativeListener);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Raw answer for one queued request, as stored in permissionCallbacks.
     */
    public interface RequestResultCallback {
        public void onRequestResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * Entry point for every permission answer, from the system or posted by requestPermissions.
     * grantResults is indexed by position in permissions, so it must be at least as long. Each
     * denied permission is saved as refused, so a later requestPermissions for it takes the
     * settings-dialog path while it is still not granted.
     */
    public static void onRequestPermissionsResult(int requestCode,
                                            @NonNull String[] permissions,
                                            @NonNull int[] grantResults,
                                            PermissionResultListener listener) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                denied.add(permission);
                PermissionRecorder.addRefusedPermissions(permission);
            }
        }
        // The guide dialog from showPermissionToast is closed here, once the answer is in.
        if(mDialog != null && mDialog.get() != null){
            mDialog.get().cancel();
        }
        if(requestCode == REQUESR_PERMISSION){
            // An answer goes to the oldest request for the same permissions. An empty one is the
            // system's cancel of a request made while another was open, so it goes to the newest.
            Iterator<Map.Entry<PermissionHelper.RequestResultCallback, String[]>> it = permissionCallbacks.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry<PermissionHelper.RequestResultCallback, String[]> callback = it.next();
                // Example: queue [A for {CAMERA}, B for {RECORD_AUDIO}] and an answer for
                // {RECORD_AUDIO}: A is skipped, B runs and is removed, A stays. An empty answer
                // runs only B, the last entry. An answer that matches nothing leaves the queue
                // unchanged.
                if (Arrays.equals(callback.getValue(), permissions) || permissions.length == 0 && !it.hasNext()) {
                    callback.getKey().onRequestResult(requestCode, permissions, grantResults);
                    it.remove();
                    break;
                }
            }
        }
        // The listener gets the split lists for every request code, each method only for a
        // non-empty list.
        if (listener != null) {
            if (!granted.isEmpty())
                listener.onPermissionsGranted(requestCode, granted);
            if (!denied.isEmpty())
                listener.onPermissionsDenied(requestCode, denied);
        }
    }

    public interface PermissionResultListener {
        void onPermissionsGranted(int requestCode, List<String> perms);
        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    /**
     * Opens a screen where the user can grant permissions, and does nothing without a context or
     * package manager. When the manufacturer string contains one vendor's name it first tries to
     * launch that vendor's own app by package name. It falls back to the app details screen when
     * that launch reports failure.
     */
    public static void gotoPermissionSetting() {
        Logger.log(TAG, "gotoPermissionSetting()");
        if (null == GlobalContext.getContext() || null == GlobalContext.getContext().getPackageManager())
            return;

        if (Build.MANUFACTURER.toLowerCase().contains("vivo")) {
            String packageName = "com.iqoo.secure";

            if (!AppUtils.doStartApplicationWithPackageName(GlobalContext.getContext(), packageName)) {
                gotoNormalSettings();
            }
        } else {
            gotoNormalSettings();
        }
    }

    private static void gotoNormalSettings() {
        Intent localIntent = new Intent();
        // The start goes through GlobalContext rather than an Activity, and a context that is not
        // an Activity can only start an activity in a new task.
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The two branches cover every API level: the app details action from API 9 on, and the
        // legacy InstalledAppDetails component below that.
        if (Build.VERSION.SDK_INT >= 9) {
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.fromParts("package", GlobalContext.getContext().getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= 8) {
            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            localIntent.putExtra("com.android.settings.ApplicationPkgName", GlobalContext.getContext().getPackageName());
        }
        GlobalContext.getContext().startActivity(localIntent);
    }
}
