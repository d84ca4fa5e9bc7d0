/*
 * Sends one OEDReport flow record for a single wns command call, carrying the command, its two
 * result codes and protocol_type wns; the uin falls back to 0 when Account.masterId is empty.
 */
package com.tencent.abcmouse.websocket.report;

import android.text.TextUtils;

import com.tencent.abcmouse.account.Account;
import com.tencent.reportsdk.OEDReport;
import com.tencent.reportsdk.field.Field;

public class WnsReporter {

    public static void reportWnsCall(String cmd, int retCode, int resultCode) {
        Field.RequireField requireField = new Field.RequireField();
        requireField.module = "wns";
        requireField.logFlag = "flow";
        requireField.uin = TextUtils.isEmpty(Account.masterId) ? "0" : Account.masterId;
        OEDReport.report(new Field.Builder(requireField)
                .put("cmd", cmd)
                .put("ret_code", retCode)
                .put("result_code", resultCode)
                .put("protocol_type", "wns")
                .build());
    }
}
