/*
 * Keeps a process-wide registry of third-party account providers keyed by name, and sends init,
 * login, rebind and unbind to the provider registered under a given name. A provider must be
 * registered with regist before any of these calls; for an unknown name the call only logs an
 * error and does nothing else. login and reBind use the current Cocos2dx activity, while init
 * takes its activity from the caller.
 */
package com.tencent.abcmouse.account;

import android.app.Activity;

import com.tencent.abcmouse.log.Logger;

import java.util.concurrent.ConcurrentHashMap;

import org.cocos2dx.lib.Cocos2dxHelper;

public class ThirdPartLogin {
    private static final String TAG = "ThirdPartLogin";
    /**
     * A ConcurrentHashMap allows registration and lookups from several threads, and it rejects
     * null keys, so a provider whose getName() returns null makes regist throw
     * NullPointerException.
     */
    private static final ConcurrentHashMap<String ,IThirdAccount> sThirdPartAccount =
        new ConcurrentHashMap<String, IThirdAccount>();

    /**
     * A second provider with the same name replaces the first one; the duplicate is only logged at
     * debug level.
     */
    public static void regist(IThirdAccount account){
        String name = account.getName();

        if(sThirdPartAccount.containsKey(name)){
            Logger.debug(TAG,"already contain["+name+"]");
        }

        sThirdPartAccount.put(name,account);
    }

    public static void isInstall(String name){

    }

    public static void init(String name, Activity activity){
        IThirdAccount account = sThirdPartAccount.get(name);
        if(account != null){
            account.initAccount(activity);
        }else{
            Logger.error(TAG,name+" not exists init failed");
        }
    }


    public static void login(String name, String argv) {
        IThirdAccount account = sThirdPartAccount.get((name));
        if(account != null){
            account.login(Cocos2dxHelper.getActivity(),argv);
        }else{
            Logger.error(TAG,name+" not exists");
        }
    }

    public static void reBind(String name, String argv, String operation) {
        IThirdAccount account = sThirdPartAccount.get((name));
        if(account != null){
            account.reBind(Cocos2dxHelper.getActivity(),argv, operation);
        }else{
            Logger.error(TAG,name+" not exists");
        }
    }

    public static void unBind(String name) {
        IThirdAccount account = sThirdPartAccount.get((name));
        if(account != null){
            account.unbind();
        }else{
            Logger.error(TAG,name+" not exists");
        }
    }
}
