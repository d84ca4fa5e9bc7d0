/*
 * Shows a help or feedback web page in a full-screen web view, optionally in portrait with a title
 * bar, and uploads a prepared log archive when the page signals a feedback submission. onCreate
 * reads the target URL and reporting fields from the starting Intent, pulls appId and pid from the
 * URL's query, builds the view through initUI, then configures the web view and loads the page.
 * The web view client watches requests for the AISEE_FEEDBACK_INFO_DATA prefix and runs a chain of
 * a request through CommonWnsUtils followed by an HTTP upload, while the chrome client starts the
 * system file picker and onActivityResult hands the chosen file back to the page. Matching view
 * and end reports are sent on create and destroy.
 */
package com.tencent.abcmouse.web;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.abcmouse.R;
import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.report.NewDcReport;
import com.tencent.abcmouse.upload.OkHttpUtil;
import com.tencent.abcmouse.util.FileUtils;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.widget.LogUploaderUtils;
import com.tencent.abcmouse.wns.ABCWnsTransferCallback;
import com.tencent.abcmouse.wns.CommonWnsUtils;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WebHelpActivity extends AppCompatActivity {

    private static final String TAG = "WebHelpActivity";
    /**
     * Prefix of the URL the feedback page requests after a submission; everything after it is a
     * JSON object carrying the feedback id.
     */
    public static final String AISEE_FEEDBACK_INFO_DATA = "aisee://feedback/info?data=";

    private WebView mWebview;

    /**
     * Captured once when the activity is constructed and sent with both the view and end reports,
     * so the two can be paired.
     */
    public String mActivitySessionTime = System.currentTimeMillis() + "";

    private boolean mIsPortrait = false;
    private String mPortraitTitle = "";
    private String mUrl = "";
    /**
     * Filled from the page URL's appId and pid query parameters in onCreate and later placed in
     * the log upload URL; both become null when the URL lacks them.
     */
    private String mAppId = "";
    private String mPid = "";
    private String mSceneStack = "";

    private String mLessonId = "";
    private String mActivityIndex = "";
    private String mActivityId = "";
    /**
     * Nothing in this class changes it, so every report carries -1 as the stage id.
     */
    private String mStageId = "-1";
    private String mPathId = "";
    private String mLevel = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_browser);

        Intent intent = getIntent();
        // The orientation flag is read before initUI because initUI chooses between the portrait
        // title bar and the close button from it.
        mIsPortrait = intent.getBooleanExtra(WebConstant.PARAM_ORIENTATION_PORTRAIT, false);
        mPortraitTitle = intent.getStringExtra(WebConstant.PARAM_PORTRAIT_TITLE);


        if (mIsPortrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // A missing extra makes its field null, replacing the empty-string default.
        mActivityId = intent.getStringExtra(WebConstant.PARAM_ACTIVITY_ID);
        mActivityIndex = intent.getStringExtra(WebConstant.PARAM_ACTIVITY_INDEX);
        mLevel = intent.getStringExtra(WebConstant.PARAM_LEVEL);
        mPathId = intent.getStringExtra(WebConstant.PARAM_PATH_ID);
        mLessonId = intent.getStringExtra(WebConstant.PARAM_LESSON_ID);
        mSceneStack = intent.getStringExtra(WebConstant.KEY_SCENESTACK);

        mUrl = intent.getStringExtra(WebConstant.PARAM_URL);
        // The query parameters are read once here; later navigation inside the page does not
        // update them.
        Uri uri = Uri.parse(mUrl);
        if (uri != null) {
            mAppId = uri.getQueryParameter("appId");
            mPid = uri.getQueryParameter("pid");
        }
        // initUI sets R.layout.activity_browser, replacing the layout set above, and creates
        // mWebview, which the following lines need to exist.
        initUI();

        // All four chooser entry points store the page's callback and open the same picker; the
        // first three keep a single-Uri callback in uploadFile, the last keeps an array callback
        // in uploadFiles.
        mWebview.setWebChromeClient(new WebChromeClient() {
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                Log.i(TAG, "openFileChooser 1");
                uploadFile = uploadMsg;
                openFileChooseProcess();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                Log.i(TAG, "openFileChooser 2");
                uploadFile = uploadMsg;
                openFileChooseProcess();
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                Log.i(TAG, "openFileChooser 3");
                uploadFile = uploadMsg;
                openFileChooseProcess();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadMsg,
                                             FileChooserParams fileChooserParams) {
                Log.i(TAG, "openFileChooser 4:" + uploadMsg.toString());
                uploadFiles = uploadMsg;
                openFileChooseProcess();
                // Returning true tells the web view that this activity will deliver the result
                // later through uploadFiles.
                return true;
            }


        });

        WebSettings mWebSettings = mWebview.getSettings();
        mWebSettings.setJavaScriptEnabled(true);


        // Drops any JavaScript interface registered under that name so pages cannot call it.
        mWebview.removeJavascriptInterface("searchBoxJavaBridge_");

        mWebSettings.setAllowContentAccess(true);
        mWebSettings.setDatabaseEnabled(true);
        mWebSettings.setAllowFileAccess(true);
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setAppCacheEnabled(true);
        mWebSettings.setSavePassword(false);
        mWebSettings.setSaveFormData(false);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setMediaPlaybackRequiresUserGesture(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Compatibility mode lets a secure page load some insecure subresources.
            mWebSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        mWebview.loadUrl(mUrl);
        // Sent after loading starts; the matching end event in onDestroy reuses the same session
        // time.
        NewDcReport.reportNative("webview", "view", mSceneStack, mPathId, mLessonId, mActivityIndex, mActivityId, "", mActivitySessionTime, mStageId, "", "");
    }

    /***
     * 打开文件选择器
     */
    private void openFileChooseProcess() {
        // Any openable file type is offered; request code 0 is what onActivityResult matches on.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(Intent.createChooser(i, "test"), 0);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only RESULT_OK and RESULT_CANCELED are handled; any other result code leaves the stored
        // callbacks waiting.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    if (uploadFile != null) {
                        // The result comes from getData alone, giving one Uri, or null when no
                        // intent came back.
                        Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                        uploadFile.onReceiveValue(result);
                        // Each callback is cleared once answered so a later result cannot reach a
                        // page request that is already finished.
                        uploadFile = null;
                    }
                    if (uploadFiles != null) {
                        Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                        // The array callback receives that one Uri wrapped in a one-element array,
                        // which holds null if the intent was missing.
                        uploadFiles.onReceiveValue(new Uri[]{result});
                        uploadFiles = null;
                    }
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            // On cancel both callbacks get null, which tells the page no file was chosen.
            if (uploadFile != null) {
                uploadFile.onReceiveValue(null);
                uploadFile = null;
            }
            if (uploadFiles != null) {
                uploadFiles.onReceiveValue(null);
                uploadFiles = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The end report is sent before the web view is torn down, and the web view is destroyed
        // before the activity's own teardown.
        NewDcReport.reportNative("webview", "end", mSceneStack, mPathId, mLessonId, mActivityIndex, mActivityId, "", mActivitySessionTime, mStageId, "", "");
        if (mWebview != null) {
            mWebview.destroy();
        }
        super.onDestroy();
    }

    /**
     * Pending chooser callbacks from the page; one of each kind is held, and a new chooser request
     * overwrites an unanswered one.
     */
    private ValueCallback<Uri> uploadFile;
    private ValueCallback<Uri[]> uploadFiles;


    /**
     * initUI
     */
    private void initUI() {
        setContentView(R.layout.activity_browser);
        // The web view is built with the context from GlobalContext rather than this activity, and
        // is added below to the web_container frame, which it fills.
        mWebview = new WebView(GlobalContext.getContext());
        mWebview.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mWebview.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // This overload forwards to the string overload so both request paths run the same
                // feedback check.
                return shouldInterceptRequest(view, request.getUrl().toString());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Only feedback URLs start the upload chain; every URL, these included, still gets
                // the default handling returned at the end, so no response is ever replaced here.
                if (!TextUtils.isEmpty(url) && url.startsWith(AISEE_FEEDBACK_INFO_DATA)) {
                    Logger.info(TAG, "feedback=" + url + " mAppId=" + mAppId + " mPid" + mPid);
                    String data = url.substring(AISEE_FEEDBACK_INFO_DATA.length());
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        String fid = jsonObject.optString("id");
                        // Work starts only when the feedback JSON has a non-empty id and an
                        // archive path is set in LogUploaderUtils.sAiseeLogZip.
                        if (!TextUtils.isEmpty(fid) && !TextUtils.isEmpty(LogUploaderUtils.sAiseeLogZip)) {
                            try {
                                long currentTime = System.currentTimeMillis();
                                // The text has the form t=<current
                                // millis>&fid=<id>&userid=<Account.masterId> and is wrapped as the
                                // data field of the abcmouse.debug.aisee_encrypt request below.
                                String aiseeEncryptData = "t=" + currentTime + "&fid=" +
                                        fid + "&userid=" + Account.masterId;
                                JSONObject object = new JSONObject();
                                try {
                                    object.put("data", aiseeEncryptData);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                CommonWnsUtils.sendWnsRequest("abcmouse.debug.aisee_encrypt", object.toString(), "abcmouse.debug.aisee_encrypt", new ABCWnsTransferCallback() {
                                    @Override
                                    public void onTransferData(String wnsTag, String json, boolean isSuccess) {
                                        Logger.debug(TAG, "wnsTag=" + wnsTag + " json=" + json + " isSuccess=" + isSuccess);
                                        // On success the reply's data field is appended, together
                                        // with mAppId and mPid, to the upload URL; a reply without
                                        // data ends the chain with no upload.
                                        if (isSuccess) {
                                            try {
                                                JSONObject jsonObject = new JSONObject(json);
                                                if (jsonObject.has("data")) {
                                                    String dataParam = jsonObject.optString("data");
                                                    String requestUrl = "https://api.aisee.qq.com/upload-attach?appId=" + mAppId + "&pid=" + mPid + "&data=" + dataParam;
                                                    // The upload runs asynchronously; progress and
                                                    // failures are only logged, so a failed upload
                                                    // leaves the archive on disk.
                                                    OkHttpUtil.uploadZip(requestUrl, LogUploaderUtils.sAiseeLogZip, new OkHttpUtil.UploadProgressCallback() {
                                                        @Override
                                                        public void onProgress(long progress, long remainingBytes) {
                                                            Logger.info(TAG, "onProgress=" + progress + " remainingBytes=" + remainingBytes);
                                                        }

                                                        @Override
                                                        public void onFailure(Call call, IOException e) {
                                                            Logger.info(TAG, "onFailure()" + e);
                                                        }

                                                        @Override
                                                        public void onResponse(Call call, Response response) throws IOException {

                                                            if (response != null) {
                                                                if (response.body() != null) {

                                                                    String result = response.body().string();
                                                                    Logger.info(TAG, "onResponse=" + result);
                                                                    if (!TextUtils.isEmpty(result)) {
                                                                        try {
                                                                            JSONObject jsonObject = new JSONObject(result);
                                                                            String code = jsonObject.optString("code");
                                                                            // The archive is deleted only when the server
                                                                            // answers with code 0; any other code or an
                                                                            // unparsable body keeps it.
                                                                            if ("0".equals(code)) {
                                                                                FileUtils.deleteFile(LogUploaderUtils.sAiseeLogZip);
                                                                            }
                                                                        } catch (JSONException e) {
                                                                            Logger.info(TAG, "aisee upload json exception ", e);
                                                                        }
                                                                    }
                                                                }
                                                            }

                                                        }
                                                    });
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            Logger.debug(TAG, "error json=" + json);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                Logger.info(TAG, "exception=", e);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                return super.shouldInterceptRequest(view, url);
            }
        });
        FrameLayout webContainer = (FrameLayout) findViewById(R.id.web_container);
        webContainer.addView(mWebview);

        // Portrait mode shows the title layout with the passed title and its back button, while
        // landscape shows only the close button. Both buttons step back through the web view's
        // history and close the activity once there is nothing left to go back to.
        if (mIsPortrait) {
            RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
            titleLayout.setVisibility(View.VISIBLE);
            TextView title = (TextView) titleLayout.findViewById(R.id.title);
            title.setText(mPortraitTitle);

            ImageView backBtn = (ImageView) titleLayout.findViewById(R.id.back_btn);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mWebview != null && mWebview.canGoBack()) {
                        mWebview.goBack();
                    } else {
                        finish();
                    }
                }
            });
        } else {
            ImageView backBtn = (ImageView) findViewById(R.id.web_close);
            backBtn.setVisibility(View.VISIBLE);
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mWebview != null && mWebview.canGoBack()) {
                        mWebview.goBack();
                    } else {
                        finish();
                    }
                }
            });
        }
    }
}
