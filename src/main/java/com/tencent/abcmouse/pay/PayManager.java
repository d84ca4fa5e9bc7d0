/*
 * Logs each request and hands it to BillingService with a listener built by answer. That listener
 * turns onPaid into paySuccess and onUnpaid into payFailed, keeping the code and message.
 */
package com.tencent.abcmouse.pay;

import android.app.Activity;

import com.tencent.abcmouse.log.Logger;

import org.json.JSONObject;

import stubs.billing.BillingService;

/**
 * Runs the game's purchases through the billing service of the store named by payType: pay buys
 * what params names, restoreCheck looks for a purchase made before.
 */
public class PayManager {
    private static final String TAG = "PayManager";

    public static void pay(Activity activity, String payType, JSONObject params, PayCallback callback) {
        Logger.info(TAG, "pay payType=" + payType + " params=" + params);
        BillingService.purchase(activity, payType, params, answer(callback));
    }

    public static void restoreCheck(Activity activity, String payType, JSONObject params, PayCallback callback) {
        Logger.info(TAG, "restoreCheck payType=" + payType + " params=" + params);
        BillingService.restore(activity, payType, params, answer(callback));
    }

    /**
     * callback must not be null, because both listener methods call it without a check.
     */
    private static BillingService.Listener answer(final PayCallback callback) {
        return new BillingService.Listener() {
            @Override
            public void onPaid(JSONObject purchase) {
                // The purchase JSON is passed on as BillingService gives it.
                callback.paySuccess(purchase);
            }

            @Override
            public void onUnpaid(int code, String message) {
                // Failures are logged here; successes are logged only by the request line above.
                Logger.info(TAG, "unpaid code=" + code + " msg=" + message);
                callback.payFailed(code, message);
            }
        };
    }
}
