package com.tencent.abcmouse.abclibraries.abccrop

import android.content.Intent

/**
 * Implementations start the intent for a result and pass it to listener.
 */
interface ActivityProxy {

    /**
     * 以startActivityForResult的方式跳转
     *
     * @param intent  intent
     * @param notifyCode 回调的notifyCode
     * @param listener 回调的监听
     */
    fun startActivity(intent: Intent, notifyCode: Int, listener: OnActivityResultListener)

}
