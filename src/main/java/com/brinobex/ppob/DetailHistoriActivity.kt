/*
 * Shows the details of one past order, identified by the "ref_id" intent extra, and closes at once
 * if that extra is missing. onCreate sets up the toolbar and views and then calls
 * fetchDetailHistori. That method POSTs the user id, access token and ref_id through Volley,
 * parses the reply with Gson and passes the order to populateUI. populateUI fills the screen two
 * ways: digital orders get a download button, and shipped orders get a courier tracking list that
 * loadTrackingFromApi loads through RestApiService. Every async callback returns early once the
 * activity is finishing, and onDestroy cancels and stops the request queue.
 */
package com.brinobex.ppob

import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.brinobex.ppob.adapter.DetailProdukAdapter
import com.brinobex.ppob.adapter.RajaOngkirTrackingAdapter
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.api.RestApiService
import com.brinobex.ppob.model.CartPayloadTracking
import com.brinobex.ppob.model.DetailHistoryResponse
import com.brinobex.ppob.model.TransaksiDetail
import com.brinobex.ppob.util.CheckConnectivity
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONObject

class DetailHistoriActivity : AppCompatActivity() {

    private lateinit var tvStatus: TextView
    private lateinit var tvRefId: TextView
    private lateinit var tvResi: TextView
    private lateinit var tvLokasiPengirim: TextView
    private lateinit var btnLacak: Button
    private lateinit var rvTracking: RecyclerView
    private lateinit var rvProducts: RecyclerView
    private lateinit var tvLocationHeader: TextView
    private lateinit var tvTotal: TextView
    private lateinit var tvSubtotalProdukLabel: TextView
    private lateinit var tvSubtotalProdukValue: TextView
    private lateinit var tvOngkosKirimValue: TextView
    private lateinit var progressTracking: ProgressBar
    private lateinit var layoutDiskon: RelativeLayout
    private lateinit var tvTotalDiskonValue: TextView


    private val TAG = "DetailHistoriActivity"
    private val gson = Gson()
    /**
     * Created in initViews, so onDestroy checks isInitialized: onCreate can finish before
     * initViews runs when ref_id is missing.
     */
    private lateinit var pDialog: ProgressDialog

    /**
     * Starts with an empty list and is refilled from the tracking manifest by loadTrackingFromApi.
     */
    private lateinit var trackingAdapter: RajaOngkirTrackingAdapter

    /**
     * Stays null until getRequestQueue first builds it; onDestroy cancels its requests and stops
     * it.
     */
    private var mRequestQueue: RequestQueue? = null
    /**
     * Non-null after the check in onCreate and sent as ref_id in the detail request.
     */
    private var refId: String? = null



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_histori)

        // Returning right after finish skips all setup, so the lateinit views stay unset on this
        // path.
        refId = intent.getStringExtra("ref_id")
        if (refId == null) {
            Toast.makeText(this, "ID Transaksi tidak valid", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // initViews must come before fetchDetailHistori, because the fetch shows pDialog and its
        // callbacks write to the views.
        initToolbar()
        initViews()
        fetchDetailHistori()
    }

    private fun initToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Detail Pesanan"
    }

    /**
     * The toolbar's Up arrow behaves like the Back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun initViews() {
        tvStatus = findViewById(R.id.tvDetailStatus)
        tvRefId = findViewById(R.id.tvDetailRefId)
        tvResi = findViewById(R.id.tvDetailResi)
        tvLokasiPengirim = findViewById(R.id.tvDetailLokasiPengirim)
        btnLacak = findViewById(R.id.btnLacak)
        rvTracking = findViewById(R.id.rvTracking)
        rvProducts = findViewById(R.id.rvProducts)
        tvLocationHeader = findViewById(R.id.tvLocationHeader)
        tvTotal = findViewById(R.id.tvDetailTotal)
        tvSubtotalProdukLabel = findViewById(R.id.tvSubtotalProdukLabel)
        tvSubtotalProdukValue = findViewById(R.id.tvSubtotalProdukValue)
        tvOngkosKirimValue = findViewById(R.id.tvOngkosKirimValue)
        progressTracking = findViewById(R.id.progressTracking)
        layoutDiskon = findViewById(R.id.layoutDiskon)
        tvTotalDiskonValue = findViewById(R.id.tvTotalDiskonValue)


        // Not cancelable, so it stays until a response callback or onDestroy dismisses it.
        pDialog = ProgressDialog(this).apply {
            setMessage("Memuat detail...")
            setCancelable(false)
        }

        // Attached empty so the list has an adapter before any tracking data arrives.
        trackingAdapter = RajaOngkirTrackingAdapter(this, emptyList())
        rvTracking.layoutManager = LinearLayoutManager(this)
        rvTracking.adapter = trackingAdapter
    }

    private fun fetchDetailHistori() {
        // With no connection the dialog is never shown and the screen stays unfilled.
        if (!CheckConnectivity(this).isConnected()) {
            Toast.makeText(this, "Tidak ada koneksi internet", Toast.LENGTH_SHORT).show()
            return
        }

        pDialog.show()

        val url = Constants.METHOD_GET_DETAIL_HISTORY
        // A missing account id falls back to "0" and is sent as an integer.
        val user_id = SharedPreferencesUtility(this).getValueString("accountid") ?: "0"

        val bodyRequest = JSONObject().apply {
            put("user_id", user_id.toInt())
            put("token", SharedPreferencesUtility(baseContext).getValueString("accesstoken").toString())
            put("ref_id", refId)
        }

        // Volley runs both callbacks on the main thread; each one returns first if the activity is
        // closing, so no views are touched after destruction.
        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST,
            url,
            bodyRequest,
            onResponse@{ response ->
                if (isFinishing || isDestroyed) return@onResponse
                pDialog.dismiss()
                try {
                    val result = gson.fromJson(response.toString(), DetailHistoryResponse::class.java)
                    // Needs both a "success" status and non-null data; anything else shows the
                    // same message as a parse failure.
                    if (result.status == "success" && result.data != null) {
                        populateUI(result.data)
                    } else {
                        Toast.makeText(this, "Gagal memuat detail transaksi", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error parsing detail: ${e.message}")
                    Toast.makeText(this, "Gagal memuat detail transaksi", Toast.LENGTH_SHORT).show()
                }
            },
            onError@{ error ->
                if (isFinishing || isDestroyed) return@onError
                pDialog.dismiss()
                Log.e(TAG, "Volley error detail: ${error.message}")
                Toast.makeText(this, "Gagal memuat detail transaksi", Toast.LENGTH_SHORT).show()
            }
        )

        getRequestQueue()?.add(jsonObjectRequest)
    }

    private fun populateUI(data: TransaksiDetail) {
        // Indonesian currency format with no decimal part, so whole rupiah amounts are shown.
        val formatRupiah = NumberFormat.getCurrencyInstance(Locale("in", "ID")).apply {
            maximumFractionDigits = 0
        }
        // Capitalizes only the first letter, e.g. "selesai" becomes "Selesai".
        tvStatus.text = data.status.replaceFirstChar { it.uppercase() }
        tvRefId.text = data.refId
        tvLokasiPengirim.text = "Dikirim dari: ${data.lokasiPengirim}"

        // One virtual item is enough to treat the whole order as digital.
        val isVirtual = data.items.any { it.jenisProduk == "virtual" }

        if (isVirtual) {

            tvResi.visibility = View.GONE
            tvLokasiPengirim.visibility = View.GONE
            btnLacak.visibility = View.GONE
            rvTracking.visibility = View.GONE


            tvLocationHeader.text = "Detail Produk Digital"


            // The status check ignores case; btnLacak is reused as the download button and gets
            // new text.
            if (data.status.lowercase(Locale.getDefault()) == "selesai") {
                btnLacak.visibility = View.VISIBLE
                btnLacak.text = "Download File"
                btnLacak.setOnClickListener {

                    val userId = SharedPreferencesUtility(this).getValueString("accountid") ?: "0"
                    val orderId = data.id

                    // The link carries only the first item's productId.
                    val productId = data.items[0].productId

                    // Opened with ACTION_VIEW, so an external app such as a browser handles the
                    // download.
                    val downloadUrl = "${Constants.DOWNLOAD_PRODUK_VIRTUAL}?order_id=${orderId}&product_id=${productId}&user_id=${userId}"
                    val browserIntent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(downloadUrl))
                    startActivity(browserIntent)

                }
            }
        } else {

            val resiText = data.nomorResi ?: "-"
            tvResi.text = "Resi: $resiText"


            // Tracking appears only for a non-blank receipt number other than "-"; it loads at
            // once and again on each button tap.
            if (!data.nomorResi.isNullOrBlank() && data.nomorResi != "-") {
                btnLacak.visibility = View.VISIBLE
                btnLacak.setOnClickListener {
                    loadTrackingFromApi(data.refId)
                }
                loadTrackingFromApi(data.refId)


            } else {
                btnLacak.visibility = View.GONE
                rvTracking.visibility = View.GONE
            }
        }

        // Digital orders got their header text above.
        if (!isVirtual) tvLocationHeader.text = "Produk Pesanan"
        val adapter = DetailProdukAdapter(this, data.items)
        rvProducts.adapter = adapter
        rvProducts.layoutManager = LinearLayoutManager(this)

        // Each unit sells at price plus markup plus laba, and the discount is a percentage of the
        // base price only. For example, price 10000, markup 500, laba 1500, discount 10 and
        // quantity 2 give a subtotal of 24000 and a discount of 2000.
        var subtotal = 0.0
        var totalDiskon = 0.0
        for (item in data.items) {
            val hargaJual = item.price + item.markup + item.laba
            val nilaiDiskon = (item.price * item.discount / 100).toDouble()

            subtotal += hargaJual.toDouble() * item.quantity
            totalDiskon += (nilaiDiskon * item.quantity)
        }

        val ongkir = data.hargaEkspedisi.toDouble()
        tvSubtotalProdukLabel.text = "Subtotal Produk (${data.items.size} item)"
        tvSubtotalProdukValue.text = formatRupiah.format(subtotal)

        // The discount row is shown only when some discount was applied.
        if (totalDiskon > 0) {
            layoutDiskon.visibility = View.VISIBLE
            tvTotalDiskonValue.text = "-${formatRupiah.format(totalDiskon)}"
        } else {
            layoutDiskon.visibility = View.GONE
        }
        tvOngkosKirimValue.text = formatRupiah.format(ongkir)

        // The total comes from the server's totalBelanja and is not recomputed from the subtotal,
        // discount and shipping fee.
        tvTotal.text = formatRupiah.format(data.totalBelanja.toDouble())
    }

    /**
     * Shows the spinner, sends the account id, ref id and token to GetDataTracking, then fills the
     * tracking list from the returned manifest.
     */
    private fun loadTrackingFromApi(ref_id: String) {
        progressTracking.visibility = View.VISIBLE
        val userName = SharedPreferencesUtility(baseContext).getValueString("username")!!
        val passWord = SharedPreferencesUtility(baseContext).getValueString("password")!!

        // RestApiService is built with the stored username and password for this call.
        val service =  RestApiService(baseContext, userName, passWord)
        val accountid = SharedPreferencesUtility(baseContext).getValueString("accountid")
        val token = SharedPreferencesUtility(baseContext).getValueString("accesstoken").toString()
        val body_request = CartPayloadTracking(accountid,ref_id,token)
        service.GetDataTracking(body_request){res ->
            if (isFinishing || isDestroyed) return@GetDataTracking
            progressTracking.visibility = View.GONE
            val data = res?.data
            // equals on a nullable status is false when the reply or meta is null, so a missing
            // response shows the failure toast.
            if(res?.meta?.status.equals("success") && data != null){
                trackingAdapter.updateData(data.manifest)
            }else{
                Toast.makeText(this@DetailHistoriActivity, "Gagal memuat data tracking", Toast.LENGTH_SHORT).show()
            }

        }
    }

    /**
     * Built lazily from the application context, so the queue does not hold a reference to this
     * activity.
     */
    private fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        }
        return mRequestQueue
    }

    /**
     * Dismissing a dialog that is still showing prevents a leaked window; cancelling every request
     * keeps pending replies from reaching the destroyed screen.
     */
    override fun onDestroy() {
        if (::pDialog.isInitialized && pDialog.isShowing) pDialog.dismiss()
        mRequestQueue?.cancelAll(RequestQueue.RequestFilter { true })
        mRequestQueue?.stop()
        super.onDestroy()
    }

}
