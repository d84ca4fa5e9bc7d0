/*
 * Holds a local file path and uploads that file to a COS module. The MIME type is worked out from
 * the path, and upload auth comes from the abcmouse.game.getUploadAuth command.
 */
package com.tencent.abcmouse.jsbridge

import com.tencent.abcmouse.abclibraries.abccrop.util.MimeTypes
import com.tencent.abcmouse.cosupload.CosUploader as FileUploader
import java.io.File

class CosUploader constructor(path: String) {

    val TAG = "CosUploader"

    val mPath: String = path

    fun upload(module: String, listener: FileUploader.UploadCallback) {
        val mimetype: String? = MimeTypes.getMimeType(mPath)
        FileUploader.uploadFile("abcmouse.game.getUploadAuth", module, File(mPath), mimetype, listener)
    }
}
