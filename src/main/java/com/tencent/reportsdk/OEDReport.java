/*
 * Process-wide entry point for event reporting, held as a lazily created singleton. init sets the
 * common fields, registers the network receiver, initializes GUID handling, creates a
 * ReportManager and then starts the periodic report task. A non-null application is the only
 * marker that initialization has completed. report wraps each caller field with a freshly built
 * CommonField and passes it to the ReportManager, doing nothing until init has completed.
 */
package com.tencent.reportsdk;

import android.app.Application;

import com.tencent.reportsdk.field.CommonField;
import com.tencent.reportsdk.field.Field;
import com.tencent.reportsdk.field.WrapperField;
import com.tencent.reportsdk.guid.GUIDManager;
import com.tencent.reportsdk.log.ILogPrinter;
import com.tencent.reportsdk.log.OEDReportLog;
import com.tencent.reportsdk.manager.ReportManager;
import com.tencent.reportsdk.utils.net.NetworkState;

public class OEDReport {
    private static final String TAG = "OEDReport";
    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully
     * constructed object to other threads.
     */
    private static volatile OEDReport instance;
    private volatile ReportManager mReportManager;
    private volatile Application mApplication;

    private OEDReport() {
    }

    private static OEDReport getInstance() {
        if (instance == null) {
            synchronized (OEDReport.class) {
                if (instance == null) {
                    instance = new OEDReport();
                }
            }
        }
        return instance;
    }

    /**
     * @param application 初始化必须调用
     * @param appID       第三方appID
     * @param platform    Platform，第三方定义id
     */
    public static void init(Application application, long appID, int platform) {
        getInstance().onInit(application, appID, platform);
    }

    /**
     * 上报接口
     *
     * @param field 上报自定义字段
     */
    public static void report(Field field) {
        // Calls made before init completes are dropped silently, not queued.
        if (checkInitSuccess()) {
            getInstance().reportField(field);
        }
    }

    /**
     * 设置LogPrinter
     */
    public static void setLogPrinter(ILogPrinter logPrinter) {
        OEDReportLog.setLogPrinter(logPrinter);
    }

    /**
     * 是否打印详细日志
     */
    public static void setNeedDetailLog(boolean needDetailLog) {
        OEDReportLog.mIsNeedDetailLog = needDetailLog;
    }

    /**
     * Synchronized so two concurrent init calls cannot both pass the check. A repeat call after
     * success only logs, so the first appID and platform are kept.
     */
    private synchronized void onInit(Application app, long appID, int platform) {
        if (checkInitSuccess()) {
            OEDReportLog.i(TAG, "has init success");
        } else {
            initCommonConstantField(appID, platform);
            NetworkState.registerReceiver(app);
            GUIDManager.init(app);
            mReportManager = new ReportManager(app);
            // Assigned after mReportManager, so once checkInitSuccess is true the manager is
            // already set. startReportTask below depends on this order and would do nothing if it
            // ran before this line.
            mApplication = app;
            OEDReportLog.i(TAG, "init success");
            startReportTask();
        }
    }

    private static boolean checkInitSuccess() {
        return getInstance().checkApplicationNonNull();
    }

    private boolean checkApplicationNonNull() {
        return mApplication != null;
    }

    private void initCommonConstantField(long appID, int platform) {
        OEDReportLog.i(TAG, "initCommonConstantField appID %s, platform %s", appID, platform);
        CommonField.setAppID(appID);
        CommonField.setPlatform(platform);
    }

    private void startReportTask() {
        if (checkInitSuccess()) {
            OEDReportLog.i(TAG, "setupReportTask");
            mReportManager.deleteDaleyReportWhenTimeout();
            mReportManager.startReportInterval();
        }
    }

    private void reportField(Field field) {
        // A new CommonField is built for each report from the stored application.
        CommonField commonField = new CommonField(mApplication);
        WrapperField wrapperField = new WrapperField(commonField, field);
        mReportManager.report(wrapperField);
    }
}
