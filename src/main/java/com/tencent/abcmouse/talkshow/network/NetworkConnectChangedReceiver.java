/*
 * Listens for connectivity broadcasts and keeps a three-state network status. When the status
 * flips between connected and disconnected, it queues a check on the main thread that shows or
 * closes an error dialog. Call register before broadcasts are expected: it creates mainHandler and
 * stores the context and the four dialog listeners that the dialog reuses. After unregister clears
 * the context, showErrorDialog does nothing until register runs again.
 */
package com.tencent.abcmouse.talkshow.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.tencent.abcmouse.R;
import com.tencent.abcmouse.log.Logger;
import com.tencent.abcmouse.widget.ErrorDialog;
import com.tencent.mobileqq.webviewplugin.util.NetworkUtils;

public class NetworkConnectChangedReceiver extends BroadcastReceiver {
    private Context context;
    protected Handler mainHandler;
    private View.OnClickListener positiveClickListener;
    private View.OnClickListener negativeClickListener;
    private DialogInterface.OnShowListener showListener;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * From 0, the first broadcast only records a status and never queues the check, so nothing is
     * shown just because a receiver was registered.
     */
    private int networkStatus = 0; // 0 初始化, 1 联网, 2 断网
    private ErrorDialog errorDialog;

    public void register(Context context,
                         DialogInterface.OnShowListener showListener,
                         DialogInterface.OnDismissListener dismissListener,
                         View.OnClickListener positiveClickListener,
                         View.OnClickListener negativeClickListener) {
        mainHandler = new Handler(Looper.getMainLooper());
        this.context = context;
        this.showListener = showListener;
        this.dismissListener = dismissListener;
        this.positiveClickListener = positiveClickListener;
        this.negativeClickListener = negativeClickListener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.context.registerReceiver(this, filter);
    }

    public void unregister() {
        // The null check makes a second unregister a no-op; unregisterReceiver would throw
        // IllegalArgumentException for a receiver that is not registered.
        if (null != context) {
            context.unregisterReceiver(this);
            // Dropping the reference makes a later dismissErrorDialog do nothing for a dialog
            // created before this point.
            errorDialog = null;
            context = null;
        }
    }

    public void showErrorDialog() {
        if (null != context) {
            // Each call builds a new dialog, and only the latest one is kept in errorDialog for
            // dismissErrorDialog to close.
            errorDialog = new ErrorDialog(context);
            errorDialog.showDialog(showListener, dismissListener, positiveClickListener, negativeClickListener,
                    context.getResources().getString(R.string.dialog_alert_net_error));

        }
    }

    public void dismissErrorDialog() {
        if (null != errorDialog) {
            errorDialog.closeDialog();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager and a missing active network both end up as status 2.
            NetworkInfo activeNetwork = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
            boolean networkAvailable = activeNetwork != null;
            int lastStatus = networkStatus;
            if (networkAvailable) {
                if (activeNetwork.isConnected()) {
                    networkStatus = 1;
                } else {
                    networkStatus = 2;
                }
            } else {
                networkStatus = 2;
            }

            Logger.info("NetworkConnectChangedReceiver", "lastStatus = " + lastStatus + " mNetWorksStatus = " + networkStatus);
            // Only real flips act: 2 to 1 and 1 to 2 queue the check; 0 to 1, 0 to 2, 1 to 1 and 2
            // to 2 only log.
            if (lastStatus == 2 && networkStatus == 1) {
                // 断网到连网
                mainHandler.removeCallbacks(networkCheckTask);
                // Removing before posting leaves at most one pending check when broadcasts arrive
                // in quick bursts.
                mainHandler.post(networkCheckTask);
            } else if (lastStatus == 1 && networkStatus == 2) {
                // 连网到断网
                mainHandler.removeCallbacks(networkCheckTask);
                mainHandler.post(networkCheckTask);
            }
        }
    }

    /**
     * Runs on the main looper and asks NetworkUtils again at run time instead of trusting the
     * broadcast, so the dialog follows the state when the task runs.
     */
    private Runnable networkCheckTask = new Runnable() {
        @Override
        public void run() {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                showErrorDialog();
            } else {
                dismissErrorDialog();
            }
        }
    };
}
