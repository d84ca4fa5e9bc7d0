// Stand-in for the picture-book viewer SDK's XSNativeVoiceEvaluation (cn.quanozo, not served): where
// NetSpeedMeasure reports the measured download speed to the viewer's native engine. The engine is
// not rebuilt: the reports are logged.
package cn.quanozo;

import android.util.Log;

class XSNativeVoiceEvaluation {

    static void currentSpeed(long downloadSpeed, int uploadSpeed) {
        Log.i("XSNativeVoiceEvaluation", "speed " + downloadSpeed + " up " + uploadSpeed);
    }

    static void finishMeasure(long averageSpeed) {
        Log.i("XSNativeVoiceEvaluation", "measured " + averageSpeed);
    }

    static void measureFailure(int code, String message) {
        Log.w("XSNativeVoiceEvaluation", "measure failed " + code + ": " + message);
    }
}
