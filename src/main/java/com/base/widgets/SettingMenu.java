/*
 * Horizontal scroller for a side menu. Its single LinearLayout child holds a menu pane sized to
 * screen width minus 100 dp and a content pane sized to the full screen width. Scrolled to
 * menuWidth the menu is hidden; scrolled to 0 it is open. Drags are taken only if they start
 * within 30 px of the left edge or while open, and on release the view snaps to the nearer end and
 * reports the state. onScrollChanged scales and fades both panes with the scroll fraction.
 * setWholeDialog must supply a listener before any release or toggle, since both call it directly.
 */
package com.base.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import app.lock.util.StringHelper;

import com.nineoldandroids.view.ViewHelper;

@SuppressLint("ClickableViewAccessibility") public class SettingMenu extends HorizontalScrollView {
    public MenuStateListener listener;
    public LinearLayout container;
    public ViewGroup menuView;
    public ViewGroup contentView;
    public int screenWidth;
    /**
     * This is the part of the screen, in pixels, left showing the content when the menu is open.
     * For example, a 1080 px screen at density 3 gives 300, so menuWidth becomes 780.
     */
    public int peekWidth;
    public int menuWidth = 0;
    public boolean opened;
    /**
     * True once a closed-state gesture began in the left 30 px, or while the menu is open; it lets
     * onTouchEvent accept drags.
     */
    public boolean startedFromEdge = false;
    public boolean laidOut = false;
    public int downX;
    private int downY;

    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Every layout pass with a changed size scrolls back to the closed position, so the menu
        // starts hidden.
        if (changed)
            this.scrollTo(this.menuWidth, 0);
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Child lookup and pane widths are set once; later measures reuse them, so screen-width
        // changes are not picked up.
        if (!this.laidOut) {
            this.container = (LinearLayout) this.getChildAt(0);
            this.menuView = (ViewGroup) this.container.getChildAt(0);
            this.contentView = (ViewGroup) this.container.getChildAt(1);
            // menuWidth and the menu pane width receive the same value in one chained assignment.
            this.menuWidth = this.menuView.getLayoutParams().width = this.screenWidth - this.peekWidth;
            this.contentView.getLayoutParams().width = this.screenWidth;
            this.laidOut = true;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Touches in the leftmost 30 px are always intercepted, so edge swipes reach onTouchEvent
        // rather than child views.
        if (ev.getX() < 30)
            return true;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                this.downX = (int) ev.getX();
                this.downY = (int) ev.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // While closed, a move is taken from the children only when it is more horizontal
                // than vertical; for example, dx 40 and dy 10 intercept. While open, the default
                // logic decides.
                if (!this.opened) {
                    int xStep = (int) (this.downX - ev.getX());
                    int yStep = (int) (this.downY - ev.getY());
                    return Math.abs(xStep) > Math.abs(yStep);
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // The edge check runs on DOWN only while closed; while open, startedFromEdge was already
        // set true when the menu opened.
        if (!this.opened && action == MotionEvent.ACTION_DOWN) {
            this.startedFromEdge = (ev.getX() < 30);
        }
        // When closed and not started at the edge, the event is consumed and dropped, so the menu
        // cannot be dragged open from the middle.
        if (!this.startedFromEdge && !this.opened) {
            return true;
        }
        if (action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(ev);
        }
        int scrollX = this.getScrollX();
        // At or past half the menu width the menu closes, otherwise it opens. For example, with
        // menuWidth 780, scrollX 400 is at least 390, so it closes.
        if (scrollX >= this.menuWidth / 2) {
            this.smoothScrollTo(this.menuWidth, 0);
            this.opened = false;
            this.startedFromEdge = false;
            this.listener.onStateChanged(false);
        } else {
            this.smoothScrollTo(0, 0);
            this.opened = true;
            this.startedFromEdge = true;
            this.listener.onStateChanged(true);
        }
        return true;
    }

    public SettingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        this.screenWidth = outMetrics.widthPixels;
        this.peekWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
    }

    /**
     * The state always flips, whatever the argument is; the argument only picks the animated
     * smoothScrollTo over the instant scrollTo.
     */
    public void toggle(boolean open) {
        if (this.opened) {
            if (open) {
                this.smoothScrollTo(this.menuWidth, 0);
            } else {
                this.scrollTo(this.menuWidth, 0);
            }
            this.opened = false;
            this.startedFromEdge = false;
            this.listener.onStateChanged(false);
        } else if (!this.opened) {
            if (open) {
                this.smoothScrollTo(0, 0);
            } else {
                this.scrollTo(0, 0);
            }
            this.opened = true;
            this.startedFromEdge = true;
            this.listener.onStateChanged(true);
        }
    }

    public interface MenuStateListener {
        void onStateChanged(boolean z);
    }

    public void setWholeDialog(MenuStateListener wholeDialogListener) {
        this.listener = wholeDialogListener;
    }

    public boolean getIsShow() {
        return this.opened;
    }

    @Override public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // f1 is the closed fraction: 0 when open at scroll 0 and 1 when closed at scroll
        // menuWidth.
        float f1 = (l * 1.0f) / this.menuWidth;
        // The menu scales from 1.0 when open to 0.7 when closed, and the content from 0.6 when
        // open to 1.0 when closed. At f1 0.5 with menuWidth 780, the menu is at 0.85 and shifted
        // 312 px, and the content is at 0.8.
        float scale = 1.0f - 0.3f * f1;
        float alpha = StringHelper.interpolate(1.0f, f1, 1.0f, 0.0f);
        float scaleX = 0.6f + 0.4f * f1;
        // The menu is shifted right by 80% of the scrolled distance, so it lags behind the content
        // as it closes.
        float translationX = this.menuWidth * f1 * 0.8f;
        // 需要代理时通过代理对象设置属性，否则直接设置到View上
        ViewHelper.setTranslationX(this.menuView, translationX);
        ViewHelper.setScaleX(this.menuView, scale);
        ViewHelper.setScaleY(this.menuView, scale);
        ViewHelper.setAlpha(this.menuView, alpha);
        // The content scales about its left-edge midpoint, so it shrinks toward the left.
        ViewHelper.setPivotX(this.contentView, 0.0f);
        // The height is halved in integer arithmetic before conversion, so odd heights lose half a
        // pixel.
        float pivotY = this.contentView.getHeight() / 2;
        ViewHelper.setPivotY(this.contentView, pivotY);
        ViewHelper.setScaleY(this.contentView, scaleX);
        ViewHelper.setScaleX(this.contentView, scaleX);
    }
}
