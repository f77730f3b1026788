/*
 * Each function drives the view's ViewPropertyAnimator; a view that ends hidden becomes GONE only
 * in the end listener, after the animation has run.
 */
package com.brinobex.ppob.util

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

/**
 * Small animations of the speed-dial buttons and the loading overlay.
 */
object ViewAnimation {

    fun initShowOut(v: View) {
        v.visibility = View.GONE
        v.translationY = v.height.toFloat()
        v.alpha = 0f
    }

    fun showIn(v: View) {
        v.visibility = View.VISIBLE
        v.alpha = 0f
        // Starts one view height below its place; before layout the height is 0, so only the fade
        // shows.
        v.translationY = v.height.toFloat()
        // Clearing the listener stops a goneAtEnd left by an earlier showOut or fadeOut from
        // hiding the view when this animation ends.
        v.animate()
            .setDuration(200)
            .translationY(0f)
            .alpha(1f)
            .setListener(null)
            .start()
    }

    fun showOut(v: View) {
        v.visibility = View.VISIBLE
        v.alpha = 1f
        v.translationY = 0f
        v.animate()
            .setDuration(200)
            .translationY(v.height.toFloat())
            .alpha(0f)
            .setListener(goneAtEnd(v))
            .start()
    }

    fun rotateFab(v: View, rotate: Boolean): Boolean {
        v.animate()
            .setDuration(200)
            .rotation(if (rotate) 135f else 0f)
            .start()
        // Returns rotate for the caller to store; true turns to 135 degrees, false back to 0.
        return rotate
    }

    fun fadeOut(v: View) {
        v.animate()
            .setDuration(500)
            .alpha(0f)
            .setListener(goneAtEnd(v))
            .start()
    }

    /** Hides [v] once its animation ends. */
    private fun goneAtEnd(v: View) = object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            v.visibility = View.GONE
            super.onAnimationEnd(animation)
        }
    }
}
