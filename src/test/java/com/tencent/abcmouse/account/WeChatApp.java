package com.tencent.abcmouse.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.abcmouse.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The WeChat app, which this host hasn't got, at the served SDK's edge (a test's shadow of the
 * SDK's factory, whose class alone is instrumented): the app's API object is the SDK's own, except
 * that WeChat is installed and takes every request the app hands the SDK, which the test reads in
 * SENT. WeChat's answers come back as the intent WeChat sends to the app's WXEntryActivity,
 * through the SDK's handleIntent.
 */
@Implements(className = "com.tencent.mm.opensdk.openapi.WXAPIFactory", isInAndroidSdk = false)
public class WeChatApp {
    public static final List<BaseReq> SENT = new ArrayList<>();

    @Implementation
    protected static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) throws Exception {
        Constructor<?> make = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplV10")
                .getDeclaredConstructor(Context.class, String.class, boolean.class, int.class);
        make.setAccessible(true);
        IWXAPI sdk = (IWXAPI) make.newInstance(context, appId, checkSignature, 2);
        return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "isWXAppInstalled":
                    return true;
                case "sendReq":
                    SENT.add((BaseReq) args[0]);
                    return true;
                default:
                    try {
                        return method.invoke(sdk, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
            }
        });
    }

    /** WeChat answers: its intent to WXEntryActivity, signed as the SDK checks it. */
    public static void answer(BaseResp resp) throws Exception {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String content = "weixin://sendresp?appid=YOUR_WX_APP_ID";
        Intent intent = new Intent().putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 1)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, 1, "com.tencent.mm"));
        Robolectric.buildActivity(WXEntryActivity.class, intent).create();
    }

    @SuppressWarnings("unchecked")
    public static <T extends BaseReq> T last() {
        return (T) SENT.get(SENT.size() - 1);
    }
}
