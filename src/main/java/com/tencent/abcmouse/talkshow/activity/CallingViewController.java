/*
 * Lazily inflates a calling screen from a ViewStub and makes every view change through one
 * main-looper Handler. show queues the one-time inflation before its own visibility change, and
 * the Handler runs posted runnables in order, so the root view exists by the time visibility is
 * set. hide does nothing until a show has been requested. setCallText and the visibility runnables
 * check their views for null, so calls made before inflation are dropped rather than queued. The
 * button listener can be set at any time, because the sticker view's click handler reads it only
 * when a click arrives.
 */
package com.tencent.abcmouse.talkshow.activity;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.abcmouse.R;
import com.tencent.base.Global;
import com.tencent.tavsticker.core.TAVStickerView;

public class CallingViewController {
    private TAVStickerView callStickerView;
    private TextView teacherNameText;
    private TextView callText;

    private ImageView callBg;
    private View rootView;

    private View.OnClickListener callClickListener;

    private ViewStub viewStub;
    private boolean inflated;
    private Handler handler;

    public CallingViewController(ViewStub stub) {
        viewStub = stub;
        inflated = false;
        handler = new Handler(Looper.getMainLooper());
    }

    private void inflateView() {
        if (!inflated) {
            // The flag is set before the post, not inside it, so a second show made before the
            // posted inflation runs does not queue another inflate of the same stub.
            inflated = true;
            handler.post(() -> {
                rootView = viewStub.inflate();
                callBg = rootView.findViewById(R.id.call_bg);
                teacherNameText = rootView.findViewById(R.id.teacher_name);
                callText = rootView.findViewById(R.id.call_text);
                callStickerView = rootView.findViewById(R.id.calling_stickerview);
                // Forwards through the field rather than capturing the listener, so
                // setCallBtnClickListener works whether it is called before or after inflation.
                callStickerView.setOnClickListener(v -> {
                    if (callClickListener != null) {
                        callClickListener.onClick(v);
                    }
                });
                Typeface tf = Typeface.createFromAsset(Global.getAssets(), "fonts/GothamRnd-Bold.ttf");
                teacherNameText.setTypeface(tf);

                Typeface tf2 = Typeface.createFromAsset(Global.getAssets(), "fonts/GothamRnd-Bold.ttf");
                callText.setTypeface(tf2);
            });
        }
    }

    public void show() {
        inflateView();
        // Queued behind the inflation runnable from inflateView on the same Handler, so rootView
        // is already assigned when this runs.
        handler.post(() -> {
            if (rootView != null)
                rootView.setVisibility(View.VISIBLE);
        });
    }

    public void hide() {
        // Before the first show, nothing is inflated and hide does nothing.
        if (inflated) {
            handler.post(() -> {
                if (rootView != null)
                    rootView.setVisibility(View.GONE);
            });
        }
    }

    public void setCallText(final String text) {
        if (text != null) {
            handler.post(() -> {
                // callText is null until the inflation runnable has run, so text set before the
                // first show is lost rather than kept for later.
                if (callText != null)
                    callText.setText(text);
            });
        }
    }

    public void setCallBtnClickListener(View.OnClickListener listener) {
        callClickListener = listener;
    }
}
