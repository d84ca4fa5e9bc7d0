/*
 * Tinker application delegate that prepares the app process. On base-context attach it installs
 * MultiDex, AppConfig and Tinker; onCreate then sets the global application references and sets up
 * logging, DNS, MMKV, crash handling, hot update, asset bundles and media and web modules. Many
 * steps run only in the main process. Others wait for a PrivacyInit.privacyInit callback or are
 * queued on TaskPool, with priorities that change when ThirdPartyDeviceAdapter.isXiaoDu() is true.
 * As a KingCardObserver it mirrors the card status into a static flag and a sticky EventBus event.
 */
package com.tencent.abcmouse.tinkerhotfix;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import androidx.camera.core.CameraX;
import androidx.multidex.MultiDex;

import kingcard.sdk.KingCardState;
import kingcard.sdk.ObserverRegistry;

import com.tencent.abcmouse.ActivityLifecycleDispatcher;
import com.tencent.abcmouse.AppConfig;
import com.tencent.abcmouse.UrlCacheKeyGenerator;
import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.audio.recorder.RecorderInitializer;
import com.tencent.abcmouse.cocosbridge.CommonBridge;
import com.tencent.abcmouse.cockroach.CockroachInstaller;
import com.tencent.abcmouse.cockroach.CrashHandler;
import com.tencent.abcmouse.jsbridge.ABCAuthorizeConfig;
import com.tencent.abcmouse.jsbridge.AbcJsbridgeHandle;
import com.tencent.abcmouse.log.ArmLogPrinter;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.media.CocosMediaProxy;
import com.tencent.abcmouse.report.DcReport;
import com.tencent.abcmouse.system.MusicHallService;
import com.tencent.abcmouse.system.StoragePaths;
import com.tencent.abcmouse.util.AppUtils;
import com.tencent.abcmouse.util.DeviceUtils;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.util.PrivacyInit;
import com.tencent.abcmouse.util.Task;
import com.tencent.abcmouse.util.TaskPool;
import com.tencent.abcmouse.util.ThirdPartyDeviceAdapter;
import com.tencent.abcmouse.util.TinyHotUpdate;
import com.tencent.abcmouse.util.ToastUtils;
import com.tencent.abcmouse.util.assetbundle.ABHandler;
import com.tencent.abcmouse.web.HostSonicRuntime;
import com.tencent.abcmouse.web.OfflineManagerNew;
import com.tencent.abcmouse.websocket.TinyChannelManager;
import com.tencent.abcmouse.widget.LogUploaderUtils;
import com.tencent.abcmouse.widget.TinylogUploader;
import com.tencent.abcmouse.wns.ABCWnsConfigParser;
import com.tencent.abcmouse.wns.WnsSetting;
import com.tencent.edu.arm.player.ARMDownload;
import com.tencent.edu.arm.player.ARMLibLoaderMgr;
import com.tencent.edu.arm.player.ARMPlayer;
import com.tencent.edu.arm.player.config.ARMConfig;
import com.tencent.edu.arm.player.log.ARMLog;
import com.tencent.edu.arm.player.view.ARMVideoView;
import com.tencent.mmkv.MMKV;
import com.tencent.msdk.dns.MSDKDnsResolver;
import com.tencent.sonic.sdk.SonicConfig;
import com.tencent.sonic.sdk.SonicEngine;
import com.tencent.tinker.entry.DefaultApplicationLike;
import com.tencent.tinylogPb.LogPushCallback;
import com.tencent.tinylogPb.PbTinylog;
import com.tencent.tinylogPb.TinylogPbClient;
import com.tencent.tinylogsdk.TinylogSdk;
import com.tencent.tinylogsdk.upload.ErrorListener;
import com.tencent.tinylogsdk.upload.UploadManager.UploadCallback;
import com.tencent.tinylogsdk.file.FileLogConfig;
import com.tencent.tinylogsdk.file.FileLogger;
import com.tencent.tinylogsdk.log.BaseLogger;
import com.tencent.tinylogsdk.log.RemoteLogger;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.cocos2dx.lib.Cocos2dxWebView;
import org.cocos2dx.lib.Cocos2dxWebViewHelper;

/**
 * The static fields are process-wide; abcApplication and abcApplicationLike are only filled in
 * once onCreate has run.
 */
public class ABCApplicationLike extends DefaultApplicationLike implements ObserverRegistry.KingCardObserver {

    public static final String CONSOLELOGGER = "ConsoleLogger";
    public static final String FILELOGGER = "TinyFileLogger";
    private static final String STORAGE_DEBUG_MODE_KEY = "DebugMode";
    private static final String TAG = "Tinker.ABCAppLike";
    public static Application abcApplication;
    public static final String COCOS_VERSION = "2.4.6";
    public NotificationManager notificationManager;
    public Notification notification;
    public MusicHallService service;
    public String kcCode = "YOUR_KC_CODE";
    public String kcKey = "YOUR_KC_KEY";
    public static final int MUSICHALL_NOTIFICATION_ID = 1;
    public static boolean sIsKingCard = false;
    public static boolean sHasTipFreelow = false;
    /**
     * Wall-clock milliseconds taken at the start of onCreate's main-process block; it stays 0 in
     * every other process.
     */
    public static long startTime = 0;

    /**
     * Assigned in onCreate, so getInstance returns null before the application has been created.
     */
    private static ABCApplicationLike abcApplicationLike;
    /**
     * Created only in the main process, and only after installCockroach has queued its task, so
     * the crash handler checks it for null.
     */
    private BootProtection abcBootProtection;

    public ABCApplicationLike(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag,
                              long applicationStartElapsedTime, long applicationStartMillisTime,
                              Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime,
                applicationStartMillisTime, tinkerResultIntent);
    }

    /**
     * 获取ABCApplicationLike的单例
     */
    public static ABCApplicationLike getInstance() {
        return abcApplicationLike;
    }

    @Override
    public void onCreate() {
        // The Tinker base onCreate runs before any app-specific setup.
        super.onCreate();
        // 设置全局的Application
        abcApplication = getApplication();
        abcApplicationLike = this;

        // This flag decides which of the steps below run in this process.
        boolean isInMainProcess = AppUtils.isInMainProcess(abcApplication);
        GlobalContext.setContext(abcApplication);
        // Tinylog is set up before the later steps, some of which log through Logger.
        initTinylog(isInMainProcess);

        PrivacyInit.wnsService();

        if (isInMainProcess) {
            startTime = System.currentTimeMillis();
            // Only the main process sets up the DNS resolver; its debug flag follows whether the
            // APK is debuggable.
            MSDKDnsResolver.getInstance().init(getApplication(), "YOUR_DNS_APP_ID", "YOUR_DNS_ID", "YOUR_DNS_KEY", AppUtils.isApkDebugable(getApplication()), 1000);
            MSDKDnsResolver.getInstance().WGSetDnsOpenId(null);

            // The body runs when PrivacyInit calls back. TinyChannelManager.init comes before
            // setTinyLogPush because that method reads TinyChannelManager.getChannel().
            PrivacyInit.privacyInit(new PrivacyInit.PrivacyCallBack() {
                @Override
                public void call() {
                    initSentry();
                    TinyChannelManager.init();
                    // 这个变量存储环境信息
                    Cocos2dxLocalStorage.setItem(STORAGE_DEBUG_MODE_KEY, WnsSetting.getEnv());
                    // tinylog push初始化
                    setTinyLogPush(FILELOGGER);
                }
            });
        }
        TinkerLogBridge bridge = new TinkerLogBridge();
        com.tencent.tinker.lib.d.c_2.a(bridge);

        PrivacyInit.initKcSDK();
        // MMKV has to be initialized before any MMKV instance is opened; the returned root
        // directory is only logged.
        initMKV();

        // Queued on TaskPool, before abcBootProtection exists, so early crashes go through the
        // handler without boot protection.
        installCockroach();

        // Both calls do nothing outside the main process.
        initTinyFix(isInMainProcess);
        initAssetBundle(isInMainProcess);

        if (isInMainProcess) {
            // Main-process-only setup follows; the Sonic, CameraX and ARM player steps queue or
            // defer their work.
            abcBootProtection = new BootProtection();

            PrivacyInit.initTBSMode();
            // sonic cache prepare
            initSonicEnv();
            // the web pages' offline files (OfflineManagerNew.checkOffline serves them once its list is read)
            OfflineManagerNew.getInstance().init();
            // armplayer初始化
            initArmplayer(isInMainProcess);
            // initialize CameraX
            initializeCameraX();

            // 录音初始化
            RecorderInitializer.init();
        }

        // These last steps run in every process.
        initInstrumentation();
        PrivacyInit.crashReporter();

        //数据上报SDK初始化
        PrivacyInit.dataReporter();

        initLeakCanary();
    }

    private void initSentry() {
    }

    /**
     * The guard repeats the caller's check, so the method is a no-op if called from another
     * process.
     */
    private void initArmplayer(boolean isInMainProcess) {
        if (!isInMainProcess) {
            return;
        }

        // All player and Cocos web setup waits for the PrivacyInit callback.
        PrivacyInit.privacyInit(() -> {
            // Native libraries are loaded first because the native calls below depend on them.
            ARMLibLoaderMgr.loadLibrariesOnce(null);
            ARMPlayer.nativeProfileBegin("libijkplayer.so");
            ARMVideoView.enablePlayCache();
            ARMVideoView.setPlayCachePath(StoragePaths.getArmCacheDir(GlobalContext.getContext()));
            ARMPlayer.enableCacheMd5Check(true);
            ARMConfig.setCacheKeyGenerator(new UrlCacheKeyGenerator());
            ARMLog.setLogPrinter(new ArmLogPrinter());
            ARMDownload.getInstance().nativeSetLogLevel(4);
            // 12 * 1000 gives a 12000 ms (12 second) HTTP timeout for the downloader.
            ARMDownload.getInstance().nativeHttpTimeoutMs(12 * 1000);
            Cocos2dxHelper.setMediaProxy(new CocosMediaProxy());
            // A class object is assigned here, not an instance.
            Cocos2dxWebView.AUTHORIZE_CONFIG = ABCAuthorizeConfig.class;
            Cocos2dxWebViewHelper.webViewJsBridgeHandle = new AbcJsbridgeHandle();

            // The cache listener only writes debug logs; it never changes playback.
            ARMPlayer.setCacheListener(new ARMPlayer.OnCacheMediaListener() {
                @Override
                public void cacheBegin(String urlMd5) {
                    Logger.debug(TAG, "cacheBegin:" + urlMd5);
                }

                @Override
                public void cacheFinish(String fileName, String urlMd5) {
                    Logger.debug(TAG, "cacheFinish:" + fileName);
                }

                @Override
                public void cacheError(String fileName, String urlMd5, int error, String msg) {
                    Logger.debug(TAG, "cacheError:" + fileName + "errorCode:" + error + ", msg:" + msg);
                }
            });
        });
    }

    private void initTinyFix(boolean isInMainProcess) {
        if (isInMainProcess) {
            // 设备厂商和型号 eg:华为,CLT-AL01
            String mobile = DeviceUtils.getDeviceManufacturer() + "," + DeviceUtils.getDeviceModel();
            // The id string passed to TinyHotUpdate depends on WnsSetting.isOnline(); the other
            // arguments are the same in both branches.
            if (WnsSetting.isOnline()) {
                TinyHotUpdate.initTinyFix(getApplication(), "36", AppConfig.getFullVersion(), Account.masterId, COCOS_VERSION, mobile);
            } else {
                TinyHotUpdate.initTinyFix(getApplication(), "35", AppConfig.getFullVersion(), Account.masterId, COCOS_VERSION, mobile);
            }
        }
    }

    private void initAssetBundle(boolean isInMainProcess) {
        if (isInMainProcess) {
            String mobile = DeviceUtils.getDeviceManufacturer() + "," + DeviceUtils.getDeviceModel();
            // Receives the same version, account id, Cocos version and device string as the
            // hot-update call.
            ABHandler.init(getApplication(), "36", AppConfig.getFullVersion(), Account.masterId, COCOS_VERSION, mobile);
        }
    }

    private void initLeakCanary() {
        TaskPool.execute(new Task() {
            @Override
            public void run() {
                // LeakCanary is not installed in its own analyzer process.
                if (!com.squareup.leakcanary.LeakCanary.isInAnalyzerProcess((Context) abcApplication)) {
                    com.squareup.leakcanary.LeakCanary.install(abcApplication);
                }
            }
            @Override
            public Task.Priority getPriority() {
                return Priority.Main;
            }
            @Override
            public boolean isExecute() {
                return false;
            }
        });
    }

    private void initMKV() {
        // MMKV.initialize returns the root directory used for storage, which is logged.
        String root = MMKV.initialize(abcApplication);
        Logger.info(TAG, "mmkv root: " + root);
    }

    private void initInstrumentation() {
        /**
         * 插桩
         */
        TaskPool.execute(new Task() {
            @Override
            public void run() {
                try {
                    // Class.forName only checks that the class can be loaded; the result only
                    // decides which message is logged.
                    Class.forName("com.tencent.wnscap.WNSCapTools");
                    Logger.info(TAG, "此apk已插桩!!");
                } catch (ClassNotFoundException exception) {
                    Logger.info(TAG, "此apk未插桩!!");
                }
            }
            @Override
            public Task.Priority getPriority() {
                return Priority.Normal;
            }
        });
    }

    private void installCockroach() {
        TaskPool.execute(new Task() {
            @Override
            public void run() {

                // The default handler is saved before Cockroach installs its own, so
                // onMayBeBlackScreen can pass work back to it later.
                final Thread.UncaughtExceptionHandler sysExcepHandler = Thread.getDefaultUncaughtExceptionHandler();
                final CrashHandler crashHandler = new CrashHandler() {
                    @Override
                    protected void onUncaughtExceptionHappened(final Thread thread, final Throwable exception) {
                        Logger.info("ABCCrash", "--->onUncaughtExceptionHappened:" + thread + "<---", exception);
                        DcReport.report(false, "", "", "", "", "CrashException", "", "", "" + exception.toString(),
                                "异常：" + Log.getStackTraceString(exception), "ABCCrash");
                        // The crash is reported to DcReport, then logs are uploaded for the
                        // current account before the shared handling below.
                        LogUploaderUtils.uploadLog(Account.masterId, 8);
                        // Uncaught and bandaged exceptions both end in handleException, so both
                        // count toward crashTime.
                        handleException(exception);
                    }

                    @Override
                    protected void onBandageExceptionHappened(final Throwable throwable) {
                        Logger.info("ABCCrash", "--->onBandageExceptionHappened<---", throwable);
                        handleException(throwable);
                    }

                    void handleException(final Throwable throwable) {
                        if (abcBootProtection != null) {
                            abcBootProtection.onCrash(throwable);
                        }
                        final String scene = CommonBridge.getCurSceneStack();
                        Logger.warn("ABCCrash", " " + "currentScene=" + scene);
                        // With crashTime going 1, 2, 3, 4, 5, the toast appears only at 5, then
                        // again at 10 and 15.
                        crashTime++;
                        if(crashTime%5==0){
                            ToastUtils.showToast("遇到问题？请到家长中心反馈");//每5次提示一次
                        }
                    }

                    @Override
                    protected void onEnterSafeMode() {
                        Logger.warn("ABCCrash", "--->onEnterSafeMode()");
                    }
                    @Override
                    protected void onMayBeBlackScreen(final Throwable throwable) {
                        final Thread thread = Looper.getMainLooper().getThread();

                        Logger.info("Crash", "--->onUncaughtExceptionHappened:" + thread
                                + "<---", throwable);
                        // The old default handler receives the main thread and a new "black
                        // screen" RuntimeException, not the original throwable.
                        sysExcepHandler.uncaughtException(thread, new RuntimeException("black screen"));
                    }

                };
                CockroachInstaller.install(abcApplication, crashHandler);
            }

            @Override
            public Task.Priority getPriority() {
                // On XiaoDu devices, installing the crash handler waits for Idle priority instead
                // of Main.
                return ThirdPartyDeviceAdapter.isXiaoDu()? Priority.Idle: Priority.Main;
            }
        });
    }

    /**
     * Counts exceptions passed to handleException since this instance was created; only
     * handleException reads and changes it.
     */
    private int crashTime = 0;
    /**
     *
     * 腾讯日志sdk初始化
     */
    private void initTinylog(boolean isInMainProcess) {
        // The SDK is initialized before any logger is added.
        TinylogSdk.init(getApplication());
        if (isInMainProcess) {
            // The main process writes synchronous, unencrypted, compressed log files and also asks
            // for console output.
            FileLogConfig log = new FileLogConfig.FileLogConfigBuilder().setEncrypt(false).setAsync(false).setCompress(true).setConsoleOutput(true).create();
            FileLogger fileLogger = new FileLogger(FILELOGGER, log);
            BaseLogger console = new BaseLogger(CONSOLELOGGER);
            // The separate console logger is registered but disabled.
            console.getConfig().enabled = false;
            TinylogSdk.addLoggers(fileLogger, console);
        } else {
            // Other processes add a RemoteLogger under the same FILELOGGER tag instead of a file
            // logger.
            TinylogSdk.addLoggers(new RemoteLogger(FILELOGGER));
        }

        TinylogSdk.setErrorListener(new ErrorListener() {
            @Override
            public void onError(int i, final Throwable throwable) {
                DcReport.report(false, "", "", "", "", "TinyLogException", "", "",
                        "Tinylog报异常：" + throwable.getMessage(), "", "Tinylog");
            }
        });

        // Falls back to 2 when the GlobalComm/logType config is missing. onFront reads it again,
        // so a config change applies on the next return to the foreground.
        Logger.setLogType(ABCWnsConfigParser.getIntConfig("GlobalComm", "logType", 2));
        ActivityLifecycleDispatcher.register(new ActivityLifecycleDispatcher.FrontBackListener(){
            @Override
            public void onFront() {
               Logger.setLogType(ABCWnsConfigParser.getIntConfig("GlobalComm", "logType", 2));
            }
            @Override
            public void onBack() {

            }

            @Override
            public void onSecondActivityCreated(Activity activity) {

            }

            @Override
            public void onSecondActivityDestroyed(Activity activity) {

            }
        });
    }

    private void setTinyLogPush(String fileLoggerTag) {
        // Looks up the FileLogger registered under this tag in initTinylog; that logger exists
        // only in the main process, which is where this method is called.
        final FileLogger fileLogger = TinylogSdk.getFileLogger(fileLoggerTag);
        TinylogPbClient tinylogPbClient = new TinylogPbClient();
        tinylogPbClient.setTinyChannel(TinyChannelManager.getChannel());
        tinylogPbClient.setPushCallback(new LogPushCallback() {
            @Override
            public void onSuccess(PbTinylog.LogPush result) {

                // A null push result is only logged; nothing is uploaded.
                if (result != null) {

                    Logger.info(TAG, "onpush on receive tinylog push ,left = " + result.getTLeft() + ",right = " + result.getTRight());
                    // The push's left and right values are passed unchanged to uploadAll as the
                    // range to upload for the current account.
                    TinylogUploader.uploadAll(fileLogger, Account.masterId,
                            result.getTLeft(), result.getTRight(), new UploadCallback() {
                                @Override
                                public void onProgress(long totalLength, long uploadLength) {
                                }
                                @Override
                                public void onResponse(boolean roughUpload, String tupRes) {
                                    Logger.info(TAG, "onResponse()" + roughUpload + " " + tupRes);
                                }
                            });
                } else {
                    Logger.info(TAG, "empty result.");
                }
            }
            @Override
            public void onFailure(int errorCode, String errMsg) {
                Logger.info(TAG, "onpush on receive tinylog push ,errorcode  = " + errorCode + ",msg = " + errMsg);
            }
        });
    }

    @SuppressLint("RestrictedApi")
    private void initializeCameraX() {
        TaskPool.execute(new Task() {
            public void run() {
                // CameraX setup is skipped below API 21, and any Throwable from it is only logged,
                // so startup carries on.
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    try {
                        CameraX.a(abcApplication.getApplicationContext(),
                                androidx.camera.camera2.a_2.a(abcApplication.getApplicationContext()));
                    } catch (final Throwable t) {
                        android.util.Log.w(TAG, "Failed to initialize CameraX.");
                    }
                }
            }

            @Override
            public Priority getPriority() {
                // XiaoDu devices use Normal priority instead of Immediately.
                return ThirdPartyDeviceAdapter.isXiaoDu() ? Priority.Normal : Priority.Immediately;
            }
        });
    }

    private void initSonicEnv() {
        TaskPool.execute(new Task() {
            @Override
            public void run() {
                // createInstance is called only while SonicEngine reports that no instance can be
                // fetched, so running this again keeps the existing engine.
                if (!SonicEngine.isGetInstanceAllowed()) {
                    SonicEngine.createInstance(new HostSonicRuntime(abcApplication), new SonicConfig.Builder().build());
                }
            }
            @Override
            public Priority getPriority() {
                return ThirdPartyDeviceAdapter.isXiaoDu() ? Priority.Normal : Priority.Main;
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);
        // MultiDex has to be installed during base-context attach, before classes from secondary
        // dex files are loaded; Tinker is installed last, after AppConfig.
        MultiDex.install(base);
        AppConfig.init(base);
        ABCTinkerUtils.installTinker(this);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public  void registerActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks callbacks) {
        // Forwards to the real Application, because this delegate is not itself an Application.
        getApplication().registerActivityLifecycleCallbacks(callbacks);
    }

    @Override
    public void onChanged(KingCardState kingCardState) {
        // A null state leaves sIsKingCard and the posted state unchanged.
        if (kingCardState != null) {
            Log.e(TAG, "kingcard=" + kingCardState.status);
            // A status of 1 sets the flag to true and any other status sets it to false; the
            // sticky post lets subscribers that register later still receive the last state.
            sIsKingCard = (kingCardState.status == 1);
            org.greenrobot.eventbus.EventBus.getDefault().postSticky(kingCardState);
        }
    }
}
