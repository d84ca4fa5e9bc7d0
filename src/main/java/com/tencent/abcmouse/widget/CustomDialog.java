/*
 * Builds dialogs from a caller-supplied layout. The Builder collects the layout id, an optional
 * theme, the ids and click listeners of up to three buttons and a message view, and replacement
 * texts. create inflates the layout into a new CustomDialog and wires only the views whose
 * settings were given, applying the bundled font to text views. show is create followed by
 * Dialog.show.
 */
package com.tencent.abcmouse.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tencent.abcmouse.R;

public class CustomDialog extends Dialog {
    public CustomDialog(Context context) {
        this(context, 0);
    }

    public CustomDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    private CustomDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }


    public static final class Builder {
        private int contentViewResId;
        private Context context;
        private int postiveButtomId;
        private View.OnClickListener postiveButtomListener;
        private int negativeButtomId;
        private View.OnClickListener negativeButtomListener;
        private int closeButtonId;
        private View.OnClickListener closeButtonListener;
        private int messageId;
        private CharSequence message;
        /**
         * -1 means no theme was chosen, and create falls back to R.style.CustomDialogStyle.
         */
        private int styleId = -1;
        private CharSequence postiveText;
        private CharSequence negativeText;
        /**
         * Only passed to setCanceledOnTouchOutside, so it controls outside touches and leaves
         * back-key cancelling at the Dialog default.
         */
        private boolean cancelable;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContentResId(int resId) {
            this.contentViewResId = resId;
            return this;
        }

        public Builder style(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setPositiveButton(int resId, View.OnClickListener listener) {
            this.postiveButtomId = resId;
            this.postiveButtomListener = listener;
            return this;
        }

        public Builder setNegativeButton(int resId, View.OnClickListener listener) {
            this.negativeButtomId = resId;
            this.negativeButtomListener = listener;
            return this;
        }

        public Builder setPostiveText(CharSequence text) {
            this.postiveText = text;
            return this;
        }

        public Builder setNegativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder setCloseButton(int id, View.OnClickListener listener) {
            this.closeButtonId = id;
            this.closeButtonListener = listener;
            return this;
        }

        public Builder setMessge(int id, CharSequence msg) {
            this.messageId = id;
            this.message = msg;
            return this;
        }

        /**
         * Requires setContentResId first: contentViewResId is inflated unchecked, and its default
         * 0 names no layout resource.
         */
        public CustomDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            CustomDialog dialog = new CustomDialog(context,
                    styleId != -1 ? styleId : R.style.CustomDialogStyle);
            View layout = inflater.inflate(contentViewResId, null);
            // The font is loaded from assets on each create call and shared by every text view
            // this dialog styles.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ABCmouse-medium.ttf");
            dialog.setContentView(layout);
            // A button is wired only when its id is positive and its listener non-null; the id
            // must then exist in the inflated layout, since the found view is used without a null
            // check.
            if (postiveButtomId > 0 && postiveButtomListener != null) {
                View positiveButtom = layout.findViewById(postiveButtomId);
                positiveButtom.setOnClickListener(postiveButtomListener);
                // Font and text only apply when the view is a TextView; an empty postiveText keeps
                // the layout's own text.
                if (positiveButtom instanceof TextView) {
                    ((TextView) positiveButtom).setTypeface(typeface);
                    if(!TextUtils.isEmpty(postiveText)) {
                        ((TextView) positiveButtom).setText(postiveText);
                    }
                }
            }
            if (negativeButtomId > 0 && negativeButtomListener != null) {
                View negativeButtom = layout.findViewById(negativeButtomId);
                negativeButtom.setOnClickListener(negativeButtomListener);
                if (negativeButtom instanceof TextView) {
                    ((TextView) negativeButtom).setTypeface(typeface);
                    if(!TextUtils.isEmpty(negativeText)) {
                        ((TextView) negativeButtom).setText(negativeText);
                    }
                }
            }
            // The close button gets its listener only; no font or text is set on it.
            if (closeButtonId > 0 && closeButtonListener != null) {
                View closeButton = layout.findViewById(closeButtonId);
                closeButton.setOnClickListener(closeButtonListener);
            }

            // The message is set whenever it is non-null, even if empty, but only when the view is
            // a TextView; other view types are left unchanged.
            if (messageId > 0 && message != null) {
                View messageView = layout.findViewById(messageId);
                if (messageView instanceof TextView) {
                    ((TextView) messageView).setText(message);
                    ((TextView) messageView).setTypeface(typeface);
                }
            }

            dialog.setCanceledOnTouchOutside(cancelable);

            return dialog;
        }

        public CustomDialog show() {
            CustomDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
