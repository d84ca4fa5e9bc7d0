package com.tencent.tinyfix.update;

public interface VersionComparator {
    //localVersion < severVersion return -1
    //localVersion = severVersion return 0
    //localVersion > severVersion return 1
    //other return 2
    int compare(String localVersion, String severVersion);
}
