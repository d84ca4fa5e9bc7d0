/*
 * Shows a landscape notice while the face detector reports someone too close, keeps the system
 * bars hidden, and reports start, view and end events. The controller starts it with
 * ExtraShowDialog and ExtraActivityId. It closes when an intent later delivered to this instance
 * lacks ExtraShowDialog true, or when the controller finishes it directly. The back key is
 * swallowed.
 */
package com.tencent.abcmouse.eyeprotector;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.abcmouse.R;
import com.tencent.abcmouse.report.NewDcReport;
import com.tencent.abcmouse.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AIEyeProtectorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ai_eye_protector_activity_layout);

        // Landscape is requested on every API level except 26 (O), where the call is skipped.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Whenever the bars come back (flags drop to SYSTEM_UI_FLAG_VISIBLE), they are
                // hidden again.
                if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                    AppUtils.hideSystemUI(AIEyeProtectorActivity.this);
                }
            }
        });

        JSONObject startJsonObject = new JSONObject();
        try {
            startJsonObject.putOpt("start_time", System.currentTimeMillis()+"");
            reportEvent("eye_protect_notice_start", startJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // May be null; putOpt then leaves event_location out of the payload.
        String activityId = getIntent().getStringExtra("ExtraActivityId");
        JSONObject showViewJsonObject = new JSONObject();
        try {
            showViewJsonObject.putOpt("event_location", activityId);
            reportEvent("eye_protect_notice_view", showViewJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A missing extra counts as false, so such an intent closes the notice.
        boolean isShowDialog = intent.getBooleanExtra("ExtraShowDialog", false);
        if (!isShowDialog) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming BACK keeps the notice up until the detector clears it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("end_time", System.currentTimeMillis()+"");
            reportEvent("eye_protect_notice_end", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every event uses the shared NewDcReport fields; only the event name and the JSON payload
     * change between calls.
     */
    public void reportEvent(String event_value, JSONObject attachJsonObject) {
        NewDcReport.reportEventDataForNative(true, NewDcReport.mLevel,
                NewDcReport.mModuleType, NewDcReport.mResourceType, NewDcReport.mGroupType,
                NewDcReport.mActivityType, "", event_value, "", "", attachJsonObject.toString());
    }
}
