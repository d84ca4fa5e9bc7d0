/*
 * Moves every save onto one background thread, "report-sdk-cache", where each field is written
 * through ReportManager unless the in-memory cache count is already above 5,000. The constructor
 * queues a count read before any save can be queued, so the counter is seeded from the persistent
 * cache before the first limit check.
 */
package com.tencent.reportsdk.manager;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.tencent.reportsdk.field.WrapperField;
import com.tencent.reportsdk.log.OEDReportLog;

public class CacheManager {

    private static final String TAG = "CacheManager";
    private static final int MAX_CACHE_COUNT = 5 * 1000;
    private static final int MSG_SAVE = 0;
    private static final int MSG_COUNT = 1;

    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private ReportManager mReportManager;

    public CacheManager(ReportManager reportManager) {

        mReportManager = reportManager;
        mHandlerThread = new HandlerThread("report-sdk-cache");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch(msg.what) {

                    case MSG_SAVE:
                        handleSaveField((WrapperField) msg.obj);
                        break;

                    case MSG_COUNT:
                        handleGetCacheCount();
                        break;
                }

                return true;
            }
        });

        OEDReportLog.i(TAG, "Create");

        // This is posted before any caller can reach save(), so the handler's first-in, first-out
        // queue runs the count load ahead of every MSG_SAVE.
        postGetCacheCount();
    }

    public void save(WrapperField field) {
        postSaveField(field);
    }

    private void postSaveField(WrapperField field) {

        OEDReportLog.d(TAG, "postSaveField");

        // Returns at once; the limit check and the write happen later on the cache thread, in
        // posting order.
        Message msg = Message.obtain();
        msg.obj = field;
        msg.what = MSG_SAVE;
        mHandler.sendMessage(msg);
    }

    private void handleSaveField(WrapperField field) {

        int count = mReportManager.getCacheCountFromMemory();

        // The test is strictly greater, so at a count of exactly 5,000 the save still goes through
        // and the cache can reach 5,001. Above that, the field is logged and dropped, not queued
        // for later.
        if (count > MAX_CACHE_COUNT) {
            OEDReportLog.i(TAG, "out of max cache count %s max count %s", count, MAX_CACHE_COUNT);
            return;
        }

        mReportManager.save(field);
    }

    private void postGetCacheCount() {

        mHandler.sendEmptyMessage(MSG_COUNT);
    }

    private void handleGetCacheCount() {

        int count = mReportManager.getCacheCountFromFieldCache();

        mReportManager.setCacheCount(count);

        OEDReportLog.i(TAG, "handleGetCacheCount %s", count);
    }
}
