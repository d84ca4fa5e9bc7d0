/*
 * Shows a full-screen error prompt with a tip text and retry and back buttons. showDialog builds a
 * separate Dialog from the context saved by the constructors and sets the bundled font on the tip
 * and retry texts. It also forwards the caller's show and dismiss listeners, and closeDialog
 * dismisses the prompt if it is showing. The outer class is a Dialog too, but its onCreate only
 * affects it when it is itself shown.
 */
package com.tencent.abcmouse.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tencent.abcmouse.R;
import com.tencent.base.Global;

public class ErrorDialog extends Dialog {

    private Context mContext;
    private Dialog mDialog;

    public ErrorDialog(Context context) {
        super(context);
        mContext = context;
    }

    public ErrorDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
    }

    protected ErrorDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    public void closeDialog() {
        if(mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public void showDialog(DialogInterface.OnShowListener showListener, DialogInterface.OnDismissListener dismissListener, View.OnClickListener retryListener, View.OnClickListener backListener, String tip) {
        // Builds only while mDialog is null; closeDialog never clears it, so later calls, with any
        // new tip or listeners, return without showing.
        if(mDialog == null) {
            Dialog dialog = new Dialog(mContext, R.style.fullscreen_dialog);
            dialog.setContentView(R.layout.error_layout);
            DialogUtils.hideBottomNav(dialog);
            // A null or empty tip falls back to the network error string resource.
            if (TextUtils.isEmpty(tip)) {
                tip = mContext.getResources().getString(R.string.dialog_alert_net_error);
            }
            // error_layout must contain error_tip_text and retry_text TextViews, as both are cast
            // and used without checks.
            TextView tipView = (TextView) dialog.findViewById(R.id.error_tip_text);
            Typeface typeface = Typeface.createFromAsset(Global.getAssets(), "fonts/ABCmouse-medium.ttf");
            tipView.setText(tip);
            tipView.setTypeface(typeface);
            ((TextView) dialog.findViewById(R.id.retry_text)).setTypeface(Typeface.createFromAsset(
                    Global.getAssets(), "fonts/ABCmouse-medium.ttf"));

            // UI处理
            dialog.findViewById(R.id.retry_btn).setOnClickListener(retryListener);
            dialog.findViewById(R.id.back_btn).setOnClickListener(backListener);
            final DialogInterface.OnShowListener userShowListener = showListener;
            // Replaces the listener hideBottomNav installed, so it clears FLAG_NOT_FOCUSABLE
            // itself before passing the event to the caller's listener, which may be null.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface d) {
                    ((Dialog) d).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    if (userShowListener != null) {
                        userShowListener.onShow(d);
                    }
                }
            });
            // Called on any dismiss, including one through closeDialog.
            dialog.setOnDismissListener(dismissListener);
            // Back presses and outside touches cannot dismiss it; the key listener also consumes
            // the search key and leaves other keys to default handling.
            dialog.setCancelable(false);
            dialog.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    }
                    return false;
                }
            });
            dialog.show();

            mDialog = dialog;
        }
    }
}
