/*
 * Reports web page load results as events to the Aegis collection endpoint, using fire-and-forget
 * HTTP GETs. Callers go through the WebReport companion, which forwards to one lazily created
 * TamReport. That object remembers the last failed URL and the last reported successful URL, so a
 * page that failed is not also reported as loaded. A success is sent once until a failure clears
 * it. Each request URL is the EVENTURL prefix, built once when TamReport's companion is
 * initialised, followed by the encoded page URL, the referer and a JSON array payload.
 */
package com.tencent.abcmouse.web

import android.text.TextUtils
import com.tencent.abcmouse.AppConfig
import com.tencent.abcmouse.account.Account
import com.tencent.abcmouse.log.Logger
import com.tencent.abcmouse.report.NewDcReport
import com.tencent.abcmouse.util.GlobalContext
import com.tencent.abcmouse.util.NetworkUtils
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONArray
import org.json.JSONObject

class WebReport  {

    companion object {
        /**
         * Created on first use under a lock, so all reports share one client and one pair of
         * remembered URLs.
         */
        val instance: WebReport.TamReport by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            TamReport()
        }

        fun reportLoadFailed(url: String, errCode: Int, description: String) {
            instance.reportLoadFailed(url, errCode, description)
        }

        fun reportLoadFinished(url: String, description: String) {
            instance.reportLoadFinished(url, description)
        }

    }

    class TamReport internal constructor() {
        var mOkHttpClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(HttpLoggingInterceptor(HttpLoggingInterceptor.Logger { message: String? -> Logger.info(TAG, message) }))
            .retryOnConnectionFailure(true)
            .build()
        /**
         * Each holds at most one URL, and the opposite report clears it: fail A, finish A
         * (skipped), finish B (sent), finish B (skipped).
         */
        var previousFailedUrl: String? = null
        var previousSuccessUrl: String? = null


        companion object {
            var APPID = "YOUR_AEGIS_APP_ID"
                private set
            val NETWORKTYPE: Int
            val EVENTURL: String
            var TAG = "TamReport"
                private set
            var userNet: Int = NetworkUtils.getNetWorkTypeV2(GlobalContext.getContext());


            init {
                // userNet is read once at initialisation, so netType in EVENTURL keeps that value;
                // a type of zero or less is sent as 100.
                NETWORKTYPE = if (userNet > 0) userNet else 100
                // The user id, device id, session and version are also fixed here; the prefix ends
                // with from= so callers append the encoded page URL directly.
                EVENTURL = "https://aegis.qq.com/collect/events?id=" +
                    APPID +
                    "&uin=" +
                    Account.masterId +
                    "&aid=" +
                    NewDcReport.getQimei() +
                    "&sessionId=" +
                    NewDcReport.getSessionId() +
                    "&version=" +
                    AppConfig.getVersionName() +
                    "&platform=1" + "&netType=" + NETWORKTYPE +
                    "&from="
            }
        }

        fun reportLoadFinished(url: String, description: String) {
            // A finish for the URL that last failed is dropped, so one load is not reported as
            // both failed and succeeded.
            if(TextUtils.equals(previousFailedUrl, url)) {
                Logger.info(TAG, "previous load failed, ignore success")
                return
            }
            // Repeated finishes for the same URL send one event until a failure clears
            // previousSuccessUrl or another URL replaces it.
            if(TextUtils.equals(previousSuccessUrl, url)) {
                Logger.info(TAG, "alrady upload success, ignore upload")
                return
            }

            val payload = mutableMapOf<String, Any?>()
            payload["name"] = "web-view success"
            payload["ext1"] = "success"
            payload["ext2"] = Account.masterId
            payload["ext3"] = description
            val array = JSONArray()
            array.put(JSONObject(payload))
            get(
                EVENTURL
                        + URLEncoder.encode(url, "UTF-8")
                        + "&referer="
                        + URLEncoder.encode(url, "UTF-8")
                        + "&payload="
                        + URLEncoder.encode(array.toString(), "UTF-8")
            )

            // Recorded as soon as the request is queued, whatever the request's outcome.
            previousSuccessUrl = url
            previousFailedUrl = null
        }

        fun reportLoadFailed(url: String, errcode: Int, description: String) {
            // Failures are never filtered, so each call sends an event; the state is set first, so
            // a following finish for this URL is skipped.
            previousFailedUrl = url
            previousSuccessUrl = null

            val payload = mutableMapOf<String, Any?>()
            payload["name"] = "web-view fail"
            payload["ext1"] = "fail"
            payload["ext2"] = errcode
            payload["ext3"] = description
            val array = JSONArray()
            array.put(JSONObject(payload))
            get(
                EVENTURL
                        + URLEncoder.encode(url, "UTF-8")
                        + "&referer="
                        + URLEncoder.encode(url, "UTF-8")
                        + "&payload="
                        + URLEncoder.encode(array.toString(), "UTF-8")
            )
        }

        /**
         * enqueue runs the request on OkHttp's dispatcher threads and returns at once; the
         * callbacks only log, and the response is closed so its connection can be reused.
         */
        private fun get(url: String) {
            //生成请求
            val request: Request = Request.Builder().url(url).get().build()
            //执行请求
            mOkHttpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Logger.info(TAG, "$url,upload falied")
                }

                override fun onResponse(call: Call, response: Response) {
                    Logger.info(TAG, "$url,upload success")
                    response.close()
                }
            })
        }

        private fun upload(url: String, body: FormBody) {
            //生成请求
            val request: Request = Request.Builder().url(url).post(body).build()
            //执行请求
            mOkHttpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Logger.info(TAG, "$url,upload falied")
                }

                override fun onResponse(call: Call, response: Response) {
                    Logger.info(TAG, "$url,upload success")
                }
            })
        }
    }
}
