package com.tencent.abcmouse.bobblehead;

import com.tencent.abcmouse.report.NewDcReport;

/**
 * Reports the child's adjusting of the bobble head's mouth (a touch on its handles), as a touch
 * action of the camera screen's "take_photo" event.
 */
public class BobbleHeadReport {

    public void reportTouch() {
        NewDcReport.reportEventDataForNative(false, NewDcReport.mLevel, NewDcReport.mModuleType, "take_photo",
                NewDcReport.mGroupType, "bobble_head", "", "touch", "adjust_mouth", "", "");
    }
}
