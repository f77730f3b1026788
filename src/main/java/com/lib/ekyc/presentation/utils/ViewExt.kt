package com.lib.ekyc.presentation.utils

import android.content.Context
import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.Toast

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun toast(message: String?, context: Context) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

// Shows the view, sliding it up from its own height below.
fun slideUp(view: View) {
    view.visibility = View.VISIBLE
    val animate = TranslateAnimation(0f, 0f, view.height.toFloat(), 0f)
    animate.duration = 300
    view.startAnimation(animate)
}

// Slides the view down by its own height and hides it; the running animation is still drawn.
fun slideDown(view: View) {
    val animate = TranslateAnimation(0f, 0f, 0f, view.height.toFloat())
    animate.duration = 300
    view.startAnimation(animate)
    view.visibility = View.GONE
}
