package com.tencent.tiny;

import android.os.Bundle;

/**
 * Receives the channel's report records, one Bundle of string fields each.
 */
public interface ITinyReport {

    void onTinyEventReport(Bundle bundle);

    void onReqStartReport(Bundle bundle);

    void onReqSucReport(Bundle bundle);

    void onReqFailReport(Bundle bundle);

    void onPushReport(Bundle bundle);

    void onLogReport(Bundle bundle);

    void onIPTransformReport(Bundle bundle);

    void onIPRaceReport(Bundle bundle);
}
