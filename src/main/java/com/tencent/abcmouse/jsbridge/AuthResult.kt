/*
 * Passes one auth result to mListener and then clears it, so each listener that is set gets at
 * most one result.
 */
package com.tencent.abcmouse.jsbridge

import com.tencent.abcmouse.account.ILoginModel
import org.json.JSONObject

class AuthResult : ILoginModel.OnAuthResultListener {
    var mListener : ILoginModel.OnAuthResultListener? = null

    @Synchronized
    override fun onAuthResult(jsonObject : JSONObject?) {
        mListener?.onAuthResult(jsonObject)
        mListener = null
    }

}
