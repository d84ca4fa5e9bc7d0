// Stand-in for the face SDK's FaceIdentifyInterface (com.media_lab.ai_edu_sdk_android, not served).
// The ML models are not rebuilt: a model "loads" (result 0) and every picture gives the result
// "none": no face found, in the "label score" form that the callers split.
package com.media_lab.ai_edu_sdk_android;

import android.content.Context;
import android.graphics.Bitmap;

public class FaceIdentifyInterface {

    public interface ModelLoadResultCallback {
        void onModelLoaded(int result);
    }

    public interface PreResultCallback {
        void onPreResult(String result, String result2, long id);
    }

    public FaceIdentifyInterface(Context context) {
    }

    public void loadModel(String modelName, ModelLoadResultCallback callback) {
        callback.onModelLoaded(0);
    }

    public void identifyFace(Bitmap bitmap, String modelName, PreResultCallback callback) {
        callback.onPreResult("none 1.0", "none 1.0", System.currentTimeMillis());
    }
}
