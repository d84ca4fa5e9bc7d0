/*
 * Shows a full-screen continue-study prompt with a go button and a close button. The outer class
 * is itself a Dialog, but showDialog builds and shows a separate Dialog from the given context.
 * That Dialog is kept in mDialog, which closeDialog dismisses if it is showing.
 */
package com.tencent.abcmouse.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.tencent.abcmouse.R;

public class ContinueStudyDialog extends Dialog {

    private Dialog mDialog;

    public ContinueStudyDialog(Context context) {
        super(context);
    }

    public ContinueStudyDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected ContinueStudyDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only affects this outer dialog when it is itself shown, making its window background
        // fully transparent.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    public void closeDialog() {
        if(mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public void showDialog(Context context, View.OnClickListener goStudyListener, View.OnClickListener cancelStudyListener) {
        // Builds only while mDialog is null; closeDialog dismisses without clearing it, so later
        // calls return without showing anything.
        if(mDialog == null) {
            Dialog dialog = new Dialog(context, R.style.fullscreen_dialog);
            dialog.setContentView(R.layout.continue_study_dialog);
            DialogUtils.hideBottomNav(dialog);
            // UI处理
            dialog.findViewById(R.id.close).setOnClickListener(cancelStudyListener);
            dialog.findViewById(R.id.go).setOnClickListener(goStudyListener);
            // Back presses and outside touches do not dismiss the prompt; the key listener also
            // consumes the search key and leaves other keys to default handling.
            dialog.setCancelable(false);
            dialog.setOnKeyListener(new Dialog.OnKeyListener() {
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
