/*
 * Draws a status icon sized to the shorter side: a circle that is gray, green or red depending on
 * index, with a check mark for index 1 and a cross for index 3. Any other index leaves only the
 * gray circle. setIndex stores the state and requests a redraw.
 */
package com.base.widgets.finish;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 结果图标：0 = 等待（空圈），1 = 成功（对勾），3 = 失败（叉）。
 */
public class TickView extends View {

    public int index;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Path path = new Path();

    public TickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setIndex(int index) {
        this.index = index;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float s = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        paint.setStrokeWidth(s / 16);
        paint.setColor(index == 1 ? 0xFF43A047 : index == 3 ? 0xFFE53935 : Color.LTGRAY);
        // A radius of s/2 - s/16 keeps the stroke of width s/16 inside the view edge. For example,
        // s = 160 gives a 10 px stroke and a 70 px radius.
        canvas.drawCircle(cx, cy, s / 2 - s / 16, paint);
        // The path object is reused, so it must be reset on every draw. For an index other than 1
        // or 3 it stays empty, and drawPath draws nothing.
        path.reset();
        if (index == 1) {
            path.moveTo(cx - s * 0.22f, cy);
            path.lineTo(cx - s * 0.05f, cy + s * 0.17f);
            path.lineTo(cx + s * 0.24f, cy - s * 0.15f);
        } else if (index == 3) {
            path.moveTo(cx - s * 0.17f, cy - s * 0.17f);
            path.lineTo(cx + s * 0.17f, cy + s * 0.17f);
            path.moveTo(cx + s * 0.17f, cy - s * 0.17f);
            path.lineTo(cx - s * 0.17f, cy + s * 0.17f);
        }
        canvas.drawPath(path, paint);
    }
}
