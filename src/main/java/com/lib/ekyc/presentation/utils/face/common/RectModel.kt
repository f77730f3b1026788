/*
 * Edges of a located face box, checked against the face frame.
 */
package com.lib.ekyc.presentation.utils.face.common

data class RectModel(val left: Float, val top: Float, val right: Float, val bottom: Float)
