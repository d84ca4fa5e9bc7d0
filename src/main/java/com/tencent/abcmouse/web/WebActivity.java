/*
 * Hosts a full-screen web page beside a Cocos2d-x scene, configured entirely from launch-intent
 * extras. onCreate reads the extras and finishes at once when the URL or mode is missing.
 * Otherwise it sets cookies and may open a Sonic session, then builds the WebView in initUI,
 * attaches the plugin engine and both clients, and loads the page either through the session
 * client or directly. Page requests are answered, in order, by the pay bypass, debug stubs,
 * offline packages, the session and the offline asset check before the network. Results reach the
 * game as JavaScript run on the GL thread, and onDestroy tears all of this down, including the
 * observer link to the static plugin list that feeds late-added plugins to live instances.
 */
package com.tencent.abcmouse.web;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.abcmouse.R;
import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.account.qq.QQManager;
import com.tencent.abcmouse.eyeprotector.AIEyeProtectorController;
import com.tencent.abcmouse.jsbridge.ABCAuthorizeConfig;
import com.tencent.abcmouse.jsbridge.WebActivityUIPlugin;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.report.ActivityReportTimer;
import com.tencent.abcmouse.report.AttaReportFile;
import com.tencent.abcmouse.report.DcReportWebview;
import com.tencent.abcmouse.report.NewDcReport;
import com.tencent.abcmouse.util.AppUtils;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.util.LogcatFileManager;
import com.tencent.abcmouse.util.MonitorScreenShot;
import com.tencent.abcmouse.widget.CustomDialog;
import com.tencent.abcmouse.widget.LogUploaderUtils;
import com.tencent.abcmouse.widget.UnlockDialog;
import com.tencent.abcmouse.wns.ABCWnsConfigParser;
import com.tencent.abcmouse.wns.ABCWnsTransferCallback;
import com.tencent.abcmouse.wns.CommonWnsUtils;
import com.tencent.mobileqq.webviewplugin.AuthorizeConfig;
import com.tencent.mobileqq.webviewplugin.CustomWebChromeClient;
import com.tencent.mobileqq.webviewplugin.CustomWebViewClient;
import com.tencent.mobileqq.webviewplugin.DefaultPluginRuntime;
import com.tencent.mobileqq.webviewplugin.PluginInfo;
import com.tencent.mobileqq.webviewplugin.Util;
import com.tencent.mobileqq.webviewplugin.WebViewPluginConfig;
import com.tencent.mobileqq.webviewplugin.WebViewPluginEngine;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.URLUtil;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.sonic.sdk.SonicCacheInterceptor;
import com.tencent.sonic.sdk.SonicConfig;
import com.tencent.sonic.sdk.SonicEngine;
import com.tencent.sonic.sdk.SonicSession;
import com.tencent.sonic.sdk.SonicSessionConfig;
import com.tencent.sonic.sdk.SonicSessionConnection;
import com.tencent.sonic.sdk.SonicSessionConnectionInterceptor;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends AppCompatActivity implements WebActivityUIPlugin.TitleBarUiSetting, Observer {

    public final static String TAG = "WebActivity";
    /**
     * Optional token from the launch intent; when non-empty it is added as an extra "token="
     * cookie for every configured cookie domain.
     */
    public String mToken = null;


    private String mSceneName = "";
    private String mSceneStack = "";
    private String mOs = "";

    // 活动开始时间戳
    public String mActivitySessionTime = System.currentTimeMillis() + "";

    private WebView mWebview;
    /**
     * Chooses between the portrait title-bar layout with a back arrow and the landscape layout
     * with a single close button, both in initUI and in setBackBtnHidden.
     */
    private boolean mIsPortrait = false;
    /**
     * Marks a payment page: it turns on logcat capture, bypasses every request interception and
     * the WebView cache, and on destroy stops the capture and uploads the log.
     */
    private boolean mIsPay = false;
    private String mPortraitTitle = "";

    // report
    private String mModuleType = "";       //活动类型
    private String mResourceType = "";     //资源类型
    private String mActivityType = "";     //子活动类型
    private String mActivityIndex = "";    //活动索引
    private String mNativeSubType = "";
    private String mActivityId = "";       //cid  用于统计上报
    protected String mProduction = "";         // 产品类型
    private String mScene = "";            //场景
    private String mLevel = "";                  //学生分级
    private String mPathId = "";
    /**
     * The "-1" default only lasts until onCreate, which overwrites it with the intent extra, so it
     * may become null when the extra is absent.
     */
    private String mStageId = "-1";
    private String mLessonId = "";
    /**
     * Offline-mode string from the intent. "true" and "store" are passed to the Sonic session as a
     * cache-offline header, empty or "false" sends "false", and "offline" routes HTML requests to
     * the offline package manager.
     */
    private String mSonicStoreMode = ""; // 离线包模式
    private String mBtStyle = ""; // 按钮样式

    // 课程环节顺序
    private String mLessonSeq = "";

    private String mActivityTitle = "";

    /**
     * True only when mActivityId holds a real id; it gates the report timer, eye-protector
     * detection and the skip button.
     */
    private boolean isActivity;

    /**
     * One of the MODE_ constants, or -1 when the extra is missing, which makes onCreate finish
     * immediately.
     */
    private int mMode;

    private SonicSession sonicSession;
    private SonicSessionClientImpl mSonicSessionClientImpl;

    private WebViewPluginEngine mWebViewPluginEngine;

    /**
     * Delivers the delayed eye-protector exit message (what 0) and also runs the post-skip finish
     * Runnable on the main thread.
     */
    private ExitHandler mHandler;
    private MonitorScreenShot mMonitorScreenShot;           // 屏幕截图监控

    private UnlockDialog mUnlockDialog;
    private CustomDialog mSkipDialog;
    private Button mSkipButton;
    private String mUrl;
    /**
     * Set only for learning-path URLs with an activity id, so that the webview report is sent on
     * destroy.
     */
    private boolean mCollectUrl = false;
    /**
     * Created only when isActivity is true and the page opened normally, so onDestroy must
     * null-check it.
     */
    private ActivityReportTimer activityReportTimer;

    /**
     * Closes the activity when the eye-protector timer expires, then asks the game scene to resume
     * its background music.
     */
    private static class ExitHandler extends Handler {

        /**
         * Held as a soft reference so a pending delayed message does not keep the activity
         * strongly reachable; get() may return null once it is collected.
         */
        private SoftReference<Activity> act;

        ExitHandler(Activity activity) {
            act = new SoftReference<>(activity);
        }

        /**
         * Any message finishes the activity; music is resumed even when the activity was already
         * collected.
         */
        @Override
        public void handleMessage(Message msg) {
            Logger.info(TAG, "WebActivity finished");
            final Activity activity = act.get();
            if (activity != null) {
                activity.finish();
            }

            // Static call, so it runs even if the reference above was cleared.
            resumeBgMusic();
        }
    }

    /**
     * The order matters: cookies must be set before the cookie check that decides on a Sonic
     * session, initUI must create mWebview before the plugin engine is bound to it, and the
     * clients and settings must be installed before the page is loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new ExitHandler(this);
        final Intent intent = getIntent();
        // Every field below comes from an extra, and getStringExtra returns null for a missing
        // key, so these fields may be null rather than their empty-string defaults.
        mIsPortrait = intent.getBooleanExtra("param_orientation_portrait", false);
        mIsPay = intent.getBooleanExtra( "param_is_pay",false);
        mPortraitTitle = intent.getStringExtra("param_portrait_title");

        if (mIsPortrait) {
            // force screen portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mModuleType = intent.getStringExtra("param_module_type");

        mResourceType = intent.getStringExtra("param_resource_type");

        mActivityType = intent.getStringExtra("param_activity_type");

        mActivityId = intent.getStringExtra("param_activity_id");

        mProduction = intent.getStringExtra("param_production");

        mScene = intent.getStringExtra("param_scene");

        mActivityIndex = intent.getStringExtra("param_activity_index");

        mNativeSubType = intent.getStringExtra("param_native_sub_type");

        // Replaces the construction-time timestamp with the caller's session time, which also
        // becomes null when the extra is absent.
        mActivitySessionTime = intent.getStringExtra("param_activity_session_time");

        mLevel = intent.getStringExtra("param_level");

        mPathId = intent.getStringExtra("param_pathId");

        mStageId = intent.getStringExtra("param_stage_id");

        mLessonId = intent.getStringExtra("param_lessonId");

        mBtStyle = intent.getStringExtra("param_btn_style");

        mSonicStoreMode = intent.getStringExtra("param_sonicOfflineMode");

        mLessonSeq = intent.getStringExtra("param_lesson_seq");

        mActivityTitle = intent.getStringExtra("param_activity_title");

        mSceneName = intent.getStringExtra("key_scenename");

        mSceneStack = intent.getStringExtra("key_scenestack");

        mOs = intent.getStringExtra("param_os");
        mToken = intent.getStringExtra("key_token");


        Logger.info(TAG, "mSonicStoreMode=" + mSonicStoreMode);
        mUrl = intent.getStringExtra("param_url");

        Logger.verbose(TAG, "cocos activtiy onCreate " + (System.currentTimeMillis() - NativeBrowser.TIME) + " url: " + mUrl);

        // -1 is the sentinel for a missing mode and triggers the early finish below.
        mMode = intent.getIntExtra("param_mode", -1);

        // Treats placeholder ids as "no activity": for example "0", "-1", "null" and "undefined"
        // all give false, while "1234" gives true.
        if (TextUtils.isEmpty(mActivityId) || TextUtils.equals(mActivityId, "-1") || TextUtils.equals(mActivityId, "0")
                || TextUtils.equals(mActivityId, "null") || TextUtils.equals(mActivityId, "undefined")) {
            isActivity = false;
        } else {
            isActivity = true;
        }

        // Missing URL or mode ends the activity before any timer, session or WebView exists, which
        // is why onDestroy null-checks those members.
        if (TextUtils.isEmpty(mUrl) || -1 == mMode) {
            finish();
            return;
        }

        //活动上报计时开始
        if (isActivity) {
            // The timer and eye-protector detection started here are stopped in onDestroy under
            // the same isActivity condition.
            activityReportTimer = new ActivityReportTimer();
            activityReportTimer.startReport(true, mNativeSubType, mScene, mActivityId);

            AIEyeProtectorController.startDetection(mActivityId);
        }


        // 上报增加，监听webview，只监听学习路径中的活动
        if (!TextUtils.isEmpty(mUrl) && !TextUtils.isEmpty(mActivityId)
                && mUrl.contains("from=learningpath")) {
            // Only learning-path pages with an activity id are reported to DcReportWebview on
            // destroy.
            mCollectUrl = true;
        }

        // Log capture for payment pages is stopped and uploaded in onDestroy.
        if(mIsPay){
            Logger.info(TAG, "支付页，开启logcat采集");
            LogcatFileManager.getInstance().start(TAG, true);
        }

        //开启硬件加速
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // use cookie
        CookieSyncManager.createInstance(this);
        // Pushes the current cookie state to the WebView cookie store before any page or session
        // connection starts.
        CookieSyncManager.getInstance().sync();

        //----------------单独进行下sonic的初始化
        if (!SonicEngine.b()) {
            // Creates the shared engine with a default configuration and this app's runtime when
            // the check above is false; getInstance() below depends on it existing.
            SonicConfig.Builder builder = new SonicConfig.Builder();
            SonicEngine.createInstance(new HostSonicRuntime(getApplication()), builder.build());
        }

        // 需要给哪些域名设置cookie
        String urlList = ABCWnsConfigParser.getStringConfig("GlobalComm",
                "SetCookieUrls", ".kidsapp.example");

        // The remote config holds a comma-separated list of domains; an empty list skips cookie
        // setup entirely.
        if (!TextUtils.isEmpty(urlList)) {
            List<String> cookies = Account.getCookies();
            if (mToken != null && mToken.length() > 0) {
                // The token is appended to the list returned by Account.getCookies(), so it
                // travels with the account cookies to every domain below.
                cookies.add("token=" + mToken + "; ");
            }
            // For example "a.example,b.example" gives two domains, and each receives the same
            // cookie list.
            String[] urls = urlList.split(",");
            for (String url : urls) {
                SonicEngine.getInstance().getRuntime().setCookie(url, cookies);
            }
        }

        // A Sonic session is opened only when a cookie exists for the page URL and the mode is not
        // MODE_DEFAULT; otherwise the page loads directly.
        if (SonicEngine.getInstance().getRuntime().getCookie(mUrl) != null && mMode != MODE_DEFAULT) {

            SonicSessionConfig.Builder sessionConfigBuilder = new SonicSessionConfig.Builder();
            sessionConfigBuilder.a(true);
            Map<String,String> customHeads = new HashMap<>();
            // Maps the offline mode to the header: null, empty or "false" give "false", "true"
            // gives "true", "store" gives "store", and any other value such as "offline" leaves
            // the map empty.
            if(!TextUtils.isEmpty(mSonicStoreMode) && !mSonicStoreMode.equalsIgnoreCase("false")) {
                if(mSonicStoreMode.equalsIgnoreCase("true")) {
                    customHeads.put("cache-offline","true");
                } else if(mSonicStoreMode.equalsIgnoreCase("store")) {
                    customHeads.put("cache-offline","store");
                }
            }else{
                customHeads.put("cache-offline","false");
            }
            sessionConfigBuilder.a(customHeads);

            // In offline-cache mode the page data comes from the offline package connection
            // instead of the session's normal cache and network path.
            if (MODE_SONIC_WITH_OFFLINE_CACHE == mMode) {
                // Returning null means the session never serves stored cache data in this mode.
                sessionConfigBuilder.setCacheInterceptor(new SonicCacheInterceptor(null) {
                    @Override
                    public String getCacheData(SonicSession session) {
                        return null;
                    }
                });
                // Each connection the session opens is built from the offline package for that
                // session and intent.
                sessionConfigBuilder.setConnectionInterceptor(new SonicSessionConnectionInterceptor() {
                    @Override
                    public SonicSessionConnection getConnection(SonicSession session, Intent intent) {
                        return new OfflinePkgSessionConnection(WebActivity.this.getApplicationContext(), session, intent);
                    }
                });
            }

            // if it's sonic mode , start sonic session at first time
            sonicSession = SonicEngine.getInstance().createSession(mUrl, sessionConfigBuilder.build());
            // Without a session, mSonicSessionClientImpl stays null and the page later falls back
            // to a plain loadUrl.
            if (null != sonicSession) {
                mSonicSessionClientImpl = new SonicSessionClientImpl();
                sonicSession.bindClient(mSonicSessionClientImpl);
            } else {
                Logger.error(TAG, "create sonic session fail!");
            }
        }

        // init webview
        initUI();

        //沉浸式
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener (
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if (visibility == 0) {
                            AppUtils.hideSystemUI(WebActivity.this);
                        }
                    }
                }
        );

        // The runtime is bound to mWebview, so this must follow initUI; built-in plugins go in
        // first, then external ones.
        mWebViewPluginEngine = new WebViewPluginEngine(WebViewPluginConfig.list,
                new DefaultPluginRuntime(mWebview, this));

        mWebViewPluginEngine.insertPlugin(WebConstant.PLUGININFOS);

        // Registering as observer before taking the snapshot means any plugin added after this
        // point still reaches this engine through update().
        sPluginAddOberservable.addObserver(this);
        PluginInfo[] pi = new PluginInfo[sExternalPlugins.size()];
        mWebViewPluginEngine.insertPlugin(sExternalPlugins.toArray(pi));

        // 设置白名单替换类
        AuthorizeConfig.setClass(ABCAuthorizeConfig.class);

        // Routes page events through the plugin engine while adding timing logs, report events,
        // request interception and scheme handling.
        mWebview.setWebViewClient(new CustomWebViewClient(mWebViewPluginEngine) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.verbose(TAG, "cocos activtiy onPageStarted " + (System.currentTimeMillis() - NativeBrowser.TIME));
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.info(TAG, "cocos activtiy onPageFinished " + (System.currentTimeMillis() - NativeBrowser.TIME));
                super.onPageFinished( view, url );

                // Tells the Sonic client the page finished so the session can complete its work
                // for this URL.
                if (sonicSession != null) {
                    sonicSession.getSessionClient().pageFinish(url);
                }

                // Each finished page load, including later navigations, sends an activity_done
                // event.
                reportNative("activity_done");
            }

            // Delegates to the URL-string overload, then for intercepted .js files on hosts ending
            // with the fixed domain suffix, copies the request's Origin header into
            // Access-Control-Allow-Origin so cross-origin script loads from the page are accepted.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse resourceResponse = shouldInterceptRequest(view, request.getUrl().toString());
                if (resourceResponse != null) {
                    Uri uri = request.getUrl();
                    // Only responses served locally are touched; a null response goes to the
                    // network and is returned unchanged.
                    if (uri != null && !TextUtils.isEmpty(uri.getPath()) && uri.getPath().toLowerCase().contains(".js")) {
                        Map<String, String> header = resourceResponse.getResponseHeaders();
                        Map<String, String> headerReq = request.getRequestHeaders();
                        // Both header maps must exist and the host must match the suffix or equal
                        // the bare domain; otherwise the response keeps its headers.
                        if (header != null && headerReq != null && !TextUtils.isEmpty(uri.getHost())  && (uri.getHost().endsWith(".qq.com") || uri.getHost().equalsIgnoreCase("qq.com"))) {
                            String origin = headerReq.get("Origin");
                            if (!TextUtils.isEmpty(origin)) {
                                header.put("Access-Control-Allow-Origin", origin);
                                resourceResponse.setResponseHeaders(header);
                            }
                        }
                    }
                }
                return resourceResponse;
            }

            // Returns the first local answer in a fixed order (pay bypass, debug stub, offline
            // HTML, Sonic resource, offline static asset); returning null lets the WebView fetch
            // from the network.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Logger.verbose(TAG, "shouldInterceptRequest| url:" + url);

                // Payment pages always load from the network, matching the LOAD_NO_CACHE setting
                // below.
                if(mIsPay){
                    return null;
                }

                // Debug interception only replaces a URL when a stub response exists for it;
                // otherwise checking continues.
                if (WebDebugUtil.isInterceptRequest()) {
                    // 请求拦截
                    WebResourceResponse response = WebDebugUtil.getDebugResourceResponse(url);
                    if (response != null) {
                        return response;
                    }
                }

                // In "offline" mode, HTML is answered only by the offline manager, and its result
                // (possibly null) is returned without trying the session.
                if (!TextUtils.isEmpty(mSonicStoreMode) && mSonicStoreMode.equalsIgnoreCase("offline")
                        && !TextUtils.isEmpty(url) && url.toLowerCase().contains(".html")) {
                    return OfflineManagerNew.getInstance().checkOffline(url);
                }

                //---------------------sonic模式----------------------------------
                if (null != sonicSession) {
                    // The session client may serve the main document or sub-resources it already
                    // holds; a null result falls through.
                    if (sonicSession.getSessionClient() != null) {
                        WebResourceResponse responses = (WebResourceResponse) sonicSession.getSessionClient().requestResource(url);
                        if (null != responses) {
                            return responses;
                        }
                    }
                }

                // Scripts, styles, PNG images and TTF fonts are looked up in the offline packages;
                // the match is a substring test, so a URL such as "x.json?f=a.css" also qualifies.
                if (!TextUtils.isEmpty(url) && (url.toLowerCase().contains(".js") || url.toLowerCase().contains(".css") || url.toLowerCase().contains(".png") || url.toLowerCase().contains(".ttf"))) {
                    return OfflineManagerNew.getInstance().checkOffline(url);
                }

                return null;
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
            }

            // Sends each HTTP error with the URL, file extension, status code and activity ids to
            // the file report, then logs it.
            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
                super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
                HashMap<String, String> maps = new HashMap<>();
                maps.put("url", "" + webResourceRequest.getUrl());
                maps.put("file_type", MimeTypeMap.getFileExtensionFromUrl(String.valueOf(webResourceRequest.getUrl())));
                maps.put("ret_code", "" + webResourceResponse.getStatusCode());
                maps.put("activity_id", mActivityId);
                maps.put("activity_type", mActivityType);
                AttaReportFile.report(maps);
                Logger.error(TAG, "url:" + webResourceRequest.getUrl() + " ,error:" + webResourceResponse.getStatusCode());
            }

            // Plugin JS calls and plugin-handled URLs are consumed first; other non-network
            // schemes are handed to the system, and http(s) URLs get the default behaviour.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    String url) {
                Logger.verbose(TAG, "shouldOverrideUrlLoading| url:" + url);
                if (mWebViewPluginEngine == null) {
                    Logger.verbose(TAG + "shouldOverrideUrlLoading", "mPluginEngine is null");
                } else {
                    // Both plugin checks return true so the WebView does not try to load bridge
                    // URLs as pages.
                    if (mWebViewPluginEngine.canHandleJsRequest(url)) {
                        Logger.verbose(TAG,
                                "shouldOverrideUrlLoading| canHandleJsRequest."
                                        + Util.hideSidInUrl(url, "***"));
                        return true;
                    } else if (mWebViewPluginEngine.handleRequest(url)) {
                        Logger.verbose(TAG + "shouldOverrideUrlLoading", "handleRequest."
                                + Util.hideSidInUrl(url, "***"));
                        return true;
                    }
                }

                // Non-network URLs such as app schemes open an external VIEW intent in a new task.
                if (!URLUtil.isNetworkUrl(url)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        Logger.info(TAG, "start scheme failed", e);
                    }
                    // Returns true even when no app could handle the scheme, so the WebView never
                    // tries to load that URL itself.
                    return true;
                }

                return super.shouldOverrideUrlLoading( view, url );
            }
        });

        mWebview.setWebChromeClient(new CustomWebChromeClient(mWebViewPluginEngine) {

            // Maps each page console level to the matching Logger level; other levels are passed
            // to the base class without logging.
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.DEBUG) {
                    Logger.debug(TAG, "onConsoleMessage() " + consoleMessage.message());
                } else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    Logger.error(TAG, "onConsoleMessage() " + consoleMessage.message());
                } else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
                    Logger.warn(TAG, "onConsoleMessage() " + consoleMessage.message());
                } else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.LOG) {
                    Logger.info(TAG, "onConsoleMessage() " + consoleMessage.message());
                } else if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.TIP) {
                    Logger.verbose(TAG, "onConsoleMessage() " + consoleMessage.message());
                }
                return super.onConsoleMessage(consoleMessage);
            }

        });

        // Settings are applied after the clients are installed and before the page is loaded, so
        // the first request already uses them.
        WebSettings webSetting = mWebview.getSettings();

        webSetting.setJavaScriptEnabled(true);
        mWebview.removeJavascriptInterface("searchBoxJavaBridge_");
        intent.putExtra("loadUrlTime", System.currentTimeMillis());
        webSetting.setAllowContentAccess(true);
        webSetting.setDatabaseEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setAppCacheEnabled(true);
        webSetting.setSavePassword(false);
        webSetting.setSaveFormData(false);
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setMediaPlaybackRequiresUserGesture(false);
        // Payment pages skip the WebView cache; all other pages use the default cache policy.
        webSetting.setCacheMode(mIsPay ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);//默认使用缓存
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 混合内容只允许图片、音视频，不允许脚本
            webSetting.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        //设置UA
        String userAgent = webSetting.getUserAgentString() + " " + SonicEngine.getInstance().getRuntime().getUserAgent();
        // The user agent is the WebView default followed by the Sonic runtime's agent, so servers
        // can tell this in-app browser apart.
        Logger.info(TAG, "setUserAgent=" + userAgent);
        webSetting.setUserAgent(userAgent);

        // The session path is the default; without a session client this falls back to a direct
        // loadUrl.
        if (USE_NORMAL_WEBVIEW) {
            Logger.verbose(TAG, "load url by default by user");
            mWebview.loadUrl(mUrl);
        } else {
            // Binding the WebView and then signalling clientReady lets the session load the page
            // into it; the call order follows that binding.
            if (mSonicSessionClientImpl != null) {
                Logger.verbose(TAG, "mSonicSessionClientImpl bindWebView");
                mSonicSessionClientImpl.bindWebView(mWebview);
                mSonicSessionClientImpl.clientReady();
            } else { // default mode
                Logger.verbose(TAG, "load url by default by env");
                mWebview.loadUrl(mUrl);
            }
        }

        // Only the "aboutme" scene is subject to the eye-protector auto-exit, and only when a
        // non-negative play time was recorded.
        if ( mUrl != null && "aboutme".equals(mSceneName) ) {
            //根据时间，判断是否到了息屏的时间
            if ( NativeBrowser.sTimePlayed >= 0 ) {
                try {
                    // Allowed play time in minutes from remote config, defaulting to 20; a
                    // non-numeric value is caught below and no timer is set.
                    int totalPlayTime = Integer.parseInt(ABCWnsConfigParser.getStringConfig("GlobalComm", "EyeProtectorTime", "20"));
                    long totalTime = totalPlayTime * 60 * 1000;
                    long hasPlayTime = NativeBrowser.sTimePlayed * 1000;
                    // Remaining time = allowed minus (time since NativeBrowser.TIME plus earlier
                    // play time). Example: 20 minutes = 1,200,000 ms, 300 s played = 300,000 ms,
                    // 60,000 ms elapsed: 1,200,000 - 360,000 = 840,000 ms, so the page closes
                    // after 14 minutes.
                    long delta = totalTime - (System.currentTimeMillis() - NativeBrowser.TIME + hasPlayTime);
                    Logger.verbose(TAG, "totalTime = " + (totalPlayTime * 60) + " hasPlayTime = " + NativeBrowser.sTimePlayed + " delta = " + delta / 1000);
                    // A negative remainder is clamped to 0 so the exit message is handled right
                    // away; onDestroy removes it if the page closes first.
                    mHandler.sendEmptyMessageDelayed(0, delta <= 0 ? 0 : delta);
                } catch ( NumberFormatException e ) {
                    Logger.verbose(TAG, "" + e);
                }
            }
        }

        //初始化屏幕截图监控
        mMonitorScreenShot = MonitorScreenShot.newInstance(getApplicationContext());
        // Each screenshot taken while the page is in the foreground is forwarded to the game's
        // share controller and as a Cocos custom event.
        mMonitorScreenShot.setListener(new MonitorScreenShot.OnScreenShotListener() {
            @Override
            public void onShot(String imagePath) {
                // The JavaScript bridge must run on the Cocos GL thread, not the UI thread that
                // delivers the callback.
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String evQ = "window && window.ABCShareController && window.ABCShareController.onUserTakeScreenShot()";
                            Cocos2dxJavascriptJavaBridge.evalString(evQ);
                            Cocos2dxHelper.dispatchCustomEvent("UserDidTakeScreenshotNotification", null);
                        }catch (Exception ex){
                            Logger.error(TAG, ex.getMessage());
                        }
                    }
                });
            }
        });

        //活动开始
        reportNative("activity_start");
    }

    /**
     * Sends a native report of type "webview" with the given sub-type and the activity context
     * fields read from the intent.
     */
    private void reportNative(String subType) {

        NewDcReport.reportNative("webview", subType, mSceneStack, mPathId, mLessonId, mActivityIndex, mActivityId, mNativeSubType, mActivitySessionTime, mStageId, "", mProduction);
    }

    /**
     * Together with the visibility listener in onCreate, this restores immersive mode whenever the
     * window regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        //沉浸式
        if (hasFocus) {
            AppUtils.hideSystemUI(this);
        }
    }

    /**
     * Inflates the browser layout, adds the WebView to its container and sets up the back control
     * for the current orientation.
     */
    private void initUI() {
        Logger.info(TAG, "initUI");

        setContentView(R.layout.activity_browser);

        //webview
        mWebview = new WebView(GlobalContext.getContext());
        // The WebView is created from the global context rather than this activity and fills its
        // container.
        mWebview.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout webContainer = (FrameLayout) findViewById(R.id.web_container);
        webContainer.addView(mWebview);

        // Portrait shows the title bar with the intent's title; landscape shows only the close
        // button.
        if(mIsPortrait){
            // back button & title
            RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
            titleLayout.setVisibility(View.VISIBLE);
            TextView tv = (TextView) titleLayout.findViewById(R.id.title);
            tv.setText(mPortraitTitle);

            ImageView back = findViewById(R.id.back_btn);
            // Back walks the WebView history first; only at the first page does it close the
            // activity and resume the game's music.
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mWebview != null && mWebview.canGoBack()) {
                        mWebview.goBack();
                    } else {
                        finish();
                        resumeBgMusic();
                    }
                }
            });
        } else {
            // back button
            ImageView backBtn = (ImageView) findViewById(R.id.web_close);
            // The "yellow" style swaps in an alternate close-button drawable; any other value
            // keeps the layout's default.
            if (!TextUtils.isEmpty(mBtStyle) && mBtStyle.equals("yellow")) {
                backBtn.setBackground(getResources().getDrawable(R.drawable.btn_back_w_normal));
            }
            backBtn.setVisibility(View.VISIBLE);
            backBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mWebview != null && mWebview.canGoBack()) {
                        mWebview.goBack();
                    } else {
                        finish();
                        resumeBgMusic();
                    }
                }
            });
        }


    }

    /**
     * Forwards results to the account manager singleton before the base class, so login flows
     * started from page plugins can finish.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        QQManager.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Logger.debug(TAG, "onBackPressed");
        super.onBackPressed();
    }

    /**
     * The WebView resumes before the base call, and screenshot listening runs only while the page
     * is in the foreground.
     */
    @Override
    protected void onResume() {
        if (mWebview != null) {
            mWebview.onResume();
        }
        super.onResume();
        // Paired with stopListen in onPause, so screenshots taken elsewhere are not reported to
        // this page.
        mMonitorScreenShot.startListen();
    }

    @Override
    protected void onPause() {
        if (mWebview != null) {
            mWebview.onPause();
        }
        super.onPause();
        mMonitorScreenShot.stopListen();
    }

    @Override
    public void finish() {
        super.finish();
        Logger.debug(TAG, "finish WebActivity");
    }

    /**
     * Sends closing reports first, then releases the game hooks, timers, plugins, the Sonic
     * session and the WebView, then cancels the exit timer and unregisters from the static plugin
     * observable.
     */
    @Override
    protected void onDestroy() {
        if (mCollectUrl) {
            DcReportWebview.reportWebview(true, "", "");
        }
        // Same report as reportNative with sub-type activity_end.
        NewDcReport.reportNative("webview", "activity_end", mSceneStack, mPathId, mLessonId, mActivityIndex, mActivityId, mNativeSubType, mActivitySessionTime, mStageId, "", mProduction);

        // Asks the offline manager to check its config once the page has closed.
        OfflineManagerNew.getInstance().checkUpdateConfig();

        // JavaScript is sent only when the Cocos context exists; it clears the native flag and
        // tells the music hall the web view closed.
        if (Cocos2dxActivity.getContext() != null) {
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    String evQ = "window.GlobalReport.isNative = false;";
                    Cocos2dxJavascriptJavaBridge.evalString(evQ);
                    evQ = "window && window.MusicHallController && window.MusicHallController.webViewClosed();";
                    Cocos2dxJavascriptJavaBridge.evalString(evQ);
                }
            });

        }

        //活动上报计时结束
        if (isActivity) {
            // 计时器只在页面正常打开时创建
            if (activityReportTimer != null) {
                activityReportTimer.endReport(true);
            }
            AIEyeProtectorController.stopDetection(false);
        }

        // Destroying the plugin engine before the WebView lets plugins release resources while
        // their runtime still exists.
        if (mWebViewPluginEngine != null) {
            mWebViewPluginEngine.onDestroy();
        }

        Logger.verbose(TAG, "onDestroy");
        // The session is released and dropped, and the client is unbound so it keeps no reference
        // to the WebView being destroyed.
        if (sonicSession != null) {
            sonicSession.p();
            sonicSession = null;

            if (mSonicSessionClientImpl != null)
                mSonicSessionClientImpl.bindWebView(null);

            Logger.verbose(TAG, "onDestroy sonicSession");
        }

        // The WebView is detached from its parent before destroy() and then nulled, so later
        // callbacks see it as gone.
        if (mWebview != null) {
            ViewParent parent = mWebview.getParent();
            if (parent != null) {
                ViewGroup group = (ViewGroup) parent;
                group.removeView(mWebview);
            }
            mWebview.removeAllViews();
            mWebview.destroy();
            mWebview = null;
        }

        // Cancels a pending eye-protector exit so it cannot finish or resume music after this page
        // is gone.
        mHandler.removeMessages(0);
        // Resetting to -1 disables the auto-exit timer until the play time is set again, because
        // onCreate only schedules it for values of 0 or more.
        NativeBrowser.sTimePlayed = -1;

        // Stops the log capture started in onCreate and uploads it for the current account.
        if(mIsPay){
            LogcatFileManager.getInstance().stop(TAG);
            LogUploaderUtils.uploadLog(Account.masterId, 1);
        }

        // The observable is static, so without this it would keep this destroyed activity and keep
        // inserting plugins into its engine.
        sPluginAddOberservable.deleteObserver(this);
        super.onDestroy();
    }


    /**
     * Hides or shows the whole title bar in portrait, or just the close button in landscape.
     */
    @Override
    public void setBackBtnHidden(boolean hide) {
        if (mIsPortrait) {
            RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
            titleLayout.setVisibility(hide ? View.GONE : View.VISIBLE);
        } else {
            ImageView btn = (ImageView) findViewById(R.id.web_close);
            btn.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Shows the skip button only for real activities whose lesson id parses to a positive integer;
     * clicking it opens the confirmation dialog.
     */
    public void showSkipBtn(final String gameResultId) {
        Logger.debug(TAG, "showSkipBtn mLessonId = " + mLessonId + " mActivityId = " + mActivityId + " gameResultId = " + gameResultId);
        try {
            // Example: lesson "12" shows the button, "0" does not, and "abc" throws
            // NumberFormatException, which is caught so the button stays hidden.
            if (!TextUtils.isEmpty(mLessonId) && Integer.parseInt(mLessonId) > 0 && isActivity) {
                mSkipButton = (Button) findViewById(R.id.skip);
                mSkipButton.setVisibility(View.VISIBLE);
                mSkipButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showSkipDialog(gameResultId);
                    }
                });
            }
        } catch (NumberFormatException e) {
            Logger.error(TAG, "" + e);
        }
    }

    /**
     * Builds a non-cancelable three-button dialog: skip, report a problem and then skip, or just
     * close.
     */
    private void showSkipDialog(final String gameResultId) {
        // Prevents stacking a second dialog while one is showing.
        if (mSkipDialog != null && mSkipDialog.isShowing()) {
            return;
        }

        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setContentResId(R.layout.dialog_alert_mobile_net_layout)
                .style(R.style.CustomDialogStyle)
                .setPositiveButton(R.id.btn_pos, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSkipDialog.dismiss();
                        skipGame(gameResultId);
                    }
                })
                .setNegativeButton(R.id.btn_neg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The problem button sends a feedback request carrying the activity id,
                        // logs the reply, and still skips the game.
                        mSkipDialog.dismiss();
                        JSONObject data = new JSONObject();
                        try {
                            data.put("cid", mActivityId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        CommonWnsUtils.sendWnsRequest("abcmouse.debug.cidfeedback", data.toString(), "abcmouse.debug.cidfeedback", new ABCWnsTransferCallback() {
                            @Override
                            public void onTransferData(String cmd, String json, boolean isSuccess) {
                                Logger.info(TAG, "wnsTag=" + cmd + " json=" + json + " isSuccess=" + isSuccess);
                            }
                        });
                        skipGame(gameResultId);
                    }
                })
                .setCloseButton(R.id.btn_close, new View.OnClickListener() {
                    // Close only dismisses, so the page stays open.
                    @Override
                    public void onClick(View v) {
                        mSkipDialog.dismiss();
                    }
                })
                .setMessge(R.id.message, getResources().getString(R.string.dialog_skip_game))
                .setPostiveText(getResources().getString(R.string.dialog_do_not_play_game))
                .setNegativeText(getResources().getString(R.string.dialog_have_a_problem))
                .setCancelable(false);
        // Kept in a field so the button handlers and the duplicate check above can reach it.
        mSkipDialog = builder.create();
        mSkipDialog.show();
    }

    /**
     * Shows the full-screen unlock overlay; only after it reports success is the skip sent to the
     * game and the page closed.
     */
    private void skipGame(final String gameResultId) {
        // The overlay is created and added to the content view once, then reused; its callback is
        // replaced on every call.
        if (mUnlockDialog == null) {
            mUnlockDialog = new UnlockDialog(this);
            addContentView(mUnlockDialog, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
        // Success runs on the GL thread because it calls the JavaScript bridge.
        mUnlockDialog.setSuccessCallback(new UnlockDialog.ISuccessCallback() {
            @Override
            public void onSuccessCallbak() {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Logger.verbose(TAG, "调起奖励票 ticketNum: " + 0);
                            JSONObject object = new JSONObject();
                            try {
                                object.put("ticketNum", 0);
                                // A non-numeric activity id throws here; the inner catch logs it
                                // and the object is sent without activity_id or
                                // activitySessionTime.
                                object.put("activity_id", Integer.valueOf(mActivityId));
                                object.put("activitySessionTime", mActivitySessionTime);
                            } catch (Exception e) {
                                Logger.info(TAG, "exception=", e);
                            }
                            // The game result id is passed as a long, or -1 when empty; a
                            // non-numeric id throws and skips both the JavaScript call and the
                            // finish.
                            String evRSData = "window.NewDcReport.nativeType='webview';"
                                    + "window.ActivitySkipBtn.webViewSkipBtnClicked('" + (!TextUtils.isEmpty(gameResultId) ? Long.parseLong(gameResultId) : -1L) + "'," + object.toString() + ")";
                            Cocos2dxJavascriptJavaBridge.evalString(evRSData);
                            Logger.verbose(TAG, "关闭WebView");
                            // finish() is posted to the main-thread handler because this code runs
                            // on the GL thread; a posted Runnable bypasses handleMessage, so music
                            // is not resumed here.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        } catch (Exception e) {
                            // Reached when the JavaScript call or result-id parsing fails; the
                            // page then stays open.
                            Logger.error(TAG, "弹起奖励票失败！");
                        }
                    }
                });
            }
        });
        mUnlockDialog.setVisibility(View.VISIBLE);
    }

    /**
     * Looks the button up when showSkipBtn never ran, so it can be hidden either way.
     */
    public void hideSkipBtn() {
        Logger.debug(TAG, "hideSkipBtn mLessonId = " + mLessonId + " mActivityId = " + mActivityId);
        if (mSkipButton == null) {
            mSkipButton = (Button) findViewById(R.id.skip);
        }
        mSkipButton.setVisibility(View.GONE);
    }

    /**
     * When true, the page always loads directly and any Sonic session is never bound to the
     * WebView.
     */
    private static boolean USE_NORMAL_WEBVIEW = false;

    /**
     * Default mode loads the page directly without a Sonic session even when a cookie exists.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_SONIC = 1;
    /**
     * Sonic mode with a null cache interceptor and connections built from the offline package.
     */
    public static final int MODE_SONIC_WITH_OFFLINE_CACHE = 2;

    /**
     * Static so ExitHandler, which has no activity reference of its own, can call it; the
     * JavaScript runs on the GL thread and failures are only logged.
     */
    private static void resumeBgMusic() {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString("window && window.CourseList && window.CourseList.resumeBgMusic();");
                } catch (Exception e) {
                    Logger.warn(TAG, "Resume bg music of CourseList failed.");
                }
            }
        });
    }

    /**
     * Adds a plugin to the shared list once and notifies every live activity; setChanged must come
     * first, because Observable only notifies after it.
     */
    private static class PluginAddOberservable extends Observable {
        void addPlugin(PluginInfo info) {
            // Duplicates are decided by PluginInfo equality; a repeated plugin is logged and not
            // inserted again.
            if (!sExternalPlugins.contains(info)) {
                sExternalPlugins.add(info);
                setChanged();
                notifyObservers(info);
            } else {
                Logger.error(TAG, "already inserted splugin");
            }
        }
    }

    /**
     * Shared across all instances; a copy-on-write list lets onCreate take a snapshot while
     * another thread adds plugins.
     */
    private static CopyOnWriteArrayList<PluginInfo> sExternalPlugins = new CopyOnWriteArrayList<>();

    /**
     * Single static observable that connects addPlugin with every WebActivity registered in
     * onCreate.
     */
    private static PluginAddOberservable sPluginAddOberservable = new PluginAddOberservable();

    /**
     * Can be called before any WebActivity exists; the plugin is stored and picked up by the next
     * onCreate.
     */
    public static void addPlugin(PluginInfo info) {
        sPluginAddOberservable.addPlugin(info);
    }

    /**
     * Called synchronously on the thread that called addPlugin; the engine is non-null because
     * registration follows its creation in onCreate.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof PluginInfo) {
            try {
                // Inserts only the newly added plugin, and any failure is printed without
                // affecting the page.
                mWebViewPluginEngine.insertPlugin(new PluginInfo[]{
                        (PluginInfo) arg
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ignores every argument and returns false, so title-bar requests from pages have no effect
     * here.
     */
    @Override
    public boolean setTitleBar(int btStyle, String title, int corner, String picURL, String picAltText) {
        return false;
    }
}
