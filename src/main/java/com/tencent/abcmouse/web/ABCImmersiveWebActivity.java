/*
 * Lets a web page draw under the status bar and display cutout. It sizes a top spacer and a bottom
 * spacer from the safe-area insets computed by the parent activity. Each time the window gains
 * focus it applies a transparent status bar and layout-fullscreen flags, then applies them again
 * after one second. The page sets the light status-bar icon flag through the extra argument of the
 * title-bar call: "true" clears the flag and "false" sets it. Both spacer views are inherited
 * fields that the parent's onCreate binds before focus can arrive.
 */
package com.tencent.abcmouse.web;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * 沉浸式w的baactivity。包含沉浸式ui相关内容
 */

public class ABCImmersiveWebActivity extends ABCWebActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            // On API 28 and up the window may draw into the short-edge cutout. This only takes
            // effect once the attributes are written back at the end of the focus branch.
            if (Build.VERSION.SDK_INT >= 28) {
                layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams
                        .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            float[] safeArea = getSafeArea();
            // Index 0 of the safe area is the top inset and index 2 is the bottom inset, both in
            // pixels and truncated to int. The top value is never below the status bar height.
            if (safeArea[0] > 0) {
                ViewGroup.LayoutParams statusParam = mSystemStatusView.getLayoutParams();
                statusParam.height = (int) safeArea[0];
                mSystemStatusView.setLayoutParams(statusParam);
                mSystemStatusView.setMinimumHeight((int) safeArea[0]);
            }
            if (safeArea[2] > 0) {
                ViewGroup.LayoutParams bottomRedundantParams = mNaviBarPlace.getLayoutParams();
                bottomRedundantParams.height = (int) safeArea[2];
                mNaviBarPlace.setLayoutParams(bottomRedundantParams);
                mNaviBarPlace.setMinimumHeight((int) safeArea[2]);
            } else {
                ViewGroup.LayoutParams bottomRedundantParams = mNaviBarPlace.getLayoutParams();
                bottomRedundantParams.height = 1;
                mNaviBarPlace.setLayoutParams(bottomRedundantParams);
                mNaviBarPlace.setMinimumHeight(1);
            }
            getWindow().setAttributes(layoutParams);
        }
        // Flags are applied immediately and again after 1000 ms, and this runs on focus loss as
        // well as on gain. The Handler posts to the looper of the calling thread.
        new Handler().postDelayed(() -> hideSystemUI(true), 1000);
        hideSystemUI(true);
    }

    @Override
    public boolean setTitleBar(int visible, String title, int back, String backIcon, String extra) {
        // Any other extra value, including null, leaves the flags as they are before the call is
        // passed on.
        if (TextUtils.equals("true", extra)) {
            hideSystemUI(false);
        } else if (TextUtils.equals("false", extra)) {
            hideSystemUI(true);
        }
        return super.setTitleBar(visible, title, back, backIcon, extra);
    }



    private void hideSystemUI(boolean shouldHide) {
        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= 21){
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // setSystemUiVisibility replaces the whole flag set, so calling with false drops the light
        // status-bar flag. Below API 23 that flag is never set.
        if (shouldHide && Build.VERSION.SDK_INT >= 23) {
            uiOptions |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(uiOptions);
    }
    @Override
    public int getNavigationBarHeight() {
        return super.getNavigationBarHeight();
    }
}
