package com.drasalin.elock.activity.main.next.device.doorLock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch. A tap does not flip it: it only reaches the click listener, and the screen
 * sets the state with setChecked once the new value is saved.
 */
public class SwitchButton extends View {

    public boolean checked;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (50 * d), widthMeasureSpec), resolveSize((int) (30 * d), heightMeasureSpec));
    }

    @Override
    public void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = h / 2;
        // track: green when on, grey when off; the white knob sits on the right when on
        paint.setColor(checked ? 0xFF4CD964 : Color.LTGRAY);
        canvas.drawRoundRect(0, 0, w, h, r, r, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(checked ? w - r : r, r, r - h / 15, paint);
    }
}
