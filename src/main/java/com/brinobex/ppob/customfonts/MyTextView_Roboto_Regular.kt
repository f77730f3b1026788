/*
 * MyTextView on the parent's default font path, Roboto Regular.
 */
package com.brinobex.ppob.customfonts

import android.content.Context
import android.util.AttributeSet

class MyTextView_Roboto_Regular @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    MyTextView(context, attrs)
