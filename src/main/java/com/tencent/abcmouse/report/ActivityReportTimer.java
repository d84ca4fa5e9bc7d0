/*
 * Sends a periodic heartbeat for the current activity to a WNS command, carrying the whole seconds
 * elapsed since the previous heartbeat. startReport stores the scene and activity id, can register
 * for front/back events, and starts a Timer whose period is read from the ActivityReportInterval
 * config. endReport cancels the timer and sends a final heartbeat; with its flag set, it also
 * clears the state and unregisters. Going to the background ends reporting but keeps the state,
 * and returning to the front restarts it. Time spent in the background is therefore never counted.
 */
package com.tencent.abcmouse.report;

import android.app.Activity;
import android.text.TextUtils;

import com.tencent.abcmouse.ActivityLifecycleDispatcher;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.wns.ABCWnsConfigParser;
import com.tencent.abcmouse.wns.ABCWnsTransferCallback;
import com.tencent.abcmouse.wns.CommonWnsUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ActivityReportTimer implements ActivityLifecycleDispatcher.FrontBackListener {
    private final static String TAG = "ActivityReportTimerNative";

    private static final String CMD = "abcmouse.activity.activity_heartbeat_report";
    private Timer timer = null;
    /**
     * True from startReport until endReport(true); the pause and resume handlers act only while it
     * is set.
     */
    private boolean isReport = false;
    private String sceneName = null;
    /**
     * Start of the current measurement window in milliseconds, restarted after each send; 0 means
     * no window is open, and sendReport then sends nothing.
     */
    private long activityTime = 0;
    private String scene = "";
    private String activityId = "";

    /**
     * Called with isRegister false by updateActivity and onAppResume, which pass back the stored
     * values, so the listener is not registered twice.
     */
    public synchronized void startReport(boolean isRegister,String sceneName,String scene,String activityId) {
        this.sceneName = sceneName;
        this.scene=scene;
        this.activityId=activityId;
        if(isRegister) {
            Logger.i(TAG, ">>>startReport()... sceneName=" + this.sceneName + " scene="+scene+" activityId="+activityId);
            ActivityLifecycleDispatcher.register(this);
        }
        isReport = true;
        activityTime = System.currentTimeMillis();
        startTimer();
    }

    public synchronized void endReport(boolean isUnRegister) {
        // 退出提交一次上报，再取消
        clearTimer();
        sendReport();

        if(isUnRegister) {
            isReport = false;
            activityTime = 0;
            this.scene = "";
            this.activityId = "";

            Logger.i(TAG, "<<<endReport()... sceneName=" + this.sceneName);
            sceneName = null;
            ActivityLifecycleDispatcher.unRegister(this);
        }
    }

    /**
     * Example: the default "60" schedules the first send after 60000 ms and then every 60000 ms. A
     * non-numeric config value makes Integer.valueOf throw here.
     */
    public void startTimer(){
        Logger.i(TAG, "startTimer()...");
        // Clearing first means that restarting never leaves two timers firing.
        clearTimer();
        timer = new Timer();
        String interval = ABCWnsConfigParser.getStringConfig("GlobalComm", "ActivityReportInterval", "60");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendReport();
            }
        }, Integer.valueOf(interval)*1000, Integer.valueOf(interval)*1000);
    }
    public void clearTimer() {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public synchronized void sendReport() {
        if(!isReport) {
            return;
        }

        if (activityTime <= 0) {
            return;
        }

        // Whole seconds, truncated. Example: activityTime 1000 and now 66400 give 65, and the
        // window restarts at 66400.
        long timecost = (System.currentTimeMillis() - activityTime) / 1000;
        activityTime = System.currentTimeMillis();
        Logger.i(TAG, "report timecost=" + timecost+" sceneName="+sceneName+" scene="+scene+" activity_id="+activityId);
        JSONObject jsonObj = new JSONObject();
        try {
            // A non-numeric activityId throws here before time_cost and scene are added. The
            // request is then still sent with an empty JSON object.
            jsonObj.put("activity_id", Long.valueOf(activityId));
            jsonObj.put("time_cost", timecost);
            jsonObj.put("scene", Integer.valueOf(scene));
        } catch (Exception e) {
            Logger.i(TAG, "json obj exception=",e);
        }

        // 上报到activity系统
        CommonWnsUtils.sendWnsRequest(CMD, jsonObj.toString(), CMD, new ABCWnsTransferCallback() {
            @Override
            public void onTransferData(final String cmd, final String msg, boolean success) {
                if(!success){
                    Logger.d(TAG, "activity report error " + msg);
                }
            }
        });
    }

    /**
     * An unchanged id does nothing. A new id first sends the remaining time under the old id, then
     * restarts the timer under the new one.
     */
    public synchronized void updateActivity(String newActivityId) {
        if(!TextUtils.equals(activityId, newActivityId)) {
            Logger.i(TAG, "updateActivityId()=" + sceneName+" newActivityId="+newActivityId);
            // 更新过程中，不去注销回调
            endReport(false);
            activityId = newActivityId;
            startReport(false, sceneName, scene, activityId);
        }
    }

    public void onAppPause() {
        if(isReport) {
            Logger.i(TAG, "onAppPause() sceneName=" + sceneName);
            endReport(false);
        }
    }

    public void onAppResume() {
        if(isReport) {
            Logger.i(TAG, "onAppResume() sceneName=" + sceneName);
            startReport(false, sceneName, scene, activityId);
        }
    }


    @Override
    public void onFront() {
        onAppResume();
    }

    @Override
    public void onBack() {
        onAppPause();
    }

    @Override
    public void onSecondActivityCreated(Activity activity) {

    }

    @Override
    public void onSecondActivityDestroyed(Activity activity) {

    }
}
