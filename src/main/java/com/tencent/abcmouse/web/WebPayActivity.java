package com.tencent.abcmouse.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.abcmouse.R;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.report.NewDcReport;
import com.tencent.abcmouse.util.AppUtils;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.smtt.sdk.ValueCallback;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class WebPayActivity extends AppCompatActivity{
    private static final String TAG = "WebPayActivity";
    /**
     * finishSelf passes this as the resultCode in place of RESULT_OK, so a caller has to compare
     * the result code against 1000 before it reads the "result" extra.
     */
    public static final int RESULT_CODE = 1000;
    private static final String PGN_WX = "com.tencent.mm";
    private static final String PGN_QQ = "com.tencent.mobileqq";
    private static final String PREFIX_SMS = "sms://";
    private static final String PREFIX_WX = "weixin://";
    private static final String PREFIX_QQ = "mqqapi://";
    /**
     * The field is static and shared by every instance, and onCreate reads it only once. A caller
     * must set it before starting the activity, and changing it later does not affect a screen
     * that is already open. Left at its default, loadUrl receives "".
     */
    public static String VAL_URL = "";

    private WebView mWebview;
    private ValueCallback<Uri> uploadFile;
    private ValueCallback<Uri[]> uploadFiles;
    private boolean mIsPortrait = false;
    private String mPortraitTitle = "";
    private String mUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_browser);
        Intent intent = getIntent();
        // If the extra is missing the flag is false, so the screen falls back to landscape.
        this.mIsPortrait = intent.getBooleanExtra("param_orientation_portrait",false);
        this.mPortraitTitle = intent.getStringExtra("param_portrait_title");
        if (mIsPortrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            // SENSOR_LANDSCAPE lets the sensor pick either landscape direction.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        this.mUrl = VAL_URL;
        // initUI creates mWebview, so it must run before the clients and settings below are
        // applied; otherwise those calls would hit a null field.
        initUI();

        mWebview.setWebChromeClient(new WebChromeClient(){


            @Override
            public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
                return super.onJsAlert(webView, url, message, jsResult);
            }
        });

        // webview 加载web资源
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                Logger.v(TAG, "shouldOverrideUrlLoading:" + s);
                //过滤页面继续跳转的qq和微信,sms请求
                if (s != null && (s.startsWith(PREFIX_QQ)||s.startsWith(PREFIX_WX)||s.startsWith(PREFIX_SMS))) {
                    if(s.startsWith(PREFIX_WX) && !AppUtils.isInstalledApp(PGN_WX)) {
                        Toast.makeText(webView.getContext(), "没有安装微信", Toast.LENGTH_SHORT).show();
                    } else {
                        if(s.startsWith(PREFIX_QQ) && !AppUtils.isInstalledApp(PGN_QQ)) {
                            Toast.makeText(webView.getContext(), "没有安装QQ", Toast.LENGTH_SHORT).show();
                        } else {
                            // Uri.parse does not validate s. If no app handles the link,
                            // nothing opens.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
                            // webView.getContext() is the context given to new WebView in initUI,
                            // which need not be this activity. Starting an activity from a
                            // non-activity context requires this flag.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                webView.getContext().startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Logger.i(TAG, "no app handles link:" + s);
                            }
                        }
                        return true;
                    }
                }
                else {
                    // 跳转到该地址时关闭当前页面
                    if (s != null && s.equals("https://home.example/")) {
                        // The match is exact, so a URL that adds a query string or drops the
                        // trailing slash is loaded as usual. A matching URL closes the screen with
                        // result true and is never loaded.
                        finishSelf(true);
                        return true;
                    }
                }
                // Any other URL gets WebViewClient's default, which returns false, so the WebView
                // loads it in place.
                return super.shouldOverrideUrlLoading(webView, s);

            }



        });


        // WebSettings调整
        WebSettings webSettings = mWebview.getSettings();
        // All settings are applied before loadUrl, so the first page load already uses them.
        webSettings.setJavaScriptEnabled(true);
        // This removes any JavaScript interface registered under that name before the page can
        // reach it.
        mWebview.removeJavascriptInterface("searchBoxJavaBridge_");
        webSettings.setAllowContentAccess(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // load web
        mWebview.loadUrl(mUrl);
        // The view event is sent as soon as loading starts, with a fixed success payload whatever
        // the page later does. It pairs with the "end" event sent in onDestroy.
        NewDcReport.reportEventDataForNative(true, NewDcReport.mLevel, NewDcReport.mModuleType, NewDcReport.mResourceType, NewDcReport.mGroupType, "Webview_Pay", "", "view", "", "{\"value\":\"success\",\"code\":\"0\"}", "");

    }

    //一网打尽把cookie给到webview
    public void synCookies(Context ctx, String url, String cookies) {
        // createInstance must be called before CookieSyncManager.getInstance(), which throws
        // otherwise. The final sync pushes the cookie store to the WebView.
        android.webkit.CookieSyncManager.createInstance(ctx);
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(url, cookies);
        android.webkit.CookieSyncManager.getInstance().sync();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onDestroy() {
        NewDcReport.reportEventDataForNative(true, NewDcReport.mLevel, NewDcReport.mModuleType, NewDcReport.mResourceType, NewDcReport.mGroupType, "Webview_Pay", "", "end", "", "{\"value\":\"success\",\"code\":\"0\"}", "");
        // evalString runs script inside the engine, so the call is posted to the GL thread and
        // runs after this method returns. Because onPause posts the same call, a normal close runs
        // it twice. The "window.Purchase &&" guard turns it into a no-op when that object is
        // absent.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "closeAutoRenewCallback .");
                Cocos2dxJavascriptJavaBridge.evalString("window.Purchase && window.Purchase.closeAutoRenewCallback()");
            }
        });
        if (this.mWebview != null) {
            // The WebView is detached from its container before destroy() so the view tree no
            // longer holds a destroyed view.
            ViewParent parent = this.mWebview.getParent();
            if (parent != null) {
                ((ViewGroup)parent).removeView(this.mWebview);
            }

            this.mWebview.removeAllViews();
            this.mWebview.destroy();
            // Clearing the field makes the null check above skip the teardown if it is reached
            // again.
            this.mWebview = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // onPause also fires when the screen is only covered, for example while an outside app
        // opened from shouldOverrideUrlLoading is in front, so the callback runs then too.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Logger.i(TAG, "closeAutoRenewCallback .");
                Cocos2dxJavascriptJavaBridge.evalString("window.Purchase && window.Purchase.closeAutoRenewCallback()");
            }
        });
        super.onPause();
    }

    private void initUI() {
        // The WebView is built with the context from GlobalContext rather than with this activity.
        // The layout params of -1 are MATCH_PARENT for both width and height.
        this.mWebview = new WebView(GlobalContext.getContext());
        this.mWebview.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // The layout activity_pay_browser must contain web_container, horizontal_title_bar,
        // vertical_title_bar and web_close for the casts and calls below to succeed.
        FrameLayout frameLayout = (FrameLayout)this.findViewById(R.id.web_container);
        frameLayout.addView(this.mWebview);
        if (this.mIsPortrait) {
            // Portrait swaps the horizontal bar for the vertical one.
            this.findViewById(R.id.horizontal_title_bar).setVisibility(View.GONE);
            RelativeLayout verticalTitleBar = (RelativeLayout)this.findViewById(R.id.vertical_title_bar);
            verticalTitleBar.setVisibility(View.VISIBLE);
            TextView titleTextView = (TextView)verticalTitleBar.findViewById(R.id.title);
            titleTextView.setText(this.mPortraitTitle);
            ImageView backBtn = (ImageView)verticalTitleBar.findViewById(R.id.back_btn);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebPayActivity.this.finishSelf(true);
                }
            });
        }
        else {
            // In landscape the horizontal bar stays as the layout defines it, and only the close
            // button is made visible.
            ImageView closeBtn = (ImageView)findViewById(R.id.web_close);
            closeBtn.setVisibility(View.VISIBLE);
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebPayActivity.this.finishSelf(true);
                }
            });
        }
    }
    /**
     * Every caller in this class passes true. Leaving through the system back key skips this
     * method, so the caller then receives the default canceled result with no extra.
     */
    private void finishSelf(boolean result){

        Intent intent = new Intent();
        intent.putExtra("result", result);
        setResult(RESULT_CODE, intent);
        finish();

    }

}
