/*
 * Stand-in for UserInfo of the QQ open SDK (com.tencent.connect, not served by any registry). The
 * user's QQ profile comes from QQ's servers, which a sign-in stand-in does not rebuild: the
 * listener is told it failed.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {
    public UserInfo(Context context, QQToken token) {
    }

    public void getUserInfo(IUiListener listener) {
        listener.onError(new UiError(-1, "no QQ user info service", null));
    }
}
