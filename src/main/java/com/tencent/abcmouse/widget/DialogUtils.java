/*
 * Keeps the navigation bar hidden while a dialog is up. hideBottomNav marks the window not
 * focusable and hides the bar at once, then again on every system UI visibility change. It also
 * installs MyOnShowListener to make the window focusable again once the dialog is shown, so it
 * must run before the dialog is shown.
 */
package com.tencent.abcmouse.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public class DialogUtils {
    public static void hideBottomNav(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window != null && window.getDecorView() != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            // Dialog holds one show listener, so a later setOnShowListener by the caller replaces
            // this one and must clear FLAG_NOT_FOCUSABLE itself, as ErrorDialog does.
            dialog.setOnShowListener(new MyOnShowListener(dialog));
            hideBottomNavInner(dialog);
            window.getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> hideBottomNavInner(dialog));
        }
    }

    private static void hideBottomNavInner(Dialog dialog) {
        View decorView = dialog.getWindow().getDecorView();
        // ORs the flags into the current ones so other visibility flags are kept.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    static class MyOnShowListener implements DialogInterface.OnShowListener{

        private WeakReference<Dialog>  weakReference;
        public MyOnShowListener(Dialog dialog){
            weakReference = new WeakReference<>(dialog);
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            if(weakReference == null || weakReference.get() == null){
                return;
            }

            Dialog dialog = weakReference.get();
            if(dialog == null){
                return;
            }

            Window window = dialog.getWindow();
            if (window != null && window.getDecorView() != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        }
    }
}
