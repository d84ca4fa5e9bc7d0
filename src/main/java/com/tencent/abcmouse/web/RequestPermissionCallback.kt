package com.tencent.abcmouse.web

/**
 * 权限申请结果回调
 */
interface RequestPermissionCallback {

    /**
     * 权限申请结果回调-授权成功或失败
     */
    fun onPermissionCallback(permissionResult: Map<String, Boolean>)
}
