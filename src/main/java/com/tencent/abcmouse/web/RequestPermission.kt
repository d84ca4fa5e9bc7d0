package com.tencent.abcmouse.web

/**
 * 权限申请接口
 */
interface RequestPermission {

    /**
     * 请求权限
     * @param permission permission
     * @param callback RequestPermissionCallback
     */
    fun requestPermission(permission: Array<String>, callback: RequestPermissionCallback?)
}
