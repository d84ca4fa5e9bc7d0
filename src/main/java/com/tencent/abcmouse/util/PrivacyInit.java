package com.tencent.abcmouse.util;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.abckit.binding.Transfer;
import com.tencent.abckit.binding.TransferData;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.report.mta.MTAReportUtil;
import com.tencent.abcmouse.tinkerhotfix.ABCApplicationLike;
import com.tencent.abcmouse.wns.ABCWnsService;
import com.tencent.abcmouse.wns.WnsInfo;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.sdk.QbSdk;

import java.util.ArrayList;
import java.util.List;

import kingcard.sdk.ObserverRegistry;
import tmsdk.common.KcSdkManager;

/**
 * The privacy gate. Work that collects data about the user or the device (the SDK starts below,
 * and what the app hands to privacyInit) runs only once the user has agreed to the privacy policy:
 * at once when the agreement is on record, else it waits and runs, once, on the main thread when
 * it comes (authrized()). The agreement is kept in WnsInfo's preferences, so it holds for every
 * later start.
 */
public class PrivacyInit {
    private static final String TAG = "PrivacyInit";
    private static final String BUGLY_APP_ID = "YOUR_BUGLY_APP_ID";
    private static final List<PrivacyCallBack> pending = new ArrayList<>();

    public interface PrivacyCallBack {
        void call();
    }

    public static void privacyInit(PrivacyCallBack callBack) {
        synchronized (pending) {
            if (!isAuthorized()) {
                pending.add(callBack);
                return;
            }
        }
        callBack.call();
    }

    /** Records the user's agreement and runs the work that waited for it. */
    public static void authrized() {
        Logger.info(TAG, "privacy policy agreed");
        WnsInfo.authorize();
        privacyAllInit();
    }

    /** Runs, once each, the pieces of work that wait for the agreement; none before it. */
    public static void privacyAllInit() {
        final List<PrivacyCallBack> due;
        synchronized (pending) {
            if (!isAuthorized() || pending.isEmpty()) {
                return;
            }
            due = new ArrayList<>(pending);
            pending.clear();
        }
        Runnable runAll = () -> {
            for (PrivacyCallBack callBack : due) {
                callBack.call();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runAll.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runAll);
        }
    }

    public static boolean isAuthorized() {
        return WnsInfo.isAuthorize();
    }

    /** The game's question: answers {"isAuthorized": true|false}. */
    public static void isAuthorized(Transfer transfer) {
        transfer.onSuccess(new TransferData("isAuthorized", isAuthorized()));
    }

    /** The WNS channel: its config, sessions and the app's front and back events. */
    public static void wnsService() {
        privacyInit(() -> ABCWnsService.startWnsService(application()));
    }

    /** The King Card SDK, whose state changes go to the app (ABCApplicationLike.onChanged). */
    public static void initKcSDK() {
        privacyInit(() -> {
            ABCApplicationLike app = ABCApplicationLike.getInstance();
            KcSdkManager.getInstance().init(application(), app.kcCode, app.kcKey);
            ObserverRegistry.register(app);
        });
    }

    /** The X5 web core of the TBS SDK. */
    public static void initTBSMode() {
        privacyInit(() -> QbSdk.initX5Environment(application(), new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean isX5Core) {
                Logger.info(TAG, "TBS ready, X5 core: " + isX5Core);
            }
        }));
    }

    public static void crashReporter() {
        privacyInit(() -> {
            Context context = application();
            CrashReport.initCrashReport(context, BUGLY_APP_ID, AppUtils.isApkDebugable(context));
        });
    }

    /** The event reports (MTAReportUtil) with the app's channel and key. */
    public static void dataReporter() {
        privacyInit(() -> MTAReportUtil.getInstance(application())
                .initMtaConfig(MTAReportUtil.INSTALL_CHANNEL, MTAReportUtil.APP_KEY));
    }

    private static Application application() {
        return ABCApplicationLike.abcApplication;
    }
}
