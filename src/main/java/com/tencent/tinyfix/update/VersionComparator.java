package com.tencent.tinyfix.update;

public interface VersionComparator {
    //localVersion < serverVersion return -1
    //localVersion = serverVersion return 0
    //localVersion > serverVersion return 1
    //other return 2
    int compare(String localVersion, String serverVersion);
}
