/*
 * Stand-in for IndicatorDots of PinLockView (com.andrognito.pinlockview), which no registry here
 * serves. Only the members the app calls: a row of plain round views, one filled per digit
 * entered, with the indicator types FIXED (all pinLength dots shown, filled as digits come) and
 * FILL / FILL_WITH_ANIMATION (a dot appears per digit; the latter fades it in).
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class IndicatorDots extends LinearLayout {

    public interface IndicatorType {
        int FIXED = 0;
        int FILL = 1;
        int FILL_WITH_ANIMATION = 2;
    }

    private int indicatorType = IndicatorType.FIXED;
    private int pinLength = 4;
    private int filled = 0;

    public IndicatorDots(Context context) {
        this(context, null);
    }

    public IndicatorDots(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndicatorDots(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        rebuild();
    }

    public void setIndicatorType(int type) {
        indicatorType = type;
        rebuild();
    }

    void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        rebuild();
    }

    /** Shows that {@code length} digits have been entered. */
    void updateDot(int length) {
        int before = filled;
        filled = length;
        rebuild();
        if (indicatorType == IndicatorType.FILL_WITH_ANIMATION && length > before && length > 0) {
            View added = getChildAt(length - 1);
            if (added != null) {
                added.setAlpha(0f);
                added.animate().alpha(1f).setDuration(200).start();
            }
        }
    }

    private void rebuild() {
        removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        int size = Math.round(14 * density);
        int margin = Math.round(6 * density);
        int count = indicatorType == IndicatorType.FIXED ? pinLength : filled;
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setStroke(Math.max(1, Math.round(density)), Color.WHITE);
            shape.setColor(i < filled ? Color.WHITE : Color.TRANSPARENT);
            dot.setBackground(shape);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            addView(dot, params);
        }
    }
}
