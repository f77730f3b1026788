/*
 * Runs the eKYC upgrade screen: three mission cards launch the selfie, ID-document and
 * selfie-with-ID capture screens, and onActivityResult handles what comes back. For each
 * successful capture it shows the image, marks the card complete, re-encodes the picture as Base64
 * JPEG and passes it to postDataKyc in the slot for that photo. The cek flags, byte arrays and
 * decoded bitmaps are shared state between the result branches and the encoding helpers. Once the
 * selfie and document missions have both succeeded, the Next button is faded in; it opens FormKyc.
 */
package com.brinobex.ppob

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.brinobex.ppob.app.postDataKyc
import com.lib.ekyc.presentation.ui.document.ExtractDocumentActivity
import com.lib.ekyc.presentation.ui.document.FotoSelfieKtpActivity
import com.lib.ekyc.presentation.ui.face.FaceDetectionActivity
import com.lib.ekyc.presentation.utils.toast
import com.lib.ekyc.presentation.utils.visible
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException

class UpgradeActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate right after the dialog is built; the prefs helper and every postDataKyc
     * call use it.
     */
    private lateinit var context: Context
    /**
     * Built by initpDialog in onCreate, so it exists before any result arrives, and handed to
     * postDataKyc with each upload.
     */
    private lateinit var pDialog: ProgressDialog
    /**
     * Each flag turns true only on a RESULT_OK for its own mission and never goes back to false;
     * only cek1 and cek2 gate the Next button.
     */
    var cek1: Boolean = false
    var cek2: Boolean = false
    var cek3: Boolean = false
    /**
     * Hold the most recent JPEG bytes per photo: first the quality-100 encoding from
     * onActivityResult, then overwritten by the quality-80 bytes from the getString helpers.
     */
    var selfieByteArray: ByteArray? = null
    var ktpByteArray: ByteArray? = null
    var selfiektpByteArray: ByteArray? = null
    var next: Button? = null
    var infoupgrade: TextView? = null
    /**
     * Bitmaps re-decoded from the quality-100 bytes; these, not the original captures, are what
     * gets Base64-encoded.
     */
    var decodedselfie: Bitmap? = null
    var decodedktp: Bitmap? = null
    var decodedselfiektp: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.upgrade_activity)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)
        
        initpDialog()
        context = this
        
        next = findViewById(R.id.next)
        infoupgrade = findViewById(R.id.infoupgrade)
        
        val sharedPref = SharedPreferencesUtility(context)
        // When the "infoupgrade" key has no stored value, the default mission prompt is shown.
        val upgradeInfo = sharedPref.getValueString("infoupgrade") ?: "Selesaikan misi di bawah ini"
        
        // The stored text may hold HTML markup; it is wrapped in a body and rendered in legacy
        // mode, so block tags get extra spacing.
        infoupgrade!!.text = HtmlCompat.fromHtml(
            "<!DOCTYPE html><html><body>$upgradeInfo</body></html>",
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )
        
        // Setup click listeners for each mission card
        findViewById<View>(R.id.faceDetectionContainer).setOnClickListener {
            FaceDetectionActivity.start(this)
        }
        
        findViewById<View>(R.id.extractDocumentContainer).setOnClickListener {
            ExtractDocumentActivity.start(this)
        }

        findViewById<View>(R.id.selfiePlusPegangKtp).setOnClickListener {
            FotoSelfieKtpActivity.start(this)
        }
        
        // Next button - manual navigation
        next!!.setOnClickListener {
            // With CLEAR_TOP, an existing FormKyc in the task is brought forward and the
            // activities above it are finished.
            val intent = Intent(baseContext, FormKyc::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // Selfie - Face Detection
        if (requestCode == 10000) {
            if (resultCode == RESULT_OK) {
                cek1 = true
                val directory = data?.getStringExtra("image.png")
                val mypath = "image.png"
                val activtyOTP = findViewById<ImageView>(R.id.selfie)
                val bitmap = getBitmapByPath(directory, mypath)
                activtyOTP.setImageBitmap(bitmap)
                
                // Update card visual feedback
                markMissionComplete(R.id.faceDetectionContainer, R.id.cek1)
                
                if (bitmap != null) {
                    val baos = ByteArrayOutputStream()
                    // The capture is encoded once at quality 100 and decoded back, and
                    // getStringSelfie then compresses that copy again at quality 80.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                    selfieByteArray = baos.toByteArray()
                    val data1 = baos.toByteArray()
                    decodedselfie = BitmapFactory.decodeStream(ByteArrayInputStream(data1))
                    val fotoselfie: String = getStringSelfie(decodedselfie!!)
                    // The photo goes in the first image slot; the other two get the literal string
                    // "null", and the remaining twelve fields are empty.
                    postDataKyc(
                        context, pDialog, fotoselfie, "null", "null",
                        "", "", "", "", "", "", "", "", "", ""
                    )
                }
            }
        }
        
        // Extract Document - KTP
        if (requestCode == 10001) {
            if (resultCode == RESULT_OK) {
                cek2 = true
                val fileUri = data?.getStringExtra("image_url")
                val activtyOTP = findViewById<ImageView>(R.id.ktp)
                // Unlike the selfie branches, the document result carries a full file path in
                // "image_url" and is decoded directly.
                val bitmap = BitmapFactory.decodeFile(fileUri)
                activtyOTP.setImageBitmap(bitmap)
                
                // Update card visual feedback
                markMissionComplete(R.id.extractDocumentContainer, R.id.cek2)
                
                if (bitmap != null) {
                    val baos = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                    ktpByteArray = baos.toByteArray()
                    val data1 = baos.toByteArray()
                    decodedktp = BitmapFactory.decodeStream(ByteArrayInputStream(data1))
                    val fotoktp: String = getStringKtp(decodedktp!!)
                    // The document photo fills the second image slot.
                    postDataKyc(
                        context, pDialog, "null", fotoktp, "null",
                        "", "", "", "", "", "", "", "", "", ""
                    )
                }
            }
        }
        
        // Selfie + KTP
        if (requestCode == 10004) {
            if (resultCode == RESULT_OK) {
                cek3 = true
                val mypath = "image.png"
                val directory = data?.getStringExtra("image.png")
                val activtyOTP = findViewById<ImageView>(R.id.selfiektp)
                val bitmap = getBitmapByPath(directory, mypath)
                activtyOTP.setImageBitmap(bitmap)
                
                // Update card visual feedback
                markMissionComplete(R.id.selfiePlusPegangKtp, R.id.cek3)
                
                if (bitmap != null) {
                    val baos = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                    selfiektpByteArray = baos.toByteArray()
                    val data1 = baos.toByteArray()
                    decodedselfiektp = BitmapFactory.decodeStream(ByteArrayInputStream(data1))
                    val fotoselfiektp: String = getStringSelfieKtp(decodedselfiektp!!)
                    // The selfie-with-ID photo fills the third image slot.
                    postDataKyc(
                        context, pDialog, "null", "null", fotoselfiektp,
                        "", "", "", "", "", "", "", "", "", ""
                    )
                }
            }
        }
        
        // eKYC Result
        if (requestCode == 10003) {
            if (resultCode == RESULT_OK) {
                // The serialized results extra is only shown as a toast; a null extra shows the
                // text "null".
                val results = data?.getSerializableExtra("results")
                toast(results.toString(), this)
            }
        }
        
        // Check if all missions complete, show Next button
        checkAllMissionsCompleted()
    }
    
    /**
     * Swaps the card to its success background and shows its check icon tinted green.
     */
    private fun markMissionComplete(containerId: Int, checkIconId: Int) {
        try {
            val container = findViewById<ConstraintLayout>(containerId)
            // Ganti background jadi success
            container.setBackgroundResource(R.drawable.bg_hud_glass_success)
            
            // Show check icon dengan warna hijau + animasi
            val checkIcon = findViewById<ImageView>(checkIconId)
            checkIcon.setColorFilter(Color.parseColor("#00E676"))
            checkIcon.visibility = View.VISIBLE
            
            // Animasi scale bounce
            checkIcon.animate()
                .scaleX(1.3f)
                .scaleY(1.3f)
                .setDuration(200)
                .withEndAction {
                    // Settles the icon back to normal size after the 200 ms grow to 1.3x, so the
                    // bounce takes 300 ms in total.
                    checkIcon.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(100)
                }
                .start()
        } catch (e: Exception) {
            // Any failure, such as a missing view or a container that is not a ConstraintLayout,
            // is printed and swallowed so result handling continues.
            e.printStackTrace()
        }
    }
    
    /**
     * Runs after every result, including unrelated request codes; once both flags are true, each
     * call resets alpha to 0 and fades the button in again over 500 ms.
     */
    private fun checkAllMissionsCompleted() {
        // Show Next button jika misi selfie dan KTP complete
        if (cek1 && cek2) {
            next!!.visible()
            // Animasi fade in
            next!!.alpha = 0f
            next!!.animate()
                .alpha(1f)
                .setDuration(500)
        }
    }

    protected fun initpDialog() {
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog.setMessage("Sedang mengupload data...")
        pDialog.setCancelable(false)
    }

    /**
     * The isShowing checks make repeated show or hide calls no-ops.
     */
    protected fun showpDialog() {
        if (!pDialog.isShowing()) pDialog.show()
    }

    protected fun hidepDialog() {
        if (pDialog.isShowing()) pDialog.dismiss()
    }
    
    /**
     * A null path falls back to File(fileName) alone, i.e. a relative "image.png"; a missing file
     * yields null. Data that cannot be decoded also gives null from decodeStream.
     */
    fun getBitmapByPath(path: String?, fileName: String): Bitmap? {
        val file = File(path, fileName)
        return try {
            FileInputStream(file).use { BitmapFactory.decodeStream(it) }
        } catch (e: FileNotFoundException) {
            null
        }
    }

    /**
     * Compresses at quality 80, stores the bytes in selfieByteArray, and Base64-encodes them with
     * line wrapping; for example, 30,000 bytes become 40,000 characters plus a newline every 76.
     */
    fun getStringSelfie(bmp: Bitmap): String {
        val outputStream = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
        val byteArray = outputStream.toByteArray()
        selfieByteArray = byteArray
        val encodedImage: String = Base64.encodeToString(byteArray, Base64.DEFAULT)
        return encodedImage
    }

    /**
     * Same encoding as getStringSelfie, but the bytes are stored in ktpByteArray.
     */
    fun getStringKtp(bmp: Bitmap): String {
        val outputStream = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
        val byteArray = outputStream.toByteArray()
        ktpByteArray = byteArray
        val encodedImage: String = Base64.encodeToString(byteArray, Base64.DEFAULT)
        return encodedImage
    }

    /**
     * Same encoding again, stored in selfiektpByteArray.
     */
    fun getStringSelfieKtp(bmp: Bitmap): String {
        val outputStream = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
        val byteArray = outputStream.toByteArray()
        selfiektpByteArray = byteArray
        val encodedImage: String = Base64.encodeToString(byteArray, Base64.DEFAULT)
        return encodedImage
    }

}
