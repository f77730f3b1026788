/*
 * Receives a face graphic's located box for fit checks.
 */
package com.lib.ekyc.presentation.utils.face.interfaces

import com.lib.ekyc.presentation.utils.face.common.RectModel

interface FaceDetectStatus {
    fun onFaceLocated(isFaceInSquare: RectModel)
}
