/*
 * Draws an outlined box around one detected face on the overlay and reports where that box lands.
 * Each draw maps the face's bounding box into overlay coordinates, wraps the edges in a RectModel
 * for faceDetectStatus, then strokes the same edges on the canvas.
 */
package com.lib.ekyc.presentation.utils.face.visions

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.lib.ekyc.presentation.utils.face.common.GraphicOverlay
import com.lib.ekyc.presentation.utils.face.common.RectModel
import com.lib.ekyc.presentation.utils.face.interfaces.FaceDetectStatus

// This class is used to draw the graphics on the face.
// Mainly it is used to draw the rectangle around the face.
class FaceGraphic(
    overlay: GraphicOverlay,
    private val firebaseVisionFace: FirebaseVisionFace,
    private val facing: Int,
    private val overlayBitmap: Bitmap
) : GraphicOverlay.Graphic(overlay) {

    private val boxPaint: Paint

    /**
     * Must be assigned before the first draw, since draw calls it unconditionally.
     */
    lateinit var faceDetectStatus: FaceDetectStatus

    companion object {
        private const val ID_TEXT_SIZE = 30.0f
        private const val BOX_STROKE_WIDTH = 5.0f
    }

    init {
        boxPaint = Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth = BOX_STROKE_WIDTH
        }
    }

    override fun draw(canvas: Canvas) {
        val face = firebaseVisionFace ?: return
        boxPaint.color = 0
        // The centre is translated but the half-sizes are only scaled, so a box 200 wide at scale
        // 1.5 gets an xOffset of 150 on each side.
        val x = translateX(face.boundingBox.centerX().toFloat())
        val y = translateY(face.boundingBox.centerY().toFloat())
        val xOffset = scaleX(face.boundingBox.width() / 2f)
        val yOffset = scaleY(face.boundingBox.height() / 2f)
        val left = x - xOffset
        val top = y - yOffset
        val right = x + xOffset
        val bottom = y + yOffset
        val rect = RectModel(
            left,
            top,
            right,
            bottom
        )
        // The listener receives the view-space rectangle before it is drawn.
        faceDetectStatus.onFaceLocated(isFaceInSquare = rect)
        boxPaint.color = 0
        canvas.drawRect(left, top, right, bottom, boxPaint)
    }
}
