/*
 * Implements the upload SDK's report interface with three empty methods, so upload reports,
 * session reports and batch completion are all ignored.
 */
package com.tencent.abcmouse.upload;

import com.tencent.upload.report.Report;
import com.tencent.upload.uinterface.IUploadReport;

public class UploadReporter implements IUploadReport {
    @Override
    public void onUploadReport(Report report) {

    }

    @Override
    public void openSessionReport(int i, String s, String s1, int i1) {

    }

    @Override
    public void batchComplete() {

    }


}
