/*
 * Shows the checkout screen for a bank transfer, has the user confirm it with a fingerprint or a
 * PIN, and then submits the transfer. onCreate reads the transfer details from the launching
 * Intent and from SharedPreferencesUtility, formats the amounts and fills the views. The confirm
 * button goes to the biometric check, which either opens the system fingerprint prompt or falls
 * back to a PIN dialog whose value is checked by a Volley POST. Both paths end in
 * prosesTransaksiTransferKeServer, which posts the transfer through RestApiService and opens
 * DetailTransaksiTransferBank on success. The progress dialog is shared by every step and must be
 * created in onCreate before any step shows or hides it.
 */
package com.brinobex.ppob.ppob

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.R
import com.brinobex.ppob.SharedPreferencesUtility
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.api.ParamProsesTrxTransferBank
import com.brinobex.ppob.api.RestApiService
import com.brinobex.ppob.customfonts.MyTextView_Roboto_Regular_bold
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.util.Tools

import es.dmoral.toasty.Toasty

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Holds the transfer details that are read once in onCreate and passed on to the detail screen
 * after a successful submit.
 */
class CheckOutTransfer : AppCompatActivity() {
    val TAG: String = ""
    var strKodeBank: String = ""
    var strNamaBank: String = ""
    var strNomorTujuan: String = ""
    var strAtasNama: String = ""
    /**
     * Holds the transfer amount already formatted with grouping separators, not a raw number, so
     * it is only fit for display and for the detail screen's extras.
     */
    var strJumlahTf: String = ""
    /**
     * The formatted fee, which is price plus the markup extra.
     */
    var strFee: String = ""

    var backButton: ImageButton? = null
    /**
     * Created lazily by getRequestQueue and cleared in onDestroy, so it can be null at any point
     * outside a request.
     */
    private var mRequestQueue: RequestQueue? = null
    /**
     * Shared loading dialog; showpDialog and hidepDialog dereference it with !!, so initpDialog
     * must run first.
     */
    private var pDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sheet_bayar_transfer)

        // Must come before anything that can call showpDialog or hidepDialog.
        initpDialog()

        // 1. Tangkap Intent
        strKodeBank = intent.getStringExtra("kodebank").toString()
        // The stored bank name wins; the Intent extra is used only when the preference returns
        // null. A missing extra becomes the text "null" through toString().
        strNamaBank = SharedPreferencesUtility(baseContext).getValueString("nama_bank") ?: intent.getStringExtra("namabank").toString()
        strNomorTujuan = intent.getStringExtra("nomortujuan").toString()
        // The account holder name comes from preferences, not from the Intent, and is empty when
        // no value is stored.
        strAtasNama = SharedPreferencesUtility(baseContext).getValueString("nama_pelanggan") ?: ""

        // Missing numeric extras default to 0, so totals then reduce to the parts that are
        // present.
        val priceValueInt = intent.getIntExtra("price", 0)
        val jumlahValueInt = intent.getIntExtra("jumlah", 0)
        val statusTrf = intent.getStringExtra("status").toString()
        val berita = intent.getStringExtra("berita").toString()
        val tarikString = intent.getIntExtra("markupy", 0)

        // The pattern groups thousands using the default locale's separator and drops decimals.
        val kursIndonesia = DecimalFormat("#,###")
        strJumlahTf = kursIndonesia.format(jumlahValueInt)

        // Example: price 2500 and markupy 500 give a fee of 3000, displayed as "3,000" or "3.000"
        // depending on locale.
        val priceFinal = priceValueInt + tarikString
        strFee = kursIndonesia.format(priceFinal)

        val priceValue = kursIndonesia.format(priceValueInt + tarikString)
        // Total charged is amount plus price plus markup; with amount 100000 and the values above
        // this is 103000.
        val totalBayar = jumlahValueInt + priceValueInt + tarikString
        val totalBayarString = kursIndonesia.format(totalBayar)

        // 2. Inisialisasi UI
        findViewById<TextView>(R.id.berita).text = berita
        findViewById<TextView>(R.id.namabank).text = strNamaBank
        findViewById<TextView>(R.id.price).text = "Rp $priceValue"
        findViewById<TextView>(R.id.jumlahtrf).text = "Rp $strJumlahTf"
        findViewById<TextView>(R.id.totalbayar).text = "Rp $totalBayarString"
        findViewById<TextView>(R.id.price_bottom).text = "Rp $totalBayarString"
        findViewById<TextView>(R.id.rekening).text = strNomorTujuan
        findViewById<TextView>(R.id.fullname).text = SharedPreferencesUtility(baseContext).getValueString("fullname")
        // The balance shown is whatever integer is cached in preferences, not a fresh value from
        // the server.
        findViewById<MyTextView_Roboto_Regular_bold>(R.id.saldo).text = "Rp ${kursIndonesia.format(SharedPreferencesUtility(baseContext).getValueInt("saldo"))}"
        findViewById<TextView>(R.id.atas_nama).text = strAtasNama

        val imageViewLogo = findViewById<ImageView>(R.id.logoOperator)
        // Builds the logo file name from the bank code: lowercased, spaces turned into
        // underscores, and colons and slashes removed, so "BCA Syariah" becomes "bca_syariah".
        val namaBankLogo = strKodeBank.lowercase().replace(" ", "_").replace(":", "").replace("/","")
        Tools.displayImageOriginal(baseContext, imageViewLogo, Constants.LINK_LOGO_BANK+namaBankLogo+".png")

        // 3. Tombol konfirmasi
        findViewById<View>(R.id.confirm).setOnClickListener {
            // MEMANGGIL PEMERIKSA BIOMETRIK
            tampilkanKeamananBiometrik()
        }

        backButton = findViewById(R.id.backButton)
        backButton!!.setOnClickListener { finish() }
    }

    /**
     * PEMERIKSA KESIAPAN SENSOR SIDIK JARI BAWAAN HP ANDROID
     */
    private fun tampilkanKeamananBiometrik() {
        // Only strong-class biometrics are accepted; any other canAuthenticate result, including
        // no hardware or no enrolled fingerprint, goes to the PIN dialog.
        val biometricManager = androidx.biometric.BiometricManager.from(this)
        when (
            biometricManager.canAuthenticate(
                androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
            )
        ) {
            // Jika HP support biometrik dan sudah ada data jari yang didaftarkan
            androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS -> {
                // Buka Popup Sidik Jari Bawaan HP
                tampilkanPopUpSidikJari()
            }

            // Jika HP tidak punya sensor atau belum daftar sidik jari sama sekali
            else -> {
                // Otomatis jatuhkan ke perisai PIN 6 digit internal PPOB
                tampilkanDialogPIN()
            }
        }
    }

    /**
     * POPUP PEMINDAI SIDIK JARI
     */
    private fun tampilkanPopUpSidikJari() {
        // The main executor runs the callbacks on the UI thread, so they can touch dialogs and
        // toasts directly.
        val executor = ContextCompat.getMainExecutor(this)
        val biometricPrompt = androidx.biometric.BiometricPrompt(this, executor,
            object : androidx.biometric.BiometricPrompt.AuthenticationCallback() {
                // Called when the prompt closes without success. Only the negative button leads to
                // the PIN dialog; cancel, lockout and other errors just show a warning.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    // Jika user klik tombol "Gunakan Password", kita buka perisai PIN internal
                    if (errorCode == androidx.biometric.BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                        tampilkanDialogPIN()
                    } else {
                        Toasty.warning(baseContext, "Autentikasi dibatalkan", Toasty.LENGTH_SHORT).show()
                    }
                }

                // A matched fingerprint skips PIN verification and submits the transfer at once.
                override fun onAuthenticationSucceeded(result: androidx.biometric.BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    showpDialog()
                    prosesTransaksiTransferKeServer() // Berhasil scan sidik jari! -> Eksekusi API
                }

                // A single unrecognised finger does not close the prompt, so the user can try
                // again.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    Toast.makeText(applicationContext, "Sidik jari tidak dikenali", Toast.LENGTH_SHORT).show()
                }
            })

        // Teks dan tombol popup sidik jari
        val promptInfo = androidx.biometric.BiometricPrompt.PromptInfo.Builder()
            .setTitle("Keamanan Transaksi")
            .setSubtitle("Gunakan sidik jari Anda untuk transfer")
            .setNegativeButtonText("Gunakan Password")
            .build()

        // The negative button text set here is what produces ERROR_NEGATIVE_BUTTON in the callback
        // above.
        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * FORM FALLBACK PIN 6 DIGIT RAHASIA PPOB
     */
    private fun tampilkanDialogPIN() {
        // Builds the PIN dialog in code with a single numeric password field as its view.
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle("PIN Transaksi")
        alertDialog.setMessage("Masukkan 6 digit PIN transaksi Anda.")

        val pinInput = EditText(this)
        pinInput.inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
        // The filter caps input at 6 digits but does not require 6; a shorter entry is still sent
        // as typed.
        pinInput.filters = arrayOf(InputFilter.LengthFilter(6))
        pinInput.layoutParams = android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT
        )
        alertDialog.setView(pinInput)

        // The dialog is dismissed right after the request is queued; the result arrives later
        // through the Volley listeners.
        alertDialog.setPositiveButton("Konfirmasi") { dialog, _ ->
            val pinValue = pinInput.text.toString()
            verifikasiPinKeServer(pinValue)
            dialog.dismiss()
        }
        alertDialog.setNegativeButton("Batal") { dialog, _ -> dialog.cancel() }
        alertDialog.show()
    }

    /**
     * VALIDASI PIN 6 DIGIT KE BACKEND SERVER
     */
    private fun verifikasiPinKeServer(pinInput: String) {
        // Without a connection the check stops here, so no spinner appears and nothing is sent.
        val checkConnectivity = CheckConnectivity(baseContext)
        if (!checkConnectivity.isConnected) {
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toasty.LENGTH_SHORT, true).show()
            return
        }

        // The spinner stays up until either listener hides it.
        showpDialog()
        val urlVerify = Constants.METHOD_VERIFY_PIN
        val params = JSONObject().apply {
            put("username", SharedPreferencesUtility(baseContext).getValueString("username"))
            put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
            put("pin", pinInput)
        }

        // The server marks failure with an "error" flag in the body, so an HTTP success can still
        // be a rejected PIN.
        val jsonObjReq = JsonObjectRequest(Request.Method.POST, urlVerify, params,
            Response.Listener { response ->
                hidepDialog()
                try {
                    // A missing "error" field counts as success.
                    val isError = response.optBoolean("error", false)
                    if (!isError) {
                        // VERIFIKASI PIN SUKSES -> EKSEKUSI TRANSAKSI
                        showpDialog()
                        prosesTransaksiTransferKeServer()
                    } else {
                        val pesanError = response.optString("message", "PIN Transaksi Salah!")
                        Toasty.error(baseContext, pesanError, Toasty.LENGTH_LONG, true).show()
                    }
                } catch (e: Exception) {
                    Toasty.error(baseContext, "Terjadi kesalahan respon server.", Toasty.LENGTH_SHORT, true).show()
                }
            },
            Response.ErrorListener { error ->
                hidepDialog()
                // HTTP error statuses land here; the body is parsed for a "message" so server-side
                // reasons such as a wrong PIN reach the user.
                val response = error.networkResponse
                if (response != null && response.data != null) {
                    try {
                        val errorData = String(response.data, Charsets.UTF_8)
                        val errorJson = JSONObject(errorData)
                        val msgError = errorJson.optString("message", "PIN Salah atau Sesi Habis.")
                        Toasty.error(baseContext, msgError, Toasty.LENGTH_LONG, true).show()
                    } catch (e: Exception) {
                        // A body that is not JSON falls back to showing just the status code.
                        Toasty.error(baseContext, "Error Server (${response.statusCode})", Toasty.LENGTH_LONG, true).show()
                    }
                } else {
                    Toasty.warning(baseContext, "Koneksi terputus. Silakan coba lagi.", Toasty.LENGTH_LONG).show()
                }
            }
        ).apply {
            // 15-second timeout, one retry, and a backoff multiplier of 1.0, so the retry uses the
            // same timeout.
            retryPolicy = DefaultRetryPolicy(15000, 1, 1.0f)
        }

        // Runs asynchronously; the listeners are delivered on the main thread.
        addToRequestQueue(jsonObjReq)
    }

    // tambahkan toRequestQueue kedalam mRequestQueue
    fun <T> addToRequestQueue(req: Request<T>) {
        // Tagging every request with TAG lets onDestroy cancel all of them in one call.
        req.tag = this.TAG
        getRequestQueue()?.add(req)
    }

    // membuat instance RequestQueue
    fun getRequestQueue(): RequestQueue? {
        // The queue is built on first use with the application context, so it does not hold the
        // activity.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        }
        return mRequestQueue
    }

    override fun onDestroy() {
        // Pending requests are cancelled before the queue stops, so their listeners do not run
        // against a destroyed activity.
        mRequestQueue?.cancelAll(TAG)
        mRequestQueue?.stop()
        mRequestQueue = null
        super.onDestroy()
    }

    // setting spinner loading
    protected fun initpDialog() {
        // Non-cancelable, so the user cannot dismiss the spinner while a request is running.
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog!!.setMessage(getString(R.string.msg_loading))
        pDialog!!.setCancelable(false)
    }

    // tampilkan spinner loading
    protected fun showpDialog() {
        // Guarded so that repeated calls, as in the PIN path, do not show it twice.
        if (!pDialog!!.isShowing) pDialog!!.show()
    }

    // sembunyikan spnner loading
    protected fun hidepDialog() {
        if (pDialog!!.isShowing) pDialog!!.dismiss()
    }

    // ======= EKSEKUSI TRX TRANSFER KE BACKEND SERVER =======
    fun prosesTransaksiTransferKeServer() {
        // Username and password are read with !!, so a missing stored value throws here before any
        // request is made.
        var endPoint =  RestApiService(baseContext,SharedPreferencesUtility(baseContext).getValueString("username")!!,
            SharedPreferencesUtility(baseContext).getValueString("password")!!
        )
        // Sends the stored inquiry transaction id with the session values, so this step relies on
        // an earlier inquiry having saved id_transaksi_inq.
        endPoint.ProsesTrxTransferBank(
            ParamProsesTrxTransferBank(SharedPreferencesUtility(baseContext).getValueString("accountid"),
                SharedPreferencesUtility(baseContext).getValueString("accesstoken"),
                SharedPreferencesUtility(baseContext).getValueString("username"),
                SharedPreferencesUtility(baseContext).getValueString("password"),
                "1",
                null,null,null,null,null,
                SharedPreferencesUtility(baseContext).getValueString("id_transaksi_inq"),
            )
        ){ callbackLatestNews ->
            if (callbackLatestNews?.error == false) {
                // Only an explicit error == false counts as success; a null callback or a null
                // error flag takes the else branch.
                hidepDialog()
                Toasty.success(baseContext, "Transaksi sedang diproses...", Toasty.LENGTH_SHORT, true).show()
                // The timestamp is the device's local time when the response arrives, not a time
                // taken from the server.
                val timeStamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
                // The detail screen gets a fixed "Pending" status along with the formatted amount
                // and bank data collected in onCreate.
                startActivity(Intent(baseContext, DetailTransaksiTransferBank::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("titlebar", "Detail Transfer Bank")
                    .putExtra("ref_id", callbackLatestNews.ref_id)
                    .putExtra("timestamp", timeStamp)
                    .putExtra("account_number", strNomorTujuan)
                    .putExtra("account_name", strAtasNama)
                    .putExtra("bank_code", strKodeBank)
                    .putExtra("amounts", strJumlahTf)
                    .putExtra("status", "Pending")
                    .putExtra("namabank", strNamaBank)
                    .putExtra("message", "Transfer Rp${strJumlahTf} ke (${strNamaBank}) sedang diproses.")
                )
                // Finishing removes the checkout from the back stack, so Back from the detail
                // screen cannot resubmit.
                finish()
            } else {
                // On failure the screen stays open, so the user can confirm again.
                hidepDialog()
                Toasty.warning(baseContext, callbackLatestNews?.message ?: "Terjadi kesalahan", Toasty.LENGTH_SHORT, true).show()
            }

        }

    }

}
