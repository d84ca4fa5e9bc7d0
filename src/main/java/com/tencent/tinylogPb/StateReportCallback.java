/*
 * Reports whether a log state report got a reply, or its failure code.
 */
package com.tencent.tinylogPb;

public interface StateReportCallback {
    void onSuccess();

    void onFailure(int code, String msg);
}
