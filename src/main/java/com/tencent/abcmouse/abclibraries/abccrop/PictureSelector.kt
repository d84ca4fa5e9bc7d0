/*
 * Gets an image from the gallery or the camera and returns a file path through a
 * CropResultCallback. Both entry points store the callback and the crop flag in companion-object
 * state, launch an intent through an ActivityProxy and route the result into handleActivityResult.
 * With cropping on, the image goes to a UCrop screen and the path of its output is returned. With
 * cropping off, the image is downsampled and compressed on a background thread and written as a
 * JPEG to the cache directory. Because this state is shared, starting a second request before the
 * first finishes replaces the first request's callback.
 */
package com.tencent.abcmouse.abclibraries.abccrop

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import com.tencent.abcmouse.abclibraries.abccrop.util.AndroidVersion
import com.tencent.abcmouse.abclibraries.abccrop.util.FileStorage
import com.tencent.abcmouse.abclibraries.abccrop.util.ImageUriCreator
import com.tencent.abcmouse.abclibraries.abccrop.util.MimeTypes
import com.tencent.abcmouse.abclibraries.abccrop.util.TimestampFileNamer
import com.yalantis.ucrop.UCrop
import java.io.File
import kotlin.concurrent.thread

class PictureSelector {

    companion object {

        private const val TAG = "PictureSelector"

        /**
         * Set by each pick or capture call and read when results arrive; the success, crop and
         * decode-error paths clear it after reporting.
         */
        private var callback: CropResultCallback? = null
        /**
         * Decides in handleActivityResult whether the image is cropped or compressed.
         */
        private var cropEnabled = false

        /**
         * 从相册获取照片
         *
         * @param activity   activity
         * @param proxy      跳转proxy
         * @param cropEnable 是否允许裁剪
         */
        fun pickFromGallery(activity: Activity, proxy: ActivityProxy, cropEnable: Boolean, result: CropResultCallback) {

            //打开系统图片
            val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            // Limits the picker to image MIME types.
            pickIntent.type = "image/*"

            //设置回调的onResult接口
            callback = result
            cropEnabled = cropEnable
            // 910: 相册选图的请求码
            proxy.startActivity(pickIntent, 910,
                    object : OnActivityResultListener {
                        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                            // The picked image's Uri comes from the result intent's data, so it is
                            // null when the picker returns no intent or no data.
                            handleActivityResult(requestCode, resultCode, data, data?.data, activity, proxy)
                        }
                    })
        }

        /**
         * 拍照获取照片
         *
         * @param activity   activity
         * @param proxy      跳转proxy
         * @param cropEnable 是否允许裁剪
         */
        fun captureFromCamera(activity: Activity, proxy: ActivityProxy, cropEnable: Boolean, result: CropResultCallback) {

            // 创建拍照意图
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            // 如果没有拍照程序，则返回
            if (captureIntent.resolveActivity(activity.packageManager) == null) {
                // Returns before the callback is stored, so no result is reported when no app can
                // handle the capture intent.
                return
            }

            //设置回调的onResult接口
            callback = result
            cropEnabled = cropEnable

            // 创建图片临时文件
            val imageUri: Uri?
            if (AndroidVersion.isAndroidQ()) {
                // On Android Q and later the output location is a Uri from ImageUriCreator; below
                // that, a cache file is made and turned into a Uri.
                imageUri = ImageUriCreator.createImageUri(activity, "", "image/*")
            } else {
                val cameraFile: File?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // 创建拍照缓存地址
                    val imageName = TimestampFileNamer.withTimestamp("IMG_ORIGIN_").toString() + ".jpg"
                    // From API 24 the file is named with a timestamp and the IMG_ORIGIN_ prefix
                    // inside the cache directory.
                    cameraFile = File(FileStorage.getCacheDir(activity), imageName)
                    imageUri = FileStorage.getUriForFile(activity, cameraFile)
                } else {
                    cameraFile = FileStorage.createTempFile(activity, FileStorage.TYPE_IMAGE, null, ".jpg", "")
                    imageUri = FileStorage.getUriForFile(activity, cameraFile)
                }
            }

            // 指定拍照后图片的位置
            if (imageUri == null) {
                Log.e(TAG, "open is camera error，the uri is empty ")
                // The callback stays stored here but is not invoked for this request.
                return

            } else {
                Log.d(TAG, "imageUri$imageUri")
                // The camera app writes the photo to this Uri, so the result handling uses this
                // Uri rather than the returned intent.
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)

                // 909: 拍照的请求码
                proxy.startActivity(captureIntent, 909,
                        object : OnActivityResultListener {
                            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                                // Passes the Uri created above, not data from the result intent.
                                handleActivityResult(requestCode, resultCode, data, imageUri, activity, proxy)
                            }
                        })
            }

        }

        /**
         * On RESULT_OK it converts the Uri to a path and then either compresses the image or opens
         * the crop screen; on any other code it reports an error string that contains the code.
         */
        fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent?,
                                 uri: Uri?, activity: Activity, proxy: ActivityProxy) {

            when (resultCode) {

                Activity.RESULT_OK -> {

                    Log.d(TAG, "get success")
                    // A missing Uri returns without calling the callback.
                    val photoUri = uri ?: return

                    //根据uri转化为path
                    val path = FileStorage.getPathFromUri(activity, photoUri)
                    // Without cropping, an empty path reports an error and clears the callback at
                    // once; otherwise compressPhoto reports later from its own thread.
                    if (!cropEnabled) {
                        if (TextUtils.isEmpty(path)) {
                            val errorMsg = "photo path is null"
                            callback?.onResult("", errorMsg)
                            callback = null
                        } else {
                            compressPhoto(path, activity)
                        }
                    } else {
                        // startCrop turns the MIME type into the crop file's extension, e.g.
                        // image/png gives .png.
                        val mimeType: String = MimeTypes.getMimeType(path)
                        startCrop(photoUri, mimeType, activity, proxy, object : OnActivityResultListener {
                            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                                when (resultCode) {
                                    Activity.RESULT_OK -> {
                                        Log.d(TAG, "crop success")
                                        // The cropped image's Uri is read from the result intent's
                                        // extra under this key.
                                        val outputUri: Uri? = data?.getParcelableExtra("com.tencent.abcmouse.abclibraries.abccrop.OutputUri")

                                        val outPath = FileStorage.getPathFromUri(activity, outputUri)

                                        callback?.onResult(outPath, "")
                                    }
                                    // 裁剪出错
                                    UCrop.RESULT_ERROR -> {
                                        val errorMsg = "error:crop failed,code[$resultCode]"
                                        callback?.onResult("", errorMsg)
                                    }
                                    else -> {
                                        val errorMsg = "cancelled:crop failed,code[$resultCode]"
                                        callback?.onResult("", errorMsg)
                                    }
                                }
                                // Cleared after every crop outcome, including errors and
                                // cancellation.
                                callback = null
                            }

                        })
                    }
                }

                Activity.RESULT_CANCELED -> {
                    val errorMsg = "cancelled:crop failed,code[$resultCode]"
                    // This branch and the next report an error but leave the callback set.
                    callback?.onResult("", errorMsg)
                }

                else -> {
                    val errorMsg = "cancelled:get picture failed,code[$resultCode]"
                    callback?.onResult("", errorMsg)
                }
            }
        }

        /**
         * 开始裁剪
         *
         * @param uri     图片的uir
         * @param context context
         * @param proxy   跳转proxy
         */
        private fun startCrop(uri: Uri, imageFormat: String, context: Activity, proxy: ActivityProxy, listener: OnActivityResultListener) {

            val options = UCrop.Options()
            options.a(true)
            options.apply { b(context.resources.getColor(R.color.ucrop_color_black)) }
                    .apply { b(true) }
                    .apply { c(true) }
                    .apply { d(true) }
                    .apply { a(80) }
                    .apply { e(false) }
                    .apply { a(1f, 1f) }

            //裁剪后图片的名字
            var cropImageName = TimestampFileNamer.withTimestamp("IMG_CROP_").toString() + imageFormat.replace("image/", ".")


            // Crop input is the picked Uri and output is a timestamped file in the cache
            // directory; the builder also receives the context, proxy and listener.
            UCrop.of(uri,
                    Uri.fromFile(File(FileStorage.getCacheDir(context), cropImageName)))
                    .withOptions(options)
                    .a(context, proxy, listener)
        }

        /**
         * 压缩照片
         *
         * @param filePath 源文件地址
         * @param activity activity
         */
        private fun compressPhoto(filePath: String, activity: Activity) {

            //开启压缩线程
            thread(name = "compress", block = {
                // 获取图片大小
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true

                BitmapFactory.decodeFile(filePath, options)
                val height = options.outHeight
                val width = options.outWidth

                // 如果尺寸很大，进行缩放
                var inSampleSize = 1
                val maxPhotoLength = 1600.0
                if (Math.max(height, width) > maxPhotoLength) {
                    // Example: a 4000x3000 photo gives ceil(4000 / 1600) = 3, which BitmapFactory
                    // rounds down to the power of two 2.
                    inSampleSize = if (height > width) Math.ceil(height / maxPhotoLength).toInt() else Math.ceil(width / maxPhotoLength).toInt()
                }


                options.inJustDecodeBounds = false
                options.inSampleSize = inSampleSize

                val bitmap = BitmapFactory.decodeFile(filePath, options)
                if (bitmap == null) {
                    // Results go back through runOnUiThread because this block runs on the
                    // compress thread.
                    activity.runOnUiThread({
                        callback?.onResult("", "error:photo decode failed")
                        callback = null
                    })
                    return@thread
                }

                val bytes: ByteArray = FileStorage.compressBitmap(bitmap, 500 * 1000L, true)
                //裁剪后图片的名字
                val cropImageName = TimestampFileNamer.withTimestamp("IMG_CROP_").toString() + ".jpg"

                val outFile = File(FileStorage.getCacheDir(activity), cropImageName)

                outFile.writeBytes(bytes)

                activity.runOnUiThread({
                    // Reports the absolute path of the compressed JPEG and then clears the
                    // callback.
                    callback?.onResult(outFile.absolutePath, "")
                    callback = null
                })
            })
        }

    }
}
