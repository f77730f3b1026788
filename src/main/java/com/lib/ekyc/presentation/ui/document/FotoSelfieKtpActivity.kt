/*
 * Captures a photo from the camera view, shows it as a preview, and returns a crop of the
 * picture's central region to the calling activity. Each capture is written as a timestamped JPEG
 * in the app-private imageDir, then decoded into a preview. Capture, retake and next controls swap
 * in and out with slide animations. When the extraction callbacks fire, recognized text goes to
 * ExtractDocumentResultActivity under request 10002, and an OK reply from it is relayed back to
 * this activity's caller.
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
import com.lib.ekyc.R
import com.lib.ekyc.databinding.ActivitySelfieKtpBinding
import com.lib.ekyc.presentation.utils.base.BaseActivity
import com.lib.ekyc.presentation.utils.base.PERMISSION_RESULT
import com.lib.ekyc.presentation.utils.base.PublicMethods
import com.lib.ekyc.presentation.utils.mlkit.textdetector.DocumentExtractHandler
import com.lib.ekyc.presentation.utils.slideDown
import com.lib.ekyc.presentation.utils.slideUp
import com.lib.ekyc.presentation.utils.toast
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.PictureResult
import java.io.File

class FotoSelfieKtpActivity : BaseActivity(), DocumentExtractHandler {

    private lateinit var binding: ActivitySelfieKtpBinding
    private var mandatoryFields: ArrayList<String>? = null
    private lateinit var image: Bitmap
    private lateinit var croppedImage: Bitmap
    /**
     * The timestamp of the latest capture; getFilePath builds the file name from it, so every
     * later call points at the most recent picture.
     */
    private var fileName: Long? = null
    /**
     * Set only in onExtractionSuccess and read back in onActivityResult when the result screen
     * answers OK.
     */
    private lateinit var outPutResult: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySelfieKtpBinding.inflate(layoutInflater)
        setContentView(binding.root)

        mandatoryFields = intent.getStringArrayListExtra("mandatory_list")

        checkPermission(Manifest.permission.CAMERA) { result ->
            when (result) {
                PERMISSION_RESULT.GRANTED -> {
                    startCamera()
                }
                else -> {
                    showError(getString(R.string.need_permission))
                }
            }
        }

        binding.captureBtn.setOnClickListener {
            // The timestamp is set before the snapshot so the file written in onPictureTaken and
            // later getFilePath calls share one name.
            fileName = System.currentTimeMillis()
            binding.camera.takePictureSnapshot()
        }

        binding.refreshImgv.setOnClickListener {
            refreshView()
            slideUp(binding.captureBtn)
            slideDown(binding.refreshImgv)
            slideDown(binding.nextBtn)
        }

        binding.camera.addCameraListener(object : CameraListener() {
            override fun onPictureTaken(result: PictureResult) {
                val file = File(getFilePath())
                // The snapshot is written asynchronously; the callback decodes from that same path
                // only after writing finishes.
                result.toFile(file) {
                    image = BitmapFactory.decodeFile(getFilePath())
                    binding.preview.setImageBitmap(image)
                    slideDown(binding.captureBtn)
                    slideUp(binding.refreshImgv)
                    slideUp(binding.nextBtn)
                }
            }
        })

        binding.nextBtn.setOnClickListener {
            // Central region: 20% offset, 60% of width and height
            val maxW = (image.width * 0.6).toFloat()
            val startSpaceW = (image.width * 0.2).toFloat()

            val startSpaceH = (image.height * 0.2).toFloat()
            val maxSpaceH = (image.height * 0.6).toFloat()

            // For a 1000x2000 picture the crop starts at (200, 400) and is 600x1200; 0.2 + 0.6
            // stays below 1, so the region fits inside the bitmap.
            croppedImage = Bitmap.createBitmap(
                image,
                startSpaceW.toInt(),
                startSpaceH.toInt(),
                maxW.toInt(),
                maxSpaceH.toInt()
            )

            if (croppedImage != null) {
                // The saved path goes to the caller under the extra key image.png, the same string
                // as the file name.
                val imgPath =
                    PublicMethods.saveToInternalStorage(croppedImage, "image.png", applicationContext)

                val i = Intent()
                i.putExtra("image.png",imgPath )
                setResult(RESULT_OK,i)
                finish()
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun startCamera() {
        val cameraView = binding.camera
        cameraView.setLifecycleOwner(this)
        // Switches facing once from whatever facing the view starts with; the view is bound to
        // this activity's lifecycle first.
        cameraView.toggleFacing()
    }

    fun getFilePath(): String {
        val contextWrapper = ContextWrapper(applicationContext)
        // getDir opens, or creates, a directory private to the app.
        val directory = contextWrapper.getDir("imageDir", Context.MODE_PRIVATE)
        val file = File(directory, "$fileName.jpg")
        return file.absolutePath
    }

    fun refreshView() {
        // Resource id 0 clears the preview image.
        binding.preview.setImageResource(0)
        slideUp(binding.captureBtn)
        slideDown(binding.refreshImgv)
        slideDown(binding.nextBtn)
    }

    override fun onExtractionFailed(image: Bitmap, msg: String?) {
        toast(msg, this)
    }

    override fun onExtractionSuccess(image: Bitmap, visionText: Text) {
        outPutResult = visionText.text
        val intent = Intent(this, ExtractDocumentResultActivity::class.java)
        intent.putExtra("image_url", getFilePath())
        intent.putExtra("results", visionText.text)
        intent.putStringArrayListExtra("mandatory_list", mandatoryFields)
        startActivityForResult(intent, 10002)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
         // 10002 matches the request made in onExtractionSuccess; on OK the file path and text are
         // passed on, and any other result resets the screen for a retake.
         if (requestCode == 10002) {
             if(resultCode== RESULT_OK) {
                 val intent = Intent()
                 intent.putExtra("image_url", getFilePath())
                 intent.putExtra("results", outPutResult)
                 setResult(RESULT_OK, intent)
                 finish()
             }else{
                 refreshView()
             }
         }
    }
    companion object {
        /**
         * Launches with request code 10004; the optional field list is forwarded to the result
         * screen if extraction succeeds.
         */
        fun start(activity: Activity, mandatoryFields: ArrayList<String>? = null){
            val intent = Intent(activity, FotoSelfieKtpActivity::class.java)
            intent.putStringArrayListExtra("mandatory_list", mandatoryFields)
            activity.startActivityForResult(intent, 10004)
        }
    }
}
