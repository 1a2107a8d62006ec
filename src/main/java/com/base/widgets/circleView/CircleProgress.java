/*
 * Draws a progress ring: a light gray full circle as the track, with a blue arc on top that starts
 * at twelve o'clock and sweeps clockwise in proportion to value over maxValue. setValue either
 * jumps to the new value or runs a ValueAnimator that rewrites value on every frame and calls
 * invalidate. Either way, onDraw paints whatever value holds at that moment, including values
 * partway through an animation.
 */
package com.base.widgets.circleView;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度条，进度变化时以动画过渡。
 */
public class CircleProgress extends View {

    public float maxValue = 100;
    public float value;
    public ValueAnimator animator;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public RectF oval = new RectF();

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public float getMaxValue() {
        return maxValue;
    }

    /**
     * Moves the ring to value within animMillis; 0 jumps at once.
     */
    public void setValue(float value, int animMillis) {
        // Cancelling first stops an older animation from overwriting value after the new target is
        // set. The new animation then starts from wherever the ring currently is, not from the old
        // target.
        if (animator != null) {
            animator.cancel();
        }
        if (animMillis <= 0) {
            this.value = value;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(this.value, value);
        animator.setDuration(animMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                CircleProgress.this.value = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // The stroke is one fifteenth of the shorter side, and the oval is inset by a full stroke
        // so the stroke stays inside the view. For example, a 300x300 view gives a 20 px stroke
        // and an oval from 20 to 280.
        float stroke = size / 15;
        paint.setStrokeWidth(stroke);
        oval.set((getWidth() - size) / 2 + stroke, (getHeight() - size) / 2 + stroke,
                (getWidth() + size) / 2 - stroke, (getHeight() + size) / 2 - stroke);
        paint.setColor(0xFFE0E0E0);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(0xFF1E88E5);
        // An angle of -90 starts at the top. The fraction is capped at 1, so value 150 with
        // maxValue 100 draws a full circle, and a maxValue of 0 or less draws no arc instead of
        // dividing by zero.
        canvas.drawArc(oval, -90, maxValue > 0 ? 360 * Math.min(value / maxValue, 1) : 0, false, paint);
    }
}
