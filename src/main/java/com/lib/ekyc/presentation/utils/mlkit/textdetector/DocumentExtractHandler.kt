/*
 * Reports the text extraction outcome for each image: the recognized Text on success, or a
 * nullable message on failure.
 */
package com.lib.ekyc.presentation.utils.mlkit.textdetector

import android.graphics.Bitmap

import com.google.mlkit.vision.text.Text

interface DocumentExtractHandler  {

    fun onExtractionSuccess(image: Bitmap, visionText: Text)

    fun onExtractionFailed(image: Bitmap, msg: String?)
}
