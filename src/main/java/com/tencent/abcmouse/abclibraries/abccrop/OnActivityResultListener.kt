/*
 * Callback receiving an activity result's request code, result code and data.
 */
package com.tencent.abcmouse.abclibraries.abccrop

import android.content.Intent

interface OnActivityResultListener {
    /**
     * result  callback
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?);
}
