package com.tencent.abcmouse.gemini.permission;

/** The answer to a PermissionRequest: each permission with its grant result at the same index. */
public interface PermissionCallback {
    void onPermissionsCallBack(int requestCode, String[] grantedPermissions, int[] shouldShowRequestPermissions);
}
