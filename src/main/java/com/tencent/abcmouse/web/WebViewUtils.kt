/*
 * Copies key/value pairs from a JSON object into Intent extras and from a Bundle into a
 * TransferData. Only strings, booleans and numbers are copied; any other value is skipped and an
 * error is logged.
 */
package com.tencent.abcmouse.web

import android.content.Intent
import android.os.Bundle
import com.tencent.abckit.binding.TransferData
import com.tencent.abcmouse.log.Logger
import java.io.Serializable
import org.json.JSONObject

class WebViewUtils {

    companion object {

        private var TAG: String = "WebViewUtils"

        fun mapJsonToIntent(json: JSONObject, intent: Intent) {
            val keysItr: Iterator<String> = json.keys()
            while (keysItr.hasNext()) {
                val key: String = keysItr.next()
                // opt returns nested JSONObject, JSONArray and JSONObject.NULL values unchanged,
                // so those fall to the else branch.
                when (val value = json.opt(key)) {
                    is String -> {
                        intent.putExtra(key, value)
                    }
                    is Boolean -> {
                        intent.putExtra(key, value)
                    }
                    is Number -> {
                        // The cast picks the Serializable overload, so an Integer, Long or Double
                        // keeps its own boxed type in the extra.
                        intent.putExtra(key, value as Serializable?)
                    }
                    else -> {
                        Logger.error(TAG, "WebViewUtils not supported type")
                    }
                }

            }
        }

        fun extrasToTransferData(bundle: Bundle, transfer: TransferData) {
            val keys: Set<String>? = bundle.keySet()
            if (keys != null) {
                for (key in keys) {
                    // A key mapped to null reaches the else branch and is logged rather than
                    // copied.
                    when (val value = bundle.get(key)) {
                        is String -> {
                            transfer.put(key, value)
                        }
                        is Boolean -> {
                            transfer.put(key, value)
                        }
                        is Number -> {
                            transfer.put(key, value)
                        }
                        else -> {
                            Logger.error(TAG, "extrasToTransferData not supported type")
                        }
                    }
                }

            }
        }
    }
}
