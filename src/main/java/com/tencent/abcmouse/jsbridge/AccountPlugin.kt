/*
 * Dispatches web page bridge calls by action name. DataTranslateUtils first splits each request
 * into an action, a JSON argument object and a callback name. One branch then replies at once,
 * forwards the call through JsCaller and relays its reply, starts a QQ or WeChat binding, sends a
 * WNS request, or runs the picture pick flow. Replies return to the page through callJs with the
 * decoded callback name, mostly wrapped by getResult, and often only after later Android
 * callbacks. Binding results arrive through the shared listener field. After any branch, the call
 * is always passed on to the base plugin.
 */
package com.tencent.abcmouse.jsbridge

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.tencent.abckit.binding.TransferData
import com.tencent.abckit.callback.JsCallback
import com.tencent.abckit.callback.JsCaller
import com.tencent.abcmouse.abclibraries.abccrop.ActivityProxy
import com.tencent.abcmouse.abclibraries.abccrop.CropResultCallback
import com.tencent.abcmouse.abclibraries.abccrop.OnActivityResultListener
import com.tencent.abcmouse.abclibraries.abccrop.PictureSelector
import com.tencent.abcmouse.account.Account
import com.tencent.abcmouse.account.ILoginModel
import com.tencent.abcmouse.account.qq.QQManager
import com.tencent.abcmouse.account.wechat.WxManager
import com.tencent.abcmouse.cocosbridge.CommonBridge
import com.tencent.abcmouse.log.Logger
import com.tencent.abcmouse.cosupload.CosUploader as FileUploader
import com.tencent.abcmouse.util.RequestActResult
import com.tencent.abcmouse.util.Util
import com.tencent.abcmouse.web.ABCImmersiveWebActivity
import com.tencent.abcmouse.web.ABCWebActivity
import com.tencent.abcmouse.web.KingCardWebviewActivity
import com.tencent.abcmouse.web.RequestPermission
import com.tencent.abcmouse.web.RequestPermissionCallback
import com.tencent.abcmouse.widget.LogUploaderUtils
import com.tencent.abcmouse.wns.ABCJsonTransferCallback
import com.tencent.abcmouse.wns.CommonWnsUtils
import com.tencent.mobileqq.webviewplugin.WebViewPlugin
import java.io.File
import org.json.JSONObject

class AccountPlugin : WebViewPlugin() {

    /**
     * The result is the base class's result whether or not an action matched here, so the returned
     * Boolean does not show that this plugin handled the call.
     */
    override fun handleJsRequest(url: String, pkgName: String, method: String, vararg args: String): Boolean {
        // If args does not hold exactly one string, action is null, data is empty and callbackName
        // is empty, so no branch below matches and only the base class sees the call.
        val (action, data, callbackName) = DataTranslateUtils.translate(method, *args)

        if (action in listOf<String>("bindingQQ","bindingWX")){
            // The inner listener is replaced on each binding request, and AuthResult clears it
            // after one delivery, so only the first auth result after this call reaches this
            // callback.
            listener.mListener = object : ILoginModel.OnAuthResultListener {
                override fun onAuthResult(json: JSONObject?) {
                    // ret 0 counts as success and returns the whole JSON. A null json matches
                    // neither branch, so the page gets no reply. For example,
                    // {"ret":-2,"tips":"t"} gives getResult(-2, "t", {}), and a missing ret gives
                    // code 1.
                    if (json?.optInt("ret") == 0) {
                        Logger.log("AccountPlugin", "return js:${json.toString()}")
                        callJs(callbackName, getResult(json))
                    }else if(json != null){
                        callJs(callbackName, getResult(json.optInt("ret", 1), json.optString("tips"),JSONObject()))
                    }
                }
            }
            // The current time in milliseconds, as a string, is the request id passed to login.
            val reqId = System.currentTimeMillis().toString()
            when(action){
                "bindingQQ" -> {
                    // The shared AuthResult is registered with the manager before login starts, so
                    // it is in place when the result comes back.
                    QQManager.getInstance().addOnAuthResultListener(listener)
                    QQManager.getInstance().login(mRuntime.activity, true, Account.plog, null, reqId)
                }
                "bindingWX" ->{
                    WxManager.getInstance().addOnAuthResultListener(listener)
                    WxManager.getInstance().login(mRuntime.activity, true, Account.plog, null, reqId)
                }
            }
        }else if (action == "goToKingCard") {
            // The reply goes out right after the activity is started, without waiting for that
            // page to close.
            mRuntime.activity?.startActivity(Intent(mRuntime.activity, KingCardWebviewActivity::class.java))
            callJs(callbackName, getResult(null))
        }else if (action == "getVolume") {
            // Forwarded with no arguments; whatever JSON comes back is relayed to the page through
            // getResult.
            JsCaller.callJsWithCallback("getVolume", null, object : JsCallback {
                override fun onSuccess(json: JSONObject?) {
                    callJs(callbackName, getResult(json))
                }

            })
        }else if (action == "setVolume") {
            val req = TransferData()
            //只需要设置前端设置的volume就好了
            if (data.has("bgMusicVolume"))
                // Only one key is forwarded, and bgMusicVolume wins when both keys are present. A
                // value that is not numeric becomes 1.0. For example,
                // {"bgMusicVolume":0.5,"tintEffectVolume":0.2} sends only bgMusicVolume 0.5; with
                // neither key, an empty request is sent.
                req.put("bgMusicVolume", data.optDouble("bgMusicVolume", 1.0))
            else if (data.has("tintEffectVolume"))
                req.put("tintEffectVolume", data.optDouble("tintEffectVolume", 1.0))
            JsCaller.callJsWithCallback("setVolume", req, object : JsCallback {
                override fun onSuccess(json: JSONObject?) {
                    callJs(callbackName, getResult(json))
                }
            })
        }else if (action == "isSupportEyePro"){
            // Support is reported as the string "1" or "0", not as a boolean.
            val data = mapOf<String, String>("supported" to if(CommonBridge.isSupportEyePro()){"1"}else{"0"})
            callJs(callbackName, getResult(JSONObject(data)))
        }else if (action == "universalStudySetting") {
            JsCaller.callJsWithCallback("universalStudySetting", null, object : JsCallback {
                override fun onSuccess(json: JSONObject?) {
                    callJs(callbackName, getResult(json))
                }

            })
        }else if (action == "logout") {
            // The activity is finished before logout is forwarded. The page's callback never gets
            // a reply, and the forwarded call's reply is ignored.
            mRuntime.activity?.finish()
            JsCaller.callJsWithCallback("logout", null, object : JsCallback {
                override fun onSuccess(json: JSONObject?) {
                }
            })
        }else if (action == "goHelpCenter") {

            // The same command name is passed as both the first and the third argument. The
            // callback then chooses between opening the help page and an error reply.
            CommonWnsUtils.sendWnsRequest("abcmouse.debug.aisee", null, "abcmouse.debug.aisee",
                    object : ABCJsonTransferCallback() {
                        override fun onTransferData(command: String?, json: JSONObject?, flag: Boolean) {
                            val url = json?.optString("url") ?: ""
                            // The page is opened only when the flag is true and the url is
                            // non-empty.
                            if(flag && !TextUtils.isEmpty(url)) {
                                LogUploaderUtils.uploadLog(Account.masterId, 24)
                                // immersive defaults to true, so the immersive activity is used
                                // unless the page passes false.
                                val cls = if (data.optBoolean("immersive", true))
                                    ABCImmersiveWebActivity::class.java
                                else
                                    ABCWebActivity::class.java
                                val i = Intent(mRuntime.activity, cls)
                                i.putExtra("param_portrait_title", "帮助与反馈")
                                i.putExtra("param_url",json?.optString("url") ?: "")
                                mRuntime.activity.startActivity(i)
                                // Success replies with a bare empty JSON object rather than a
                                // getResult wrapper.
                                callJs(callbackName, JSONObject())
                            } else {
                                // Failure returns code 12 together with the WNS json, which may be
                                // null.
                                callJs(callbackName, getResult(12, "请求url失败", json))
                            }
                        }
                    })
        }else if (action == "setHomeInviteState") {
            val req = TransferData()
            // Only String, Boolean and Number values are copied into the request. Nested objects,
            // arrays and JSON null are logged and dropped; for example, {"a":1,"b":{}} forwards
            // only a.
            val keys = data.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                data.opt(key).let { arg ->
                    when (arg) {
                        is String -> req.put(key, arg)
                        is Boolean -> req.put(key, arg)
                        is Number -> req.put(key, arg)
                        else -> Logger.log(STAG, "not supported type")
                    }
                }
            }
            JsCaller.callJsWithCallback("setHomeInviteState", req, object : JsCallback {
                override fun onSuccess(json: JSONObject?) {
                    callJs(callbackName, getResult(json))
                }
            })
        }else if (action == "selectPicture") {
            // run gives return@run a scope for leaving the flow early after an error reply.
            run {
                // Defaults are a camera capture, no crop and the result as a local path.
                val from = data.optString("from", "camera")
                val crop = data.optBoolean("crop", false)
                val resultType = data.optString("resultType", "path")
                val module = data.optString("COSmodule", "")
                // A url result needs a COS module to upload into, so it is rejected with 990
                // before any picker opens. An unknown resultType is only caught after a picture
                // has been chosen.
                if (TextUtils.equals(resultType, "url") && TextUtils.isEmpty(module)) {
                    callJs(callbackName, getResult(990, "module is empty", null))
                    return@run
                }
                // Routes the picker's start-for-result through RequestActResult on the current
                // activity and passes the outcome back to the picker's own listener.
                val actProxy = object : ActivityProxy {
                    override fun startActivity(intent: Intent, requestCode: Int, result: OnActivityResultListener) {
                        val request = RequestActResult(mRuntime.activity)
                        request.startForResult(intent, requestCode, object : RequestActResult.Callback {
                            override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
                                result.onActivityResult(reqCode, resultCode, data)
                            }
                        })
                    }
                }
                val localPathGetter = object : CropResultCallback {
                    // Receives the local path of the picked or cropped image. A non-empty error
                    // replies 991 and the path is not used.
                    override fun onResult(path: String, error: String) {
                        if (!TextUtils.isEmpty(error)) {
                            callJs(callbackName, getResult(991, error, null))
                        } else {
                            Logger.log(STAG, "path=" + path)
                            when (resultType) {
                                "path" -> callJs(callbackName, getResult(JSONObject(mapOf("result" to path, "resultType" to resultType))))
                                "base64" -> {
                                    // The whole file is read into one base64 string inside the
                                    // reply.
                                    val base64 = Util.fileToBase64(File(path))
                                    callJs(callbackName, getResult(JSONObject(mapOf("result" to base64, "resultType" to resultType))))
                                }
                                "url" -> {
                                    // The file is uploaded to the given module. Failure replies
                                    // 992 with the uploader's error text; success returns the
                                    // uploader's string as result; progress is ignored.
                                    val uploader = CosUploader(path)
                                    uploader.upload(module, object : FileUploader.UploadCallback {
                                        override fun onFail(error: String?) {
                                            Logger.log(STAG, "upLoadFile failed" + error)
                                            callJs(callbackName, getResult(992, error, null))
                                        }

                                        override fun onSuccess(obj: String?, requestId: String?) {
                                            Logger.log(STAG, "upLoadpic success：" + obj)
                                            callJs(callbackName, getResult(JSONObject(mapOf("result" to obj, "resultType" to resultType))))
                                        }

                                        override fun onProgress(currentSize: Long, totalSize: Long) {
                                        }
                                    })
                                }
                                else ->  callJs(callbackName, getResult(990, "resultType[$resultType] not supported", null))
                            }
                        }
                    }
                }
                // A from value other than camera or album matches no branch, and the page gets no
                // reply.
                when (from) {
                    //拍照
                    "camera" -> {
                        val hasPermission = ContextCompat.checkSelfPermission(mRuntime.activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        // If permission is missing and the activity does not implement
                        // RequestPermission, nothing is started and no reply is sent.
                        if (!hasPermission) {
                            if (mRuntime.activity is RequestPermission) {
                                (mRuntime.activity as RequestPermission).requestPermission(arrayOf(Manifest.permission.CAMERA),
                                        object : RequestPermissionCallback {
                                            override fun onPermissionCallback(requestResult: Map<String, Boolean>) {
                                                // The grant for CAMERA is read from the result map;
                                                // granted starts the capture, and denied replies
                                                // 899.
                                                if (requestResult.get(Manifest.permission.CAMERA)!!) {
                                                    PictureSelector.captureFromCamera(mRuntime.activity, actProxy, crop, localPathGetter)
                                                } else {
                                                    callJs(callbackName, getResult(899, "no permission for camera", null))
                                                }
                                            }
                                        })
                            }
                        } else {
                            PictureSelector.captureFromCamera(mRuntime.activity, actProxy, crop, localPathGetter)
                        }
                    }
                    //相册
                    "album" -> {
                        // Same flow as camera, but it checks READ_EXTERNAL_STORAGE and opens the
                        // gallery picker.
                        val hasPermission = ContextCompat.checkSelfPermission(mRuntime.activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        if (!hasPermission) {
                            if (mRuntime.activity is RequestPermission) {
                                (mRuntime.activity as RequestPermission).requestPermission(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                                        object : RequestPermissionCallback {
                                            override fun onPermissionCallback(requestResult: Map<String, Boolean>) {
                                                if (requestResult.get(Manifest.permission.READ_EXTERNAL_STORAGE)!!) {
                                                    PictureSelector.pickFromGallery(mRuntime.activity, actProxy, crop, localPathGetter)
                                                } else {
                                                    callJs(callbackName, getResult(899, "no permission for album", null))
                                                }
                                            }
                                        })
                            }
                        } else {
                            PictureSelector.pickFromGallery(mRuntime.activity, actProxy, crop, localPathGetter)
                        }
                    }
                }
            }
        }
        return super.handleJsRequest(url, pkgName, method, *args)
    }

    companion object {
        /**
         * Log tag used by the log lines in this plugin and its callbacks.
         */
        var STAG = "AccountPlugin"
    }

    /**
     * One AuthResult per plugin instance, shared by QQ and WeChat binding; each bind request
     * replaces its inner listener.
     */
    val listener: AuthResult = AuthResult()
}
