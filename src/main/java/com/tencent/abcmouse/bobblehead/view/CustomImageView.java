/*
 * An ImageView that, while drawing is on, lays a mouth outline over the picture and lets the user
 * move and resize it by touch. Two handle points fix the mouth corners; every curve's control
 * point is recomputed from their position and horizontal gap, so only the handles are ever edited
 * directly. One finger drags the whole outline if it lands inside the outline's box; two fingers
 * widen or narrow it by the change in finger spacing. Touches pass to ImageView until onDraw has
 * created the handles and the control points exist. Separately, a line drawable sweeps up and down
 * on an endlessly reversing animator while animating is on.
 */
package com.tencent.abcmouse.bobblehead.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.tencent.abcmouse.R;
import com.tencent.abcmouse.bobblehead.BobbleHeadReport;
import com.tencent.abcmouse.util.DeviceUtils;

public class CustomImageView extends ImageView {
    private final String tag = "CustomImageView";
    private final int modeNone = -1;
    private final int modeDrag = 1;
    private final int modePinch = 2;

    private Paint paint;
    private Path path;
    private DashPathEffect dashEffect;
    /**
     * Handle dot radius in pixels (3dp); also the margin every handle and control point must keep
     * from the view edges.
     */
    private final float handleRadius;
    /**
     * Minimum half-gap in pixels (18dp): a pinch never leaves the handles closer than twice this.
     */
    private final int minGap;

    private PointF leftPoint;   // mouth coordinate
    private PointF rightPoint;
    private PointF bottomControl;   // controller point coordinate
    private PointF leftControl;
    private PointF rightControl;
    private PointF topControl;
    private float lastX;
    private float lastY;

    private int activePointerId;    // current pointer id
    /**
     * Finger distance at the previous two-pointer event; the change from it drives the pinch
     * resize.
     */
    private float lastSpacing = -1f;       // spacing of last two points
    private int touchMode = modeNone;

    /**
     * Horizontal distance between the handles, cached by updateControlPoints.
     */
    private float span;
    private boolean drawing;
    private BobbleHeadReport bobbleHeadReport = new BobbleHeadReport();

    private boolean animating;  // waving
    private Drawable lineDrawable;
    private ValueAnimator animator;
    /**
     * Top of the sweeping line in pixels, between 0 and the view height when the animator was
     * built.
     */
    private int animOffset; // waving line offset

    public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        path = new Path();
        dashEffect = new DashPathEffect(new float[]{4,4}, 0);
        handleRadius = DeviceUtils.dip2px(context, 3);
        minGap = DeviceUtils.dip2px(context, 18);
        drawing = false;
        animating = false;
        lineDrawable = ContextCompat.getDrawable(context, R.drawable.bobblehead_line);
    }

    public CustomImageView(Context context) {
        this(context, null);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // bottomControl is null until onDraw has run once with drawing on, so earlier touches go
        // to ImageView.
        if (leftPoint == null || rightPoint == null || bottomControl == null || !drawing) {
            return super.onTouchEvent(event);
        }
        int pointerCount = event.getPointerCount();
        // Three or more fingers are left to ImageView; every branch below can therefore assume one
        // or two pointers.
        if (pointerCount > 2) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                // Reported once per gesture, whether or not the touch lands inside the mouth.
                bobbleHeadReport.reportTouch();
                updateTouchMode(event, activePointerId);
                lastX = event.getX(0);
                lastY = event.getY(0);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // With at most two pointers allowed, this is the moment the second finger lands;
                // the baseline makes the first move's delta relative to this spacing.
                lastSpacing = calcSpacing(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pointerCount == 2) {
                    float spacing = calcSpacing(event);
                    // Positive when fingers spread; each handle moves outward by delta, so the
                    // width grows by 2 * delta.
                    float delta = spacing - lastSpacing;
                    float newLeft = leftPoint.x - delta;
                    float newRight = rightPoint.x + delta;
                    // The bounds are checked on predicted control points: widening by 2 * delta
                    // raises leftControl by 2 * delta / 3 (it sits span / 3 above) and lowers
                    // bottomControl by delta (it sits span / 2 below). A pinch that would push any
                    // of them within handleRadius of an edge is ignored.
                    if (newLeft >= handleRadius && newRight <= getWidth() - handleRadius
                            && leftControl.y - delta * 2 / 3 >= handleRadius && bottomControl.y + delta <= getHeight() - handleRadius) {
                        if (newLeft + minGap * 2 <= newRight) {
                            leftPoint.x = newLeft;
                            rightPoint.x = newRight;
                        } else {
                            // Snaps the gap to exactly 2 * minGap around its centre: with minGap
                            // 18 and a gap of 50, mid is 7 and the gap becomes 36; a gap already
                            // under 36 gives a negative mid and widens to 36.
                            float mid = (rightPoint.x - leftPoint.x - minGap * 2) / 2;
                            leftPoint.x += mid;
                            rightPoint.x -= mid;
                        }
                    }
                    // Updated even when the resize was rejected, so the rejected change is dropped
                    // instead of applied later.
                    lastSpacing = spacing;
                } else if (pointerCount == 1){
                    int pointerIndex = event.findPointerIndex(activePointerId);
                    // Drag only applies when the gesture started inside the mouth box; the pointer
                    // may also be gone after a second finger lifted.
                    if (pointerIndex == -1 || touchMode != modeDrag) {
                        break;
                    }
                    float deltaX = event.getX(pointerIndex) - lastX;
                    float deltaY = event.getY(pointerIndex) - lastY;
                    // Dragging keeps the span, so all control points shift by the same deltas;
                    // leftControl is the highest and bottomControl the lowest, so checking them
                    // bounds the whole outline.
                    if (leftPoint.x + deltaX >= handleRadius && rightPoint.x + deltaX <= getWidth() - handleRadius
                            && leftControl.y + deltaY >= handleRadius && bottomControl.y + deltaY <= getHeight() - handleRadius) {
                        leftPoint.x += deltaX;
                        leftPoint.y += deltaY;
                        rightPoint.x += deltaX;
                        rightPoint.y += deltaY;
                    }
                    // Taken even when the move was refused, so a refused step is discarded instead
                    // of building up.
                    lastX = event.getX(pointerIndex);
                    lastY = event.getY(pointerIndex);
                }
                // Keeps the control points in step with the handles so the next bounds check and
                // the draw use current positions.
                updateControlPoints();
                postInvalidate();
                break;
            case MotionEvent.ACTION_UP:
                touchMode = modeNone;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Re-tests whether the first finger is inside the mouth box to pick drag or no
                // mode for the finger that stays.
                updateTouchMode(event, activePointerId);
                break;
        }
        return true;
    }

    /**
     * Sets drag mode only if the given pointer is inside the box from the left handle to the right
     * handle horizontally and from leftControl to bottomControl vertically; otherwise no mode.
     */
    private void updateTouchMode(MotionEvent event, int pointerId) {
        int pointerIndex = event.findPointerIndex(pointerId);
        if (pointerIndex == -1) {
            touchMode = modeNone;
            return;
        }
        // dragging is only allowed when the touch starts inside the mouth area
        RectF rectF = new RectF(leftPoint.x, leftControl.y, rightPoint.x, bottomControl.y);
        if (rectF.contains(event.getX(pointerIndex), event.getY(pointerIndex))) {
            touchMode = modeDrag;
        } else {
            touchMode = modeNone;
        }
    }

    /**
     * Euclidean distance between pointers 0 and 1; callers only use it when exactly two pointers
     * are down.
     */
    private float calcSpacing(MotionEvent event) {
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawing) {
            if (leftPoint == null) {
                // Default handles at one and two thirds of the width, three quarters down: a
                // 300x400 view gives (100, 300) and (200, 300).
                leftPoint = new PointF(getWidth() / 3, getHeight() * 3 / 4);  // when drawing first time onto mouth area
            }
            if (rightPoint == null) {
                rightPoint = new PointF(getWidth() * 2 / 3, getHeight() * 3 / 4);
            }
            paint.setStrokeWidth(20);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(leftPoint.x, leftPoint.y, handleRadius, paint);
            canvas.drawCircle(rightPoint.x, rightPoint.y, handleRadius, paint);
            paint.setStrokeWidth(7);
            paint.setStyle(Paint.Style.STROKE);
            paint.setPathEffect(dashEffect); // mouth line
            canvas.drawLine(leftPoint.x, leftPoint.y, rightPoint.x, rightPoint.y, paint);
            // Cleared so the three curves below and the next frame's dots are drawn solid.
            paint.setPathEffect(null); // cancel dash effect

            // Brings the control points up to date before the three curves are drawn: one below
            // the mouth and one on each side meeting at topControl.
            updateControlPoints();
            path.reset();
            path.moveTo(leftPoint.x, leftPoint.y);
            path.quadTo(bottomControl.x, bottomControl.y, rightPoint.x, rightPoint.y);
            canvas.drawPath(path, paint);

            path.reset();
            path.moveTo(leftPoint.x, leftPoint.y);
            path.quadTo(leftControl.x, leftControl.y, topControl.x, topControl.y);
            canvas.drawPath(path, paint);

            path.reset();
            path.moveTo(rightPoint.x, rightPoint.y);
            path.quadTo(rightControl.x, rightControl.y, topControl.x, topControl.y);
            canvas.drawPath(path, paint);
        }
        if (animating) {
            // The drawable spans the full width at its own height, sliding with animOffset.
            lineDrawable.setBounds(0, animOffset, getWidth(), animOffset + lineDrawable.getIntrinsicHeight());
            lineDrawable.draw(canvas);
        }
    }

    /**
     * Derives each control point from the left handle's y and the span; the right handle's y is
     * never used except for rightControl. Example: handles (100, 300) and (220, 300) give span
     * 120, bottom (160, 360), leftControl (130, 260), rightControl (190, 260), top (160, 280).
     */
    private void updateControlPoints() {
        if (bottomControl == null) {
            bottomControl = new PointF();
            leftControl = new PointF();
            rightControl = new PointF();
            topControl = new PointF();
        }
        span = rightPoint.x - leftPoint.x;
        bottomControl.set(leftPoint.x + span / 2, leftPoint.y + span / 2);
        leftControl.set(leftPoint.x + span / 4, leftPoint.y - span / 3);
        rightControl.set(rightPoint.x - span / 4, rightPoint.y - span / 3);
        topControl.set(leftPoint.x + span / 2, leftPoint.y - span / 6);
    }

    /**
     * Only repaints; the handles are created lazily by the next onDraw.
     */
    public void setDrawing(boolean drawing) {
        this.drawing = drawing;
        postInvalidate();
    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
        // An existing animator is only restarted if stopped, so repeated calls do not reset the
        // sweep.
        if (animating) {
            if (animator != null) {
                if (!animator.isRunning()) {
                    animator.start();
                }
            } else {
                // The range is fixed to the height at this moment; a view not yet laid out has
                // height 0 and the line stays at the top.
                animator = ValueAnimator.ofInt(0, getHeight());
                animator.setInterpolator(new LinearInterpolator());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        animOffset = (int) animation.getAnimatedValue();
                        postInvalidate();
                    }
                });
                animator.setRepeatCount(ValueAnimator.INFINITE);
                // Reverse repeat makes the line travel down then back up, 3 seconds each way.
                animator.setRepeatMode(ValueAnimator.REVERSE);
                animator.setDuration(3000);
                animator.start();
            }
        } else {
            if (animator != null) {
                // Dropped so the next start builds a fresh animator with the current height.
                animator.end();
                animator = null;
            }
        }
    }

    /**
     * Box from the handles' x values down to the view bottom, its top taken from the left handle's
     * y; coordinates are truncated to int, and it is null until the first draw with drawing on.
     */
    public Rect getMouthRect() {
        if (leftPoint != null && rightPoint != null) {
            Rect rect = new Rect();
            rect.left = (int) leftPoint.x;
            rect.top = (int) leftPoint.y;
            rect.right = (int) rightPoint.x;
            rect.bottom = getHeight();
            return rect;
        }
        return null;
    }
}
