/*
 * Pattern-lock view: nine dots in a 3x3 grid centred in the view, numbered 0 to 8 row by row.
 * Touches add each dot the finger comes near to selected, and onDraw joins those dots with lines
 * plus a line to the finger while pressed. On lift, the sequence becomes a digit string handed to
 * the listener. The selection stays visible for half a second before clearTask wipes it, and a new
 * press cancels that pending wipe.
 */
package com.base.widgets.password;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 九宫格手势密码。点按顺序编号0-8，手指抬起时把经过的点号串（如"0124"）交给监听器。
 */
public class LocusPassWordView extends View {

    /**
     * The empty default body lets a listener be created without overriding anything.
     */
    public interface OnCompleteListener {
        default void onComplete(String password) {
        }
    }

    public OnCompleteListener onCompleteListener;
    /**
     * 已选中的点号，按经过顺序
     */
    public List<Integer> selected = new ArrayList<>();
    public float touchX, touchY;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LocusPassWordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        onCompleteListener = listener;
    }

    /**
     * Each cell is a third of the shorter side, so the grid is square and centred along the longer
     * side.
     */
    public float cell() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    public float pointX(int i) {
        // The column is i % 3 and the row is i / 3. For example, dot 5 on a 300x300 view has cell
        // 100 and column 2, so x = 100 * 2.5 = 250 and y = 100 * 1.5 = 150.
        return (getWidth() - cell() * 3) / 2 + cell() * (i % 3 + 0.5f);
    }

    public float pointY(int i) {
        return (getHeight() - cell() * 3) / 2 + cell() * (i / 3 + 0.5f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float r = cell() / 4;
        paint.setStrokeWidth(r / 5);
        paint.setColor(0xFF2196F3);
        for (int k = 1; k < selected.size(); k++) {
            canvas.drawLine(pointX(selected.get(k - 1)), pointY(selected.get(k - 1)), pointX(selected.get(k)), pointY(selected.get(k)), paint);
        }
        // Pressed is set on ACTION_DOWN and cleared on up or cancel, so the line to the finger
        // appears only during a gesture.
        if (!selected.isEmpty() && isPressed()) {
            int last = selected.get(selected.size() - 1);
            canvas.drawLine(pointX(last), pointY(last), touchX, touchY, paint);
        }
        for (int i = 0; i < 9; i++) {
            boolean on = selected.contains(i);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(on ? 0xFF2196F3 : Color.LTGRAY);
            canvas.drawCircle(pointX(i), pointY(i), r, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(pointX(i), pointY(i), on ? r / 3 : r / 5, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(clearTask);
                selected.clear();
                setPressed(true);
                // 按下的点也算
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < 9; i++) {
                    float dx = touchX - pointX(i), dy = touchY - pointY(i);
                    // A dot is hit when the finger is within a third of a cell of its centre,
                    // meaning the squared distance is below cell squared over 9. The contains
                    // check adds each dot at most once. If one event hits several dots, they are
                    // added in index order.
                    if (!selected.contains(i) && dx * dx + dy * dy < cell() * cell() / 9) {
                        selected.add(i);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                // Only a real lift with at least one dot reports a password. A cancel just clears
                // the selection after the delay.
                if (event.getAction() == MotionEvent.ACTION_UP && !selected.isEmpty() && onCompleteListener != null) {
                    StringBuilder password = new StringBuilder();
                    for (int i : selected) {
                        password.append(i);
                    }
                    onCompleteListener.onComplete(password.toString());
                }
                postDelayed(clearTask, 500);
                break;
        }
        invalidate();
        // Returning true keeps this view receiving the move and up events of the gesture.
        return true;
    }

    public Runnable clearTask = new Runnable() {
        @Override
        public void run() {
            selected.clear();
            invalidate();
        }
    };
}
