/*
 * Takes a selfie with a camera preview that marks whether the detected face sits inside an
 * on-screen frame. Once camera permission is granted, the preview follows this activity's
 * lifecycle. The capture button takes a snapshot whose bitmap is kept in image, shown, and used to
 * swap the capture button for the confirm button. Confirming saves the bitmap as image.png through
 * PublicMethods and returns RESULT_OK. Meanwhile onFacesDetected redraws the overlay for each
 * frame's faces, and each FaceGraphic reports its box to onFaceLocated. faceInFrame keeps the last
 * verdict so that progress and message change only when it flips.
 */
package com.lib.ekyc.presentation.ui.face

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.lib.ekyc.databinding.ActivityFaceDetectionOkBinding
import com.lib.ekyc.presentation.utils.base.BaseActivity
import com.lib.ekyc.presentation.utils.base.PERMISSION_RESULT
import com.lib.ekyc.presentation.utils.base.PublicMethods
import com.lib.ekyc.presentation.utils.face.common.RectModel
import com.lib.ekyc.presentation.utils.face.interfaces.FaceDetectStatus
import com.lib.ekyc.presentation.utils.face.visions.FaceGraphic
import com.lib.ekyc.presentation.utils.slideDown
import com.lib.ekyc.presentation.utils.slideUp
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.PictureResult

class FaceDetectionActivity : BaseActivity(), FaceDetectStatus {

    private lateinit var binding: ActivityFaceDetectionOkBinding
    private var image: Bitmap? = null
    /**
     * Null means no verdict yet or no face. It differs from both true and false, so the next
     * located face always updates the texts.
     */
    private var faceInFrame: Boolean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFaceDetectionOkBinding.inflate(layoutInflater)
        setContentView(binding.root)

        checkPermission(Manifest.permission.CAMERA) { result ->
            when (result) {
                PERMISSION_RESULT.GRANTED -> {
                    binding.camera.start(this)
                }
                else -> {
                    showError("Izin kamera diperlukan untuk mengambil foto")
                }
            }
        }

        binding.btnClose.setOnClickListener {
            finish()
        }

        binding.captureBtn.setOnClickListener {
            binding.camera.cameraView.takePictureSnapshot()
        }

        binding.camera.cameraView.addCameraListener(object : CameraListener() {
            override fun onPictureTaken(result: PictureResult) {
                result.toBitmap { bitmap ->
                    if (bitmap != null) {
                        image = bitmap
                        binding.preview.setImageBitmap(bitmap)
                        slideDown(binding.captureBtn)
                        slideUp(binding.button)
                    }
                }
            }
        })

        // Keeps the selfie as imageDir/image.png and returns that folder.
        binding.button.setOnClickListener {
            // Without a captured selfie the click does nothing.
            val selfie = image ?: return@setOnClickListener
            // The returned path is the imageDir folder, not the file. The extra named image.png
            // therefore carries the folder, and the caller finds image.png inside it.
            val imgPath = PublicMethods.saveToInternalStorage(selfie, "image.png", applicationContext)
            val i = Intent()
            i.putExtra("image.png", imgPath)
            setResult(RESULT_OK, i)
            finish()
        }
    }

    /**
     * Faces that the face detector found in a camera frame: each one is drawn over the preview,
     * and its FaceGraphic reports where it lies through onFaceLocated.
     */
    fun onFacesDetected(frame: Bitmap, faces: List<FirebaseVisionFace>) {
        val overlay = binding.faceOverlay
        overlay.clear()
        // Gives the overlay the frame size it scales face coordinates from, and the facing that
        // decides mirroring.
        overlay.setCameraInfo(frame.width, frame.height, binding.camera.facing)
        if (faces.isEmpty()) {
            // Resetting the verdict here means the next face, in or out of the frame, updates
            // progress and message again.
            faceInFrame = null
            binding.faceFrame.progress = 0
            binding.message.text = "Wajah tidak terdeteksi"
        }
        for (face in faces) {
            val faceGraphic = FaceGraphic(overlay, face, binding.camera.facing, frame)
            faceGraphic.faceDetectStatus = this
            overlay.add(faceGraphic)
        }
    }

    // The face fits when its box lies inside the face frame (both in overlay coordinates).
    override fun onFaceLocated(isFaceInSquare: RectModel) {
        val overlay = binding.faceOverlay
        val frame = binding.faceFrame
        // Example: an overlay at left 0, top 100 and a frame at 50, 200, 550, 700 give bounds of
        // 50..550 by 100..600 in overlay coordinates. A box of 80, 150, 500, 580 fits, while one
        // with top 90 does not.
        val inFrame = isFaceInSquare.left >= frame.left - overlay.left &&
                isFaceInSquare.top >= frame.top - overlay.top &&
                isFaceInSquare.right <= frame.right - overlay.left &&
                isFaceInSquare.bottom <= frame.bottom - overlay.top
        // This runs on every draw, so the texts change only when the fit does.
        if (inFrame == faceInFrame) return
        faceInFrame = inFrame
        binding.faceFrame.progress = if (inFrame) 100 else 0
        binding.message.text = if (inFrame) "Wajah sudah pas, silakan ambil foto"
        else "Posisikan wajah di dalam bingkai"
    }

    companion object {
        fun start(activity: Activity) {
            val intent = Intent(activity, FaceDetectionActivity::class.java)
            // The caller receives the selfie under request code 10000.
            activity.startActivityForResult(intent, 10000)
        }
    }
}
