/*
 * A TextView that always uses the bundled ABCmouse-medium font: both shorter constructors chain to
 * the three-argument one, which loads the typeface from assets for each new instance and applies
 * it.
 */
package com.tencent.abcmouse.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CustomTextView extends AppCompatTextView {
    public CustomTextView(Context context) {
        this(context, null);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/ABCmouse-medium.ttf");
        setTypeface(typeface);
    }

}
