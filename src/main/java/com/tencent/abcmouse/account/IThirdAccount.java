/*
 * Contract for a third-party account provider; ThirdPartLogin keys providers by getName() and
 * routes init, login, unbind and rebind calls to them.
 */
package com.tencent.abcmouse.account;

import android.app.Activity;

public interface IThirdAccount {

    public void initAccount(Activity activity);
    public String getName();
    public void login(Activity activity,String argv);//第三方登录
    public void unbind();//解绑
    public void reBind(Activity activity,String argv, String operation);//重绑

}
