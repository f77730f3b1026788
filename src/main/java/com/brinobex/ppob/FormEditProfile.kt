/*
 * Shows a profile edit screen whose fields are filled from SharedPreferencesUtility, lets the user
 * pick and shrink a new photo, choose a location on another screen, and submit everything through
 * postDataEditProfile. onCreate fills the fields and wires the listeners. A picked image goes
 * through processSelectedImage into decoded, which the save button turns into Base64 text, or
 * sends the literal "null" when decoded is still empty. The location screen's reply is handled in
 * onActivityResult, which saves the id and label to preferences and shows the label.
 */
package com.brinobex.ppob

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.exifinterface.media.ExifInterface
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.app.postDataEditProfile
import com.brinobex.ppob.util.Tools
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

class FormEditProfile : AppCompatActivity() {

    var photo: ImageView? = null
    var fullname: androidx.appcompat.widget.AppCompatEditText? = null
    var phone: androidx.appcompat.widget.AppCompatEditText? = null
    var email: androidx.appcompat.widget.AppCompatEditText? = null
    var address: androidx.appcompat.widget.AppCompatEditText? = null
    var lokasirajaongkir: androidx.appcompat.widget.AppCompatEditText? = null

    var imageByteArray: ByteArray? = null
    /**
     * Stays null until processSelectedImage succeeds; the save button checks it to decide whether
     * any image is sent.
     */
    var decoded: Bitmap? = null

    var txt: TextView? = null
    var backButton: ImageView? = null

    private var pDialog: ProgressDialog? = null

    // Photo picker
    private val pickMedia = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            processSelectedImage(uri)
        } else {
            Toast.makeText(this, "Batal memilih foto", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form_edit_profile)

        photo = findViewById(R.id.photo)
        Tools.displayImageOriginal(
            baseContext,
            photo,
            Constants.LINK_FOTO_PROFILE + SharedPreferencesUtility(baseContext).getValueString("foto_profile")
        )

        fullname = findViewById(R.id.fullname)
        fullname!!.setText(SharedPreferencesUtility(baseContext).getValueString("fullname"))

        phone = findViewById(R.id.phone)
        // The phone field shows the value stored under the "username" key.
        phone!!.setText(SharedPreferencesUtility(baseContext).getValueString("username"))

        email = findViewById(R.id.email)
        email!!.setText(SharedPreferencesUtility(baseContext).getValueString("email"))

        address = findViewById(R.id.address)
        address?.setText(SharedPreferencesUtility(baseContext).getValueString("address"))

        val input_lokasi = findViewById<View>(R.id.input_lokasi)
        input_lokasi.visibility = View.VISIBLE

        initToolbar()
        // Must run before the save button can be pressed, since showpDialog dereferences pDialog
        // with !!.
        initpDialog()

        val editfoto = findViewById<ImageView>(R.id.editfoto)
        editfoto.setOnClickListener { selectImage() }

        val edit = findViewById<Button>(R.id.edit)
        edit.setOnClickListener {
            showpDialog()
            // The dialog shown just above is passed on, so postDataEditProfile receives the same
            // instance that is on screen.
            val pDialog = this@FormEditProfile.pDialog as ProgressDialog
            val f_name = fullname!!.text.toString()
            val f_mail = email!!.text.toString()
            val f_address = address!!.getText().toString()

            // Example: with no photo picked, the image argument is the four-character string
            // "null"; after picking one, it is a Base64 JPEG of decoded.
            if (decoded == null) {
                val dec = "null"
                postDataEditProfile(this@FormEditProfile, pDialog, f_name, f_mail, f_address, dec)
            } else {
                val dec = getStringImage(decoded!!)
                postDataEditProfile(this@FormEditProfile, pDialog, f_name, f_mail, f_address, dec)
            }
        }

        lokasirajaongkir = findViewById(R.id.lokasirajaongkir)
        lokasirajaongkir?.setText(SharedPreferencesUtility(baseContext).getValueString("label_lokasi_rajaongkir"))
        lokasirajaongkir!!.setOnClickListener(View.OnClickListener {
            val intent = Intent(this@FormEditProfile.baseContext, ListDataDestinationRajaOngkir::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("titlebar", "Cari lokasi Anda")
            // The reply is recognised in onActivityResult by resultCode 99, not by this request
            // code, so the destination screen must finish with result code 99 for the label to be
            // saved.
            startActivityForResult(intent, 99)
        })
    }

    protected fun initpDialog() {
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog!!.setMessage(getString(R.string.msg_loading))
        pDialog!!.setCancelable(false)
    }

    protected fun showpDialog() {
        if (!pDialog!!.isShowing) pDialog!!.show()
    }

    protected fun hidepDialog() {
        if (pDialog!!.isShowing) pDialog!!.dismiss()
    }

    private fun initToolbar() {
        txt = findViewById<TextView>(R.id.txt)
        // A missing "titlebar" extra becomes the text "null", because toString is called on a null
        // String.
        txt!!.text = intent.getStringExtra("titlebar").toString()
        backButton = findViewById<ImageView>(R.id.backButton)
        backButton!!.setOnClickListener(View.OnClickListener {
            // Back to previous
            finish()
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // title bar back button
                finish()
            }
            else -> {
                Toast.makeText(applicationContext, item.title, Toast.LENGTH_SHORT).show()
            }
        }
        // Returns the superclass result after the when block, so home and other items still reach
        // the default handling.
        return super.onOptionsItemSelected(item)
    }

    // buka Photo Picker
    private fun selectImage() {
        pickMedia.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        )
    }

    // proses uri -> bitmap -> compress -> imageByteArray + decoded
    private fun processSelectedImage(uri: Uri) {
        try {
            val inputStream = contentResolver.openInputStream(uri)
            val original = BitmapFactory.decodeStream(inputStream)
            inputStream?.close()

            // A stream that cannot be decoded ends the method silently: no toast, and decoded
            // keeps its previous value.
            if (original == null) return

            // Halves each side, e.g. 4000x3000 becomes 2000x1500. An image only 1 pixel wide gives
            // width 0, so createScaledBitmap throws, and the catch block shows the failure toast.
            val ratio = 0.5
            val width = (original.width * ratio).toInt()
            val height = (original.height * ratio).toInt()

            val scaledbmp = Bitmap.createScaledBitmap(original, width, height, true)

            // handle rotation berdasarkan EXIF
            val matrix = Matrix()
            // A second stream is opened because decodeStream has already consumed the first one.
            val input2 = contentResolver.openInputStream(uri)
            if (input2 != null) {
                val exif = ExifInterface(input2)
                val orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
                // Flip and transpose orientations, and the normal one, leave the identity matrix,
                // so the bitmap is copied without rotation.
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
                }
                input2.close()
            }

            // A 90° or 270° rotation swaps the dimensions, e.g. 2000x1500 becomes 1500x2000.
            val rotatedBitmap = Bitmap.createBitmap(scaledbmp, 0, 0, scaledbmp.width, scaledbmp.height, matrix, true)

            val stream = ByteArrayOutputStream()
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream)

            photo!!.setImageBitmap(rotatedBitmap)

            imageByteArray = stream.toByteArray()
            // decoded is rebuilt from the quality-50 JPEG bytes, so it already carries compression
            // loss before getStringImage compresses it again.
            decoded = BitmapFactory.decodeStream(ByteArrayInputStream(stream.toByteArray()))

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Gagal memproses gambar", Toast.LENGTH_SHORT).show()
        }
    }

    fun getStringImage(bmp: Bitmap): String {
        val encodedImage: String
        // A recycled bitmap cannot be compressed, so the marker "no_image" is returned instead of
        // Base64.
        if (!bmp.isRecycled) {
            val baos = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, 50, baos)
            // Overwrites the bytes stored by processSelectedImage with this second compression.
            imageByteArray = baos.toByteArray()
            // Base64.DEFAULT inserts line breaks into long output, so the server receives
            // multi-line text.
            encodedImage = Base64.encodeToString(imageByteArray, Base64.DEFAULT)
        } else encodedImage = "no_image"
        return encodedImage
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // If the reply has no data, both extras are null and the string "null" is saved for the id
        // and for the label.
        if (resultCode == 99) {
            val label = data?.getStringExtra("LABEL")
            val id = data?.getStringExtra("ID")
            SharedPreferencesUtility(this).save("id_lokasi_rajaongkir", id.toString())
            SharedPreferencesUtility(this).save("label_lokasi_rajaongkir", label.toString())
            // A null label clears the field, while preferences keep the text "null".
            lokasirajaongkir!!.setText(label)
        }
    }
}
