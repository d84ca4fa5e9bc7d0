/*
 * Builds the persistent FieldCache, then the CacheManager that writes to it on one thread, then
 * the RequestManager that uploads from it on another. Saves and deletes pass through here so that
 * a shared AtomicInteger tracks how many fields are stored. The upload batch size and interval are
 * kept here in volatile fields that both threads read and that successful uploads can change.
 */
package com.tencent.reportsdk.manager;

import android.app.Application;
import android.os.Build;

import com.tencent.reportsdk.cache.FieldCache;
import com.tencent.reportsdk.cache.wcdb.DBCacheImpl;
import com.tencent.reportsdk.field.WrapperField;
import com.tencent.reportsdk.log.OEDReportLog;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class ReportManager {

    private static final String TAG = "ReportManager";
    private static final int TIME_OUT = 24 * 60 * 60 * 1000; // 默认超时一天过期

    /**
     * Incremented by save on the cache thread and decremented by delete on the network thread.
     * setCacheCount overwrites it with the persistent cache's own count when CacheManager starts.
     * CacheManager compares it against its limit before each save.
     */
    private AtomicInteger mCacheCount = new AtomicInteger();
    /**
     * The defaults are a batch size of 50 and an interval of 10,000 ms. Each successful upload
     * replaces both through updateReportCountAndInterval.
     */
    private volatile int mReportLimitCount = 50;
    private volatile int mReportLimitIntervalTime = 10 * 1000;

    private CacheManager mCacheManager;
    private RequestManager mRequestManager;
    private FieldCache mFieldCache;

    public ReportManager(Application application) {

        mFieldCache = new DBCacheImpl(application);

        // mFieldCache is assigned first because CacheManager queues a count read against it as
        // soon as it is constructed.
        mCacheManager = new CacheManager(this);

        mRequestManager = new RequestManager(this);
    }

    public void report(WrapperField field) {

        // On API level 23 (Android 6.0) and below, fields are discarded rather than cached;
        // RequestManager makes the same check before sending.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            OEDReportLog.e(TAG, "Build.VERSION.SDK_INT <= Build.VERSION_CODES.M");
            return;
        }
        mCacheManager.save(field);
    }

    /**
     * 开始间隔上报
     */
    public void startReportInterval() {
        mRequestManager.startReportInterval();
    }

    /**
     * 删除(默认)超时24小时的延迟上报数据
     */
    public void deleteDaleyReportWhenTimeout() {
        mRequestManager.deleteDelayReport(TIME_OUT);
    }

    public void save(WrapperField field) {

        mFieldCache.save(field);

        // The counter is created together with the manager.
        if (mCacheCount == null) {
            mCacheCount = new AtomicInteger();
        }

        mCacheCount.incrementAndGet();
    }

    public void delete(List<WrapperField> fields) {
        mFieldCache.delete(fields);

        // The counter already exists, so this deletion is subtracted.
        if (mCacheCount == null) {
            mCacheCount = new AtomicInteger();
        } else {
            mCacheCount.addAndGet(-fields.size());
        }
    }

    public void update(List<WrapperField> fields) {
        mFieldCache.update(fields);
    }

    public List<WrapperField> batchGet(int tag) {
        return mFieldCache.batchGet(tag);
    }

    public List<WrapperField> batchGet(int tag, int size) {
        return mFieldCache.batchGet(tag, size);
    }

    public int getReportLimitCount() {
        return mReportLimitCount;
    }

    public int getReportIntervalTime() {
        return mReportLimitIntervalTime;
    }

    public int getCacheCountFromMemory() {
        if (mCacheCount == null) {
            mCacheCount = new AtomicInteger();
        }

        return mCacheCount.get();
    }

    public int getCacheCountFromFieldCache() {
        return mFieldCache.getCacheCount();
    }

    public void setCacheCount(int count) {

        if (mCacheCount == null) {
            mCacheCount = new AtomicInteger();
        }
        mCacheCount.set(count);
    }

    /**
     * Called from the network thread after a successful upload. The new count caps later batch
     * sizes, and the new interval sets the delay of later report rounds.
     */
    public void updateReportCountAndInterval(int limitCount, int limitIntervalTime) {

        OEDReportLog.i(TAG, "updateReportCountAndInterval count %s interval %s", limitCount, limitIntervalTime);

        mReportLimitCount = limitCount;
        mReportLimitIntervalTime = limitIntervalTime;
    }
}
