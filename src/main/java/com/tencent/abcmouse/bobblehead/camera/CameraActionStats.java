/*
 * Each public method fixes an action and a value, choosing between two values by success or by the
 * permission grant, and hands them to report.
 */
package com.tencent.abcmouse.bobblehead.camera;

import com.tencent.abcmouse.report.NewDcReport;

/**
 * Reports what the child does on the bobble head camera screen, as click actions of its
 * "take_photo" event, in the report context the screen set.
 */
public class CameraActionStats {
    private static final String EVENT = "take_photo";

    public static void reportCameraPermission(boolean granted) {
        report("permission", granted ? "granted" : "denied");
    }

    public static void reportSwitchCamera() {
        report("click", "switch_camera");
    }

    public static void reportTakePicture(boolean success) {
        report("click", success ? "take_picture" : "take_picture_failed");
    }

    public static void reportRetake() {
        report("click", "retake");
    }

    public static void reportRetakeWithTip() {
        report("click", "retake_with_tip");
    }

    public static void reportConfirm() {
        report("click", "confirm");
    }

    public static void reportConfirmWithTip() {
        report("click", "confirm_with_tip");
    }

    public static void reportJustUseThis() {
        report("click", "just_use_this");
    }

    /**
     * NewDcReport's level, module type and group type are read at each call, so a report carries
     * whichever context is set at that moment. The remaining slots are the constant "bobble_head"
     * and empty strings.
     */
    private static void report(String action, String value) {
        NewDcReport.reportEventDataForNative(false, NewDcReport.mLevel, NewDcReport.mModuleType, EVENT,
                NewDcReport.mGroupType, "bobble_head", "", action, value, "", "");
    }
}
