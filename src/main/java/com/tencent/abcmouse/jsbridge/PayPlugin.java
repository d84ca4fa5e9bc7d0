/*
 * Serves the pay-namespace calls that web pages make through the WebView plugin bridge,
 * dispatching on the method name in handleJsRequest. Payment and restore requests go to
 * PayManager, and profile and price-list requests are sent as WNS commands; each reply is built as
 * a JSON object and passed to callJs under the callback name the page gave in its first argument.
 * The static Account fields decide whether a profile or price request goes out at all: unless both
 * Account.ulog and Account.plog are set, the Cocos script's onNeedLogin hook is run and the
 * activity is closed. Other methods close the screen, log page text, refresh the Cocos scene on
 * the GL thread or toggle the title-bar back button.
 */
package com.tencent.abcmouse.jsbridge;

import android.text.TextUtils;

import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.pay.PayCallback;
import com.tencent.abcmouse.pay.PayManager;
import com.tencent.abcmouse.util.ThirdPartyDeviceAdapter;
import com.tencent.abcmouse.wns.ABCWnsTransferCallback;
import com.tencent.abcmouse.wns.CommonWnsUtils;
import com.tencent.mobileqq.webviewplugin.WebViewPlugin;

import java.util.Arrays;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class PayPlugin extends WebViewPlugin {
    public static final String TAG = "PayPlugin";
    private static final String ENCODE = "utf-8";
    /**
     * WNS command names: getProfile sends the first with a JSON body holding the account ids, and
     * getPriceList sends the second with an empty body.
     */
    public static final String CMD_PROFILE = "abcmouse.account.getprofile";
    public static final String CMD_PRICE = "abcmouse.payment.getpricelist";

    /**
     * Compares method against each supported name in turn. On every path that returns, the boolean
     * returned is the superclass's result, so a branch's work does not change it. Replies for pay,
     * restoreCheck, getProfile and getPriceList come later, through their callbacks.
     */
    @Override
    protected boolean handleJsRequest(String url, String pkgName, String method, String... args) {
        Logger.debug(TAG, "url = " + url + ", pkgName = " + pkgName + ", method = " + method +
                ", args = " + Arrays.deepToString(args));

        // A pay call with any argument count other than one matches none of the later branches and
        // ends in the final else, which only logs.
        if ("pay".equals(method) && args.length == 1) {
            JSONObject params = new JSONObject();
            try {
                params = new JSONObject(args[0]);
                // Unlike getProfile and the other branches, pay and restoreCheck call back even
                // when this name is empty.
                final String callback = params.optString("callback");
                // payType falls back to a fixed default here, while restoreCheck passes an empty
                // string when it is absent.
                String payType = params.optString("payType", "huawei");
                PayManager.pay(mRuntime.getActivity(), payType, params,
                        new PayCallback() {
                            @Override
                            public void paySuccess(JSONObject data) {
                                try {
                                    // The keys are added to the object PayManager passed in, so
                                    // the reply carries its fields plus the result code and
                                    // message.
                                    data.put("resultCode", 1); // 1:支付成功
                                    data.put("message", "支付成功");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Example: data {orderId: a1} reaches the page as {data: {orderId:
                                // a1, resultCode: 1, message: ...}}.
                                callJs(callback, wrapData(data));
                            }

                            @Override
                            public void payFailed(final int errorCode, final String msg) {
                                // The failure reply is built from a map of the three fields and
                                // wrapped the same way as a success, so the page tells the two
                                // apart by resultCode.
                                JSONObject data = new JSONObject(new HashMap<String, Object>() {
                                    {
                                        put("resultCode", -1); // -1:支付失败
                                        put("errorCode", errorCode);
                                        put("errorMsg", msg);
                                    }
                                });
                                callJs(callback, wrapData(data));

                            }
                        });
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if ("restoreCheck".equalsIgnoreCase(method)) {
            JSONObject params = new JSONObject();
            try {
                params = new JSONObject(args[0]);
                final String callback = params.optString("callback");
                String payType = params.optString("payType");
                PayManager.restoreCheck(mRuntime.getActivity(), payType, params,
                        new PayCallback() {
                            @Override
                            public void paySuccess(JSONObject data) {
                                try {
                                    data.put("resultCode", 1); // 1:支付成功
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                callJs(callback, wrapData(data));
                            }

                            @Override
                            public void payFailed(final int errorCode, final String msg) {
                                JSONObject data = new JSONObject(new HashMap<String, Object>() {
                                    {
                                        put("resultCode", -1); // -1:支付失败
                                        put("errorCode", errorCode);
                                        put("errorMsg", msg);
                                    }
                                });
                                callJs(callback, wrapData(data));

                            }
                        });
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if ("close".equals(method)) {
            // Closing is skipped when the runtime has no activity.
            if (mRuntime.getActivity() != null) {
                mRuntime.getActivity().finish();
            }
        } else if ("needLogin".equals(method)) {
            Logger.info(TAG, "call needLogin()");
            needLogin();

        } else if ("getProfile".equals(method)) {
            Logger.info(TAG, "call getProfile()");
            Logger.info(TAG, "plog: " + Account.plog);
            Logger.info(TAG, "ulog: " + Account.ulog);
            // Both values must be non-empty. Otherwise needLogin runs and the method returns
            // before any request is sent or any callback is made.
            if (TextUtils.isEmpty(Account.ulog) || TextUtils.isEmpty(Account.plog)) {
                needLogin();
                return super.handleJsRequest(url, pkgName, method, args);
            }

            try {
                JSONObject params = new JSONObject(args[0]);
                final String callback = params.optString("callback");
                JSONObject jsonObject = new JSONObject();
                // The request body uses snake_case keys, while the reply given to the page gets
                // the same ids under camelCase keys.
                jsonObject.put("master_id", Account.masterId);
                jsonObject.put("member_id", Account.memberId);

                CommonWnsUtils.sendWnsRequest(CMD_PROFILE, jsonObject.toString(), "", new ABCWnsTransferCallback() {
                    @Override
                    public void onTransferData(String cmd, String json, boolean isSuccess) {
                        try {
                            if (isSuccess) {
                                Logger.info(TAG, "rsp.json" + json);
                                JSONObject obj = new JSONObject(json);
                                obj.put("masterId", Account.masterId);
                                obj.put("memberId", Account.memberId);
                                // The callback is only invoked when the page named one; the
                                // request is sent either way.
                                if (!TextUtils.isEmpty(callback))
                                    callJs(callback, getResult(obj));
                            } else {
                                Logger.error(TAG, "请求个人信息失败");
                                try {
                                    // Example: a failed reply {biz_code: 1001, wns_error: x}
                                    // reaches the page as {error: 1001, success: "false", msg: x}.
                                    // success is the string "false", not a boolean, and a missing
                                    // biz_code gives error 0 through optInt.
                                    JSONObject rspJson = new JSONObject(json);

                                    JSONObject obj = new JSONObject();
                                    obj.put("error", rspJson.optInt("biz_code"));
                                    obj.put("success", "false");
                                    obj.put("msg", rspJson.optString("wns_error"));
                                    if (!TextUtils.isEmpty(callback))
                                        callJs(callback, getResult(obj));
                                } catch (Exception e) {
                                    Logger.info(TAG, "abcmouse.account.getprofile rsp exception", e);
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                Logger.info(TAG, "abcmouse.account.getprofile req exception", e);
            }

        } else if ("isDingDang".equals(method)) {
            try {
                JSONObject params = new JSONObject(args[0]);
                final String callback = params.optString("callback");
                JSONObject obj = new JSONObject();

                // The device check and callJs both run before handleJsRequest returns, so this
                // reply is not deferred like the WNS ones.
                boolean isDingDang = ThirdPartyDeviceAdapter.isDingDang();
                obj.put("isDingDang", isDingDang);

                if (!TextUtils.isEmpty(callback))
                    callJs(callback, getResult(obj));
            } catch (JSONException e) {
                Logger.error(TAG, "isDingDang异常： " + e.toString());
            }

        } else if ("getPriceList".equals(method)) {
            Logger.info(TAG, "call getPriceList()");
            Logger.info(TAG, "plog: " + Account.plog);
            Logger.info(TAG, "ulog: " + Account.ulog);
            if (TextUtils.isEmpty(Account.ulog) || TextUtils.isEmpty(Account.plog)) {
                needLogin();
                return super.handleJsRequest(url, pkgName, method, args);
            }

            try {
                JSONObject params = new JSONObject(args[0]);
                final String callback = params.optString("callback");
                // After the same login gate as getProfile, the price request goes out with an
                // empty body, so it carries no account ids.
                CommonWnsUtils.sendWnsRequest(CMD_PRICE, "", "", new ABCWnsTransferCallback() {
                    @Override
                    public void onTransferData(String cmd, String json, boolean isSuccess) {
                        if (isSuccess) {
                            Logger.info(TAG, "rsp.json = " + json);
                            // A successful but empty reply is only logged, and the page's callback
                            // is not invoked.
                            if (TextUtils.isEmpty(json)) {
                                Logger.warn(TAG, "abcmouse.payment.getpricelist rsp.json is null ");
                                return;
                            }

                            try {
                                JSONObject rspJson = new JSONObject(json);
                                if (!TextUtils.isEmpty(callback))
                                    callJs(callback, getResult(rspJson));
                            } catch (Exception e) {
                                Logger.info(TAG, "abcmouse.payment.getpricelist exception=", e);
                            }

                        } else {
                            try {
                                JSONObject rspJson = new JSONObject(json);

                                JSONObject obj = new JSONObject();
                                Logger.error(TAG, "请求价格列表信息失败");
                                // Here biz_code is read with optString, so 1001 arrives as the
                                // string "1001" and a missing code as an empty string, unlike the
                                // numeric error getProfile sends.
                                obj.put("error", rspJson.optString("biz_code"));
                                obj.put("success", "false");
                                obj.put("msg", rspJson.optString("wns_error"));
                                if (!TextUtils.isEmpty(callback))
                                    callJs(callback, getResult(obj));
                            } catch (JSONException e) {
                                Logger.warn(TAG, "abcmouse.payment.getpricelist exception=", e);
                            }
                            Logger.info(TAG, "rsp is null");
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if ("log".equals(method)) {
            Logger.info(TAG, "call log()");


            try {
                JSONObject params = new JSONObject(args[0]);
                String msg = params.optString("msg");
                Logger.info(TAG, msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("refreshScene".equals(method)) {
            Logger.info(TAG, "call refreshScene()");

            try {
                // The script runs on the Cocos GL thread. The window && window.purchaseutil guard
                // turns the call into a no-op when the helper is not defined, and errors thrown
                // inside evalString are logged there.
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Cocos2dxJavascriptJavaBridge.evalString("window && window.purchaseutil && window.purchaseutil.refreshScene()");
                        } catch (Exception e) {
                            Logger.warn(TAG, "refreshScene Exception.");
                        }
                    }
                });
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
                e.printStackTrace();
            }

        } else if ("setBackBtnHidden".equals(method)) {
            Logger.info(TAG, "call setBackBtnHidden()");
            try {
                JSONObject params = new JSONObject(args[0]);
                if (params != null) {
                    // getBoolean throws when hidden is absent or not a boolean, and the cast below
                    // throws when the activity lacks the title-bar interface. The outer catch
                    // takes both, and the button is left as it was.
                    boolean isHidden = params.getBoolean("hidden");
                    // Any page screen with a title bar (WebActivity, the openWeb screens) takes it.
                    WebActivityUIPlugin.TitleBarUiSetting activity = (WebActivityUIPlugin.TitleBarUiSetting) mRuntime.getActivity();
                    if (activity != null) {
                        activity.setBackBtnHidden(isHidden);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Unknown names are only logged; the superclass still gets the call below.
            Logger.error(TAG, "couldn't find any method to deal with by Pay namespace");
        }

        return super.handleJsRequest(url, pkgName, method, args);
    }

    /**
     * Asks the Cocos script to start login and closes the current activity. runOnGLThread only
     * posts the script, so finish runs right away on the calling thread and does not wait for it.
     */
    private void needLogin() {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("window.purchaseutil && window.purchaseutil.onNeedLogin()");
            }
        });
        mRuntime.getActivity().finish();
    }


    /**
     * Nests a reply under a single data key, the shape every pay and restoreCheck callback
     * receives; the other branches hand their objects to getResult instead.
     */
    private JSONObject wrapData(JSONObject returnData) {
        JSONObject data = new JSONObject(new HashMap<String, JSONObject>() {
            {
                put("data", returnData);
            }
        });

        Logger.debug(TAG, "response to js" + data.toString());
        return data;
    }

}
