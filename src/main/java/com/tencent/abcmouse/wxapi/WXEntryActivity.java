package com.tencent.abcmouse.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.abcmouse.account.wechat.WxManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Where WeChat delivers its answers (login, share, mini program): the intent goes to WxManager,
 * whose SDK hands the request or response back here, on to WxManager.onReq/onResp. The screen
 * shows nothing and closes at once.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WxManager.getInstance().notifyNewIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        WxManager.getInstance().notifyNewIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        WxManager.getInstance().onReq(req);
    }

    @Override
    public void onResp(BaseResp resp) {
        WxManager.getInstance().onResp(resp);
    }
}
