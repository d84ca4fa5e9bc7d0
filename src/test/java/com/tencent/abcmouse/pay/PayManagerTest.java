package com.tencent.abcmouse.pay;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PayManagerTest {

    @Test
    public void aPurchaseIsAnsweredUnpaid() throws Exception {
        List<String> answers = new ArrayList<>();
        PayCallback callback = new PayCallback() {
            @Override
            public void paySuccess(JSONObject data) {
                answers.add("paid " + data);
            }

            @Override
            public void payFailed(int errorCode, String msg) {
                answers.add("failed " + errorCode);
            }
        };
        Activity activity = Robolectric.buildActivity(Activity.class).get();

        PayManager.pay(activity, "huawei", new JSONObject().put("productId", "month"), callback);
        PayManager.restoreCheck(activity, "huawei", new JSONObject(), callback);
        assertEquals("[failed 1, failed 1]", answers.toString());
    }
}
