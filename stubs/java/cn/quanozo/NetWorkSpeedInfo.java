// Stand-in for the picture-book viewer SDK's NetWorkSpeedInfo (cn.quanozo, not served): the counts of
// a download-speed measurement (NetSpeedMeasure).
package cn.quanozo;

class NetWorkSpeedInfo {
    long totalBytes;
    long hadFinishedBytes;
    long speed;
}
