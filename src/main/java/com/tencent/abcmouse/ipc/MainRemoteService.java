/*
 * Android service whose binder is the linker object; bound clients reach the anonymous
 * IMainRemoteService below, which reads the version from Account.
 */
package com.tencent.abcmouse.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.codezjx.andlinker.a_2;
import com.tencent.abcmouse.account.Account;

public class MainRemoteService extends Service {

    private final IMainRemoteService remoteService = new IMainRemoteService() {
        @Override
        public String getCocosVersion(){
            return Account.getCocosVersion();
        }

    };
    private a_2 linker;

    @Override
    public void onCreate() {
        super.onCreate();

        linker = a_2.a_3.a();
        linker.a(remoteService);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every intent gets the same linker, which onCreate has already set up because the system
        // runs onCreate before any bind.
        return linker;
    }
}
