/*
 * Shows a checkout screen for a postpaid bill, built from intent extras and session values, then
 * gates the payment behind authentication. The confirm button compares the stored balance with the
 * total. If the balance is enough, the flow goes to a biometric prompt when strong biometrics are
 * available, or else to a six-digit PIN dialog checked by a Volley POST. Both successful paths
 * converge on jalankanTransaksiPasca, which shows the progress dialog and passes the g-prefixed
 * fields captured in onCreate to RestApiService. A success response opens DetailTransaksiPasca
 * with the first result's data and closes this screen, while a null or error response only shows a
 * warning.
 */
package com.brinobex.ppob.ppob

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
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
import com.brinobex.ppob.api.ParamProsesTrxPasca
import com.brinobex.ppob.api.ResponseProsesTrxPascaKeServer
import com.brinobex.ppob.api.RestApiService
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.util.Tools
import es.dmoral.toasty.Toasty
import java.text.DecimalFormat
import java.util.Locale
import org.json.JSONObject

class CheckOutPasca : AppCompatActivity() {
    /**
     * Each request queued through addToRequestQueue is tagged with this name.
     */
    val TAG = CheckOutPasca::class.java.simpleName
    private var mRequestQueue: RequestQueue? = null
    private var pDialog: ProgressDialog? = null
    var backButton: ImageButton? = null
    var brand: String? = null
    /**
     * Set from the "price" extra in onCreate; later reads use !!, so it must be assigned before
     * the confirm button or the transaction callbacks run.
     */
    var total_bayar: Double? = 0.0

    /**
     * These copies let the transaction call, which starts later from a biometric or PIN callback,
     * use exactly the values read in onCreate.
     */
    var gKodeproduk: String = ""
    var gNomortujuan: String = ""
    var gNamaproduk: String = ""
    var gAmount: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sheet_bayar_order_pasca)
        // Must run before anything calls showpDialog or hidepDialog, because both dereference
        // pDialog with !!.
        initpDialog()

        // Its one caller passes every extra read here: getStringExtra is a platform type, so
        // toString() on a missing one throws. The customer name is still compared with "null" below.
        val kodeproduk = intent.getStringExtra("kodeproduk").toString()
        val namaproduk = intent.getStringExtra("namaproduk").toString()
        val nama_pelanggan = intent.getStringExtra("name").toString()
        // Missing numeric extras fall back to 0.0 or 0 rather than failing.
        val price = intent.getDoubleExtra("price", 0.0)
        val admin = intent.getDoubleExtra("admin", 0.0)
        val selling_price = intent.getDoubleExtra("selling_price", 0.0)
        val amount = intent.getIntExtra("amount", 0)
        brand = intent.getStringExtra("brand").toString()
        val desc = intent.getStringExtra("desc").toString()
        val nomortujuan = intent.getStringExtra("nomortujuan").toString()

        gKodeproduk = kodeproduk
        gNamaproduk = namaproduk
        gNomortujuan = nomortujuan
        gAmount = amount

        // The "price" extra is the figure that is shown as the total and compared with the
        // balance.
        total_bayar = price

        // The service fee is already part of the total; the provider bill is the remainder
        val session = SharedPreferencesUtility(this@CheckOutPasca)
        // A missing or non-numeric biaya_layanan becomes 0.0, so the provider bill then equals the
        // full price; with price 52500 and "2500" stored, the provider bill is 50000.
        val bl = session.getValueString("biaya_layanan") ?: "0"
        val bl_int = bl.toDoubleOrNull() ?: 0.0
        val total_tagihan_provider = total_bayar!! - bl_int

        // The pattern groups thousands and prints no fraction digits, rounding half-even, so
        // 50000.0 prints as "50,000" with the default locale's grouping sign and 2500.5 prints as
        // "2,500".
        val formatter = DecimalFormat("#,###")

        val tvNamaproduk = findViewById<TextView>(R.id.namaproduk) as TextView
        tvNamaproduk.text = namaproduk

        if (desc.isEmpty()) {
            val tvDesc = findViewById<TextView>(R.id.desc)
            tvDesc.visibility = View.GONE
        } else {
            val tvDesc = findViewById<TextView>(R.id.desc)
            tvDesc.visibility = View.VISIBLE
            tvDesc.text = desc
        }

        val tvTotalTagihanProvider = findViewById<TextView>(R.id.tv_tagihan_provider) as TextView
        tvTotalTagihanProvider.text = "Rp " + formatter.format(total_tagihan_provider)

        val tvBiayaLayanan = findViewById<TextView>(R.id.tv_biaya_layanan) as TextView
        tvBiayaLayanan.text = "Rp " + formatter.format(bl_int)

        val tvprice = findViewById<TextView>(R.id.price) as TextView
        tvprice.text = "Rp " + formatter.format(total_bayar)

        val tvpricebottom = findViewById<TextView>(R.id.price_bottom) as TextView
        tvpricebottom.text = "Rp " + formatter.format(total_bayar)

        val tvnopelanggan = findViewById<TextView>(R.id.nopelanggan) as TextView
        tvnopelanggan.text = nomortujuan

        // The balance is read once here; the confirm check below uses this snapshot, not a fresh
        // session value.
        val str: Int = session.getValueInt("saldo")
        val tvsaldo = findViewById<TextView>(R.id.saldo) as TextView
        tvsaldo.text = "Rp " + formatter.format(str)

        // The name row is only made visible when a real name arrived; otherwise it keeps whatever
        // visibility the layout gives it.
        if (nama_pelanggan.isNotEmpty() && nama_pelanggan != "null") {
            val boxNamaPelanggan = findViewById<LinearLayout>(R.id.box_nama_pelanggan)
            boxNamaPelanggan.visibility = View.VISIBLE

            val tvNamaPelanggan = findViewById<TextView>(R.id.nama_pelanggan) as TextView
            tvNamaPelanggan.text = nama_pelanggan
        }

        // The power row appears only for brand "PLN" in any letter case and only when the session
        // holds a non-empty "daya".
        if (brand.equals("PLN", true)) {
            val daya = session.getValueString("daya")
            if (daya != null && daya.isNotEmpty()) {
                val boxdaya = findViewById<LinearLayout>(R.id.box_daya)
                boxdaya.visibility = View.VISIBLE

                val tvdaya = findViewById<TextView>(R.id.daya)
                tvdaya.text = daya
            }
        }

        val logoOperator = findViewById<ImageView>(R.id.logoOperator)
        // The logo file name is the brand lowercased, spaces turned into underscores and colons
        // and slashes removed, so "Air: PDAM/Kota" becomes "air_pdamkota.png".
        Tools.displayImageOriginal(
            baseContext, logoOperator, Constants.LINK_LOGO_OPERATOR + brand!!.lowercase(Locale.ROOT).replace(" ", "_").replace(":", "").replace("/", "") + ".png"
        )

        val confirm = findViewById<View>(R.id.confirm) as View
        confirm.setOnClickListener {
            // An equal balance passes; with saldo 50000 and total 52500 the warning toast shows
            // "52,500" and no authentication starts.
            if (str >= total_bayar!!) {
                tampilkanKeamananBiometrik()
            } else {
                val message = "Maaf! Sisa saldo Anda tidak cukup. Total tagihan Rp "+formatter.format(total_bayar)+"."
                Toasty.warning(baseContext, message, Toast.LENGTH_LONG, true).show()
            }
        }

        backButton = findViewById(R.id.backButton)
        backButton!!.setOnClickListener { finish() }
    }

    // Uses the fingerprint prompt when strong biometrics are available, otherwise asks for the PIN
    private fun tampilkanKeamananBiometrik() {
        val biometricManager = BiometricManager.from(this)
        // Any result other than BIOMETRIC_SUCCESS, such as no enrolled fingerprint or no hardware,
        // goes straight to the PIN dialog.
        when (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
            BiometricManager.BIOMETRIC_SUCCESS -> {
                tampilkanPopUpSidikJari()
            }
            else -> {
                tampilkanDialogPIN()
            }
        }
    }

    private fun tampilkanPopUpSidikJari() {
        val executor = ContextCompat.getMainExecutor(this)
        // Callbacks run on the main executor, so the dialogs and toasts they open are on the UI
        // thread.
        val biometricPrompt = BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                // Tapping the "Gunakan PIN" button reports ERROR_NEGATIVE_BUTTON and switches to
                // the PIN dialog; every other error only shows a toast and no payment is made.
                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    tampilkanDialogPIN()
                } else {
                    Toasty.warning(baseContext, "Autentikasi dibatalkan", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                jalankanTransaksiPasca()
            }
            // This fires for a single unrecognized attempt while the prompt stays open, so it only
            // informs the user.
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

        // A new prompt is built on each confirm tap.
        biometricPrompt.authenticate(promptInfo)
    }

    private fun tampilkanDialogPIN() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("PIN Transaksi")
        builder.setMessage("Masukkan 6 digit PIN transaksi Anda.")
        val input = EditText(this)
        // The digits are masked, and the length filter caps input at six but does not require six;
        // shorter input is still sent for the server to judge.
        input.inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
        input.filters = arrayOf(android.text.InputFilter.LengthFilter(6))
        input.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        builder.setView(input)

        builder.setPositiveButton("Konfirmasi") { dialog, _ ->
            val pinMasukan = input.text.toString()
            // The verification runs asynchronously, so the dialog is dismissed at once and the
            // outcome is handled in the request callbacks.
            verifikasiPinKeServer(pinMasukan)
            dialog.dismiss()
        }
        builder.setNegativeButton("Batal") { dialog, _ -> dialog.cancel() }
        builder.show()
    }

    private fun verifikasiPinKeServer(pinInput: String) {
        val cd = CheckConnectivity(baseContext)
        // Returning before showpDialog keeps the progress dialog from being left open when
        // offline.
        if (!cd.isConnected) {
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
            return
        }

        showpDialog()

        val url = Constants.METHOD_VERIFY_PIN
        val params = JSONObject()
        // With org.json, a null session value makes put drop the key rather than send a null.
        params.put("username", SharedPreferencesUtility(baseContext).getValueString("username"))
        params.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
        params.put("pin", pinInput)

        val jsonRequest = JsonObjectRequest(Request.Method.POST, url, params,
            { response ->
                hidepDialog()
                // A missing "error" field counts as success, so only an explicit true blocks the
                // transaction.
                val error = response.optBoolean("error", false)
                if (!error) {
                    // This shows the progress dialog again right after it was hidden, covering the
                    // transaction request.
                    jalankanTransaksiPasca()
                } else {
                    val pesan = response.optString("message", "PIN Transaksi Salah!")
                    Toasty.error(baseContext, pesan, Toast.LENGTH_LONG, true).show()
                }
            },
            { error ->
                hidepDialog()
                // Reached on timeout, on any network failure or on a non-2xx status; the server
                // message is not shown here.
                Toasty.error(baseContext, "Koneksi ke server gagal.", Toast.LENGTH_SHORT).show()
            })

        // A 15-second timeout with zero retries means the PIN is posted at most once per confirm;
        // the backoff multiplier has no effect without retries.
        jsonRequest.retryPolicy = DefaultRetryPolicy(15000, 0, 1f)
        addToRequestQueue(jsonRequest)
    }

    private fun jalankanTransaksiPasca() {
        showpDialog()
        prosesTransaksiKeServer(gKodeproduk, gNomortujuan, gNamaproduk, gAmount)
    }

    fun prosesTransaksiKeServer(kodeproduk: String, nomortujuan: String, namaproduk: String, amount: Int) {
        val mContext : Context = baseContext
        // Throws if username or password is absent from the session.
        val username = SharedPreferencesUtility(mContext).getValueString("username")!!
        val password = SharedPreferencesUtility(mContext).getValueString("password")!!
        val restApiService: RestApiService = RestApiService(mContext,username,password)
        val accountid = SharedPreferencesUtility(mContext).getValueString("accountid")
        val accesstoken = SharedPreferencesUtility(mContext).getValueString("accesstoken")
        val brand = this.brand
        // Every outcome of the callback first hides the progress dialog that
        // jalankanTransaksiPasca opened.
        restApiService.ProsesTrxPasca(ParamProsesTrxPasca(accountid,accesstoken,username,password,"1",kodeproduk,nomortujuan,brand,amount)) { response: ResponseProsesTrxPascaKeServer? ->
            hidepDialog()
            if (response != null) {
                // Only an explicit false counts as success; a null error goes to the warning
                // branch.
                if (response.error == false) {
                    val pesan = "Transaksi sedang diproses..."
                    Toasty.success(baseContext,pesan, Toast.LENGTH_SHORT, true).show()

                    val formatter = DecimalFormat("#,###")
                    // Only the first element of the response list is used, and its price is
                    // formatted with the same grouping pattern, then sent with an "Rp " prefix.
                    val price = formatter.format(response.response!!.get(0).data!!.price!!).toString()

                    // Product name comes from the parameter and brand from the activity field,
                    // while the other details come from the server data.
                    startActivity(
                        Intent(baseContext, DetailTransaksiPasca::class.java).addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                        )
                            .putExtra("titlebar", "Detail Transaksi")
                            .putExtra("ref_id", response.response!!.get(0).data!!.ref_id)
                            .putExtra("customer_no", response.response!!.get(0).data!!.customer_no)
                            .putExtra("buyer_sku_code", response.response!!.get(0).data!!.buyer_sku_code)
                            .putExtra("product_name", namaproduk)
                            .putExtra("message", response.response!!.get(0).data!!.message)
                            .putExtra("brand", this@CheckOutPasca.brand)
                            .putExtra("status", response.response!!.get(0).data!!.status)
                            .putExtra("rc", response.response!!.get(0).data!!.rc)
                            .putExtra("sn", response.response!!.get(0).data!!.sn)
                            .putExtra("price", "Rp "+price)
                            .putExtra("date_trx", response.date_trx)
                    )
                    // Finishing here means Back from the detail screen does not return to this
                    // checkout.
                    finish()
                } else {
                    // A null error_description falls back to the same timeout text used when no
                    // response arrives.
                    val pesan = response.error_description ?: "Koneksi Time Out! Silakan cek menu Riwayat."
                    Toasty.warning(baseContext,pesan, Toast.LENGTH_LONG, true).show()
                }
            } else {
                val pesan = "Koneksi Time Out! Silakan cek menu Riwayat."
                Toasty.warning(baseContext,pesan, Toast.LENGTH_LONG, true).show()
            }
        }
    }

    /**
     * Requests are tagged with TAG and then added to the queue, which is created on first use.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)
    }

    fun getRequestQueue(): RequestQueue? {
        // The queue is built once with the application context and reused by later requests from
        // this activity.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        }
        return mRequestQueue
    }

    protected fun initpDialog() {
        // Not cancelable, so the user cannot dismiss it while a request is in flight.
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog!!.setMessage(getString(R.string.msg_loading))
        pDialog!!.setCancelable(false)
    }

    protected fun showpDialog() {
        // The isShowing check makes repeated calls harmless, as happens when PIN verification
        // hands over to the transaction.
        if (!pDialog!!.isShowing) pDialog!!.show()
    }

    protected fun hidepDialog() {
        // The isShowing guard makes this a no-op when the dialog is already hidden.
        if (pDialog!!.isShowing) pDialog!!.dismiss()
    }

}
