/*
 * Stand-in for Android Simple Tooltip (io.github.douglasjunior.androidSimpleTooltip), which no
 * registry here serves. Only the members the app calls: the Builder options used, show() and
 * dismiss(). The tooltip is a TextView in a PopupWindow placed beside its anchor view; the arrow
 * and the overlay of the original are left out. dismiss() is safe when it is not showing.
 */
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Builds a rounded, dark TextView popup, measures it, and shows it with showAsDropDown on the next
 * pass of the anchor's root view, offset by offsetFor so it sits on the side asked for. Both
 * dismiss() and the popup's own dismiss listener set the dismissed flag, which a pending show
 * checks.
 */
public class SimpleTooltip {
    private static final String TAG = "SimpleTooltip";

    private final Context context;
    private final View anchorView;
    private final CharSequence text;
    private final int gravity;
    private final boolean animated;
    private final int textColor;
    private final boolean dismissOnOutsideTouch;
    private final boolean dismissOnInsideTouch;
    private PopupWindow popupWindow;
    private boolean dismissed = false;

    private SimpleTooltip(Builder builder) {
        context = builder.context;
        anchorView = builder.anchorView;
        text = builder.text;
        gravity = builder.gravity;
        animated = builder.animated;
        textColor = builder.textColor;
        dismissOnOutsideTouch = builder.dismissOnOutsideTouch;
        dismissOnInsideTouch = builder.dismissOnInsideTouch;
    }

    /** Shows the tooltip once the anchor's window is laid out (it may be called from onCreate). */
    public void show() {
        // A missing anchor is found only when show() is called in this stub, whereas the library
        // already checks it in build() and throws IllegalArgumentException there.
        if (anchorView == null) {
            throw new IllegalArgumentException("Anchor view not specified.");
        }
        final View rootView = anchorView.getRootView();
        rootView.post(() -> {
            // Calling show() after dismiss() does nothing in this stub, unlike the library, whose
            // show() throws IllegalArgumentException once the tooltip is dismissed.
            if (dismissed) {
                return;
            }
            if (!rootView.isShown() || rootView.getWindowToken() == null) {
                Log.e(TAG, "Tooltip cannot be shown, root view is invalid or has been closed.");
                return;
            }
            popupWindow = buildPopup();
            int[] offset = offsetFor(popupWindow.getContentView());
            popupWindow.showAsDropDown(anchorView, offset[0], offset[1], Gravity.NO_GRAVITY);
        });
    }

    public void dismiss() {
        if (dismissed) {
            return;
        }
        dismissed = true;
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    private PopupWindow buildPopup() {
        float density = context.getResources().getDisplayMetrics().density;
        int pad = Math.round(8 * density);
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setPadding(pad, pad, pad, pad);
        textView.setMaxWidth(Math.round(280 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#E0333333"));
        background.setCornerRadius(6 * density);
        textView.setBackground(background);
        if (dismissOnInsideTouch) {
            textView.setOnClickListener(v -> dismiss());
        }

        PopupWindow popup = new PopupWindow(textView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setClippingEnabled(false);
        popup.setOutsideTouchable(dismissOnOutsideTouch);
        popup.setTouchable(true);
        popup.setOnDismissListener(() -> dismissed = true);
        if (animated) {
            popup.setAnimationStyle(android.R.style.Animation_Toast);
        }
        return popup;
    }

    /** Offset from the anchor's lower left corner (showAsDropDown's origin) for the gravity asked. */
    private int[] offsetFor(View content) {
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w = content.getMeasuredWidth();
        int h = content.getMeasuredHeight();
        int aw = anchorView.getWidth();
        int ah = anchorView.getHeight();
        int x;
        int y;
        switch (Gravity.getAbsoluteGravity(gravity, anchorView.getLayoutDirection())) {
            case Gravity.TOP:
                x = (aw - w) / 2;
                y = -ah - h;
                break;
            case Gravity.LEFT:
                x = -w;
                y = -(ah + h) / 2;
                break;
            case Gravity.RIGHT:
                x = aw;
                y = -(ah + h) / 2;
                break;
            case Gravity.CENTER:
                x = (aw - w) / 2;
                y = -(ah + h) / 2;
                break;
            case Gravity.BOTTOM:
            default:
                x = (aw - w) / 2;
                y = 0;
                break;
        }
        return new int[]{x, y};
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text = "";
        private int gravity = Gravity.BOTTOM;
        private boolean animated = false;
        private int textColor = Color.WHITE;
        private boolean dismissOnOutsideTouch = true;
        private boolean dismissOnInsideTouch = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder animated(boolean animated) {
            this.animated = animated;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder dismissOnOutsideTouch(boolean dismissOnOutsideTouch) {
            this.dismissOnOutsideTouch = dismissOnOutsideTouch;
            return this;
        }

        public Builder dismissOnInsideTouch(boolean dismissOnInsideTouch) {
            this.dismissOnInsideTouch = dismissOnInsideTouch;
            return this;
        }

        /** The overlay is left out here, so a transparent one (the only kind asked for) changes nothing. */
        public Builder transparentOverlay(boolean transparentOverlay) {
            return this;
        }

        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
