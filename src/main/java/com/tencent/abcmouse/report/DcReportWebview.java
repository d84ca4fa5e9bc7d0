/*
 * Collects webview log records and sends them to the data-center report command in one request.
 * reportWebview works in two phases on one static buffer. A call with isfinsh false adds a record
 * holding cid, url and a fixed platform. A call with isfinsh true sends everything gathered so far
 * and empties the buffer. Both phases run under the class lock.
 */
package com.tencent.abcmouse.report;

import NS_ABCMOUSE_PROTOCOL.DcReportRecord;
import NS_ABCMOUSE_PROTOCOL.DcReportReq;

import android.text.TextUtils;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.websocket.TransferCallbacks;
import com.tencent.abcmouse.websocket.TransferData;
import com.tencent.abcmouse.wns.ABCWnsConfigParser;
import com.tencent.abcmouse.wns.ABCWnsDataTransfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DcReportWebview {
    private static final String TAG = "DcReportWebview";
    private static ArrayList batchRecords = new ArrayList();

    public synchronized static void reportWebview(boolean isfinsh, String cid, String url) {
        if (!isfinsh) {
            DcReportRecord reportRecord = new DcReportRecord();
            Map<String, String> paramMap = new HashMap<String, String>();
            if (!TextUtils.isEmpty(cid)) {
                paramMap.put(DC04809_FIELD.cid, cid);
            }
            if (!TextUtils.isEmpty(url)) {
                paramMap.put(DC04809_FIELD.url, url);
            }
            // platform is always "android", so every record has at least one field even when cid
            // and url are empty.
            paramMap.put(DC04809_FIELD.platform, "android");
            reportRecord.dcFields = paramMap;
            if (batchRecords == null) {
                batchRecords = new ArrayList();
            }
            batchRecords.add(reportRecord);
        } else {
            // A finishing call with nothing buffered sends no request. Buffered records go out
            // only on a finishing call.
            if (batchRecords != null && batchRecords.size() > 0) {
                DcReportReq dcReport = new DcReportReq();
                dcReport.strDcId = ABCWnsConfigParser.getStringConfig("GlobalComm", "WebviewLogDc", "dc04809");
                // The request gets a copy, so emptying the buffer on the next line leaves the sent
                // records intact. Nothing is resent if the transfer fails.
                dcReport.vecRecords = (ArrayList) batchRecords.clone();
                batchRecords.clear();
                ABCWnsDataTransfer.sendRequestForJce("abcmouse.extra.dcreport", dcReport,
                        new TransferCallbacks.TransferCallback() {

                    @Override
                    public void onTransferFinished(TransferData.TransferArgs args,
                            TransferData.TransferResult result) {

                        // Only a non-null result with a nonzero biz or WNS code is logged, and
                        // nothing is retried.
                        if (result != null && (result.getBizCode() != 0 || result.getWnsCode() != 0)) {
                            Logger.error(TAG, "reportWebview transfer failed! cmdId = " + args.getCommand()
                                    + "    bizCode = " + result.getBizCode() + "    wnsCode = " + result.getWnsCode());
                        }
                    }

                }, "", "");
            }
        }
    }

    interface DC04809_FIELD {
        public static final String cid = "cid";
        public static final String url = "url";
        public static final String platform = "platform";
    }

}
