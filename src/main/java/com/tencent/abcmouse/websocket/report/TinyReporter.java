/*
 * Forwards network-layer events from the ITinyReport callbacks to OEDReport. The constructor first
 * routes the SDK's own logging into Logger and then initializes OEDReport with the application and
 * appId. Each callback picks a fixed logFlag and module pair and hands its Bundle to reportBundle.
 * reportBundle builds one report holding the account id and the bundle's entries as strings.
 */
package com.tencent.abcmouse.websocket.report;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.tinkerhotfix.ABCApplicationLike;
import com.tencent.reportsdk.OEDReport;
import com.tencent.reportsdk.field.Field;
import com.tencent.reportsdk.log.ILogPrinter;
import com.tencent.reportsdk.log.OEDReportLog;
import com.tencent.tiny.ITinyReport;

import java.util.HashMap;

public class TinyReporter implements ITinyReport {

    private final int appId = 1000469;
    /**
     * Adapter that sends each OEDReportLog level to the matching Logger method; every method
     * returns 0 whatever Logger did.
     */
    private ILogPrinter logPrinter = new ILogPrinter() {
        @Override
        public int d(String tag, String msg) {
            Logger.debug(tag, msg);
            return 0;
        }

        @Override
        public int d(String tag, String msg, Throwable throwable) {
            Logger.debug(tag, msg, throwable);
            return 0;
        }

        @Override
        public int i(String tag, String msg) {
            Logger.info(tag, msg);
            return 0;
        }

        @Override
        public int i(String tag, String msg, Throwable throwable) {
            Logger.info(tag, msg, throwable);
            return 0;
        }

        @Override
        public int w(String tag, String msg) {
            Logger.warn(tag, msg);
            return 0;
        }

        @Override
        public int w(String tag, String msg, Throwable throwable) {
            Logger.warn(tag, msg, throwable);
            return 0;
        }

        @Override
        public int e(String tag, String msg) {
            Logger.error(tag, msg);
            return 0;
        }

        @Override
        public int e(String tag, String msg, Throwable throwable) {
            Logger.error(tag, msg, throwable);
            return 0;
        }
    };


    private LongSparseArray<HashMap<String, String>> cache = new LongSparseArray<>();

    public TinyReporter() {
        OEDReportLog.setLogPrinter(logPrinter);
        OEDReport.init(ABCApplicationLike.getInstance().getApplication(), appId, 1);
    }

    @Override
    public void onTinyEventReport(Bundle bundle) {
        // Only this callback uses TinyEvent as its logFlag; the others below report under flow,
        // each with its own module name.
        reportBundle(bundle, "TinyEvent", "TinyEvent");
    }

    @Override
    public void onReqStartReport(Bundle bundle) {
        reportBundle(bundle, "flow", "ReqStart");
    }

    @Override
    public void onReqSucReport(Bundle bundle) {
        reportBundle(bundle, "flow", "ReqSuc");
    }

    @Override
    public void onReqFailReport(Bundle bundle) {
        reportBundle(bundle, "flow", "ReqFail");
    }

    @Override
    public void onPushReport(Bundle bundle) {
        reportBundle(bundle, "flow", "Push");
    }

    @Override
    public void onLogReport(Bundle bundle) {

    }

    @Override
    public void onIPTransformReport(Bundle bundle) {
        reportBundle(bundle, "flow", "IPTransform");
    }

    @Override
    public void onIPRaceReport(Bundle bundle) {
        reportBundle(bundle, "flow", "IPLISTRACE");
    }

    private void reportBundle(Bundle bundle, String logFlag, String module) {
        Field.RequireField requireField = new Field.RequireField();
        // An empty or null masterId is reported as uin 0, so the required uin is never empty.
        requireField.uin = TextUtils.isEmpty(Account.masterId) ? "0" : Account.masterId;
        requireField.logFlag = logFlag;
        requireField.module = module;
        Field.Builder builder = new Field.Builder(requireField);
        try {
            for (String key : bundle.keySet()) {
                // getString with a default yields an empty string when the value is null or not a
                // String, so such entries are sent with empty values rather than skipped.
                String val = bundle.getString(key, "");
                // Entries with an empty key are dropped; entries with an empty value are kept.
                if (!TextUtils.isEmpty(key)) {
                    builder.put(key, val);
                }
            }
        } catch (Exception e) {
            // Any exception, including one from a null bundle, only ends the copy loop: the fields
            // added so far are still reported below.
            Logger.error("TinyReport", e.getMessage());
        }
        OEDReport.report(builder.build());
    }
}
