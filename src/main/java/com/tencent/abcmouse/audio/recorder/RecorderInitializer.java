/*
 * Registers a foreground and background listener. On each change it reads the
 * EnableAudioStreamUpload setting, which defaults to "2". With "2", going to the background
 * cancels ABCRecorderV3's recording; with any other value, ABCRecorder.isAppBackground is set
 * instead. Both branches send the matching notice through PracticeEventNotifier.
 */
package com.tencent.abcmouse.audio.recorder;

import android.app.Activity;

import com.tencent.abcmouse.ActivityLifecycleDispatcher;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.wns.ABCWnsConfigParser;

public class RecorderInitializer {
    public static void init() {
        Logger.debug("ABCRecorderCommon", "init");
        ActivityLifecycleDispatcher.register(new ActivityLifecycleDispatcher.FrontBackListener() {
            @Override
            public void onFront() {
                // The setting is read on every event, so a changed value applies to the next
                // transition without registering again.
                String config = ABCWnsConfigParser.getStringConfig("GlobalComm","EnableAudioStreamUpload", "2");
                if ("2".equals(config)){
                    PracticeEventNotifier.sendAppFront();
                } else {
                    ABCRecorder.isAppBackground = false;
                    PracticeEventNotifier.sendAppFront();
                }
            }

            @Override
            public void onBack() {
                String config = ABCWnsConfigParser.getStringConfig("GlobalComm","EnableAudioStreamUpload", "2");
                if ("2".equals(config)){
                    ABCRecorderV3.cancelRecord();
                    PracticeEventNotifier.sendAppBackground();
                } else {
                    ABCRecorder.isAppBackground = true;
                    PracticeEventNotifier.sendAppBackground();
                }
            }

            @Override
            public void onSecondActivityCreated(Activity activity) {

            }

            @Override
            public void onSecondActivityDestroyed(Activity activity) {

            }
        });
    }
}
