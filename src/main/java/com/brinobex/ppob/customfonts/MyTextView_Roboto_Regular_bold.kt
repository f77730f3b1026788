/*
 * MyTextView with the Roboto Bold asset path passed to its parent.
 */
package com.brinobex.ppob.customfonts

import android.content.Context
import android.util.AttributeSet

class MyTextView_Roboto_Regular_bold @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    MyTextView(context, attrs, "fonts/Roboto-Bold.ttf")
