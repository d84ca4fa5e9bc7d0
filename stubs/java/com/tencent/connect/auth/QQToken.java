/*
 * Stand-in for QQToken of the QQ open SDK (com.tencent.connect, not served by any registry): the
 * QQ session the app stores after a login.
 */
package com.tencent.connect.auth;

public class QQToken {
    private String openId;
    private String accessToken;
    private long expiresAt;

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /** expiresIn is in seconds from now; a value that is not a number throws. */
    public void setAccessToken(String accessToken, String expiresIn) {
        long seconds = Long.parseLong(expiresIn);
        this.accessToken = accessToken;
        this.expiresAt = System.currentTimeMillis() + seconds * 1000;
    }

    public boolean isSessionValid() {
        return openId != null && accessToken != null && System.currentTimeMillis() < expiresAt;
    }
}
