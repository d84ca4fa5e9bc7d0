/*
 * Hosts an ABCWebView screen and provides the static openWeb entry points that launch it. openWeb
 * reads options from a Transfer bridge, optionally overriding them from the URL's query string,
 * then either hands the URL to the system browser or starts a portrait, immersive or landscape
 * subclass with intent extras. A subclass must call setContentView with a layout holding the web
 * view and title bar, which reads those extras and starts a timer. On finish, the activity's own
 * intent goes back as the result, carrying a "code" extra, the elapsed "duration" and any JSON
 * fields merged in by setResult(JSONObject). Permission requests keep one pending callback until
 * the system reports the result.
 */
package com.tencent.abcmouse.web;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.tencent.abckit.binding.Transfer;
import com.tencent.abckit.binding.TransferData;
import com.tencent.abcmouse.AppActivityManager;
import com.tencent.abcmouse.R;
import com.tencent.abcmouse.account.qq.QQManager;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.permission.PermissionHelper;
import com.tencent.abcmouse.util.RequestActResult;
import com.tencent.abcmouse.util.Util;
import com.tencent.smtt.sdk.CookieSyncManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class BaseWebActivity extends AppCompatActivity implements PermissionHelper.PermissionResultListener, ABCWebView.OnProgressChangedListener, ABCWebView.ResultSetter, RequestPermission {
    private static final String TAG = "BaseWebActivity";

    /**
     * Default result code, used by finish when nothing has stored a "code" extra.
     */
    public static final int RESULT_WEB_CODE_FINISH  = 1;
    public static final int RESULT_WEB_CODE_CLOSE   = 2;
    /**
     * Stored by onBackPressed when the page has no history left, so finish reports 3 instead of 1.
     */
    public static final int RESULT_WEB_CODE_CLICK_BACK = 3;    //标题栏回退按钮点击返回

    /**
     * Request code passed to RequestActResult when a caller supplies a result callback.
     */
    public static final int REQUEST_WEB_RESULT = 998;


    /**
     * Set when the content view is attached and read again in setResultCode; the difference is
     * reported as the "duration" extra in milliseconds.
     */
    private long   startTime = 0;
    private long   endTime = 0;

    protected ABCWebView webView;
    protected ImageView mBackImageView;
    protected String                mInitUrl;
    protected ViewGroup             mTitleBar;
    protected Intent                intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // Timing starts here, once the content is set, rather than in onCreate.
        startTime = SystemClock.elapsedRealtime();

        webView = (ABCWebView) findViewById(R.id.webview);

        intent = getIntent();
        // URL placed by openWeb under "param_url".
        mInitUrl = intent.getStringExtra("param_url");

        mTitleBar = (ViewGroup) findViewById(R.id.titleBar);

        mBackImageView = mTitleBar.findViewById(R.id.back_btn);
        mBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        String backIconStr = intent.getStringExtra("param_titlebar_back_icon");
        // The icon arrives as a base64 string; if decoding throws, the stack trace is printed and
        // the layout's own icon stays.
        if (!TextUtils.isEmpty(backIconStr)) {
            try {
                Bitmap bitmap = Util.base64ToBitmap(backIconStr);
                mBackImageView.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through web history first; only when the web view reports nothing to go back
        // to does the activity close.
        if (webView.tryGoBack()) {
            webView.goBack();
        } else {
            // Written to the activity's own intent because finish reads "code" from there to pick
            // the result code.
            getIntent().putExtra("code", RESULT_WEB_CODE_CLICK_BACK);
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to QQManager before the default handling, so QQ account flows started
        // from this page receive their replies.
        QQManager.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        // Example: after a back press with no history the extra is 3; when the page closes any
        // other way without storing a code, the default 1 is used.
        setResultCode(getIntent().getIntExtra("code", RESULT_WEB_CODE_FINISH));
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Teardown order: detach from the parent, stop cookie syncing, stop loading, drop child
        // views, destroy, then clear the field so later calls see null.
        if (webView != null) {
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }

            com.tencent.smtt.sdk.CookieSyncManager.getInstance().stopSync();
            webView.stopLoading();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();

    }

    /**
     * Empty hook; subclasses can override it to react to page load progress.
     */
    @Override
    public void onProgressChanged(int progress) {

    }

    /**
     * The bridge must supply a non-empty "url"; otherwise it fails at once with a message and
     * nothing opens. The other options default to portrait, title bar shown, immersive, and the
     * in-app web view.
     */
    public static void openWeb(final Transfer bridge) {
        final Activity activity = AppActivityManager.getInstance().getCurrentActivity();
        boolean isPortrait = bridge.get("isPortrait", true);
        String url = bridge.get("url", "");

        if (TextUtils.isEmpty(url)) {
            bridge.onFailure("url should not empty");
            return;
        }
        boolean hasTitleBar = bridge.get("hasTitleBar", true);
        String title = bridge.get("title", "");
        String backIcon = bridge.get("backIcon", "");
        boolean immersive = bridge.get("immersive", true);
        boolean argsFromUrl = bridge.get("argsFromUrl", false);
        boolean useSystemBrowser = bridge.get("useSystemBrowser", false);
        if (argsFromUrl) {
            try {
                Uri uri = Uri.parse(url);

                String strPortrait = uri.getQueryParameter("isPortrait");
                if (strPortrait != null) {
                    isPortrait = Boolean.valueOf(strPortrait);
                }

                String strTitle = uri.getQueryParameter("title");
                if (strTitle != null) {
                    title = strTitle;
                }

                String strBackIcon = uri.getQueryParameter("backIcon");
                if (strBackIcon != null) {
                    backIcon = strBackIcon;
                }

                String strHasTitleBar = uri.getQueryParameter("hasTitleBar");
                if (strHasTitleBar != null) {
                    hasTitleBar = Boolean.valueOf(strHasTitleBar);
                }

                String strFullScreen = uri.getQueryParameter("immersive");
                if (strFullScreen != null) {
                    immersive = Boolean.valueOf(strFullScreen);
                }

                String strUseSystemBrowser = uri.getQueryParameter("useSystemBrowser");
                if (strUseSystemBrowser != null) {
                    useSystemBrowser = Boolean.valueOf(strUseSystemBrowser);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        openWeb(isPortrait, activity, url, hasTitleBar, title, backIcon, immersive, useSystemBrowser, new RequestActResult.Callback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // The finishing activity's result code becomes "statusCode", and all extras of the
                // returned intent (code, duration, merged JSON fields) are copied into the
                // transfer data.
                TransferData transferData = bridge.obtainTransferData();
                transferData.put("statusCode", resultCode);
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        WebViewUtils.Companion.extrasToTransferData(extras, transferData);
                    }
                }
                bridge.onSuccess(transferData);
            }
        });
    }

    /**
     * Target selection: system browser if requested, otherwise ABCImmersiveWebActivity for
     * portrait and immersive, ABCWebActivity for portrait only, and ABCLandWebActivity for
     * landscape whatever the immersive flag.
     */
    public static void openWeb(final boolean isPortrait, final Activity activity, final String url, final boolean hasTitleBar, final String title, final String backIcon, final boolean immersive, boolean useSystemBrowser, RequestActResult.Callback callback) {
        if (useSystemBrowser) {
            Uri uri = Uri.parse(url);
            // Hands the URL to whatever app handles ACTION_VIEW; no extras or callback apply on
            // this path.
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(it);
            return;
        }
        Intent intent;
        if (isPortrait) {
            if (immersive) {
                intent = new Intent(activity, ABCImmersiveWebActivity.class);
            } else {
                intent = new Intent(activity, ABCWebActivity.class);
            }
        } else {
            intent = new Intent(activity, ABCLandWebActivity.class);

        }
        // Logs only whether a back icon was given, not its base64 content.
        Logger.i(TAG, "open web:" + url + " ,hasTitleBar:" + hasTitleBar + " title:" + title + " backIcon:" + (!TextUtils.isEmpty(backIcon)));
        intent.putExtra("param_url", url);
        intent.putExtra("param_has_titlebar", hasTitleBar);
        intent.putExtra("param_portrait_title", title);
        intent.putExtra("param_titlebar_back_icon", backIcon);
        // With a callback, the launch goes through RequestActResult on the Cocos2dxHelper activity
        // so the result can reach the callback; without one, it starts from the given activity and
        // no result is collected.
        if (callback != null) {
            RequestActResult requestActResult = new RequestActResult(Cocos2dxHelper.getActivity());
            requestActResult.startForResult(intent, REQUEST_WEB_RESULT, callback);
        } else {
            activity.startActivity(intent);
        }

    }

    /**
     * Shortcut for portrait, title bar shown, immersive, no title or back icon, and no result
     * callback.
     */
    public static void openWeb(Activity activity, String url, boolean useSystemBrowser) {
        openWeb(true, activity, url, true, null, null, true, useSystemBrowser, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Map<String, Boolean> info = new HashMap<>();
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        for (int i = 0; i < permissions.length; i++) {
            String p = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                info.put(p, true);
            }
            else {
                info.put(p, false);
            }
        }
        if (mPermissionCallback != null) {
            mPermissionCallback.onPermissionCallback(info);
        }
        mPermissionCallback = null;
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Only requests made through requestPermission use this code; for those, denied
        // permissions go to PermissionHelper's default permanently-denied handling.
        if (requestCode == PermissionHelper.REQUEST_AGAIN_WHEN_DENDY) {
            PermissionHelper.somePermissionPermanentlyDeniedDefault(this, perms);
        }
    }

    /**
     * Holds a single pending callback, so a second request made before the first result arrives
     * replaces the first caller.
     */
    private RequestPermissionCallback mPermissionCallback;

    @Override
    public void requestPermission(String[] permissions, RequestPermissionCallback callback) {
        mPermissionCallback = callback;
        PermissionHelper.requestPermissions(this, PermissionHelper.REQUEST_AGAIN_WHEN_DENDY,permissions);
    }

    private void setResultCode( int code) {
        // The activity's own intent is returned as result data, so extras added earlier by
        // setResult(JSONObject) and the "code" extra go back to the caller.
        Intent data = getIntent();
        endTime = SystemClock.elapsedRealtime();
        data.putExtra("duration", endTime - startTime);

        setResult(code, data);
    }

    @Override
    public void setResult(final JSONObject result) {
        Intent data = getIntent();
        if (result != null && data != null) {
            WebViewUtils.Companion.mapJsonToIntent(result, data);
        }
    }
}
