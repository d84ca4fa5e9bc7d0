package com.tencent.ABCBundle.version;

/**
 * Implementations return only 0, 1, -1 or 2, with the meanings documented below.
 */
public interface VersionComparator {

    /**
     *
     * @param localVersion 本地资源包version
     * @param serverVersion 线上资源包version
     * @return 0 版本相同；1 本地版本较高；-1 本地版本较低；2 版本号不合法
     */
    int compare(String localVersion, String serverVersion);
}
