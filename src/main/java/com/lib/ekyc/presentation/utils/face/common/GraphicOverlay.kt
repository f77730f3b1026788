/*
 * Keeps a lock-guarded list of graphics that add and clear change and onDraw paints. Each change
 * is followed by postInvalidate, so changes may come from any thread. setCameraInfo records the
 * camera frame size and facing. At each draw the scale factors become view size over frame size,
 * and Graphic's helpers use them, mirroring x for the front camera. Example: a 1080-pixel-wide
 * view over a 480-pixel frame gives a factor of 2.25, so x 100 draws at 225, or at 1080 - 225 =
 * 855 when facing front.
 */
package com.lib.ekyc.presentation.utils.face.common

import android.content.Context
import android.graphics.Canvas
import android.hardware.Camera
import android.util.AttributeSet
import android.view.View

// Draws graphics over the camera preview, mapping image coordinates (of the camera frame the
// faces were found in) to the coordinates of this view.
class GraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val lock = Any()
    private val graphics = ArrayList<Graphic>()
    private var previewWidth = 0
    private var previewHeight = 0
    private var widthScaleFactor = 1.0f
    private var heightScaleFactor = 1.0f
    private var facing = Camera.CameraInfo.CAMERA_FACING_BACK

    abstract class Graphic(private val overlay: GraphicOverlay) {

        abstract fun draw(canvas: Canvas)

        fun scaleX(horizontal: Float): Float = horizontal * overlay.widthScaleFactor

        fun scaleY(vertical: Float): Float = vertical * overlay.heightScaleFactor

        // The front camera's picture is mirrored on screen.
        fun translateX(x: Float): Float =
            if (overlay.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) overlay.width - scaleX(x) else scaleX(x)

        fun translateY(y: Float): Float = scaleY(y)
    }

    fun clear() {
        synchronized(lock) { graphics.clear() }
        postInvalidate()
    }

    fun add(graphic: Graphic) {
        synchronized(lock) { graphics.add(graphic) }
        postInvalidate()
    }

    fun setCameraInfo(previewWidth: Int, previewHeight: Int, facing: Int) {
        synchronized(lock) {
            this.previewWidth = previewWidth
            this.previewHeight = previewHeight
            this.facing = facing
        }
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        synchronized(lock) {
            // Until a frame size is known, the factors keep their last values (1.0 at first), and
            // no division by zero happens.
            if (previewWidth != 0 && previewHeight != 0) {
                widthScaleFactor = width.toFloat() / previewWidth
                heightScaleFactor = height.toFloat() / previewHeight
            }
            for (graphic in graphics) {
                graphic.draw(canvas)
            }
        }
    }
}
