/*
 * Sets up an embedded browser view for app pages and routes page events back to its hosting
 * Activity. When built with an Activity context, init seeds login cookies through the Sonic
 * runtime, creates a plugin engine, and installs a page client and a chrome client that share that
 * engine. Those clients serve some static files from an offline store and adjust cross-origin
 * headers. They send bridge and plugin URLs to the engine and open non-network schemes in other
 * apps. They also forward title, progress, error and file-chooser events to the Activity through
 * the small interfaces declared here. On attach to a window, a safe-area suffix is added to the
 * user agent, and destroy shuts the plugin engine down before the view.
 */
package com.tencent.abcmouse.web;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.jsbridge.ABCAuthorizeConfig;
import com.tencent.abcmouse.jsbridge.WebActivityUIPlugin;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.tinkerhotfix.ABCApplicationLike;
import com.tencent.abcmouse.util.DeviceUtils;
import com.tencent.abcmouse.util.RequestActResult;
import com.tencent.abcmouse.wns.ABCWnsConfigParser;
import com.tencent.mobileqq.webviewplugin.AuthorizeConfig;
import com.tencent.mobileqq.webviewplugin.CustomWebChromeClient;
import com.tencent.mobileqq.webviewplugin.CustomWebViewClient;
import com.tencent.mobileqq.webviewplugin.DefaultPluginRuntime;
import com.tencent.mobileqq.webviewplugin.Util;
import com.tencent.mobileqq.webviewplugin.WebViewPluginConfig;
import com.tencent.mobileqq.webviewplugin.WebViewPluginEngine;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.URLUtil;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.sonic.sdk.SonicConfig;
import com.tencent.sonic.sdk.SonicEngine;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ABCWebView extends WebView {
    /**
     * Implemented by the hosting context to receive load progress; it gets every chrome-client
     * progress value and an extra 100 when a page finishes.
     */
    public interface OnProgressChangedListener {
        void onProgressChanged(int newProgress);
    }

    /**
     * Implemented by the hosting context to supply screen insets in pixels; the array must hold at
     * least four entries, since indices 0 to 3 are read.
     */
    public interface SafeAreaHelper {
        float[] getSafeArea();
    }

    private static final String TAG = "ABCWebView";
    /**
     * Start time of the latest page load, used to compute load cost in onPageFinished; it is
     * static, so it holds the most recent onPageStarted of any instance.
     */
    private static long TIME = 0;


    /**
     * Stays null unless the constructor received an Activity, in which case every instanceof check
     * on it below fails and those callbacks do nothing.
     */
    private Context context;
    /**
     * Created in init and shared by both clients; it is null if init never ran, which
     * shouldOverrideUrlLoading and destroy check for.
     */
    private WebViewPluginEngine mWebViewPluginEngine;

    public ABCWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only an Activity context gets the clients, plugins, cookies and settings; any other
        // context leaves a plain view.
        if (context instanceof Activity) {
            init((Activity) context);
        }

    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
    }

    /**
     * Asks the page to run its own window.onBack handler if it defines one, then only reports
     * whether history exists; it does not navigate back itself, so the caller must call goBack if
     * it wants that.
     */
    public boolean tryGoBack() {
        loadUrl("javascript:window.onBack&&window.onBack()");
        return canGoBack();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        WebSettings settings = getSettings();
        String userAgent = settings.getUserAgentString();
        // Rebuilt on every attach. Any earlier " SafeArea/" suffix is cut off first, so repeated
        // attaches do not stack suffixes.
        if (context instanceof SafeAreaHelper) {
            SafeAreaHelper safeAreaHelper = (SafeAreaHelper) context;
            int safeAreaIndex = userAgent == null ? -1 : userAgent.indexOf(" SafeArea/");
            if (safeAreaIndex >= 0) {
                userAgent = userAgent.substring(0, safeAreaIndex);
            }
            float[] safeArea = safeAreaHelper.getSafeArea();
            // Values are emitted in index order 0, 3, 2, 1 after conversion to dip; for safeArea
            // {10, 20, 30, 40} px the suffix reads dip(10),dip(40),dip(30),dip(20).
            userAgent = userAgent + " SafeArea/"
                    + DeviceUtils.pxToDip(context, safeArea[0]) + ","
                    + DeviceUtils.pxToDip(context, safeArea[3]) + ","
                    + DeviceUtils.pxToDip(context, safeArea[2]) + ","
                    + DeviceUtils.pxToDip(context, safeArea[1]);
            Logger.info(TAG,"onAttachedToWindow setUserAgent=" + userAgent);
            settings.setUserAgent(userAgent);
        }
    }

    @Override
    public void destroy() {
        // Plugins are told to shut down while the view still exists, before the underlying view is
        // destroyed.
        if (mWebViewPluginEngine != null) {
            mWebViewPluginEngine.onDestroy();
        }
        super.destroy();
    }

    private void init(Activity context) {
        this.context = context;
        // Comma-separated list of cookie domains read from remote config, with a fallback used
        // when none is set.
        String COOKIES_GLOBAL_PATH = ABCWnsConfigParser.getStringConfig("GlobalComm", "SetCookieUrls", ".app.host.example");
        // Must run before CookieSyncManager.getInstance() is used for the sync below.
        CookieSyncManager.createInstance(context);
        // The Sonic engine is a process-wide singleton, so only the first view creates it and
        // later views reuse it.
        if (!SonicEngine.isCreated()) {
            SonicEngine.createInstance(new HostSonicRuntime(ABCApplicationLike.getInstance().getApplication()),
                    new SonicConfig.Builder().build());
        }
        if (!TextUtils.isEmpty(COOKIES_GLOBAL_PATH)) {
            List<String> cookies = Account.getCookies();
            String[] cookie_global_paths = COOKIES_GLOBAL_PATH.split(",");
            // Every configured domain receives the same cookie list from the logged-in account;
            // for "a.example,b.example" setCookie runs twice.
            for (String cookie : cookie_global_paths) {
                SonicEngine.getInstance().getRuntime().setCookie(cookie, cookies);
            }
        }
        /**保存到硬盘**/
        CookieSyncManager.getInstance().sync();

        // Built before the clients because both client constructors take this engine.
        mWebViewPluginEngine = new WebViewPluginEngine(WebViewPluginConfig.list, new DefaultPluginRuntime(this, context));
        mWebViewPluginEngine.insertPlugin(WebConstant.PLUGININFOS);
        AuthorizeConfig.setClass(ABCAuthorizeConfig.class);

        setWebViewClient(new CustomWebViewClient(mWebViewPluginEngine) {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Time elapsed since the most recent onPageStarted; it is meaningless if no start
                // was recorded and TIME is still 0.
                long costTime = System.currentTimeMillis() - TIME;
                Logger.info(TAG, "cocos activity onPageFinished cost:" + costTime);
                super.onPageFinished(view, url);

                String title = view.getTitle();
                // Titles that start with "http" are skipped, so a page without a real title does
                // not show its URL in the title bar.
                if((!TextUtils.isEmpty(title)
                        && !title.startsWith("http")) && context instanceof WebActivityUIPlugin.TitleBarUiSetting) {
                    ((WebActivityUIPlugin.TitleBarUiSetting)context).setTitleBar(-1, title, -1, null, null);
                }

                // Reports completion as 100 even if the chrome client's last progress value was
                // lower.
                if (context instanceof OnProgressChangedListener) {
                    ((OnProgressChangedListener) context).onProgressChanged(100);
                }
                WebReport.Companion.reportLoadFinished(url,
                        "time cost:" + costTime
                        + "using X5?" + getX5WebViewExtension());
            }


            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Reuses the string overload for the actual lookup; this overload only
                // post-processes headers of a non-null response.
                WebResourceResponse resourceResponse = shouldInterceptRequest (view, request.getUrl().toString());
                if (resourceResponse != null) {
                    Uri uri = request.getUrl();
                    // The path test matches any path containing ".js", so ".json" paths qualify
                    // too.
                    if (uri != null && !TextUtils.isEmpty(uri.getPath())
                            && uri.getPath().toLowerCase().contains(".js")) {
                        Map<String, String> resHeaders = resourceResponse.getResponseHeaders();
                        Map<String, String> reqHeaders = request.getRequestHeaders();
                        if (resHeaders != null && reqHeaders != null
                                && !TextUtils.isEmpty(uri.getHost())
                                && (uri.getHost().endsWith(".host.example") || uri.getHost().equalsIgnoreCase("host.example"))) {
                            String originString = reqHeaders.get("Origin");
                            if (!TextUtils.isEmpty(originString)) {
                                resHeaders.put("Access-Control-Allow-Origin", originString);
                                resourceResponse.setResponseHeaders(resHeaders);
                            }
                        }
                    }
                }
                return resourceResponse;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              String url) {
                WebResourceResponse resourceResponse = null;
                Logger.verbose(TAG, "shouldInterceptRequest| url:" + url);
                // Debug overrides win over the offline store when debug interception is on; if the
                // debug lookup returns null, the normal path below is still tried.
                if (WebDebugUtil.isInterceptRequest()) {
                    resourceResponse = WebDebugUtil.getDebugResourceResponse(url);
                    if (resourceResponse != null) {
                        return resourceResponse;
                    }
                }
                // Extensions are matched anywhere in the lowercased URL, query string included, so
                // "page?img=a.png" also goes to the offline check.
                if (!TextUtils.isEmpty(url) && (url.toLowerCase().contains(".js")
                        || url.toLowerCase().contains(".css")
                        || url.toLowerCase().contains(".png")
                        || url.toLowerCase().contains(".ttf"))) {
                    resourceResponse = OfflineManagerNew.getInstance().checkOffline(url);
                } else {
                    resourceResponse = null;
                }
                // A null result makes the view fetch the resource from the network as usual.
                return resourceResponse;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                Logger.error(
                        TAG,
                        "loading failed url:" + failingUrl + " ErrorCode:" + errorCode + " desc:" +description);
                // On a load failure the title bar is updated with no title text.
                if (context instanceof WebActivityUIPlugin.TitleBarUiSetting) {
                    ((WebActivityUIPlugin.TitleBarUiSetting)context).setTitleBar(-1, null, 1, null, null);
                }
                WebReport.Companion.reportLoadFailed(
                        failingUrl,
                        errorCode, description + " , using X5?:" + getX5WebViewExtension());
            }


            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // The status code and reason phrase of the failing response are both logged and
                // reported, together with whether the X5 extension is active.
                Logger.error(TAG, " onReceivedHttpError url:" + request.getUrl() + " ,error:" + errorResponse.getStatusCode());
                WebReport.Companion.reportLoadFailed(
                        request.getUrl().toString(),
                        errorResponse.getStatusCode(),
                        errorResponse.getReasonPhrase() + " , using X5?:" + getX5WebViewExtension());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.verbose(TAG, "shouldOverrideUrlLoading| url:" + url);
                // Order matters: JS bridge requests come first, then plugin-handled URLs, then
                // external schemes, and only ordinary network URLs reach the default handling.
                if (mWebViewPluginEngine == null) {
                    Logger.verbose(
                            TAG + "shouldOverrideUrlLoading",
                            "mPluginEngine is null");
                } else {
                    if (mWebViewPluginEngine.canHandleJsRequest(url)) {
                        Logger.verbose(TAG,"shouldOverrideUrlLoading| canHandleJsRequest." + Util.hideSidInUrl(url, "***"));
                        return true;
                    } else if (mWebViewPluginEngine.handleRequest(url)) {
                        Logger.verbose(
                                TAG + "shouldOverrideUrlLoading",
                                "handleRequest."
                                        + Util.hideSidInUrl(url, "***"));
                        return true;
                    }
                }
                // Any non-http(s) scheme is handed to another app as a browsable VIEW intent.
                // Component and selector are cleared so the intent resolves only through normal
                // matching, and NEW_TASK opens the target in its own task.
                if (!URLUtil.isNetworkUrl(url)) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Logger.info(TAG, "start scheme failed", e);
                    }
                    // Returns true even when no app could open the scheme, so the view never tries
                    // to load that URL itself.
                    return true;
                }


                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recorded before the super call so that the cost measured in onPageFinished
                // covers the whole load.
                TIME = System.currentTimeMillis();
                Logger.verbose(TAG, "cocos activtiy onPageStarted " + TIME);
                super.onPageStarted(view, url, favicon);
            }
        });

        setWebChromeClient(new CustomWebChromeClient(mWebViewPluginEngine) {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Maps page console levels onto logger levels; TIP is logged at verbose and any
                // other level is not logged.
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
                // Delegates to the base client so the plugin engine can still see the message.
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (context instanceof OnProgressChangedListener) {
                    ((OnProgressChangedListener) context).onProgressChanged(newProgress);
                }
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                Logger.info(TAG, "openFileChooser 3");
                openFileChooseProcess(uploadFile, null);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                Logger.info(TAG, "openFileChooser 4:" + filePathCallback.toString());
                openFileChooseProcess(null, filePathCallback);
                return true;
            }
        });

        WebSettings webSetting = getSettings();
        webSetting.setJavaScriptEnabled(true);
        removeJavascriptInterface("searchBoxJavaBridge_");//屏蔽系统隐藏接口
        webSetting.setAllowContentAccess(true);
        webSetting.setDatabaseEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setAppCacheEnabled(true);
        webSetting.setSavePassword(false);
        webSetting.setSaveFormData(false);
        webSetting.setUseWideViewPort(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setMediaPlaybackRequiresUserGesture(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSetting.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        String userAgent = webSetting.getUserAgentString() + " " +SonicEngine.getInstance().getRuntime().getUserAgent();
        Logger.info(TAG, "setUserAgent=" + userAgent);
        webSetting.setUserAgent(userAgent);

    }


    /**
     * Exactly one of the two callbacks is non-null, depending on which chooser entry point called.
     * The picker accepts any MIME type and uses request code 0, which the result switch matches.
     */
    private void openFileChooseProcess(ValueCallback<Uri> uploadFile, ValueCallback<Uri[]> uploadFiles) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");

        // If the context is not an Activity, no picker is started and the callback receives no
        // answer.
        if(context instanceof Activity) {
            new RequestActResult((Activity)context).startForResult(
                    Intent.createChooser(i, "test"),
                    0,
                    new RequestActResult.Callback() {
                @Override
                public void onActivityResult(int requestCode,
                        int resultCode, Intent data) {
                    Uri uri;
                    if (resultCode == Activity.RESULT_OK) {
                        switch (requestCode) {
                            case 0:
                                if (null != uploadFile) {
                                    // A successful result with no data delivers null rather than
                                    // failing.
                                    uri = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
                                    uploadFile.onReceiveValue(uri);
                                }

                                if (null != uploadFiles) {
                                    uri = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
                                    // The multi-file callback always receives a one-element array,
                                    // which may hold null when the picker returned no data.
                                    uploadFiles.onReceiveValue(new Uri[]{uri});
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        if (null != uploadFile) {
                            uploadFile.onReceiveValue(null);
                        }
                        // the chooser must always be answered, or later file inputs stay blocked
                        if (null != uploadFiles) {
                            uploadFiles.onReceiveValue(null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Callback shape for handing a JSON result back to a caller.
     */
    public interface ResultSetter {
        void setResult(JSONObject result);
    }
}
