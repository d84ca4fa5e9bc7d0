// Stand-in for the Beacon SDK's EventResult: the outcome of one report.
package com.tencent.beacon.event.open;

public class EventResult {
    public final int errorCode;
    public final String errMsg;
    public final long eventID;

    EventResult(int errorCode, String errMsg, long eventID) {
        this.errorCode = errorCode;
        this.errMsg = errMsg;
        this.eventID = eventID;
    }

    public boolean isSuccess() {
        return errorCode == 0;
    }
}
