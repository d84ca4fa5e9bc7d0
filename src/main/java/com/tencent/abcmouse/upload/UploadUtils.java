/*
 * Builds the upload service once per process: the first getInstance call constructs the singleton,
 * whose constructor registers the app's config, logger, reporter, network environment, so loader
 * and token encryptor with UploadServiceBuilder and then picks the server from the WNS debug IP.
 * cancelTask goes through the same builder, so it relies on getInstance having run init first.
 */
package com.tencent.abcmouse.upload;

import android.text.TextUtils;
import android.util.Log;

import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.upload.task.AudioUploadTask;
import com.tencent.abcmouse.util.GlobalContext;
import com.tencent.abcmouse.wns.WnsSetting;
import com.tencent.upload.uinterface.UploadServiceBuilder;

public class UploadUtils {
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built instance to other
     * threads.
     */
    private static volatile UploadUtils instance;

    private UploadUtils() {
        init();
    }

    public static UploadUtils getInstance() {
        if (instance == null) {
            synchronized (UploadUtils.class) {
                if (instance == null) {
                    instance = new UploadUtils();
                }
            }
        }
        return instance;
    }

    private void init() {
        Log.i("UploadUtils", "init .");
        UploadServiceBuilder.init(GlobalContext.getContext(), new UploadConfig(), new UploadLogger(), new UploadReporter(),
                new UploadNetworkEnv(), new UploadSoLoader(), new TokenEncryptor());
        String debugIp = WnsSetting.getDebugIp();
        // An empty debug IP or this one exact address selects DEFAULT; any other value selects
        // DEBUG5.
        if (TextUtils.isEmpty(debugIp)) {
            UploadServiceBuilder.getInstance().setTestServer(UploadEnvironment.DEFAULT);
        } else if (debugIp.equalsIgnoreCase("203.0.113.10")) {
            UploadServiceBuilder.getInstance().setTestServer(UploadEnvironment.DEFAULT);
        } else {
            UploadServiceBuilder.getInstance().setTestServer(UploadEnvironment.DEBUG5);
        }
    }

    public void cancelTask(AudioUploadTask task) {
        try {
            // Failures are logged and swallowed, so the caller cannot tell whether cancelling
            // worked.
            UploadServiceBuilder.getInstance().cancel(task);
        } catch (Exception e) {
            Logger.warn("UploadUtils", "cancelUploadTask() ", e);
        }
    }
}
