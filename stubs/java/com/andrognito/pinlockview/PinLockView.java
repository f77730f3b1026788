/*
 * Stand-in for PinLockView (com.andrognito.pinlockview), which no registry here serves (the
 * original is a support-library RecyclerView). Only the members the app calls: a keypad of plain
 * Buttons 0-9 and delete that collects a pin of pinLength digits, reports it to a PinLockListener
 * and fills the attached IndicatorDots.
 */
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the digits typed so far in a string and passes each change to the attached dots and the
 * listener. Unlike the library, the delete key is always shown, even with nothing typed, and has
 * no long press that clears the pin.
 */
public class PinLockView extends LinearLayout {
    private static final String DELETE_LABEL = "\u232B";

    private final List<Button> keys = new ArrayList<>();
    private String pin = "";
    private int pinLength = 4;
    private int textColor = Color.WHITE;
    private PinLockListener pinLockListener;
    private IndicatorDots indicatorDots;

    public PinLockView(Context context) {
        this(context, null);
    }

    public PinLockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attrs and defStyleAttr reach only LinearLayout: unlike the library, no pin length, keypad
     * text colour or other PinLockView attribute is read from XML, so these stay at the field
     * values until they are set in code.
     */
    public PinLockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        String[][] rows = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"", "0", DELETE_LABEL}};
        for (String[] labels : rows) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            for (String label : labels) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
                if (label.isEmpty()) {
                    row.addView(new View(context), params);
                    continue;
                }
                Button key = new Button(context);
                key.setText(label);
                key.setTextColor(textColor);
                key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                key.setGravity(Gravity.CENTER);
                key.setBackgroundColor(Color.TRANSPARENT);
                if (DELETE_LABEL.equals(label)) {
                    key.setContentDescription("Hapus");
                    key.setOnClickListener(v -> onDeleteClicked());
                } else {
                    key.setOnClickListener(v -> onNumberClicked(label));
                }
                keys.add(key);
                row.addView(key, params);
            }
            addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setPinLockListener(PinLockListener pinLockListener) {
        this.pinLockListener = pinLockListener;
    }

    public int getPinLength() {
        return pinLength;
    }

    public void setPinLength(int pinLength) {
        this.pinLength = pinLength;
        if (indicatorDots != null) {
            indicatorDots.setPinLength(pinLength);
        }
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        for (Button key : keys) {
            key.setTextColor(textColor);
        }
    }

    public void attachIndicatorDots(IndicatorDots indicatorDots) {
        this.indicatorDots = indicatorDots;
        if (indicatorDots != null) {
            indicatorDots.setPinLength(pinLength);
            indicatorDots.updateDot(pin.length());
        }
    }

    /** Clears the digits entered so far. */
    public void resetPinLockView() {
        pin = "";
        if (indicatorDots != null) {
            indicatorDots.updateDot(0);
        }
    }

    private void onNumberClicked(String digit) {
        if (pin.length() < pinLength) {
            pin = pin + digit;
            if (indicatorDots != null) {
                indicatorDots.updateDot(pin.length());
            }
            if (pinLockListener != null) {
                if (pin.length() == pinLength) {
                    pinLockListener.onComplete(pin);
                } else {
                    pinLockListener.onPinChange(pin.length(), pin);
                }
            }
        } else if (pinLockListener != null) {
            // Full already: the pin stays as it is and is reported again.
            pinLockListener.onComplete(pin);
        }
    }

    private void onDeleteClicked() {
        if (pin.length() > 0) {
            pin = pin.substring(0, pin.length() - 1);
            if (indicatorDots != null) {
                indicatorDots.updateDot(pin.length());
            }
            if (pinLockListener != null) {
                if (pin.isEmpty()) {
                    pinLockListener.onEmpty();
                } else {
                    pinLockListener.onPinChange(pin.length(), pin);
                }
            }
        } else if (pinLockListener != null) {
            pinLockListener.onEmpty();
        }
    }
}
