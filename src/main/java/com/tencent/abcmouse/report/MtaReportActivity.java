/*
 * Thin wrappers that pass activity start and end events, fields unchanged, to the MTAReportUtil
 * instance obtained for the global context; nothing is buffered or checked here.
 */
package com.tencent.abcmouse.report;

import com.tencent.abcmouse.report.mta.MTAReportUtil;
import com.tencent.abcmouse.util.GlobalContext;

public class MtaReportActivity {
    private static final String TAG = "MtaReportActivity";

    public static void reportStartActivity(String mtaContent,String activity_type,String activity_id,
            String module_type, String resource_type,String level, String lesson_seq,
            String activity_title,String os){
        MTAReportUtil.getInstance(GlobalContext.getContext()).mtaActivityReport(mtaContent, activity_type,
                activity_id, module_type, resource_type, level, lesson_seq, activity_title, os);
    }

    /**
     * The end event carries only mtaContent.
     */
    public static void reportEndActivity(String mtaContent){
        MTAReportUtil.getInstance(GlobalContext.getContext()).mtaEndActivityReport(mtaContent);

    }
}
