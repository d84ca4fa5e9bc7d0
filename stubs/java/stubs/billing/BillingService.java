/*
 * Stand-in for the app stores' billing service (in-app purchase through the store named by the
 * game's payType, e.g. "huawei"), which is not rebuilt: every purchase and every restore is
 * answered unpaid.
 */
package stubs.billing;

import android.app.Activity;

import org.json.JSONObject;

public class BillingService {
    /** The answer's code: nothing was paid. */
    public static final int UNPAID = 1;

    public interface Listener {
        void onPaid(JSONObject purchase);

        void onUnpaid(int code, String message);
    }

    public static void purchase(Activity activity, String store, JSONObject order, Listener listener) {
        listener.onUnpaid(UNPAID, "unpaid: no " + store + " billing service here");
    }

    public static void restore(Activity activity, String store, JSONObject query, Listener listener) {
        listener.onUnpaid(UNPAID, "unpaid: no " + store + " purchase to restore");
    }
}
