/*
 * Hosts a web page below a title bar and answers page requests to change the title bar and to
 * report safe-area insets. onCreate inflates the layout, binds the views, applies the initial
 * title-bar state from intent extras and then loads the start URL, so setTitleBar only works after
 * the views are bound. While the bar is shown, a layout listener keeps a placeholder view as tall
 * as the status view plus the title bar. Hiding the bar removes that listener and shrinks the
 * placeholder to 1 px. getSafeArea returns pixel insets in the order top, left, bottom, right.
 */
package com.tencent.abcmouse.web;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.abcmouse.R;
import com.tencent.abcmouse.jsbridge.WebActivityUIPlugin;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * web activity with title bar.
 */
public class ABCWebActivity extends BaseWebActivity implements WebActivityUIPlugin.TitleBarUiSetting, ABCWebView.SafeAreaHelper {

    private static final String TAG = "ABCWebActivity";

    private String mTitle;

    protected View mSystemStatusView;

    protected View mNaviBarPlace;

    private TextView mTitleTextView;

    private ProgressBar mProgressBar;

    private View mWebViewHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the extra is absent the title bar is shown; the flag becomes visible 1 or 0 below.
        boolean hasTitleBar = getIntent().getBooleanExtra("param_has_titlebar", true);

        setContentView(R.layout.activity_abc_web_titlebar);
        mSystemStatusView = findViewById(R.id.system_status);

        mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
        mWebViewHolder = findViewById(R.id.place_holder);
        mNaviBarPlace = findViewById(R.id.place_holder_bottom);
        mTitleTextView = mTitleBar.findViewById(R.id.title);

        mTitle = intent.getStringExtra("param_portrait_title");

        // back -1 leaves the back button's visibility unchanged, and a null icon keeps the current
        // image.
        setTitleBar(hasTitleBar?1:0, mTitle, -1, null, null);
        webView.loadUrl(mInitUrl);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public float[] getSafeArea() {
        float[] result;
        if (Build.VERSION.SDK_INT >= 28) {
            // Root insets are null until the decor view is attached; in that case only the status
            // bar height is reported.
            WindowInsets windowInsets = getWindow().getDecorView().getRootWindowInsets();
            if (windowInsets != null) {
                Method getInsetMethod;
                try {
                    // The cutout accessors are reached by reflection. Any failed lookup or call
                    // falls back to the status-bar-only result.
                    getInsetMethod = WindowInsets.class.getMethod("getDisplayCutout");
                    Object displayCutout = getInsetMethod.invoke(windowInsets);
                    if (displayCutout != null) {
                        Class cutOutClass = displayCutout.getClass();
                        Method getSafeInsetLeft = cutOutClass
                                .getMethod("getSafeInsetLeft");
                        Method getSafeInsetRight = cutOutClass
                                .getMethod("getSafeInsetRight");
                        Method getSafeInsetBottom = cutOutClass
                                .getMethod("getSafeInsetBottom");
                        Method getSafeInsetTop = cutOutClass
                                .getMethod("getSafeInsetTop");
                        if (getSafeInsetLeft != null && getSafeInsetRight != null && getSafeInsetBottom!= null && getSafeInsetTop != null) {
                            int left = (Integer) getSafeInsetLeft.invoke(displayCutout);
                            int right = (Integer) getSafeInsetRight.invoke(displayCutout);
                            int top = (Integer) getSafeInsetTop.invoke(displayCutout);
                            int bottom = (Integer) getSafeInsetBottom.invoke(displayCutout);
                            int statusBarHeight = getStatusBarHeight();
                            Logger.info(TAG, "statusbar height" + statusBarHeight + " top:" + top);
                            // The top is the larger of the cutout inset and the status bar: a 80
                            // px cutout with a 63 px status bar gives 80. The bottom is the cutout
                            // inset alone.
                            result = new float[]{Math.max(top, statusBarHeight), left, bottom, right};
                        } else {
                            // safe area not supported;
                            result = new float[]{getStatusBarHeight(), 0, 0, 0};
                        }
                    } else {
                        result = new float[]{getStatusBarHeight(), 0, 0, 0};
                    }
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    result = new float[]{getStatusBarHeight(), 0, 0, 0};
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    result = new float[]{getStatusBarHeight(), 0, 0, 0};
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    result = new float[]{getStatusBarHeight(), 0, 0, 0};
                }
            } else {
                result = new float[]{getStatusBarHeight(), 0, 0, 0};
            }
        } else {
            // Below API 28 there is no cutout, so the bottom comes from getNavigationBarHeight,
            // which returns 0 in this class.
            int statusBarHeight = getStatusBarHeight();
            int bottomBarHeight = getNavigationBarHeight();
            Logger.info(TAG, "status bar size:" + statusBarHeight + " ,bottom height:" + bottomBarHeight );
            result = new float[]{statusBarHeight, 0, bottomBarHeight, 0};
        }
        return result;
    }

    @Override
    public boolean setTitleBar(int visible, String title, int back, String backIcon, String extra) {
        boolean result = true;
        // 1 shows the bar, 0 hides it, and -1 only updates the title without changing visibility
        // or colours. Other values skip straight to the back-button handling.
        if (visible == 1 || visible == -1) {
            if (title != null) {
                String newTitle;
                // Titles over 18 characters keep their first 18 and gain "..", so a 25-character
                // title becomes 20 characters.
                if (title.length() > 18) {
                    newTitle = title.subSequence(0, 18) + "..";
                } else {
                    newTitle = title;
                }
                mTitleTextView.setText(newTitle);
            }
            if (visible == 1) {
                // Removing before adding stops repeated calls from registering the listener twice.
                mSystemStatusView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                mSystemStatusView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                mTitleTextView.setVisibility(View.VISIBLE);
                setTitleBarBackgroundColor(getResources().getColor(R.color.white));
            }
        } else if (visible == 0) {
            mTitleTextView.setText("");
            setTitleBarBackgroundColor(getResources().getColor(R.color.transparent));
            mTitleTextView.setVisibility(View.INVISIBLE);
            // The listener is removed first; otherwise the next layout pass would restore the
            // placeholder to full height.
            mSystemStatusView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            ViewGroup.LayoutParams holderParam = mWebViewHolder.getLayoutParams();
            holderParam.height = 1;
            mWebViewHolder.setLayoutParams(holderParam);
        }
        // If the icon string cannot be decoded, the error is printed and the previous back image
        // stays.
        if (!TextUtils.isEmpty(backIcon)) {
            try {
                Bitmap backBmp = Util.base64ToBitmap(backIcon);
                mBackImageView.setImageBitmap(backBmp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 0 hides the back button, and any value other than -1 or 0 shows it.
        if (back != -1) {
            mBackImageView.setVisibility(back == 0?View.GONE: View.VISIBLE);
        }

        return result;
    }

    /**
     * The status view gets the same colour, so the strip behind the status bar matches the title
     * bar.
     */
    private void setTitleBarBackgroundColor(int color) {
        mTitleBar.setBackgroundColor(color);
        mSystemStatusView.setBackgroundColor(color);
    }

    @Override
    public void setBackBtnHidden(boolean hidden) {
        if (hidden) {
            mBackImageView.setVisibility(View.GONE);
        } else {
            mBackImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * progress changed
     * @param percent
     */

    @Override
    public void onProgressChanged(int percent) {
        // At 100 the bar is hidden. Any lower value shows it again.
        if (percent == 100) {
            mProgressBar.setProgress(percent);
            mProgressBar.setVisibility(View.INVISIBLE);
        } else {
            mProgressBar.setProgress(percent);
            mProgressBar.setVisibility(View.VISIBLE);
        }
        // The bar is updated first, then the base class receives the same percent.
        super.onProgressChanged(percent);
    }

    /**
     * Returning 0 means the pre-API-28 safe area reports no bottom inset unless a subclass
     * overrides this.
     */
    public int getNavigationBarHeight() {
        return 0;
    }



    /**
     * Looks up the platform status_bar_height dimension by name and reads it in pixels from the
     * application resources.
     */
    public int getStatusBarHeight() {
        int resourceId = getApplicationContext().getResources()
                .getIdentifier("status_bar_height", "dimen", "android");
        return getApplicationContext().getResources().getDimensionPixelSize(resourceId);
    }

    /**
     * Registered only while setTitleBar shows the bar with visible 1, and removed when it is
     * hidden with 0.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // resize when layout changes (only then: setLayoutParams lays the window out again)
            ViewGroup.LayoutParams pWebView = mWebViewHolder.getLayoutParams();
            // The target height is the status view plus the title bar, for example 63 + 144 = 207
            // px.
            int height = mSystemStatusView.getHeight() + mTitleBar.getHeight();
            if (pWebView.height != height) {
                pWebView.height = height;
                mWebViewHolder.setLayoutParams(pWebView);
            }
        }
    };
}
