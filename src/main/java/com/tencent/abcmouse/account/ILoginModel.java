/*
 * Defines the contract a login provider implements: an in-app login entry point and an
 * account/password entry point, logout, forwarding of activity results, and a listener registry
 * that the notify methods fan out to. UserLoginInfo carries one login outcome, with its tokens,
 * platform values, expiry, timestamp and result code, to OnLoginResultListener.onAuthLoginFinish.
 * Implementations keep the listeners added here and call the matching listener method from each
 * notify method, as LoginManager does.
 */
package com.tencent.abcmouse.account;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

public interface ILoginModel {
    /**
     * Plain mutable holder for one login result; every field starts at null or zero until its
     * setter runs, so an object whose resultCode was never set reads as USER_LOGIN_SUCCESS (0).
     */
    public static class UserLoginInfo {
        private String openId;
        private String expires;
        private String pfKey;
        private String pf;
        private String  accessToken;
        private String  refreshToken;
        private String  payToken;

        private long timestamp;
        private int resultCode;
        private int placeType;
        public static final int USER_LOGIN_SUCCESS = 0X00; //登录成功
        public static final int USER_LOGIN_UNKNOWN = -1; //用户未知错误
        public static final int USER_LOGIN_PERMISSION_DENIED = 100030; //用户授权校验已拒绝

        /**
         * Authorization failure values for resultCode, separate from the success and error codes
         * above and from the listener's -9999.
         */
        public static final int USER_AUTHORIZATION_FAILED_APP_ID = -22;
        public static final int USER_AUTHORIZATION_FAILED_OPEN_ID = -23;

        public String getPf() {
            return pf;
        }

        public void setPf(String pf) {
            this.pf = pf;
        }

        public String getPfKey() {
            return pfKey;
        }

        public void setPfKey(String pfKey) {
            this.pfKey = pfKey;
        }

        public String getOpenId() {
            return openId;
        }

        public void setOpenId(String openId) {
            this.openId = openId;
        }

        public String getExpires() {
            return expires;
        }

        public void setExpires(String expires) {
            this.expires = expires;
        }

        public int getResultCode() {
            return resultCode;
        }

        public void setResultCode(int resultCode) {
            this.resultCode = resultCode;
        }

        public int getPlaceType() {
            return placeType;
        }

        public void setPlaceType(int placeType) {
            this.placeType = placeType;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        public void setRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
        }

        public String getPayToken() {
            return payToken;
        }

        public void setPayToken(String payToken) {
            this.payToken = payToken;
        }

        @Override
        public String toString() {
            // Lists openId, expires, resultCode, placeType, timestamp, accessToken and
            // refreshToken, but not pf, pfKey or payToken. StringBuilder writes a null String as
            // null, so an object with only openId "o1" set prints UserLoginInfo{openId='o1',
            // expires='null', resultCode=0, placeType=0, timestamp=0, accessToken='null',
            // refreshToken='null'}.
            final StringBuilder sb = new StringBuilder("UserLoginInfo{");
            sb.append("openId='").append(openId).append('\'');
            sb.append(", expires='").append(expires).append('\'');
            sb.append(", resultCode=").append(resultCode);
            sb.append(", placeType=").append(placeType);
            sb.append(", timestamp=").append(timestamp);
            sb.append(", accessToken='").append(accessToken).append('\'');
            sb.append(", refreshToken='").append(refreshToken).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Callbacks a provider makes when a login ends; each call gets the loginType the provider
     * chooses to report, and an error call may carry ERROR_APP_NOT_INSTALLED as errorCode.
     */
    public interface OnLoginResultListener {
        public static final int ERROR_APP_NOT_INSTALLED = -9999; // 应用终端未安装登录应用

        /**
         * 应用内登录完毕
         *
         * @param loginType 登陆方式
         */
        void onAuthLoginFinish(int loginType, UserLoginInfo info);

        /**
         * 应用内登录取消
         */
        void onAuthLoginCancel(int loginType);

        /**
         * 应用内登录错误
         */
        void onAuthLoginError(int loginType, int errorCode);
    }

    /**
     * A separate callback that receives an authorization result as raw JSON rather than a
     * UserLoginInfo; it declares the same -9999 value as OnLoginResultListener.
     */
    public interface OnAuthResultListener {
        public static final int ERROR_APP_NOT_INSTALLED = -9999; // 应用终端未安装登录应用
        void onAuthResult(JSONObject jsonObject);
    }

    /**
     * Interface fields are implicitly public static final, so this key string is shared by every
     * implementer.
     */
    public static final String KEY_WNS_ERROR = "wns_error";

    /**
     * 增加登录结果Listener
     */
    void addOnLoginResultListener(final ILoginModel.OnLoginResultListener listener);

    /**
     * 移除登录结果Listener
     */
    void removeOnLoginResultListener(final ILoginModel.OnLoginResultListener listener);

    /**
     * Hosts pass their Activity.onActivityResult arguments here; LoginManager's implementation
     * does nothing with them.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * 用户登录
     * @param activity  发起activity
     * @param isFromInternal 是否应用内
     * @param gender   用户性别
     * @param resisterSource  运营数据，投放页
     * @param info 运营数据
     */
    public void login(Activity activity, final boolean isFromInternal, final String gender, final String resisterSource, final String info);


    /**
     * 账号密码登录
     * @param activity  发起activity
     * @param account   登录账号
     * @param password 密码
     * @param source   登录渠道
     */
    public void login(Activity activity, String account, String password, String source);

    //登出
    void logout();

    /**
     * 登录回调通知
     */
    void notifyAuthLoginFinish(int loginType, UserLoginInfo info);

    /**
     * 登录错误回调
     */
    void notifyAuthLoginError(int loginType, int errorCode);

    /**
     * 登录取消回调
     */
    void notifyAuthLoginCancel(int loginType);

    /**
     * 更新accessToken
     */
    void updateAccessToken(int loginType, String accessToken);

    /**
     * Shared type codes, implicitly public static final; they differ from the login type 3 that
     * LoginManager reports to its listeners.
     */
    int LOGIN_TYPE = 1; //应用内授权登录
    int GET_USER_INFO_TYPE = 2; //应用内获取用户信息
}
