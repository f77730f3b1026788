/*
 * Shows a package amount passed in by intent, loads payment methods from the server, lets the user
 * pick one and submits the purchase. onCreate reads the extras, binds the views and starts
 * fetchPaymentMethods, whose POST reply fills paymentList and the adapter. Tapping a method runs
 * handlePaymentSelection, which sets selectedMethod and the fee-inclusive totalAmount shown on the
 * pay button. The pay button calls processTransaction only once selectedMethod is set. On success
 * it passes the server's transfer details to TransferInstructionActivity and closes. Both requests
 * use one Volley queue, which onDestroy stops.
 */
package com.brinobex.ppob

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Base64
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.adapter.PaymentMethodAdapter
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.model.PaymentMethod

import java.text.NumberFormat
import java.util.Locale

import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

class PaymentActivity : AppCompatActivity() {

    /**
     * These views and the adapter are lateinit and are only assigned in onCreate, so no method may
     * touch them before setContentView and the findViewById calls have run.
     */
    private lateinit var tvAmount: TextView
    private lateinit var rvPaymentMethods: RecyclerView
    private lateinit var btnPayNow: AppCompatButton
    private lateinit var adapter: PaymentMethodAdapter

    // Data Payment
    private var paymentList = ArrayList<PaymentMethod>()
    private var baseAmount = 0.0
    /**
     * Set only in handlePaymentSelection and used only for the button label; the purchase request
     * sends baseAmount, not this value.
     */
    private var totalAmount = 0.0
    /**
     * Stays null until the user taps a method; the pay button checks it before processTransaction
     * runs.
     */
    private var selectedMethod: PaymentMethod? = null

    private lateinit var tvTotalBayar: TextView
    private var packageName = "" // Nama Paket

    private var packageId = 0
    /**
     * Not read here; passed unchanged to TransferInstructionActivity after a successful purchase.
     */
    private var nextStep: String? = null

    /**
     * Built on the application context and created on first access, which is the
     * fetchPaymentMethods call in onCreate.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        // --- 1. SETUP WARNA STATUS BAR ---
        val window = window
        // statusBarColor and navigationBarColor only take effect when the window draws the system
        // bar backgrounds, so this flag must be set first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        window.statusBarColor = Color.parseColor("#D84315") // Merah Bata
        window.navigationBarColor = Color.parseColor("#FFB74D") // Orange Terang bawah

        // Ambil data nominal dari intent
        baseAmount = intent.getDoubleExtra("amount", 0.0)

        packageName = intent.getStringExtra("package_name") ?: "Upgrade"

        // Defaults to 0 when the extra is missing, and is then sent as package_id in the purchase
        // body.
        packageId = intent.getIntExtra("package_id", 0)
        nextStep = intent.getStringExtra("next_step")

        tvAmount = findViewById(R.id.tv_amount)
        rvPaymentMethods = findViewById(R.id.rv_payment_methods)
        btnPayNow = findViewById(R.id.btn_pay_now)

        // Tampilkan nominal awal
        updateTotalDisplay(baseAmount)

        // Setup Adapter RecyclerView
        rvPaymentMethods.layoutManager = LinearLayoutManager(this)

        // Inisialisasi Adapter (Nanti di-update datanya pas API selesai)
        adapter = PaymentMethodAdapter(paymentList) { method ->
            // INI ADALAH KODE YANG DIJALANKAN SAAT USER KLIK BANK
            handlePaymentSelection(method)
        }
        // The list is still empty here, so no method can be tapped until fetchPaymentMethods fills
        // it.
        rvPaymentMethods.adapter = adapter

        fetchPaymentMethods()

        // Tombol Klik Bayar
        btnPayNow.setOnClickListener {
            // This holds until the user taps a method in the list, including while the methods are
            // still loading or if loading failed.
            if (selectedMethod == null) {
                Toast.makeText(this, "Pilih metode pembayaran dulu!", Toast.LENGTH_SHORT).show()
            } else {
                processTransaction()
            }
        }
    }

    private fun fetchPaymentMethods() {
        val url = Constants.METHOD_GET_DATA_PAYMENT

        val dialog = ProgressDialog(this)
        dialog.setMessage("Memuat metode pembayaran...")
        dialog.show()

        // BUAT REQUEST POST
        val jsonObjectRequest = object : JsonObjectRequest(
            Request.Method.POST, url, null,

            { response ->
                dialog.dismiss()
                try {
                    // A missing "success" key or any missing or mistyped field in an item throws
                    // JSONException. The catch below then shows a toast.
                    if (response.getBoolean("success")) {
                        val dataArray = response.getJSONArray("data")
                        // This is cleared before parsing. If an item fails midway, paymentList
                        // keeps the items read so far, but adapter.updateData is not called.
                        paymentList.clear()

                        for (i in 0 until dataArray.length()) {
                            val obj = dataArray.getJSONObject(i)

                            // --- PASTIKAN AMBIL SEMUA DATA INI ---
                            val id    = obj.getInt("id") // <--- PENTING
                            val name  = obj.getString("bank_name")
                            val number= obj.getString("bank_number")
                            val holder= obj.getString("bank_holder")
                            val img   = obj.getString("image_url")
                            val fee   = obj.getDouble("fee")
                            val type  = obj.getString("type_fee")
                            val mode  = obj.getString("mode")

                            // Masukkan ke List
                            val method = PaymentMethod(id, name, number, holder, img, fee, type, mode)
                            paymentList.add(method)
                        }

                        // UPDATE ADAPTER
                        adapter.updateData(paymentList)

                    } else {
                        Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Toast.makeText(this, "Format Respon Salah", Toast.LENGTH_SHORT).show()
                }
            },
            { error ->
                dialog.dismiss()
                Toast.makeText(this, "Koneksi Error: ${error.message}", Toast.LENGTH_SHORT).show()
            }
        ) {
            override fun getBodyContentType(): String = "application/json; charset=utf-8"
            // The request is built with a null JSON body, so this override supplies the body
            // instead, holding only the stored access token.
            override fun getBody(): ByteArray {
                // Kirim access token di body JSON
                val json = JSONObject()
                json.put("accesstoken", SharedPreferencesUtility(applicationContext).getValueString("accesstoken"))
                return json.toString().toByteArray()
            }
        }

        // Masukkan ke Antrian
        requestQueue.add(jsonObjectRequest)
    }

    // LOGIKA SAAT USER PILIH BANK
    private fun handlePaymentSelection(method: PaymentMethod) {
        selectedMethod = method

        // Hitung Fee Admin (Persen atau Rupiah)
        val adminFee: Double
        // Only the exact string "persen" is treated as a percentage of baseAmount, and any other
        // type_fee is a flat amount. For example, baseAmount 100000 with fee 0.7 gives 700 and a
        // total of 100700, and a flat fee of 4000 gives 104000.
        if (method.type_fee == "persen") {
            adminFee = baseAmount * (method.fee / 100)
        } else {
            adminFee = method.fee
        }

        // Update Total Bayar (Harga Paket + Admin)
        totalAmount = baseAmount + adminFee

        // Update Tampilan Tombol Bayar
        val formatRp = NumberFormat.getCurrencyInstance(Locale("in", "ID"))
        // Locale("in", "ID") is the code Java uses for Indonesian, so amounts are formatted as
        // Indonesian rupiah.
        btnPayNow.text = "BAYAR ${formatRp.format(totalAmount)}"

        // Tampilkan Toast info fee
        Toast.makeText(this, "Biaya Admin: ${formatRp.format(adminFee)}", Toast.LENGTH_SHORT).show()
    }

    /**
     * Shows only the package amount. The fee-inclusive total appears on the pay button instead.
     */
    private fun updateTotalDisplay(amount: Double) {
        val details = NumberFormat.getCurrencyInstance(Locale("in", "ID"))
        tvAmount.text = details.format(amount).toString()
    }

    // Kirim data transaksi ke server
    private fun processTransaction() {
        val url = Constants.BUY_PACKAGE_JOIN
        val dialog = ProgressDialog(this)
        dialog.setMessage("Memproses Transaksi...")
        // This cannot be cancelled, so the user cannot leave the dialog while the purchase request
        // is in flight.
        dialog.setCancelable(false)
        dialog.show()

        // Ambil Data Login
        val accountId = SharedPreferencesUtility(baseContext).getValueString("accountid") ?: ""
        val username  = SharedPreferencesUtility(baseContext).getValueString("username") ?: ""
        val password  = SharedPreferencesUtility(baseContext).getValueString("password") ?: ""
        val token     = SharedPreferencesUtility(baseContext).getValueString("accesstoken") ?: ""

        // 1.  BASIC AUTH
        val authStr = username + ":" + password
        // NO_WRAP keeps the encoded credentials on one line, as a header value requires.
        val base64Auth = Base64.encodeToString(authStr.toByteArray(), Base64.NO_WRAP)

        // 2.  BODY
        val jsonBody = JSONObject()
        try {
            jsonBody.put("accountId", accountId)
            jsonBody.put("clientId", "1")

            jsonBody.put("username", username)
            jsonBody.put("password", password)

            jsonBody.put("token", token)
            jsonBody.put("amount", baseAmount)
            // The amount sent is baseAmount without the admin fee. The total the user must
            // transfer comes back from the server as total_transfer.
            jsonBody.put("package_id", packageId)

            // ID BY API
            jsonBody.put("bank_id", selectedMethod?.id)

        } catch (e: JSONException) { e.printStackTrace() }

        val postRequest = object : JsonObjectRequest(Request.Method.POST, url, jsonBody,
            { response ->
                dialog.dismiss()
                try {
                    // Cek apakah Error dari JSON
                    if (response.has("error") && response.getBoolean("error")) {
                        val errDesc = response.getString("error_description")
                        Toast.makeText(this, "Gagal: $errDesc", Toast.LENGTH_LONG).show()
                    } else {
                        // SUKSES! Pindah ke Halaman Instruksi
                        val intent = Intent(this, TransferInstructionActivity::class.java)
                        intent.putExtra("total_amount", response.getDouble("total_transfer"))
                        intent.putExtra("bank_name", response.getString("bank_name"))
                        intent.putExtra("bank_number", response.getString("bank_number"))
                        intent.putExtra("bank_holder", response.getString("bank_holder"))
                        intent.putExtra("ref_id", response.getString("ref_id"))

                        // Passes on the next_step extra received by this activity, which may be
                        // null.
                        intent.putExtra("next_step", nextStep)

                        startActivity(intent)
                        // Finishing after startActivity removes this screen from the back stack,
                        // so Back does not return to the payment form.
                        finish()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Toast.makeText(this, "Format Respon Salah", Toast.LENGTH_SHORT).show()
                }
            },
            { error ->
                dialog.dismiss()
                // Ambil pesan error dari response body
                val errData = error.networkResponse?.data ?: ByteArray(0)
                // When there is no HTTP response, such as on a timeout, errData is empty and the
                // toast shows only the prefix.
                val msg = String(errData, Charsets.UTF_8)
                Toast.makeText(this, "Server Error: $msg", Toast.LENGTH_LONG).show()
            }
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["Authorization"] = "Basic $base64Auth"
                // This overrides the headers entirely, so Authorization and Content-Type are the
                // only headers this method adds.
                params["Content-Type"] = "application/json"
                return params
            }
        }

        // 20000 ms timeout with one retry. Volley adds timeout times the multiplier after a
        // failure, so the retry waits 40000 ms.
        postRequest.retryPolicy = DefaultRetryPolicy(20000, 1, 1f)
        requestQueue.add(postRequest)
    }

    override fun onDestroy() {
        // Stops the shared queue when the activity is destroyed.
        requestQueue.stop()
        super.onDestroy()
    }
}
