/*
 * Compares dotted numeric versions part by part, returning 0 for equal, 1 when local is higher, -1
 * when local is lower, and 2 for input that is empty, contains other characters or cannot be
 * parsed.
 */
package com.tencent.ABCBundle.version;

import android.text.TextUtils;

import com.tencent.ABCBundle.util.Logger;

public class DefaultVersionComparator implements VersionComparator{

    @Override
    public int compare(String localVersion, String serverVersion) {
        int ret = 1;
        if(isVersionString(localVersion)&&isVersionString(serverVersion)){
            if(TextUtils.equals(localVersion,serverVersion)){
                ret = 0;
            }else{
                try{
                    String[] local = localVersion.split("\\.");
                    String[] server = serverVersion.split("\\.");
                    int length = local.length;
                    if(local.length>=server.length){
                        length = server.length;
                    }
                    // Only the shared prefix is compared numerically, so 1.2 against 1.10 gives -1
                    // because 2 is less than 10. When the prefix is equal the longer version is
                    // higher, so 1.2 against 1.2.0 gives -1.
                    for(int i =0;i<length;i++){
                        int localPart = Integer.parseInt(local[i]);
                        int serverPart = Integer.parseInt(server[i]);
                        if(localPart>serverPart){
                            return 1;
                        }else if(localPart<serverPart){
                            return -1;
                        }
                    }
                    return local.length>server.length?1:(local.length<server.length?-1:0);
                }catch (Exception e){
                    Logger.error("ABCAssetBundle_DefaultVersionComparator",e.getMessage());
                    ret = 2;
                }
            }
        }else{
            ret = 2;
        }
        return ret;
    }
    /**
     * True only for a non-empty string made solely of digits and dots.
     */
    private boolean isVersionString(String version){
        boolean ret = false;
        if(!TextUtils.isEmpty(version)){
            for(char c:version.toCharArray()){
                if((c>='0'&&c<='9')||c=='.'){
                    ret = true;
                }else{
                    ret = false;
                    break;
                }
            }
        }
        return ret;
    }
}
