/*
 * Compares two versions as plain decimal integers, giving -1, 0 or 1. It gives 2 when either
 * string fails to parse, including null, and logs the error.
 */
package com.tencent.tinyfix.update;

import com.tencent.tinyfix.util.Logger;

public class SimpleVersionComparator implements VersionComparator {
    @Override
    public int compare(String localVersion, String serverVersion) {
        int result = 2;
        try {
            int local = Integer.parseInt(localVersion);
            int server = Integer.parseInt(serverVersion);
            result = local == server ? 0 : (local < server ? -1 : 1);
        } catch (Exception e){
            Logger.error("SimpleVersionComparator", e.getMessage());
        }
        return result;
    }
}
