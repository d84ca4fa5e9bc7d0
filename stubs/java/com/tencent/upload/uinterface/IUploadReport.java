// Stand-in for the upload SDK's IUploadReport: where the upload service reports its uploads.
package com.tencent.upload.uinterface;

import com.tencent.upload.report.Report;

public interface IUploadReport {
    void onUploadReport(Report report);

    void openSessionReport(int ret, String msg, String ip, int port);

    void batchComplete();
}
