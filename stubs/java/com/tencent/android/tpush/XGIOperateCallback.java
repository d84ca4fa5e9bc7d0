// Stand-in for the TPNS push SDK's XGIOperateCallback: the outcome of an XGPushManager call.
package com.tencent.android.tpush;

public interface XGIOperateCallback {
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
