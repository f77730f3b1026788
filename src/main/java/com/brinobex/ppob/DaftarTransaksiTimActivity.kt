/*
 * Shows a team's transaction list for one level and period, loading it page by page from a POST
 * endpoint with Volley. onCreate reads the level, month filter and transaction type from the
 * Intent, sets up the views and loads the first page. The scroll listener and swipe-to-refresh
 * both go through loadData, which appends each page to listTransaksi, the list the adapter shows.
 * currentPage, isLoading and hasMoreData are shared between the listeners and the response
 * callbacks, so paging stays in order and stops when the server reports no more data.
 */
package com.brinobex.ppob

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.api.Constants

import org.json.JSONObject

class DaftarTransaksiTimActivity : AppCompatActivity() {

    private lateinit var rvTransaksi: RecyclerView
    private lateinit var pbLoading: ProgressBar
    private lateinit var tvEmpty: TextView

    private lateinit var swipeRefresh: SwipeRefreshLayout

private lateinit var adapter: TransaksiTimAdapter
    /**
     * The adapter holds this same list, so rows are added or cleared here in place and then
     * announced with notifyDataSetChanged.
     */
    private val listTransaksi = ArrayList<TransaksiTimModel>()

    /**
     * Read once from the Intent and sent as "level" in every request, together with filterBulan as
     * "filter_bulan".
     */
    private var targetLevel = 1
    private var filterBulan = ""

    // Pagination
    private var currentPage = 1
    /**
     * Set at the start of loadData and cleared in both callbacks, so a fast scroll cannot start a
     * second page while one is still loading.
     */
    private var isLoading = false
    /**
     * Taken from the server's pagination.has_more after each successful page. A missing pagination
     * object counts as false and ends scroll loading.
     */
    private var hasMoreData = true

    /**
     * Any value other than "ppob" gets the transfer title, but the raw value is still sent as
     * jenis_trx.
     */
    private var jenisTrx: String = "ppob"

    /**
     * Created on first use in loadData and built on the application context rather than this
     * activity.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(applicationContext) }


override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_daftar_transaksi_tim)

    // 1. Ambil data dari Intent (👉 BACA JENIS TRX NYA DI SINI)
    targetLevel = intent.getIntExtra("TARGET_LEVEL", 1)
    filterBulan = intent.getStringExtra("FILTER_BULAN") ?: ""
    jenisTrx = intent.getStringExtra("JENIS_TRX") ?: "ppob" // Default ppob kalau gak ada

    // 2. SETUP TOOLBAR CUSTOM
    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)

    // 👉 UBAH JUDUL OTOMATIS SESUAI JENIS TRANSAKSI
    val titleText = if (jenisTrx == "ppob") "Transaksi PPOB Tim Lvl $targetLevel" else "Transaksi Transfer Tim Lvl $targetLevel"
    supportActionBar?.title = titleText

    toolbar.setNavigationOnClickListener { onBackPressed() }

    // 3. INISIALISASI View
    rvTransaksi = findViewById(R.id.rv_transaksi)
    pbLoading = findViewById(R.id.pb_loading)
    swipeRefresh = findViewById(R.id.swipe_refresh)
    tvEmpty = findViewById(R.id.tv_empty)

    // 4. SETUP RECYCLER VIEW
    val layoutManager = LinearLayoutManager(this)
    rvTransaksi.layoutManager = layoutManager
    adapter = TransaksiTimAdapter(listTransaksi)
    rvTransaksi.adapter = adapter

    // In-flight requests tagged with this activity are cancelled first, so a late page cannot be
    // appended after the list has been cleared and reloaded from page 1.
    swipeRefresh.setOnRefreshListener {
        requestQueue.cancelAll(this@DaftarTransaksiTimActivity)
        currentPage = 1
        hasMoreData = true
        listTransaksi.clear()
        adapter.notifyDataSetChanged()
        loadData()
    }

    rvTransaksi.addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Only downward scrolls count, so scrolling up never starts a load.
            if (dy > 0) {
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

                if (!isLoading && hasMoreData) {
                    // This fires when the last visible row is within two of the end. With 20 rows
                    // loaded, 8 visible and the first at index 10, 18 >= 18 triggers page 2.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount - 2) {
                        // The page is advanced before the request and moved back if the request
                        // fails.
                        currentPage++
                        loadData()
                    }
                }
            }
        }
    })

    loadData()
}

    private fun loadData() {
        isLoading = true

        // The full-screen spinner shows only for the first page. Later pages load with no spinner.
        if (currentPage == 1) {
            pbLoading.visibility = View.VISIBLE
        }

        tvEmpty.visibility = View.GONE

        val context = this
        val sharedPref = SharedPreferencesUtility(context)
        // Falls back to "0" when no account id is stored.
        val userId = sharedPref.getValueString("accountid") ?: "0"

        val requestBody = JSONObject().apply {
        put("user_id", userId)
        put("level", targetLevel)
        put("filter_bulan", filterBulan)
        put("jenis_trx", jenisTrx) // 👉 INI NGIRIM SINYALNYA KE BACKEND
        put("limit", 20)
        put("page", currentPage)
    }
        val request = JsonObjectRequest(Request.Method.POST, Constants.API_TRANSAKSI_TIM, requestBody,
            { response ->
                isLoading = false
                pbLoading.visibility = View.GONE
                swipeRefresh.isRefreshing = false

                // A missing or false "status" is treated as failure.
                val status = response.optBoolean("status", false)
                if (status) {
                    val dataObj = response.optJSONObject("data")
                    val arrayTransaksi = dataObj?.optJSONArray("list_transaksi")
                    val paginationObj = dataObj?.optJSONObject("pagination")

                    hasMoreData = paginationObj?.optBoolean("has_more", false) ?: false

                    // An empty later page adds nothing and shows no message. Only an empty first
                    // page shows the empty text.
                    if (arrayTransaksi != null && arrayTransaksi.length() > 0) {
                        for (i in 0 until arrayTransaksi.length()) {
                            val item = arrayTransaksi.getJSONObject(i)
                            listTransaksi.add(
                                TransaksiTimModel(
                                    namaAgen = item.optString("nama_agen", "-"),
                                    tanggal = item.optString("tanggal", "-"),
                                    produk = item.optString("produk", "-"),
                                    tujuan = item.optString("tujuan", "-"),
                                    harga = item.optString("harga", "Rp 0"),
                                    status = item.optString("status", "Pending")
                                )
                            )
                        }
                        adapter.notifyDataSetChanged()
                    } else {
                        if (currentPage == 1) {
                            tvEmpty.visibility = View.VISIBLE
                            tvEmpty.text = "Belum ada transaksi di periode ini."
                        }
                    }
                } else {
                    // Moving back one page means the next scroll asks for the same page again.
                    if (currentPage > 1) currentPage--
                    Toast.makeText(this, response.optString("message", "Gagal memuat data"), Toast.LENGTH_SHORT).show()
                }
            },
            { error ->
                isLoading = false
                pbLoading.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                // Network and timeout errors roll back the page in the same way as a rejected
                // response.
                if (currentPage > 1) currentPage--
                Toast.makeText(this, "Gangguan koneksi", Toast.LENGTH_SHORT).show()
            }
        )

        // Each attempt waits up to 15 seconds, with Volley's default number of retries and backoff
        // factor.
        request.retryPolicy = DefaultRetryPolicy(15000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // All calls share one request queue for this screen.
        request.tag = this
        requestQueue.add(request)
    }

    override fun onDestroy() {
        // Stops the queue's dispatching when the screen is destroyed, so queued requests are no
        // longer sent for it.
        requestQueue.stop()
        super.onDestroy()
    }
}
