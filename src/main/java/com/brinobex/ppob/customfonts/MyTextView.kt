package com.brinobex.ppob.customfonts

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

/**
 * A TextView in a typeface from assets/fonts (Roboto Regular unless a subclass names another).
 */
open class MyTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    font: String = "fonts/Roboto-Regular.ttf"
) : AppCompatTextView(context, attrs) {
    init {
        if (!isInEditMode) {
            typeface = FontCache.get(context, font)
        }
    }
}
