/*
 * Answers the wnsReq bridge call from a web page. The single argument is JSON with cmdId, a
 * callback name and a params object. The params are sent through CommonWnsUtils.sendWnsRequest,
 * and onTransferData builds a JSON reply from the outcome and hands it to the named script
 * callback through callJs. Without params, a failure reply goes out at once and nothing is sent.
 * No reply goes out when callback is empty, and every call ends in the base class handler.
 */
package com.tencent.abcmouse.jsbridge;

import NS_ABCMOUSE_PROTOCOL.JsonReq;

import android.text.TextUtils;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.wns.ABCWnsTransferCallback;
import com.tencent.abcmouse.wns.CommonWnsUtils;
import com.tencent.mobileqq.webviewplugin.WebViewPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WNS插件
 */
public class WnsPlugin extends WebViewPlugin {
    public static final String TAG = "WnsPlugin";
    private static final String ENCODE = "utf-8";

    @Override
    protected boolean handleJsRequest (String url, String pkgName,final String method, final String... args) {
        // Other methods, and wnsReq with a different argument count, only reach the base handler.
        if("wnsReq".equals(method) && args.length == 1){
            try {
                JSONObject jo = new JSONObject(args[0]);
                final String cmdId = jo.optString("cmdId");
                // 为空则不调用
                final String callback = jo.optString("callback");
                final JSONObject params = jo.optJSONObject("params");
                // A missing params key or a non-object value gets {"success":"0","errmsg":""}
                // straight away.
                if (params == null) {
                    if(!TextUtils.isEmpty(callback)) {
                        JSONObject rspJo = new JSONObject();
                        rspJo.put("success", "0");
                        rspJo.put("errmsg", "");
                        callJs(callback, rspJo.toString());
                    }
                    return super.handleJsRequest(url, pkgName, method, args);
                }
                JsonReq req = new JsonReq();

                req.json = params.toString();
                // Only the params text is sent; cmdId is "" when its key is missing.
                CommonWnsUtils.sendWnsRequest(cmdId,params.toString(),"",new ABCWnsTransferCallback(){
                    @Override
                    public void onTransferData(String wnsTag, String json, boolean isSuccess) {
                        Logger.debug(TAG, "wnsTag=" +wnsTag+" json="+json+" isSuccess="+ isSuccess + "");
                        if(isSuccess){
                            //成功获取到了rsp
                            try{
                                JSONObject rspJo = new JSONObject();
                                rspJo.put("success", "1");
                                // rsp carries the response as a string rather than a nested
                                // object, so script must parse it again. A response {"a":1}
                                // arrives as {"success":"1","rsp":"{\"a\":1}","errmsg":""}.
                                rspJo.put("rsp", json);
                                rspJo.put("errmsg", "");

                                if(!TextUtils.isEmpty(callback)) {
                                    callJs(callback, rspJo.toString());
                                }
                            }catch (Exception ex){
                                Logger.warn(TAG, cmdId + " exception= ", ex);
                            }
                        } else {
                            try {
                                // On failure, json must parse as an object; if it does not, the
                                // error is only logged and script gets no reply.
                                JSONObject joTmp = new JSONObject(json);
                                // A wns_code of 533 is logged and gets no reply at all.
                                if(joTmp.optInt("wns_code") == 533){
                                    Logger.warn(TAG, "wns 533 return");
                                } else {
                                    JSONObject rspJo = new JSONObject();
                                    rspJo.put("success", "0");
                                    // Here errmsg holds the numeric biz_code (0 if absent), for
                                    // example {"success":"0","errmsg":1001}, while the other paths
                                    // use an empty string.
                                    rspJo.put("errmsg", joTmp.optInt("biz_code"));
                                    if(!TextUtils.isEmpty(callback)) {
                                        callJs(callback, rspJo.toString());
                                    }
                                }
                            } catch (JSONException e) {
                                Logger.warn(TAG, cmdId + " exception=", e);
                            }
                        }
                    }
                });
            } catch (Exception ex) {
                // Invalid args[0] JSON lands here; it is logged and no callback runs.
                Logger.error(TAG, ex.getMessage());
            }

        }
        return super.handleJsRequest(url, pkgName, method, args);
    }

}
