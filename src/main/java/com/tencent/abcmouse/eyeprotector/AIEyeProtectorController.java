/*
 * Switches eye-protection detection on and off and acts on its results, keeping all state in
 * static fields. startDetection builds a FaceCameraHelper, loads both models and starts the
 * camera. Each result then either opens AIEyeProtectorActivity, when a person is present and too
 * close, or finishes the notice if this class opened it. A lifecycle listener registered on the
 * first start stops detection when the app goes to the background and restarts it with the last id
 * on return. setEyeProtect must enable the feature before startDetection does anything.
 */
package com.tencent.abcmouse.eyeprotector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.tencent.abcmouse.ActivityLifecycleDispatcher;
import com.tencent.abcmouse.AppActivityManager;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.util.GlobalContext;

import org.cocos2dx.lib.Cocos2dxHelper;

public class AIEyeProtectorController {

    static private boolean eyeProtectEnabled = false;
    /**
     * True from launching the notice until this class finishes it; it gates the close branch in
     * onResult.
     */
    static private boolean dialogShown = false;
    static private boolean registeredLifeListener = false;
    /**
     * Set by stopDetection: onBack stores true so onFront restarts detection, while a stop with
     * false prevents that.
     */
    static private boolean needResumeLater = false;
    static private String activityId = "";
    /**
     * Non-null only while detection runs, so repeated startDetection calls are no-ops.
     */
    static FaceCameraHelper cameraHelper;

    static public void startDetection(String id) {
        if (!eyeProtectEnabled) {
            return;
        }

        if (cameraHelper != null) {
            return;
        }

        // The flag is static and never reset, so the listener is registered at most once per
        // process.
        if (!registeredLifeListener) {
            registeredLifeListener = true;
            ActivityLifecycleDispatcher.register(new ActivityLifecycleDispatcher.FrontBackListener() {
                @Override
                public void onSecondActivityCreated(Activity activity) {

                }

                @Override
                public void onSecondActivityDestroyed(Activity activity) {

                }

                @Override
                public void onFront() {
                    if (needResumeLater) {
                        startDetection(activityId);
                        needResumeLater = false;
                    }
                }

                @Override
                public void onBack() {
                    stopDetection(true);
                }
            });
        }

        // Kept so the foreground restart can reuse the id after the helper was dropped.
        activityId = id;
        cameraHelper = new FaceCameraHelper(GlobalContext.getContext());
        cameraHelper.loadHasNoModel();
        cameraHelper.loadFarCloseModel();
        cameraHelper.setListener(new FaceCameraHelper.FrameListener() {
            @Override
            public void onFrame(Bitmap frame) {

            }

            @Override
            public void onResult(String resultHasNo, String resultFarClose, long time) {
                Logger.info("AIEyeProtectorController", "resultHasNo=" + resultHasNo + " resultFarClose=" + resultFarClose + " time=" + time);

                if (!eyeProtectEnabled) {
                    return;
                }

                boolean hasPerson = false;
                // Only a string of exactly two space-separated tokens is read, e.g. "has x" sets
                // hasPerson, while "has" alone or "no x" leaves it false. The second token is
                // ignored.
                if (!TextUtils.isEmpty(resultHasNo)) {
                    String[] sps = resultHasNo.split(" ");
                    if (sps.length == 2) {
                        String prefix = sps[0];
                        String suffix = sps[1];
                        hasPerson = "has".equalsIgnoreCase(prefix);
                    }
                }

                boolean isTooClose = false;
                // FaceCameraHelper passes "far" when its own check fails; that splits into one
                // token, so isTooClose stays false.
                if (!TextUtils.isEmpty(resultFarClose)) {
                    String[] sps = resultFarClose.split(" ");
                    if (sps.length == 2) {
                        String prefix = sps[0];
                        String suffix = sps[1];
                        isTooClose = "close".equalsIgnoreCase(prefix);
                    }
                }

                boolean showDialog = hasPerson && isTooClose;
                if (showDialog) {
                    Activity activity = Cocos2dxHelper.getActivity();
                    if (activity != null) {
                        Intent intent = new Intent(activity, AIEyeProtectorActivity.class);
                        intent.putExtra("ExtraShowDialog", showDialog);
                        intent.putExtra("ExtraActivityId", id);
                        activity.startActivity(intent);
                        dialogShown = true;
                    }
                } else {
                    // 如果弹框显示了，则关闭弹框。
                    if (dialogShown) {
                        // The notice is closed only if it is the current activity; otherwise
                        // dialogShown stays true and a later negative result tries again.
                        Activity activity = AppActivityManager.getInstance().getCurrentActivity();
                        if (activity != null && activity instanceof AIEyeProtectorActivity) {
                            activity.finish();
                            dialogShown = false;
                        }
                    }
                }
            }
        });
        cameraHelper.startIdentify();
    }

    static public void stopDetection(boolean resumeLater) {
        // Without a running helper nothing changes, not even needResumeLater.
        if (cameraHelper != null) {
            needResumeLater = resumeLater;
            cameraHelper.stopIdentify();
            // stopIdentify released the camera and texture, so the next startDetection needs a new
            // helper.
            cameraHelper = null;
        }
    }

    static public void setEyeProtect(int enable) {
        Logger.info("AIEyeProtectorController", "setEyePro=" + enable);
        // Any value but 1 disables; a running helper is not stopped, but onResult then ignores its
        // results.
        eyeProtectEnabled = (enable == 1);
    }
}
