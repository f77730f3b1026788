/*
 * getItemOffsets reserves thickness pixels after each child, below it in a vertical list or to its
 * right otherwise, and onDraw paints the grey rectangle into that gap.
 */
package com.brinobex.ppob.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A thin grey line between the rows of a list, across a vertical list or down a horizontal one.
 */
class LineItemDecoration(context: Context, private val orientation: Int) : RecyclerView.ItemDecoration() {
    /**
     * One dp cut down to whole pixels, never below 1: density 2.75 gives 2 px, density 0.75 gives
     * 1.
     */
    private val thickness = Math.max(1, (context.resources.displayMetrics.density).toInt())
    private val paint = Paint().apply { color = 0xFFE0E0E0.toInt() }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (orientation == LinearLayoutManager.VERTICAL) outRect.set(0, 0, 0, thickness)
        else outRect.set(0, 0, thickness, 0)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Only attached children are drawn, and the last one also gets a line after it.
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (orientation == LinearLayoutManager.VERTICAL) {
                val top = child.bottom.toFloat()
                // The line spans the list between its paddings, not just the child's width.
                c.drawRect(parent.paddingLeft.toFloat(), top, (parent.width - parent.paddingRight).toFloat(), top + thickness, paint)
            } else {
                val left = child.right.toFloat()
                c.drawRect(left, parent.paddingTop.toFloat(), left + thickness, (parent.height - parent.paddingBottom).toFloat(), paint)
            }
        }
    }
}
