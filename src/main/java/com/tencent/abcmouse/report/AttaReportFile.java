/*
 * Sends one key-value report as an asynchronous form POST to HOST_URL. report keeps only those
 * caller entries whose key equals a constant name declared in ATTA0f300017326_FIELD, read by
 * reflection. It then adds fixed id and token entries plus device, account and environment fields,
 * and posts every non-null value. The shared static params map is cleared and refilled on each
 * call. report is synchronized on the class, so two report calls never fill params at the same
 * time.
 */
package com.tencent.abcmouse.report;

import com.tencent.abcmouse.AppConfig;
import com.tencent.abcmouse.account.Account;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.util.DeviceUtils;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.util.NetworkUtils;
import com.tencent.abcmouse.wns.WnsSetting;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AttaReportFile {
    private static final String TAG = "AttaReportFile";

    // 字段名即上报参数名，report() 通过反射读取
    interface ATTA0f300017326_FIELD {
        /**
         * report matches caller keys against the constant's identifier, not its string value, so
         * renaming a constant changes which key is accepted.
         */
        String network_type = "network_type"; // 网络类型
        String ret_code = "ret_code";
        String req_id = "req_id";
        String cdn_ip = "cdn_ip";
        String qua = "qua";
        String model = "model";
        String os = "os";
        String url = "url";
        String cdn_url = "cdn_url";
        String timecost = "timecost";
        String clientip = "clientip";
        String remark = "remark";
        String member_id = "member_id";
        String file_type = "file_type"; // file type
        String user_ip = "user_ip";
        String ip_type = "ip_type";
        String event_msg = "event_msg";
        String environment = "environment";
        String uuid = "uuid";
        String master_id = "master_id";
        String device_id = "device_id";
        String activity_id = "activity_id";
        String activity_type = "activity_type";
    }


    /**
     * Holds the parameters of the most recent report call, since each call clears and refills it.
     */
    public static HashMap<String, String> params = new HashMap<>();
    public static String HOST_URL = "https://h.trace-kv.example/kv";

    public static synchronized void report(HashMap<String, String> values) {
        // Example: values {"url":"a","foo":"b"} copies only url; foo is dropped because no
        // constant has that name.
        Field[] fs = ATTA0f300017326_FIELD.class.getFields();
        params.clear();
        params.put("attaid", "YOUR_ATTA_ID");
        params.put("token", "YOUR_ATTA_TOKEN");

        for (Field field : fs) {
            if (values.containsKey(field.getName())) {
                params.put(field.getName(), values.get(field.getName()));
            }
        }
        
        // Put after the caller's values, so these always override the same keys from values.
        params.put("master_id", Account.masterId);
        params.put("member_id", Account.memberId);
        params.put("device_id", DeviceUtils.getDeviceIMEI());
        params.put("qua", AppConfig.getQUA());
        params.put("environment", WnsSetting.getEnv());
        params.put("model", DeviceUtils.getDeviceModel());
        params.put("os", "Android");
        params.put("network_type", NetworkUtils.getNetWorkTypeName(GlobalContext.getContext()));
        // A fresh random number string is added on every call, so no two requests carry the same
        // _dc value.
        params.put("_dc", Math.random()+"");


        OkHttpClient okhttpClient = new OkHttpClient();
        FormBody.Builder form = new FormBody.Builder();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Null values, such as an unset account id, are skipped with an error log instead of
            // being added to the form.
            if (value != null) {
                form.add(key, value);
            } else {
                Logger.e(TAG, "value couldn't be null for " + key);
            }
        }

        FormBody formBody;
        formBody = form.build();
        Request request = new Request.Builder().url(HOST_URL).post(formBody).build();
        Call call = okhttpClient.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.e(TAG, "report ErrorMessage : " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Logs the body object itself rather than its text, then closes the body.
                Logger.v(TAG, "report result : " + response.body());
                response.body().close();
            }
        });
    }
}
