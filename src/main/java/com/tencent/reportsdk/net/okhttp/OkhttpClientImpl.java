/*
 * Sends one batch of report rows to the server as a single JSON POST and turns the answer into a
 * HttpClient.Result. report builds the body with toJson and runs the call synchronously on the
 * calling thread. Every failure becomes a Result of false with zero size and zero interval,
 * whether it comes from building the JSON, the HTTP status, the network or parsing the answer.
 */
package com.tencent.reportsdk.net.okhttp;

import com.tencent.reportsdk.field.WrapperField;
import com.tencent.reportsdk.log.OEDReportLog;
import com.tencent.reportsdk.net.HttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Posts one batch as JSON: the common fields of the batch's first row, then "msg", the rows'
 * contents. The server answers {"code":0,"upload_num":N,"interval_time":ms}; any other code, a
 * non-2xx status or a network error is a failure.
 */
public class OkhttpClientImpl implements HttpClient {

    private static final String TAG = "OkhttpClientImpl";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    // 应答未给出时沿用 SDK 的默认值
    private static final int DEFAULT_UPLOAD_NUM = 50;
    /**
     * 10 * 1000 = 10000 ms, used when the answer has no interval_time.
     */
    private static final int DEFAULT_INTERVAL_TIME = 10 * 1000;

    /**
     * One client per instance, so connections can be reused across batches; the connect, read and
     * write timeouts are each 10 s.
     */
    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build();

    @Override
    public Result report(String url, List<WrapperField> list) {
        Request request;
        try {
            request = new Request.Builder().url(url)
                    .post(RequestBody.create(JSON, toJson(list).toString())).build();
        } catch (JSONException e) {
            OEDReportLog.e(TAG, "report build %s", e.getMessage());
            return new Result(false, 0, 0);
        }
        // execute blocks until the answer arrives, and try-with-resources closes the response on
        // every return and exception path.
        try (Response response = mClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            // The body is read before the status check so that the error text can be logged with
            // the status code.
            String text = body == null ? "" : body.string();
            if (!response.isSuccessful()) {
                OEDReportLog.e(TAG, "report http %s %s", response.code(), text);
                return new Result(false, 0, 0);
            }
            JSONObject answer = new JSONObject(text);
            // Success needs code to be exactly 0, and a missing code reads as -1 and fails. For
            // example, {"code":0} with no other keys gives true, 50 and 10000.
            return new Result(answer.optInt("code", -1) == 0,
                    answer.optInt("upload_num", DEFAULT_UPLOAD_NUM),
                    answer.optInt("interval_time", DEFAULT_INTERVAL_TIME));
        } catch (IOException | JSONException e) {
            OEDReportLog.e(TAG, "report %s", e.getMessage());
            return new Result(false, 0, 0);
        }
    }

    private JSONObject toJson(List<WrapperField> list) throws JSONException {
        // list.get(0) throws on an empty list, and report does not catch that, so callers must
        // pass at least one row. The common fields come from the first row only.
        WrapperField first = list.get(0);
        JSONObject batch = new JSONObject();
        batch.put("app_id", first.getAppID());
        batch.put("platform", first.getPlatform());
        batch.put("model", first.getModel());
        batch.put("device_id", first.getDeviceID());
        batch.put("os", first.getOS());
        batch.put("ver", first.getVer());
        batch.put("device_info", first.getDeviceInfo());
        batch.put("uin", first.getUin());
        batch.put("network_type", first.getNetworkType());
        JSONArray msg = new JSONArray();
        for (WrapperField field : list) {
            // Each row's content must itself be JSON object text; otherwise JSONException ends the
            // build and report returns a failure.
            msg.put(new JSONObject(field.getContent()));
        }
        batch.put("msg", msg);
        return batch;
    }
}
