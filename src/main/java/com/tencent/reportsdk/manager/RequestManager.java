/*
 * Runs uploading and expiry on a background thread, "report-sdk-net". After startReportInterval,
 * each round reschedules itself after the current interval. It then picks either not-yet-reported
 * or delayed fields, cuts them down to one batch and sends it through the HttpClient. A successful
 * batch is deleted and the response updates the batch size and interval; a failed not-yet-reported
 * batch is retagged as delayed. deleteDelayReport queues an expiry pass on the same thread, so it
 * never runs in the middle of a round.
 */
package com.tencent.reportsdk.manager;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.tencent.reportsdk.field.WrapperField;
import com.tencent.reportsdk.log.OEDReportLog;
import com.tencent.reportsdk.net.HttpClient;
import com.tencent.reportsdk.net.okhttp.OkhttpClientImpl;

import java.util.ArrayList;
import java.util.List;

public class RequestManager {

    private static final String URL = "https://report.example/data_report/fulllink_report/client_report";
    private static final String TAG = "RequestManager";
    private static final int RETRY_COUNT = 3;                   // 重试次数

    private static final int MSG_INTERVAL = 1;
    private static final int MSG_DELETE_TIMEOUT = 2;

    // 数据标记：未上报 / 延迟上报
    private static final int UN_REPORT = 0;
    private static final int DELAY_REPORT = 1;

    private static final int MAX_REPORT_INTERVAL_TIME = 3;      // 距上次间隔上报不足该倍数的上报间隔时视为时间受限
    /**
     * This is the fraction of the batch limit below which the not-yet-reported list counts as
     * small; with the default limit of 50, that means fewer than 25 fields.
     */
    private static final float REPORT_COUNT_TIME = 0.5f;

    /**
     * Written and read only on the network thread. It starts at 0, so on the first round the
     * elapsed time is huge and the time check in isLimit does not hold.
     */
    private long mLastIntervalReportTime;                       // 上一次间隔上报时间

    private ReportManager mReportManager;
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    private HttpClient mHttpClient;

    public RequestManager(ReportManager reportManager) {

        mReportManager = reportManager;

        mHttpClient = new OkhttpClientImpl();

        mHandlerThread = new HandlerThread("report-sdk-net");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch(msg.what) {

                    case MSG_INTERVAL:
                        handleReportInterval();
                        break;

                    case MSG_DELETE_TIMEOUT:
                        handleDeleteDelayField((Long) msg.obj);
                        break;
                }
                return true;
            }
        });

        OEDReportLog.i(TAG, "Create");
    }

    public void deleteDelayReport(long timeout) {

        OEDReportLog.i(TAG, "deleteDelayReport timeout %s s", timeout);

        Message msg = Message.obtain();
        msg.obj = timeout;
        msg.what = MSG_DELETE_TIMEOUT;
        mHandler.sendMessage(msg);
    }

    private void handleDeleteDelayField(long timeoutMillSec) {

        List<WrapperField> list = batchGet(DELAY_REPORT);

        if (list == null || list.isEmpty()) {

            OEDReportLog.i(TAG, "handleDeleteDelayField is empty");

            return;
        }

        ArrayList<WrapperField> deleteList = new ArrayList<>();

        long currentTimeMillis = System.currentTimeMillis();

        for (WrapperField field : list) {

            // A field's age is counted from its message timestamp. With the one-day timeout, a
            // field stamped 25 hours ago is 90,000,000 ms old, which is at least 86,400,000, so it
            // is deleted.
            long interval = currentTimeMillis - field.getMsgTimestamp();

            if (interval >= timeoutMillSec) {
                deleteList.add(field);
            }
        }

        OEDReportLog.i(TAG, "handleDeleteDelayField %s", deleteList.size());

        // This runs even when the list is empty. Deleting through ReportManager also lowers its
        // in-memory count by the number of fields removed.
        deleteFields(deleteList);
    }

    public void startReportInterval() {
        OEDReportLog.i(TAG, "startReportInterval");

        mHandler.sendEmptyMessage(MSG_INTERVAL);
    }

    private void postReportInterval() {
        OEDReportLog.i(TAG, "postReportInterval");

        mHandler.sendEmptyMessageDelayed(MSG_INTERVAL, getIntervalTimeMillSec());
    }

    private void handleReportInterval() {

        int reportLimitCount = getReportLimitCount();

        List<WrapperField> reportField = batchGet(UN_REPORT);
        // A null list counts as below the limit, and isLimit(null) returns true, so the first
        // branch is reached only with a non-null list.
        boolean isAboveLimitCount = reportField != null && reportField.size() >= reportLimitCount;

        // 当unReport数量不小于上报数量 或者 未超限制情况
        if (isAboveLimitCount || !isLimit(reportField)) {

            mLastIntervalReportTime = System.currentTimeMillis();
            // The next round is scheduled before the upload, so its delay still uses the old
            // interval; an interval returned by this upload takes effect from the round after.
            postReportInterval();

            OEDReportLog.i(TAG, "report UN_REPORT size %s", reportField.size());

            List<WrapperField> list = splitFieldsIfNeed(reportField, reportLimitCount);
            reportOnHttp(list, UN_REPORT);
        }
        // 如果unReport内容少则上报delayReport
        else {

            // Delayed fields are sent only when the not-yet-reported list is small and the last
            // such round was recent. For example, 10 fields with a limit of 50, 12 s after the
            // last round with a 10 s interval, lands here.
            List<WrapperField> delayField = batchGet(DELAY_REPORT);
            OEDReportLog.i(TAG, "report DELAY_REPORT size %s", delayField.size());
            postReportInterval();

            List<WrapperField> list = splitFieldsIfNeed(delayField, reportLimitCount);
            reportOnHttp(list, DELAY_REPORT);
        }
    }

    /**
     * 拆分同一请求的数据
     * @param list 需要上报的数据
     * @param limitCount 单次上报数量上限
     * @return 与第一条数据相同的连续数据
     */
    private List<WrapperField> splitFieldsIfNeed(List<WrapperField> list, int limitCount) {

        if (list != null && !list.isEmpty()) {
            List<WrapperField> sublist = new ArrayList();

            WrapperField firstField = list.get(0);

            // Takes at most limitCount entries and stops at the first entry not equal to the first
            // one. With 80 fields, a limit of 50 and the first 30 equal, 30 are sent and the rest
            // wait for a later round.
            int count = Math.min(limitCount, list.size());

            for (int i = 0; i < count; i++) {

                WrapperField field = list.get(i);

                if (firstField.equals(field)) {
                    sublist.add(list.get(i));
                } else {
                    break;
                }
            }

            list = sublist;

            OEDReportLog.i(TAG, "splitFieldsIfNeed subList %s, report limit %s , count %s",
                    sublist.size(), limitCount, count);
        }
        return list;
    }

    /**
     * Returns true, which holds back not-yet-reported fields, only when the list is under half the
     * batch limit and fewer than three intervals have passed since the last such round; a null
     * list also returns true. With a limit of 50 and a 10,000 ms interval, 20 fields 40 s after
     * the last round give false, so they are sent.
     */
    private boolean isLimit(List<WrapperField> unReportFields) {

        boolean isSizeLimit = true;
        boolean isTimeLimit = true;

        if (unReportFields != null) {

            isSizeLimit = unReportFields.size() < getReportLimitCount() * REPORT_COUNT_TIME;

            // 距上次间隔上报是否仍在若干个上报间隔之内
            long currentTime = System.currentTimeMillis();
            if (currentTime - mLastIntervalReportTime < getIntervalTimeMillSec() * MAX_REPORT_INTERVAL_TIME) {
                isTimeLimit = true;
            } else {
                isTimeLimit = false;
            }

            OEDReportLog.i(TAG, "size limit %s time limit %s", isSizeLimit, isTimeLimit);
        }

        return isSizeLimit && isTimeLimit;
    }

    private void reportOnHttp(List<WrapperField> list, int tag) {

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            OEDReportLog.e(TAG, "Build.VERSION.SDK_INT <= Build.VERSION_CODES.M");
            return;
        }

        HttpClient.Result result = null;

        if (list == null || list.isEmpty()) {
            return;
        }

        // A not-yet-reported batch gets up to three attempts, made back to back with no wait
        // between them; a delayed batch gets one.
        int retryCount = tag == UN_REPORT ? RETRY_COUNT : 1;

        for (int i = 0; i < retryCount; i++) {
            result = mHttpClient.report(URL, list);

            if (result != null && result.isSuccessful()) {
                break;
            }
        }

        if (result != null && result.isSuccessful()) {
            OEDReportLog.i(TAG, "reportOnHttp report success %s", list.size());

            deleteFields(list);
            // Deleting the sent fields keeps them from being picked again, and the response's
            // values replace the batch limit and interval held in ReportManager.
            updateReportCountAndInterval(result.getUploadNum(), result.getIntervalTime());
        }
        // 如果上报失败则修改tag
        else {
            // A failed delayed batch keeps its tag and stays cached until a later delayed round
            // succeeds or deleteDelayReport expires it.
            if (tag == UN_REPORT) {
                for (WrapperField wrapperField : list) {
                    wrapperField.setTag(DELAY_REPORT);
                }

                OEDReportLog.e(TAG, "reportOnHttp report fail size %s", list.size());

                updateFields(list);
            }
        }
    }

    private void deleteFields(List<WrapperField> list) {
        mReportManager.delete(list);
    }

    private void updateFields(List<WrapperField> list) {
        mReportManager.update(list);
    }

    private List<WrapperField> batchGet(int tag) {
        return mReportManager.batchGet(tag);
    }

    private void updateReportCountAndInterval(int limitCount, int limitIntervalTime) {
        mReportManager.updateReportCountAndInterval(limitCount, limitIntervalTime);
    }

    private int getIntervalTimeMillSec() {
        return mReportManager.getReportIntervalTime();
    }

    private int getReportLimitCount() {
        return mReportManager.getReportLimitCount();
    }
}
