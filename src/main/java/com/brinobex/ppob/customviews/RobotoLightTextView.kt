/*
 * A text view that loads the light Roboto font from the app assets and applies it; all three
 * constructors run init, and the font is skipped in the layout editor preview.
 */
package com.brinobex.ppob.customviews

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

class RobotoLightTextView : AppCompatTextView {
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context) : super(context) {
        init()
    }

    private fun init() {
        // Standard check untuk memastikan font tidak crash di Android Studio Designer
        if (!isInEditMode) {
            // The font file is loaded again for each view that is created, and a missing asset
            // makes construction throw.
            val tf = Typeface.createFromAsset(context.assets, "fonts/Roboto-Light.ttf")
            typeface = tf
        }
    }
}
