/*
 * Shows a transaction receipt built from Intent extras, lets the user edit some amounts, saves the
 * receipt as a JPEG and shares it, or sends its text on for printing. onCreate reads the cmd extra
 * and shows one of three receipt layouts: prepaid, postpaid or bank transfer. It fills that
 * layout, loads a logo and makes the EDITABLE_IDS fields editable. The share menu item hides
 * cursors and the keyboard, waits briefly, and draws the container sc into a bitmap.
 * saveMediaToStorage writes that bitmap and then hands the saved image to a send chooser. Cursor
 * visibility is the shared state between editing and capture: it is turned off before drawing and
 * back on afterward.
 */
package com.brinobex.ppob

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StrictMode
import android.provider.MediaStore
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat

import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.util.Tools

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.DecimalFormat
import java.util.Locale

/**
 * Holds no receipt data of its own. Every value comes from the launching Intent extras or stored
 * preferences and lives only in the views, so on-screen edits are exactly what the screenshot
 * captures.
 */
class StrukActivity : AppCompatActivity() {
    /**
     * Receipt fields the user may edit. forceEditableFields enables them and toggleCursors hides
     * or restores their cursors around a capture. Ids not present in the current layout come back
     * null and are skipped by both.
     */
    private val EDITABLE_IDS = intArrayOf(
        R.id.nama,
        R.id.total,
        R.id.admin_bank_postpaid,
        R.id.tagihan_real,
        R.id.nominal_trf,
        R.id.admin_bank,
        R.id.keterangan
    )
    var backButton: ImageView? = null
    var txt: TextView? = null
    private var logo: ImageView? = null
    /**
     * Container that is drawn into the saved bitmap; it also supplies the window token used to
     * hide the keyboard before capture.
     */
    private var sc: FrameLayout? = null


    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_struk)
        val toolbar = findViewById<Toolbar?>(R.id.toolbar)
        txt = findViewById(R.id.txt)
        txt!!.text = ("")
        setSupportActionBar(toolbar)
        backButton = findViewById(R.id.backButton)
        backButton!!.setOnClickListener { finish() }
        sc = findViewById(R.id.cl)
        val userTanggal = findViewById<TextView>(R.id.tanggal)
        // The same pattern holds for every displayed extra below: the value is uppercased, and a
        // missing extra becomes an empty string.
        userTanggal.text = intent.getStringExtra("tanggal")?.uppercase() ?: ""
        val userRef = findViewById<TextView>(R.id.referensi)
        userRef.text = intent.getStringExtra("referensi")?.uppercase() ?: ""
        val userTotal = findViewById<EditText>(R.id.total)
        userTotal.setText(intent.getStringExtra("harga")?.uppercase() ?: "")
        val userNama = findViewById<EditText>(R.id.nama)
        // The name shown is the stored fullname value, not an extra, and it sits in an editable
        // field.
        userNama.setText(SharedPreferencesUtility(baseContext).getValueString("fullname")?.uppercase() ?: "")
        logo = findViewById(R.id.logo)
        val prepaid = findViewById<LinearLayout>(R.id.struk_prepaid)
        val postpaid = findViewById<LinearLayout>(R.id.struk_postpaid)
        val bank = findViewById<LinearLayout>(R.id.struk_trf_bank)
        // An unknown or missing cmd matches no branch. All three layouts then keep the visibility
        // set in the layout file, and no logo is loaded.
        val layanan = intent.getStringExtra("cmd") ?: ""
        when (layanan) {
            "prepaid" -> {
                prepaid.visibility = View.VISIBLE
                postpaid.visibility = View.GONE
                bank.visibility = View.GONE
                // The logo file name is the brand lowercased, with spaces turned into underscores
                // and colons and slashes removed. For example, "Pulsa X: A/B" becomes
                // pulsa_x_ab.png. A missing brand extra yields "null.png".
                Tools.displayImageOriginal(
                    baseContext, logo, Constants.LINK_LOGO_OPERATOR + intent.getStringExtra("brand")
                        .toString().lowercase().replace(" ", "_").replace(":", "")
                        .replace("/", "") + ".png"
                )
                val produk = findViewById<TextView>(R.id.produk)
                produk.text = intent.getStringExtra("produk")?.uppercase() ?: ""
                val brand = findViewById<TextView>(R.id.brand)
                brand.text = intent.getStringExtra("brand")?.uppercase() ?: ""
                val idpelanggan = findViewById<TextView>(R.id.idpelanggan)
                idpelanggan.text = intent.getStringExtra("idpelanggan")?.uppercase() ?: ""
                val hargaText = intent.getStringExtra("harga") ?: "0"
                // Every non-digit is stripped before parsing, so "Rp10.500" becomes 10500.0. The
                // text must therefore hold a whole number, and anything unparseable counts as 0.
                val harga = hargaText.replace("[^0-9]".toRegex(), "").toDoubleOrNull() ?: 0.0
                val biayaLayananPref = SharedPreferencesUtility(this)
                val biayaLayanan = (biayaLayananPref.getValueString("biaya_layanan") ?: "0").toDoubleOrNull() ?: 0.0
                // The product price is the total minus the stored service fee. For example, 10500
                // - 500 = 10000, which is formatted with the locale's grouping separator as
                // Rp10,000. An unparseable fee counts as 0.
                val harga_produk = harga - biayaLayanan
                val formatter = DecimalFormat("#,###")
                findViewById<TextView>(R.id.harga_asli)?.text = "Rp" + formatter.format(harga_produk)
                findViewById<TextView>(R.id.biaya_layanan_prepaid)?.text = "Rp" + formatter.format(biayaLayanan)
                findViewById<TextView>(R.id.total_bayar_prepaid)?.text = "Rp" + formatter.format(harga)

                // Only a brand exactly equal to "PLN" takes the token layout; every other brand
                // shows the raw sn instead.
                if (intent.getStringExtra("brand") == ("PLN")) {
                    findViewById<LinearLayout>(R.id.boxtoken).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.boxsn).visibility = View.GONE
                    // sn PLN: token/nama/.../.../kwh
                    val sn = intent.getStringExtra("sn").toString().split("/")
                    // Missing segments fall back to "-". For example, "1234/NAMA/R1/900/12,5"
                    // gives token 1234, name NAMA and kWh 12,5, while "1234" alone gives "-" for
                    // both name and kWh. A missing sn extra becomes the text "null", so the token
                    // shows NULL.
                    val token =
                        if (sn.isNotEmpty()) sn[0].uppercase() else "-"
                    val nama2 =
                        if (sn.size > 1) sn[1].uppercase() else "-"
                    val kwh =
                        if (sn.size > 4) sn[4].uppercase() else "-"
                    findViewById<TextView>(R.id.token).text = (token)
                    findViewById<TextView>(R.id.textsn).text = ("JUMLAH KWH")
                    findViewById<TextView>(R.id.sn).text = (kwh)
                    val namapelanggan = findViewById<TextView>(R.id.namapelanggan)
                    val namanya = findViewById<TextView>(R.id.namanya)
                    val boxnama = findViewById<LinearLayout>(R.id.boxnama)
                    // The customer-name row is filled only when all three of its views are found
                    // in the layout.
                    if (namapelanggan != null && namanya != null && boxnama != null) {
                        boxnama.visibility = View.VISIBLE
                        namapelanggan.text = ("NAMA")
                        namanya.text = (nama2)
                    }
                } else {
                    findViewById<LinearLayout>(R.id.boxtoken).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.boxsn).visibility = View.VISIBLE
                    val sn = findViewById<TextView>(R.id.sn)
                    sn.text = (intent.getStringExtra("sn")?.uppercase() ?: "")
                }
            }
            "postpaid" -> {
                prepaid.visibility = View.GONE
                postpaid.visibility = View.VISIBLE
                bank.visibility = View.GONE
                Tools.displayImageOriginal(
                    baseContext, logo, Constants.LINK_LOGO_OPERATOR + intent.getStringExtra("brand")
                        .toString().lowercase().replace(" ", "_").replace(":", "")
                        .replace("/", "") + ".png"
                )
                val nama_produk = findViewById<TextView>(R.id.nama_produk)
                nama_produk.text = intent.getStringExtra("nama_produk")?.uppercase() ?: ""
                val customer_no_id = findViewById<TextView>(R.id.customer_no_id)
                customer_no_id.text = intent.getStringExtra("customer_no_id")?.uppercase() ?: ""
                val customer_name = findViewById<TextView>(R.id.customer_name)
                customer_name.text = intent.getStringExtra("customer_name")?.uppercase() ?: ""
                val admin_bank_postpaid = findViewById<EditText>(R.id.admin_bank_postpaid)
                admin_bank_postpaid.setText(intent.getStringExtra("admin_bank")?.uppercase() ?: "")
                val tagihan_real = findViewById<EditText>(R.id.tagihan_real)
                tagihan_real.setText(intent.getStringExtra("tagihan_real")?.uppercase() ?: "")
                val serial_number_postpaid = findViewById<TextView>(R.id.serial_number_postpaid)
                serial_number_postpaid.text = intent.getStringExtra("serial_number")?.uppercase() ?: ""
                val keterangan = findViewById<EditText>(R.id.keterangan)
                // Uppercasing happens before the HTML is parsed. A missing extra becomes the
                // literal text NULL.
                keterangan.setText(Html.fromHtml(intent.getStringExtra("keterangan").toString().uppercase()))
                val formatter = DecimalFormat("#,###")
                val biayaLayanan = SharedPreferencesUtility(this)
                // Only the fee is displayed here; no total is computed from it in the postpaid
                // branch.
                val biayaLayananValue = (biayaLayanan.getValueString("biaya_layanan") ?: "0").toDoubleOrNull() ?: 0.0
                findViewById<TextView>(R.id.biaya_layanan_postpaid)?.text =
                    "Rp" + formatter.format(biayaLayananValue)
                val targetView = findViewById<View>(R.id.admin_bank_postpaid)
                showTooltip(targetView, "Edit nilai admin atau keterangan", Gravity.START)
            }
            "bank" -> {
                prepaid.visibility = View.GONE
                postpaid.visibility = View.GONE
                bank.visibility = View.VISIBLE
                Tools.displayImageOriginal(
                    baseContext, logo, Constants.LINK_LOGO_BANK + intent.getStringExtra("bank_code")
                        .toString().lowercase().replace(" ", "_").replace(":", "")
                        .replace("/", "") + ".png"
                )
                val nama_bank = findViewById<TextView>(R.id.nama_bank)
                nama_bank.text = intent.getStringExtra("nama_bank")?.uppercase() ?: ""
                val rekening = findViewById<TextView>(R.id.rekening)
                rekening.text = intent.getStringExtra("rekening")?.uppercase() ?: ""
                val atas_nama = findViewById<TextView>(R.id.atas_nama)
                atas_nama.text = intent.getStringExtra("atas_nama")?.uppercase() ?: ""
                val nominal_trf = findViewById<EditText>(R.id.nominal_trf)
                nominal_trf.setText(intent.getStringExtra("nominal_trf")?.uppercase() ?: "")
                val admin_bank = findViewById<EditText>(R.id.admin_bank)
                admin_bank.setText(intent.getStringExtra("admin_bank")?.uppercase() ?: "")
                val serial_number = findViewById<TextView>(R.id.serial_number)
                serial_number.text = intent.getStringExtra("serial_number")?.uppercase() ?: ""
                val h2h_name = findViewById<TextView>(R.id.h2h_name)
                h2h_name.text = intent.getStringExtra("h2h_name")?.uppercase() ?: ""
                val targetView = findViewById<View>(R.id.admin_bank)
                showTooltip(targetView, "Edit nilai admin atau keterangan", Gravity.START)
            }
        }
        // Runs after the branch has filled the fields, so every editable field in whichever layout
        // is visible gets the same focus, background and cursor settings.
        forceEditableFields()
        val lineTitle = findViewById<View>(R.id.line_title)

            // Up to three tooltips can be open at once: this one, the total one, and the admin one
            // in postpaid or bank mode. Each closes on touch or after three seconds.
            showTooltip(lineTitle, "Klik untuk edit nama", Gravity.BOTTOM)

        val txtTotal = findViewById<View>(R.id.txt_total)
            showTooltip(txtTotal, "Klik untuk edit nilai total", Gravity.START)

        // Storage permissions are requested on every launch. The pre-API-29 save path below writes
        // straight to the public Pictures directory.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ), PackageManager.PERMISSION_GRANTED
        )
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
    }
    /**
     * Makes each listed EditText focusable by touch and shows its cursor. It is called once in
     * onCreate, after the fields have been filled.
     */
    private fun forceEditableFields() {
        for (id in EDITABLE_IDS) {
            val editText = findViewById<EditText?>(id)
            editText?.let {
                it.isFocusable = true
                it.isFocusableInTouchMode = true
                // Removing the background drops the EditText underline, so the fields look like
                // plain receipt text both on screen and in the saved image.
                it.background = null
                it.isCursorVisible = true
            }
        }
    }

    /**
     * Shows or hides the cursor in every listed field. The share path calls it with false before
     * drawing and with true afterward, so the blinking cursor never appears in the image.
     */
    private fun toggleCursors(visible: Boolean) {
        for (id in EDITABLE_IDS) {
            findViewById<EditText>(id)?.isCursorVisible = visible
        }
    }
    /**
     * Shows a transparent-overlay tooltip anchored to targetView. Touching inside or outside
     * dismisses it; otherwise the delayed task below closes it.
     */
    private fun showTooltip(targetView: View, message: String, gravity: Int) {
        val tip = SimpleTooltip.Builder(this)
            .anchorView(targetView)
            .text(message)
            .gravity(gravity)
            .animated(true)
            .textColor(Color.WHITE)
            .dismissOnOutsideTouch(true)
            .dismissOnInsideTouch(true)
            .transparentOverlay(true)
            .build()

        tip.show()
        // Automatic dismissal runs 3000 ms later on the main thread.
        Handler(Looper.getMainLooper()).postDelayed({ tip.dismiss() }, 3000)


    }


    private fun shareScreenshot(myFile: File) {
        shareUri(Uri.fromFile(myFile))
    }

    /**
     * Builds an ACTION_SEND for an image Uri and opens a chooser. The read-grant flag lets the
     * receiving app open a MediaStore content Uri. The message text appends the stored
     * nama_perusahaan value.
     */
    private fun shareUri(uri: Uri) {
        val waIntent = Intent()
        waIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        waIntent.action = Intent.ACTION_SEND
        waIntent.type = "image/*"
        waIntent.putExtra(Intent.EXTRA_SUBJECT, "")
        waIntent.putExtra(
            Intent.EXTRA_TEXT,
            "Struk Transaksi " + SharedPreferencesUtility(baseContext).getValueString("nama_perusahaan")
        )
        waIntent.putExtra(Intent.EXTRA_STREAM, uri)
        startActivity(Intent.createChooser(waIntent, "Share Struk via"))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_struk, menu)
        return true
    }

    @SuppressLint("QueryPermissionsNeeded")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_share) {
            // Clearing focus and hiding the keyboard keep the soft keyboard and the focus
            // highlight out of the capture.
            currentFocus?.clearFocus()
            sc?.clearFocus()
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(sc?.windowToken, 0)
            // Sembunyikan cursor semua field EditText di struk sebelum screenshot
            toggleCursors(false)
            // Delay sedikit agar UI benar-benar update sebelum screenshot diambil
            Handler(Looper.getMainLooper()).postDelayed({
                // sc is set in onCreate, so it is non-null by the time a menu item can be chosen.
                // A null bitmap skips saving, but the cursors are still restored.
                val sc_pic = getScreenShotFromView(sc!!)
                if (sc_pic != null) {
                    saveMediaToStorage(sc_pic)
                }
                toggleCursors(true)
            }, 250)
            return true
        }
        if (id == R.id.print) {
            val text = intent.getStringExtra("text_cetak_struk") ?: ""
            // Passes the prepared receipt text, uppercased, to PrintBt, with CLEAR_TOP set on the
            // Intent.
            val activity = Intent(baseContext, PrintBt::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.putExtra("text_cetak_struk", text.uppercase())
            startActivity(activity)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Renders the view into an ARGB_8888 bitmap of its measured size. It returns null when the
     * bitmap cannot be created.
     */
    private fun getScreenShotFromView(v: View): Bitmap? {
        var screenshot: Bitmap? = null
        try {
            // create a bitmap object
            screenshot = Bitmap.createBitmap(v.measuredWidth, v.measuredHeight, Bitmap.Config.ARGB_8888)
            // canvas backed by the bitmap
            val canvas = Canvas(screenshot)
            // Draw the v on the
            // specified canvas
            v.draw(canvas)
        } catch (e: Exception) {
            // A zero measured width or height makes createBitmap throw, which ends up here and
            // returns null. If draw fails after creation instead, the partly drawn bitmap is still
            // returned.
            Log.e("GFG", "Failed to capture screenshot: " + e.message)
        }
        // return the bitmap
        return screenshot
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into the Pictures collection, then shares it.
     * Nothing is saved or shared if no output stream could be opened.
     */
    private fun saveMediaToStorage(bitmap: Bitmap) {
        // The file name is the current epoch time in milliseconds, so two saves within the same
        // millisecond would get the same name.
        val filename = "${System.currentTimeMillis()}.jpg"
        var savedUri: Uri? = null

        // From API 29 the image goes through MediaStore with a relative path; older versions write
        // a File in the public Pictures directory.
        val fos: OutputStream? = if (Build.VERSION.SDK_INT >= 29) {
            contentResolver?.let { resolver ->
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                }
                // If insert returns null, no stream is opened, savedUri stays null, and the method
                // returns before sharing.
                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)?.let { uri ->
                    savedUri = uri
                    resolver.openOutputStream(uri)
                }
            }
        } else {
            @Suppress("DEPRECATION")
            val imagesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val image = File(imagesDir, filename)
            // Failing to open the file, for example because the directory is missing or write
            // access is denied, yields null instead of throwing.
            try {
                FileOutputStream(image)
            } catch (e: Exception) {
                null
            }
        }

        // use closes the stream once compress finishes, including when it throws. The toast is
        // shown without checking compress's return value.
        fos?.use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            Toast.makeText(this, "Struk berhasil di simpan ke galeri", Toast.LENGTH_SHORT).show()
        }

        // Nothing is shared when no stream was opened. From API 29 the MediaStore entry is shared;
        // below it the file path is rebuilt from the same filename in the public Pictures directory.
        if (fos == null) return
        if (Build.VERSION.SDK_INT >= 29) {
            savedUri?.let { shareUri(it) }
            return
        }
        @Suppress("DEPRECATION")
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // Rebuilding the File works because filename was fixed once at the top of the method and
        // the directory lookup is the same one used for writing.
        shareScreenshot(File(dir, filename))
    }
}
