/*
 * Runs the checkout screen for a prepaid purchase. It reads the product and target number from the
 * intent extras and adds a service fee from preferences to the price. It shows the cost breakdown
 * and, on confirm, compares the stored balance with the total. It then asks for a strong biometric
 * or a six-digit PIN, which a Volley POST verifies, before sending the transaction through
 * RestApiService. The g-prefixed fields hold the onCreate values for these later callbacks, and
 * confirm_multi_trx carries the user's multi-transaction choice into a repeated request. On
 * success it opens a detail screen and finishes itself.
 */
package com.brinobex.ppob.ppob

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.R
import com.brinobex.ppob.SharedPreferencesUtility
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.api.DataResponseTrxPrepaid
import com.brinobex.ppob.api.ParamProsesTrxPrepaid
import com.brinobex.ppob.api.RestApiService
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.util.Tools
import es.dmoral.toasty.Toasty
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONObject

/**
 * The progress dialog has to be created in onCreate before any request starts, because showpDialog
 * and hidepDialog dereference it with !!.
 */
class CheckOutPrepaid : AppCompatActivity() {

    /**
     * Tags every Volley request so that onDestroy can cancel all pending ones with the same value.
     */
    val TAG = "CheckOutPrepaid"
    private var pDialog: ProgressDialog? = null
    private var mRequestQueue: RequestQueue? = null

    /**
     * Starts as "no" and becomes "yes" only after the user accepts the multi-transaction dialog;
     * it then stays "yes" for every later request from this activity.
     */
    var confirm_multi_trx: String = "no"
    /**
     * Copied from the intent in onCreate so that the biometric and PIN callbacks, which run later,
     * can rebuild the transaction call.
     */
    var gKodeproduk: String = ""
    var gNomortujuan: String = ""
    var gNamaproduk: String = ""
    var gLaba: Double = 0.0
    var gGroups: String = ""
    var gMulti: String = ""
    /**
     * Shadowed inside onCreate by a local val of the same name and set from it, then sent with the
     * request and passed on to the detail screen.
     */
    var brand: String? = null
    var backButton: ImageButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sheet_bayar_order)

        initpDialog()

        // getStringExtra returns a nullable String, and toString on null gives the text "null", so
        // a missing extra becomes the string "null" rather than null.
        val kodeproduk = intent.getStringExtra("kodeproduk").toString()
        val namaproduk = intent.getStringExtra("namaproduk").toString()
        val price = intent.getDoubleExtra("price", 0.0)
        val laba = intent.getDoubleExtra("laba", 0.0)
        val stok = intent.getStringExtra("stok").toString()
        val category = intent.getStringExtra("category").toString()
        // Reads the same "category" extra as category, so gGroups holds that value and the
        // "lainnya" branch in jalankanTransaksiSesuaiKategori matches the display check below.
        val groups = intent.getStringExtra("category").toString()
        val brand = intent.getStringExtra("brand").toString()
        val desc = intent.getStringExtra("desc").toString()
        val nomortujuan = intent.getStringExtra("nomortujuan").toString()
        val multi = intent.getStringExtra("multi").toString()

        // Hitung Biaya Layanan
        val utility = SharedPreferencesUtility(this)
        // A missing or non-numeric fee counts as zero; for example, a price of 10000 with fee
        // "1500" gives 11500, and with fee "abc" gives 10000.
        val biayaLayananStr = utility.getValueString("biaya_layanan") ?: "0"
        val biayaLayanan = biayaLayananStr.toDoubleOrNull() ?: 0.0
        val totalBayar = price + biayaLayanan // Harga Total Akhir

        // Inisialisasi Variabel Global
        gKodeproduk = kodeproduk
        gNomortujuan = nomortujuan
        gNamaproduk = namaproduk
        gLaba = laba
        gGroups = groups
        gMulti = multi

        // Groups thousands and shows no decimals, using the default locale's separator, so 11500.0
        // shows as "11,500" in an English locale.
        val formatter: NumberFormat = DecimalFormat("#,###")
        // The balance is an Int from preferences and is compared below with the Double total.
        val saldo = utility.getValueInt("saldo")

        // Set Tampilan UI
        findViewById<TextView>(R.id.namaproduk).text = namaproduk
        findViewById<TextView>(R.id.nopelanggan).text = nomortujuan
        findViewById<TextView>(R.id.saldo).text = "Rp " + formatter.format(saldo)

        // --- Tampilkan Rincian ---
        findViewById<TextView>(R.id.tv_harga_produk).text = "Rp " + formatter.format(price)
        findViewById<TextView>(R.id.tv_biaya_layanan).text = "Rp " + formatter.format(biayaLayanan)
        findViewById<TextView>(R.id.price).text = "Rp " + formatter.format(totalBayar) // Total Besar
        findViewById<TextView>(R.id.price_bottom).text = "Rp " + formatter.format(totalBayar) // Tombol Bawah

        this.brand = brand
        // PLN products also show the customer name and power from preferences, values read here
        // without any check.
        if (brand.lowercase(Locale.getDefault()) == "pln") {
            findViewById<LinearLayout>(R.id.box_nama_pelanggan).visibility = View.VISIBLE
            findViewById<TextView>(R.id.daya_title).visibility = View.VISIBLE
            findViewById<TextView>(R.id.daya).visibility = View.VISIBLE
            findViewById<TextView>(R.id.nama_pelanggan).text = utility.getValueString("nama_pelanggan")
            findViewById<TextView>(R.id.daya).text = utility.getValueString("daya")
        }

        // Products in the "lainnya" category show only the customer name box.
        if (category.lowercase(Locale.getDefault()) == "lainnya") {
            findViewById<LinearLayout>(R.id.box_nama_pelanggan).visibility = View.VISIBLE
            findViewById<TextView>(R.id.nama_pelanggan).text = utility.getValueString("nama_pelanggan")
        }
        // Builds the logo file name from the brand by lowercasing it, turning spaces into
        // underscores and dropping ':' and '/'; for example, "Pulsa XL/Axis" becomes
        // "pulsa_xlaxis.png".
        Tools.displayImageOriginal(
            baseContext, findViewById<View>(R.id.logoOperator) as ImageView,
            Constants.LINK_LOGO_OPERATOR + brand.lowercase(Locale.ROOT).replace(" ", "_").replace(":", "").replace("/", "") + ".png"
        )

        // --- EVENT KLIK TOMBOL BAYAR ---
        findViewById<View>(R.id.confirm).setOnClickListener {
            // This check uses only the locally stored balance, and a balance equal to the total is
            // enough to continue.
            if (saldo >= totalBayar) {
                tampilkanKeamananBiometrik()
            } else {
                Toasty.warning(baseContext, "Maaf! Sisa saldo Anda tidak cukup. Total tagihan Rp " + formatter.format(totalBayar) + ".", Toasty.LENGTH_LONG, true).show()
            }
        }

        backButton = findViewById(R.id.backButton)
        backButton!!.setOnClickListener {
            finish()
        }
    }

    private fun tampilkanKeamananBiometrik() {
        val biometricManager = BiometricManager.from(this)

        // Only a strong biometric counts; any other status, such as no sensor or nothing enrolled,
        // goes to the PIN dialog.
        when (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                // 1. Jika HP mendukung sidik jari
                tampilkanPopUpSidikJari()
            }
            else -> {
                // 2. Jika HP tidak mendukung, tampilkan PIN Internal
                tampilkanDialogPIN()
            }
        }
    }

    // Fungsi untuk memunculkan PIN (6 Digit)
    private fun tampilkanDialogPIN() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("PIN Transaksi")
        builder.setMessage("Masukkan 6 digit PIN transaksi Anda.")

        val pinInput = EditText(this)
        pinInput.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        // Batasi input hanya boleh 6 angka
        pinInput.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(6))

        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        pinInput.layoutParams = lp
        builder.setView(pinInput)

        // The dialog closes as soon as the request starts; the outcome is shown later by a toast
        // or by the transaction flow.
        builder.setPositiveButton("Konfirmasi") { dialog, _ ->
            // Ambil PIN dari pinInput, kirim ke server
            val pinBenar = pinInput.text.toString()
            verifikasiPinKeServer(pinBenar)
            dialog.dismiss()
        }
        builder.setNegativeButton("Batal") { dialog, _ -> dialog.cancel() }
        builder.show()
    }

    /**
     * Sends the PIN with the stored username and access token, and the transaction starts only
     * when the server reply does not report an error.
     */
    private fun verifikasiPinKeServer(pinInput: String) {
        val isConnected = CheckConnectivity(baseContext).isConnected
        if (!isConnected) {
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toasty.LENGTH_SHORT, true).show()
            return
        }

        showpDialog()

        val url = Constants.METHOD_VERIFY_PIN
        val params = JSONObject()
        val utility = SharedPreferencesUtility(baseContext)

        params.put("username", utility.getValueString("username"))
        params.put("accesstoken", utility.getValueString("accesstoken"))
        params.put("pin", pinInput)

        val request = JsonObjectRequest(
            Request.Method.POST,
            url,
            params,
            { response ->
                hidepDialog()
                try {
                    // A reply without an "error" field counts as success because the default is
                    // false.
                    val isError = response.optBoolean("error", false)

                    if (!isError) {
                        // PIN BENAR (Sukses)
                        // Panggil fungsi transaksi utama
                        jalankanTransaksiSesuaiKategori()
                    } else {
                        // PIN SALAH
                        val pesan = response.optString("message", "PIN Transaksi Salah!")
                        Toasty.error(baseContext, pesan, Toasty.LENGTH_LONG, true).show()
                    }
                } catch (e: Exception) {
                    Toasty.error(baseContext, "Terjadi kesalahan respon server.", Toasty.LENGTH_SHORT, true).show()
                }
            },
            { error ->
                hidepDialog()
                // On an HTTP error, the body is parsed as JSON to show the server's message; a
                // body that is not JSON shows the status code, and no response at all shows a
                // connection message.
                val networkResponse = error.networkResponse
                if (networkResponse != null && networkResponse.data != null) {
                    try {
                        val res = String(networkResponse.data, Charsets.UTF_8)
                        val jsonError = JSONObject(res)

                        // Ambil pesan error langsung dari server
                        val pesanErrorDariServer = jsonError.optString("message", "PIN Salah atau Sesi Habis.")

                        Toasty.error(baseContext, pesanErrorDariServer, Toasty.LENGTH_LONG, true).show()
                    } catch (e: Exception) {
                        Toasty.error(baseContext, "Error Server (${networkResponse.statusCode})", Toasty.LENGTH_LONG, true).show()
                    }
                } else {
                    Toasty.warning(baseContext, "Koneksi terputus. Silakan coba lagi.", Toasty.LENGTH_LONG).show()
                }
            }
        )

        // The request has a 15-second timeout and one retry with a backoff multiplier of 1.0, so
        // there are at most two attempts.
        request.retryPolicy = DefaultRetryPolicy(15000, 1, 1.0f)
        addToRequestQueue(request)
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)
    }

    fun getRequestQueue(): RequestQueue? {
        // The queue is created lazily with the application context, so it does not hold on to the
        // activity.
        if (mRequestQueue == null) mRequestQueue = Volley.newRequestQueue(applicationContext)
        return mRequestQueue
    }

    /**
     * Cancels the tagged requests and stops the queue so that no callback touches the destroyed
     * screen; setting the field to null makes any later call create a new queue.
     */
    override fun onDestroy() {
        mRequestQueue?.cancelAll(TAG)
        mRequestQueue?.stop()
        mRequestQueue = null
        super.onDestroy()
    }

    private fun tampilkanPopUpSidikJari() {
        val executor = ContextCompat.getMainExecutor(this)

        // The main executor runs the callbacks on the UI thread, so they can show dialogs and
        // toasts directly.
        val biometricPrompt = BiometricPrompt(this, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    // Jika user klik "Gunakan PIN" di popup biometrik tadi
                    if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                        tampilkanDialogPIN()
                    } else {
                        Toasty.warning(baseContext, "Autentikasi dibatalkan", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    // Berhasil, jalankan transaksi sesuai kategori produk
                    jalankanTransaksiSesuaiKategori()
                }

                // A fingerprint that is not recognised leaves the prompt open for another try, so
                // only a toast is shown here.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    Toast.makeText(applicationContext, "Sidik jari tidak dikenali", Toast.LENGTH_SHORT).show()
                }
            })

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Keamanan Transaksi")
            .setSubtitle("Gunakan sidik jari Anda untuk membayar")
            .setNegativeButtonText("Gunakan PIN")
            .build()

        biometricPrompt.authenticate(promptInfo)
    }

    // Jalankan transaksi sesuai kelompok produk
    private fun jalankanTransaksiSesuaiKategori() {
        // The progress dialog opened here is closed by whichever server callback below handles the
        // reply.
        showpDialog()
        val cat = gGroups.lowercase(Locale.getDefault())
        if (cat == "lainnya") {
            val utility = SharedPreferencesUtility(baseContext)
            // The !! throws if "reff_id" is missing from preferences.
            val reffid = utility.getValueString("reff_id")!!
            prosesTransaksiProdukLainnyaKeServer(gKodeproduk, gNomortujuan, gNamaproduk, gLaba, reffid)
        } else {
            // Regular products send an empty reff_id and pass the multi flag on so that error code
            // 9999 can be handled.
            prosesTransaksiKeServer(gKodeproduk, gNomortujuan, gNamaproduk, gLaba, "", gMulti)
        }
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

    /**
     * Builds the request from stored credentials plus confirm_multi_trx, so a repeat after the
     * multi dialog carries "yes".
     */
    fun prosesTransaksiKeServer(kodeproduk: String, nomortujuan: String, namaproduk: String, laba: Double, reff_id: String, multi: String) {
        val requestor = RestApiService(
            baseContext,
            SharedPreferencesUtility(baseContext).getValueString("username")!!,
            SharedPreferencesUtility(baseContext).getValueString("password")!!
        )
        val param = ParamProsesTrxPrepaid(
            SharedPreferencesUtility(baseContext).getValueString("accountid"),
            SharedPreferencesUtility(baseContext).getValueString("accesstoken"),
            SharedPreferencesUtility(baseContext).getValueString("username"),
            SharedPreferencesUtility(baseContext).getValueString("password"),
            "1",
            kodeproduk,
            nomortujuan,
            brand,
            reff_id,
            confirm_multi_trx
        )

        requestor.ProsesTrxPrepaid(param) { serverResponse ->
            if (serverResponse?.error == false) {
                hidepDialog()
                Toasty.success(baseContext, "Transaksi sedang di proses...", Toasty.LENGTH_SHORT, true).show()
                val formatter: NumberFormat = DecimalFormat("#,###")

                // Only the first entry of the response list is read; a null or empty list throws
                // here.
                val response: DataResponseTrxPrepaid = serverResponse!!.response!![0].data!!
                // The price is prefixed "Rp" with no space, while the other product path uses "Rp
                // ".
                val formatPrice: String = formatter.format(response.price).toString()
                val intent = Intent(baseContext, DetailTransaksiPrepaid::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("titlebar", "Detail Transaksi")
                    .putExtra("ref_id", response.ref_id)
                    .putExtra("customer_no", response.customer_no)
                    .putExtra("buyer_sku_code", response.buyer_sku_code)
                    .putExtra("product_name", namaproduk)
                    .putExtra("message", response.message)
                    .putExtra("brand", brand)
                    .putExtra("status", response.status)
                    .putExtra("rc", response.rc)
                    .putExtra("sn", response.sn)
                    .putExtra("price", "Rp" + formatPrice)
                    .putExtra("tele", response.tele)
                    .putExtra("wa", response.wa)
                    .putExtra("date_trx", serverResponse?.date_trx)

                startActivity(intent)
                finish()
            } else {
                hidepDialog()

                // Error code 9999 with multi equal to "true" asks for confirmation; choosing yes
                // sets the flag and runs the whole flow again, showing progress again, and
                // choosing no closes the screen.
                if (serverResponse?.error_code == 9999 && multi == "true") {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle("Confirmation Multi TRX!")
                    builder.setMessage(serverResponse?.error_description!! + "\n\nApakah Anda yakin ingin melakukan transaksi kembali?")

                    builder.setPositiveButton("YA LANJUTKAN") { _, _ ->
                        confirm_multi_trx = "yes"
                        jalankanTransaksiSesuaiKategori()
                    }
                    builder.setNegativeButton("TIDAK") { _, _ ->
                        confirm_multi_trx = "no"
                        finish()
                    }
                    builder.show()
                } else if (serverResponse?.error_code == 9999 && multi == "false") {
                    Toasty.warning(baseContext, "Mohon maaf produk ini sementara tidak bisa multi transaksi.", Toasty.LENGTH_SHORT, true).show()
                } else if (serverResponse?.error == true) {
                    Toasty.error(baseContext, serverResponse?.error_description!!, Toasty.LENGTH_SHORT, true).show()
                } else {
                    // This branch runs when the reply is null or its error field is null, so the
                    // outcome is unknown and the user is sent to the history.
                    Toasty.error(baseContext, "Time Out! Untuk memastikan transaksi di proses atau tidak lihat history, atau coba ulang kembali.", Toasty.LENGTH_SHORT, true).show()
                }
            }
        }
    }

    /**
     * Uses the product-specific endpoint without the multi-transaction flag, so code 9999 gets no
     * special handling here.
     */
    fun prosesTransaksiProdukLainnyaKeServer(kodeproduk: String, nomortujuan: String, namaproduk: String, laba: Double, reff_id: String) {
        val requestor = RestApiService(
            baseContext,
            SharedPreferencesUtility(baseContext).getValueString("username")!!,
            SharedPreferencesUtility(baseContext).getValueString("password")!!
        )
        val param = ParamProsesTrxPrepaid(
            SharedPreferencesUtility(baseContext).getValueString("accountid"),
            SharedPreferencesUtility(baseContext).getValueString("accesstoken"),
            SharedPreferencesUtility(baseContext).getValueString("username"),
            SharedPreferencesUtility(baseContext).getValueString("password"),
            "1",
            kodeproduk,
            nomortujuan,
            brand,
            reff_id
        )

        requestor.ProsesTrxProdukLainnya(param) { serverResponse ->
            if (serverResponse?.error == false) {
                hidepDialog()
                Toasty.success(baseContext, "Transaksi sedang di proses...", Toasty.LENGTH_SHORT, true).show()
                val formatter: NumberFormat = DecimalFormat("#,###")

                val response: DataResponseTrxPrepaid = serverResponse!!.response!![0].data!!
                // Unlike the regular path, price is forced non-null before formatting, so a
                // missing price throws.
                val formatPrice: String = formatter.format(response.price!!).toString()
                val intent = Intent(baseContext, DetailTransaksiProdukLain::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("titlebar", "Detail Transaksi")
                    .putExtra("ref_id", response.ref_id)
                    .putExtra("customer_no", response.customer_no)
                    .putExtra("buyer_sku_code", response.buyer_sku_code)
                    .putExtra("product_name", namaproduk)
                    .putExtra("message", response.message)
                    .putExtra("brand", brand)
                    .putExtra("status", response.status)
                    .putExtra("rc", response.rc)
                    .putExtra("sn", response.sn)
                    .putExtra("price", "Rp " + formatPrice)
                    .putExtra("tele", response.tele)
                    .putExtra("wa", response.wa)
                    .putExtra("date_trx", serverResponse?.date_trx)

                startActivity(intent)
                finish()
            } else {
                hidepDialog()
                // Errors here are shown as warnings, while the regular path uses error toasts.
                if (serverResponse?.error == true) {
                    Toasty.warning(baseContext, serverResponse?.error_description!!, Toasty.LENGTH_SHORT, true).show()
                } else {
                    Toasty.warning(baseContext, "Time Out! Untuk memastikan transaksi di proses atau tidak lihat history, atau coba ulang kembali.", Toasty.LENGTH_SHORT, true).show()
                }
            }
        }
    }

}
