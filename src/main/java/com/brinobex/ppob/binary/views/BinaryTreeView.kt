/*
 * Draws a binary tree of members as cards on a canvas and turns taps on those cards into listener
 * callbacks. setTree stores the root and triggers a redraw. onDraw then walks the tree recursively
 * from the root, drawing filled cards for existing nodes and dashed "add" cards for missing
 * children. The walk stops after three levels. Each drawn card's rectangle is recorded with a
 * click action in nodeRects, which onTouchEvent searches on a short tap. Member photos are loaded
 * asynchronously through Glide into a per-URL cache, and each arriving photo triggers another
 * draw.
 */
package com.brinobex.ppob.binary.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.brinobex.ppob.R
import com.brinobex.ppob.binary.BinaryNode
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow

class BinaryTreeView(
    context: Context, attrs: AttributeSet?
) : View(context, attrs) {

    private var rootNode: BinaryNode? = null

    /**
     * Receives taps on filled cards and on empty child slots; while null, taps are swallowed
     * without effect.
     */
    var listener: OnNodeClickListener? = null
    private lateinit var placeholderBitmap: Bitmap

    /**
     * Hit-test table rebuilt on every draw: each card rectangle maps to the action a tap on it
     * runs. Touches only see what the last onDraw recorded.
     */
    private val nodeRects = mutableMapOf<RectF, () -> Unit>()
    private val nodeBitmaps = mutableMapOf<String, Bitmap>() // Cache per foto_url

    /**
     * Card and gap sizes are in canvas pixels and drive both layout and measurement.
     */
    private val nodeWidth = 280f
    private val nodeHeight = 320f
    private val photoRadius = 80f
    private val horizontalSpacing = 100f
    private val verticalSpacing = 120f
    private val cornerRadius = 16f

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#BDBDBD")
        strokeWidth = 4f
        style = Paint.Style.STROKE
    }

    private val filledCardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }

    private val emptyCardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#F5F5F5")
        style = Paint.Style.STROKE
        strokeWidth = 4f
        pathEffect = DashPathEffect(floatArrayOf(15f, 15f), 0f)
    }

    private val namePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = 32f
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }

    private val loginPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textSize = 28f
        textAlign = Paint.Align.CENTER
    }

    private val addPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textSize = 28f
        textAlign = Paint.Align.CENTER
    }

    private val addIcon = ContextCompat.getDrawable(context, R.drawable.ic_baseline_add_circle_outline_24)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    private var downX = 0f
    private var downY = 0f
    private var downTime = 0L

    init {
        createPlaceholderBitmap()
    }

    /**
     * Renders the placeholder drawable into a 160x160 bitmap (twice photoRadius), the same size
     * Glide is asked to produce for real photos.
     */
    private fun createPlaceholderBitmap() {
        val drawable = ContextCompat.getDrawable(context, R.drawable.ic_person_placeholder)
        drawable?.let {
            val size = (photoRadius * 2).toInt()
            placeholderBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(placeholderBitmap)
            it.setBounds(0, 0, canvas.width, canvas.height)
            it.draw(canvas)
        }
    }

    /**
     * Clearing the photo cache means every photo in the new tree is fetched again on the next
     * draw.
     */
    fun setTree(root: BinaryNode?) {
        rootNode = root
        nodeBitmaps.clear() // Clear cache when tree changes
        requestLayout()
        invalidate()
    }

    /**
     * Ignores the incoming measure specs. Width fits four bottom-level slots: 4 * (280 + 100) =
     * 1520. Height fits three rows: 3 * (320 + 120) = 1440.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Fixed size for three levels of the tree
        val width = (2.0.pow(2) * (nodeWidth + horizontalSpacing)).toInt()
        val height = (3 * (nodeHeight + verticalSpacing)).toInt()
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        nodeRects.clear()
        if (rootNode != null) {
            // The root is centred and starts 20px from the top. Its children are offset by a
            // quarter of the width, which is 380 at a width of 1520.
            drawNodeAndChildren(canvas, rootNode!!, width / 2f, 20f, width / 4f)
        }
    }

    /**
     * cx is the card's horizontal centre. hSpacing is the offset to each child's centre and halves
     * per level. With a width of 1520, the root sits at 760, its children at 380 and 1140, and the
     * grandchildren at 190, 570, 950 and 1330, so 280-wide cards do not overlap.
     */
    private fun drawNodeAndChildren(canvas: Canvas, node: BinaryNode, cx: Float, topY: Float, hSpacing: Float) {
        val nodeRect = RectF(cx - nodeWidth / 2, topY, cx + nodeWidth / 2, topY + nodeHeight)
        drawFilledNode(canvas, nodeRect, node)
        nodeRects[nodeRect] = { listener?.onNodeClick(node) }

        // Level is recovered from the y position, not passed down. The root at y=20 is level 1,
        // children at y=460 are level 2, and grandchildren at y=900 are level 3. Grandchildren are
        // still drawn, but their own children and empty slots are not.
        val depth = getDepthFromY(topY)
        if (depth >= 3) return

        // Connectors run from the bottom of this card to the top of the child row, one
        // verticalSpacing lower.
        val startY = topY + nodeHeight
        val endY = topY + nodeHeight + verticalSpacing

        // Draw for left child
        node.left.let { child ->
            val childX = cx - hSpacing
            if (child != null) {
                drawConnectorLine(canvas, cx, startY, childX, endY)
                drawNodeAndChildren(canvas, child, childX, endY, hSpacing / 2)
            } else {
                val emptyRect = RectF(childX - nodeWidth / 2, endY, childX + nodeWidth / 2, endY + nodeHeight)
                drawEmptyNode(canvas, emptyRect)
                nodeRects[emptyRect] = { listener?.onEmptySlotClick(node.id, "L") }
                drawConnectorLine(canvas, cx, startY, childX, endY)
            }
        }

        // Draw for right child
        node.right.let { child ->
            val childX = cx + hSpacing
            if (child != null) {
                drawConnectorLine(canvas, cx, startY, childX, endY)
                drawNodeAndChildren(canvas, child, childX, endY, hSpacing / 2)
            } else {
                val emptyRect = RectF(childX - nodeWidth / 2, endY, childX + nodeWidth / 2, endY + nodeHeight)
                drawEmptyNode(canvas, emptyRect)
                nodeRects[emptyRect] = { listener?.onEmptySlotClick(node.id, "R") }
                drawConnectorLine(canvas, cx, startY, childX, endY)
            }
        }
    }

    /**
     * Lays out the card as follows: the photo is centred 100px below the top, the name baseline
     * sits 80px above the bottom, and the optional login sits 40px above the bottom.
     */
    private fun drawFilledNode(canvas: Canvas, rect: RectF, node: BinaryNode) {
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, filledCardPaint)

        val photoCx = rect.centerX()
        val photoCy = rect.top + photoRadius + 20f

        val bitmap = nodeBitmaps[node.foto]
        // On a cache miss, the placeholder is drawn now and a Glide load is started. When the
        // cropped bitmap arrives it is stored under the same URL and invalidate() redraws the card
        // with it.
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, photoCx - photoRadius, photoCy - photoRadius, null)
        } else {
            canvas.drawBitmap(placeholderBitmap, photoCx - photoRadius, photoCy - photoRadius, null)
            if (!node.foto.isNullOrEmpty()) {
                Glide.with(context)
                    .asBitmap()
                    .load(node.foto)
                    .circleCrop()
                    .into(object : CustomTarget<Bitmap>((photoRadius * 2).toInt(), (photoRadius * 2).toInt()) {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            nodeBitmaps[node.foto!!] = resource
                            invalidate()
                        }
                        override fun onLoadCleared(placeholder: Drawable?) {}
                    })
            }
        }

        canvas.drawText(node.nama, rect.centerX(), rect.bottom - 80f, namePaint)
        node.login?.let {
            canvas.drawText(it, rect.centerX(), rect.bottom - 40f, loginPaint)
        }
    }

    /**
     * The add icon is 60px square and centred horizontally. Its top is 50px above the card's
     * vertical centre, and the label baseline is 60px below that centre.
     */
    private fun drawEmptyNode(canvas: Canvas, rect: RectF) {
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, emptyCardPaint)
        val iconSize = 60
        val centerX = rect.centerX().toInt()
        val centerY = rect.centerY().toInt() - iconSize / 2 - 20
        addIcon?.setBounds(centerX - iconSize / 2, centerY, centerX + iconSize / 2, centerY + iconSize)
        addIcon?.draw(canvas)
        canvas.drawText("Tambah Anggota", rect.centerX(), rect.centerY() + 60f, addPaint)
    }

    /**
     * Draws an elbow: down half the vertical gap (60px), across to the child's x, then down to the
     * child's top edge. Siblings therefore share the first vertical segment.
     */
    private fun drawConnectorLine(canvas: Canvas, startX: Float, startY: Float, endX: Float, endY: Float) {
        val path = Path()
        path.moveTo(startX, startY)
        path.lineTo(startX, startY + verticalSpacing / 2)
        path.lineTo(endX, startY + verticalSpacing / 2)
        path.lineTo(endX, endY)
        canvas.drawPath(path, linePaint)
    }

    /**
     * Only a tap counts as a click: the finger must move less than the touch slop on both axes and
     * lift within 200ms. Returning true on ACTION_DOWN is needed so the view receives the matching
     * ACTION_UP.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                downTime = System.currentTimeMillis()
                return true
            }
            MotionEvent.ACTION_UP -> {
                val x = event.x
                val y = event.y
                val upTime = System.currentTimeMillis()
                if (abs(x - downX) < touchSlop && abs(y - downY) < touchSlop && (upTime - downTime) < 200) {
                    // Runs the first recorded rectangle containing the point and consumes the
                    // event. Anything else falls through to the default View handling.
                    for ((rect, clickAction) in nodeRects) {
                        if (rect.contains(x, y)) {
                            clickAction.invoke()
                            return true
                        }
                    }
                }
            }
        }
        return super.onTouchEvent(event)
    }

    private fun getTreeDepth(node: BinaryNode?): Int {
        if (node == null) return 0
        return max(getTreeDepth(node.left), getTreeDepth(node.right)) + 1
    }

    /**
     * Converts a card's top y to a 1-based level by dividing by the row pitch of 440. For example,
     * 460 / 440 gives 1, and adding 1 gives level 2.
     */
    private fun getDepthFromY(y: Float): Int {
        return (y / (nodeHeight + verticalSpacing)).toInt() + 1
    }

    interface OnNodeClickListener {
        fun onNodeClick(node: BinaryNode)
        /**
         * uplineId is the id of the parent node whose empty slot was tapped, and position is "L"
         * or "R".
         */
        fun onEmptySlotClick(uplineId: Int, position: String)
    }
}
