/*
 * Shows a list of strings in a NumberPicker whose values run from 0 to size-1, and reports the
 * chosen value plus offset together with its string.
 */
package com.base.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器。回调的位置含offset，即offset为1时第一项为1。
 */
public class WheelView extends NumberPicker implements NumberPicker.OnValueChangeListener {

    public static class OnWheelViewListener {
        public void onItemSelected(int selectedIndex, String item) {
        }
    }

    public int offset;
    public List<String> items = new ArrayList<>();
    public OnWheelViewListener onWheelViewListener;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Blocking descendant focus keeps the picker's inner text field from taking focus for
        // editing.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setWrapSelectorWheel(false);
        setOnValueChangedListener(this);
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setItems(List<String> list) {
        // A copy, so later changes to the caller's list do not reach the wheel.
        items = new ArrayList<>(list);
        // the old values must go before the range shrinks
        setDisplayedValues(null);
        setMinValue(0);
        // An empty list still leaves the single value 0, with no displayed text.
        setMaxValue(Math.max(items.size() - 1, 0));
        setDisplayedValues(items.isEmpty() ? null : items.toArray(new String[0]));
        setValue(0);
        setWrapSelectorWheel(false);
    }

    public void refreshItems(List<String> list) {
        setItems(list);
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        onWheelViewListener = listener;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // The size check covers that empty case; with offset 1, value 2 reports index 3 and
        // items.get(2).
        if (onWheelViewListener != null && newVal < items.size()) {
            onWheelViewListener.onItemSelected(newVal + offset, items.get(newVal));
        }
    }
}
