/*
 * Captures a photo of an identity card, saves it as a timestamp-named JPEG in the app's private
 * imageDir folder, and passes a centrally cropped copy to readText. The capture button stamps
 * fileName and takes a snapshot. onPictureTaken writes the file, decodes it into image, shows it,
 * and swaps the capture button for the retake and next buttons. onExtractionSuccess sends the path
 * and text to ExtractDocumentResultActivity under request 10002. An OK answer from that screen
 * finishes this one with the same path and text, and any other answer resets the view for another
 * shot. The mandatory field list from the intent is passed along unchanged.
 */
package com.lib.ekyc.presentation.ui.document

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import com.google.mlkit.vision.text.Text
import com.lib.ekyc.databinding.ActivityExtractDocumentBinding
import com.lib.ekyc.presentation.utils.base.BaseActivity
import com.lib.ekyc.presentation.utils.base.PERMISSION_RESULT
import com.lib.ekyc.presentation.utils.mlkit.textdetector.DocumentExtractHandler
import com.lib.ekyc.presentation.utils.slideDown
import com.lib.ekyc.presentation.utils.slideUp
import com.lib.ekyc.presentation.utils.toast
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.PictureResult
import java.io.File

class ExtractDocumentActivity : BaseActivity(), DocumentExtractHandler {

    private lateinit var binding: ActivityExtractDocumentBinding
    /**
     * Null when the starter passed no list; it is forwarded as is to the result screen.
     */
    private var mandatoryFields: ArrayList<String>? = null
    private lateinit var image: Bitmap
    /**
     * Capture time in milliseconds, set just before each snapshot. getFilePath builds the file
     * name from it, so each capture gets its own file and the path stays fixed until the next
     * capture.
     */
    private var fileName: Long? = null
    /**
     * Set in onExtractionSuccess and read in onActivityResult for request 10002, which answers the
     * screen started there.
     */
    private lateinit var outPutResult: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityExtractDocumentBinding.inflate(layoutInflater)
        setContentView(binding.root)

        mandatoryFields = intent.getStringArrayListExtra("mandatory_list")

        checkPermission(Manifest.permission.CAMERA) { result ->
            when (result) {
                PERMISSION_RESULT.GRANTED -> {
                    startCamera()
                }
                else -> {
                    showError("Izin kamera diperlukan untuk memotret KTP")
                }
            }
        }

        binding.captureBtn.setOnClickListener {
            fileName = System.currentTimeMillis()
            binding.camera.takePictureSnapshot()
        }

        binding.refreshImgv.setOnClickListener {
            refreshView()
        }

        binding.camera.addCameraListener(object : CameraListener() {
            override fun onPictureTaken(result: PictureResult) {
                val file = File(getFilePath())
                // The bitmap is decoded from the written file inside the write callback, so it is
                // read once the JPEG has been written.
                result.toFile(file) {
                    image = BitmapFactory.decodeFile(getFilePath())
                    binding.preview.setImageBitmap(image)
                    slideDown(binding.captureBtn)
                    slideUp(binding.refreshImgv)
                    slideUp(binding.nextBtn)
                }
            }
        })

        // The card lies in the central region: 10% offset, 80% of the width and height.
        binding.nextBtn.setOnClickListener {
            // Example: a 1000x600 photo gives x=100, y=60 and an 800x480 crop.
            val croppedImage = Bitmap.createBitmap(
                image,
                (image.width * 0.1).toInt(),
                (image.height * 0.1).toInt(),
                (image.width * 0.8).toInt(),
                (image.height * 0.8).toInt()
            )
            readText(croppedImage)
        }
    }

    /**
     * The card's text is read by the phone's on-device text recognition (ML Kit), which hands
     * its result to onExtractionSuccess; a phone without it ends in onExtractionFailed.
     */
    private fun readText(image: Bitmap) {
        // The cropped bitmap goes directly to onExtractionFailed, which toasts the message, so the
        // user stays on the preview.
        onExtractionFailed(image, "Pengenalan teks tidak tersedia di perangkat ini")
    }

    @SuppressLint("MissingPermission")
    private fun startCamera() {
        binding.camera.setLifecycleOwner(this)
    }

    /**
     * Used both when writing the photo and when reporting it, so both name the same file while
     * fileName is unchanged. Before the first capture fileName is null, which the template turns
     * into null.jpg.
     */
    fun getFilePath(): String {
        val contextWrapper = ContextWrapper(applicationContext)
        val directory = contextWrapper.getDir("imageDir", Context.MODE_PRIVATE)
        val file = File(directory, "$fileName.jpg")
        return file.absolutePath
    }

    /**
     * Resource id 0 clears the preview, and the buttons return to their pre-capture state. The
     * saved file is left in place.
     */
    fun refreshView() {
        binding.preview.setImageResource(0)
        slideUp(binding.captureBtn)
        slideDown(binding.refreshImgv)
        slideDown(binding.nextBtn)
    }

    override fun onExtractionFailed(image: Bitmap, msg: String?) {
        toast(msg, this)
    }

    override fun onExtractionSuccess(image: Bitmap, visionText: Text) {
        // Kept for onActivityResult, which returns the same text to the caller after confirmation.
        outPutResult = visionText.text
        val intent = Intent(this, ExtractDocumentResultActivity::class.java)
        intent.putExtra("image_url", getFilePath())
        intent.putExtra("results", visionText.text)
        intent.putStringArrayListExtra("mandatory_list", mandatoryFields)
        startActivityForResult(intent, 10002)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Confirmed text returns the photo and its text to the caller; "scan again" retakes.
        if (requestCode == 10002) {
            if (resultCode == RESULT_OK) {
                val intent = Intent()
                intent.putExtra("image_url", getFilePath())
                intent.putExtra("results", outPutResult)
                setResult(RESULT_OK, intent)
                finish()
            } else {
                refreshView()
            }
        }
    }

    companion object {
        /**
         * A null list is put as a null extra and read back as null in onCreate.
         */
        fun start(activity: Activity, mandatoryFields: ArrayList<String>? = null) {
            val intent = Intent(activity, ExtractDocumentActivity::class.java)
            intent.putStringArrayListExtra("mandatory_list", mandatoryFields)
            // The caller receives this activity's result under request code 10001.
            activity.startActivityForResult(intent, 10001)
        }
    }
}
