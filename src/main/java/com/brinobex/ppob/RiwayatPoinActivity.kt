/*
 * Shows the user's point history for a date range, which defaults to the last 30 days. onCreate
 * binds the RecyclerView to listRiwayat through the adapter, sets the default dates and starts the
 * first fetch; swipe-to-refresh and the filter row fetch again. The filter opens two
 * DatePickerDialogs one after the other, and the actDateFrom flag tells the shared onDateSet
 * callback which one answered. fetchDataRiwayat posts the access token and both yyyy-MM-dd dates
 * with Volley, replaces the list on success and shows or hides the empty-state layout.
 */
package com.brinobex.ppob

import android.app.DatePickerDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.adapter.RiwayatPoinAdapter
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.model.RiwayatPoinModel
import com.brinobex.ppob.util.Keys

import es.dmoral.toasty.Toasty

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

import org.json.JSONObject

/**
 * The activity is the listener for both date dialogs, so a single onDateSet handles the start pick
 * and the end pick.
 */
class RiwayatPoinActivity : AppCompatActivity(), DatePickerDialog.OnDateSetListener {

    private lateinit var rvRiwayat: RecyclerView
    /**
     * The adapter holds this same list instance, and each fetch clears and refills it in place
     * before notifying. Reassigning the field would break that link.
     */
    private val listRiwayat = ArrayList<RiwayatPoinModel>()
    private lateinit var adapter: RiwayatPoinAdapter

    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var layoutEmpty: LinearLayout
    private lateinit var tvDateRange: TextView
    private lateinit var requestQueue: RequestQueue

    // Status Logic
    private var actDateFrom: Boolean = false
    /**
     * The chosen start date waits here until an end date is picked. Only then is it copied into
     * dateFromApi and shown.
     */
    private var tempDateFromDisplay: String = ""
    private var tempDateFromApi: String = ""

    // Variable untuk Dikirim ke API (Format: yyyy-MM-dd)
    private var dateFromApi: String = ""
    /**
     * These are sent as date_from and date_to on every fetch. setupDefaultDates fills them before
     * the first request.
     */
    private var dateToApi: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_riwayat_poin)
        requestQueue = Volley.newRequestQueue(this)

        rvRiwayat = findViewById(R.id.rv_riwayat)
        swipeRefresh = findViewById(R.id.swipe_refresh)
        layoutEmpty = findViewById(R.id.layout_empty)
        tvDateRange = findViewById(R.id.tv_date_range)

        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }

        rvRiwayat.layoutManager = LinearLayoutManager(this)
        adapter = RiwayatPoinAdapter(this, listRiwayat)
        rvRiwayat.adapter = adapter

        // 1. Set Tanggal Default (30 Hari Terakhir)
        setupDefaultDates()

        // 2. Buka Date Picker saat Filter diklik
        findViewById<LinearLayout>(R.id.layout_filter_date).setOnClickListener {
            showDatePickerDialogFrom()
        }

        swipeRefresh.setOnRefreshListener { fetchDataRiwayat() }

        // Load awal
        fetchDataRiwayat()
    }

    /**
     * One Calendar gives both ends of the range. The end is formatted first, then the same
     * instance moves back. From day 10 of a month, going back 30 days lands in the previous month,
     * and Calendar adjusts the month and year.
     */
    private fun setupDefaultDates() {
        val today = Calendar.getInstance()
        val displayFormat = SimpleDateFormat("dd MMM yyyy", Locale("id", "ID"))
        val apiFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        // Tanggal Akhir = Hari Ini
        val strEnd = displayFormat.format(today.time)
        // This must be formatted before add() changes today below.
        dateToApi = apiFormat.format(today.time)

        // Tanggal Awal = Mundur 30 Hari
        today.add(Calendar.DAY_OF_MONTH, -30)
        val strStart = displayFormat.format(today.time)
        dateFromApi = apiFormat.format(today.time)

        // The display text uses Indonesian month abbreviations, while the API fields use numeric
        // dates.
        tvDateRange.text = "$strStart - $strEnd"
    }

    // --- LOGIKA DATE PICKER ---

    private fun showDatePickerDialogFrom() {
        // onDateSet reads this flag to treat the next pick as the start date.
        actDateFrom = true
        val cal = Calendar.getInstance()
        // The dialog opens on today's date, not on the current filter dates.
        val dpd = DatePickerDialog(this, this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        dpd.setTitle("Pilih Tanggal Awal")
        dpd.show()
    }

    private fun showDatePickerDialogTo() {
        actDateFrom = false
        val cal = Calendar.getInstance()
        val dpd = DatePickerDialog(this, this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        dpd.setTitle("Pilih Tanggal Akhir")
        dpd.show()
    }

    /**
     * DatePicker gives a 0-based month, which matches Calendar.set. The time of day stays at now,
     * but only the date is formatted.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        val calendar = Calendar.getInstance()
        calendar.set(year, month, dayOfMonth)

        val apiFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val displayFormat = SimpleDateFormat("dd MMM yyyy", Locale("id", "ID"))

        if (actDateFrom) {
            // Logic Tanggal Awal
            tempDateFromApi = apiFormat.format(calendar.time)
            tempDateFromDisplay = displayFormat.format(calendar.time)

            Toast.makeText(this, "Sekarang pilih Tanggal Akhir", Toast.LENGTH_SHORT).show()
            // The end-date picker opens 300 ms after the start date is set. The start date is
            // used only once the end date is picked.
            Handler(Looper.getMainLooper()).postDelayed({ showDatePickerDialogTo() }, 300)
        } else {
            // Logic Tanggal Akhir
            dateFromApi = tempDateFromApi
            // The end date comes straight from this pick, and the start comes from the earlier
            // pick.
            dateToApi = apiFormat.format(calendar.time)
            val strDateTo = displayFormat.format(calendar.time)

            // Tampilkan ke UI dan Refresh Data
            tvDateRange.text = "$tempDateFromDisplay - $strDateTo"

            // The range is refetched only here, after both ends are set, and never after the first
            // pick alone.
            fetchDataRiwayat() // Load ulang data setelah tanggal lengkap
        }
    }

    // --- API CALL ---

    private fun fetchDataRiwayat() {
        // Both response listeners clear this spinner, so it stops on success and on failure.
        swipeRefresh.isRefreshing = true
        layoutEmpty.visibility = View.GONE

        val url = Constants.METHOD_GET_RIWAYAT_POIN

        // Body Request
        val bodyPost = JSONObject().apply {
            // The body is built on each call, so it always sends the current dateFromApi and
            // dateToApi.
            put("accesstoken", SharedPreferencesUtility(this@RiwayatPoinActivity).getValueString("accesstoken"))
            put("date_from", dateFromApi) // Format yyyy-MM-dd
            put("date_to", dateToApi)     // Format yyyy-MM-dd
        }

        val request = object : JsonObjectRequest(
            Method.POST, url, bodyPost,
            Response.Listener { response ->
                swipeRefresh.isRefreshing = false
                try {
                    // The server reports failure with "error": true and puts the message in
                    // "keterangan".
                    if (!response.getBoolean("error")) {
                        // The list is cleared only on success, so a server-side error leaves the
                        // earlier rows on screen.
                        listRiwayat.clear()
                        val dataArray = response.getJSONArray("data")

                        // A missing key or a wrong type in any item throws, and control goes to
                        // the catch block below.
                        for (i in 0 until dataArray.length()) {
                            val obj = dataArray.getJSONObject(i)
                            val item = RiwayatPoinModel(
                                obj.getString("id"),
                                obj.getString("jenis"),
                                obj.getInt("jumlah_poin"),
                                obj.getString("keterangan"),
                                obj.getString("tanggal")
                            )
                            listRiwayat.add(item)
                        }

                        // The empty-state view was hidden when the fetch started and is shown
                        // again only when the result holds no rows.
                        if (listRiwayat.isEmpty()) layoutEmpty.visibility = View.VISIBLE
                        else layoutEmpty.visibility = View.GONE

                        adapter.notifyDataSetChanged()
                    } else {
                        Toasty.error(this, response.getString("keterangan"), Toasty.LENGTH_SHORT, true).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toasty.error(this, "Terjadi kesalahan data", Toasty.LENGTH_SHORT, true).show()
                }
            },
            Response.ErrorListener { error ->
                swipeRefresh.isRefreshing = false
                Toasty.error(this, "Koneksi gagal", Toasty.LENGTH_SHORT, true).show()
                Log.e("RiwayatPoin", "Error: ${error.message}")
            }
        ) {
            // Every request from this object carries the x-api-key header.
            override fun getHeaders(): MutableMap<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["x-api-key"] = Keys.apiKey
                return headers
            }
        }
        requestQueue.add(request)
    }

    /**
     * Stops the queue created in onCreate before the activity is torn down.
     */
    override fun onDestroy() {
        requestQueue.stop()
        super.onDestroy()
    }
}
