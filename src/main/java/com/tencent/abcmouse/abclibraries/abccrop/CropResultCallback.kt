package com.tencent.abcmouse.abclibraries.abccrop

/**
 * PictureSelector passes an empty errorMsg on success and an empty outPath on failure.
 */
interface CropResultCallback {

    /**
     * 回传结果
     *
     * @param outPath  图片路径
     * @param errorMsg 错误信息
     */
    fun onResult(outPath: String, errorMsg: String)

}
