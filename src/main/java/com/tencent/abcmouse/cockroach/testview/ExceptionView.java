/*
 * Test button whose drawing fails once it is clicked. The constructor's click listener sets
 * clicked and requests a redraw, and onDraw throws a RuntimeException after the normal button
 * drawing whenever clicked is set.
 */
package com.tencent.abcmouse.cockroach.testview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

/**
 * 点击后在 onDraw 中抛出异常的测试按钮
 */
public class ExceptionView extends AppCompatButton {

    /**
     * Nothing resets this flag, so every draw after the first click throws.
     */
    boolean clicked = false;

    public ExceptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked = true;
                invalidate();
            }
        });
    }

    public ExceptionView(Context context) {
        this(context, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (clicked) {
            throw new RuntimeException("view onDraw 抛出异常");
        }
    }
}
