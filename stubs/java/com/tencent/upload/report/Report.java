// Stand-in for the upload SDK's Report: one upload's report. The stand-in uploads nothing, so it
// makes none.
package com.tencent.upload.report;

public class Report {
}
