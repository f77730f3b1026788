/*
 * Shows the prepaid transaction history for a chosen date range, fetched from a server with Volley
 * and listed in a RecyclerView. onCreate wires the views, sets the range to today and starts the
 * first load. The filter card opens a start-date picker, which then opens an end-date picker; only
 * confirming the end date stores both API dates and reloads. Each load posts the access token and
 * the two dates, and the response handler rebuilds the list the adapter reads. The swipe indicator
 * is switched on before each load and off in both response callbacks.
 */
package com.brinobex.ppob

import android.app.DatePickerDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.RetryPolicy
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.adapter.MyTransactionPrepaidAdapterDashboard
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.model.MyTransactionPrepaidModel

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class RiwayatTransaksiActivity : AppCompatActivity() {

    private lateinit var rvHistory: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var historyAdapter: MyTransactionPrepaidAdapterDashboard
    /**
     * The adapter holds this same instance, so the response handler clears and refills it in place
     * and then notifies; assigning a new list here would leave the adapter showing the old one.
     */
    private val historyList = ArrayList<MyTransactionPrepaidModel>()

    private lateinit var tvDateRange: TextView
    private lateinit var layoutFilterDate: CardView

    /**
     * Dates sent to the server as yyyy-MM-dd; both start as today and change together only when an
     * end date is confirmed.
     */
    private var apiDateFrom = ""
    private var apiDateTo = ""
    /**
     * Start-date label, set when the start picker is confirmed and read only when the end picker
     * builds the range text.
     */
    private var displayDateFrom = ""

    private lateinit var requestQueue: RequestQueue

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_riwayat_transaksi)

        rvHistory = findViewById(R.id.rv_history_all)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        tvDateRange = findViewById(R.id.tv_date_range)
        layoutFilterDate = findViewById(R.id.layout_filter_date)

        val btnBack = findViewById<ImageView>(R.id.btn_back)
        btnBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }

        rvHistory.layoutManager = LinearLayoutManager(this)
        historyAdapter = MyTransactionPrepaidAdapterDashboard(this, historyList)
        rvHistory.adapter = historyAdapter

        // One queue per activity, stopped in onDestroy.
        requestQueue = Volley.newRequestQueue(this)

        setupDefaultDate()

        layoutFilterDate.setOnClickListener { showDatePickerFrom() }

        swipeRefresh.setOnRefreshListener { loadAllHistory() }

        // Setting the indicator from code does not fire the refresh listener, so the first load is
        // started explicitly on the next line.
        swipeRefresh.isRefreshing = true
        loadAllHistory()
    }

    override fun onDestroy() {
        requestQueue.stop()
        super.onDestroy()
    }

    /**
     * The API and label formats both use the default locale, so month names in the label follow
     * the device language.
     */
    private fun setupDefaultDate() {
        val calendar = Calendar.getInstance()
        val apiFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val displayFormat = SimpleDateFormat("MMM dd yyyy", Locale.getDefault())
        val today = calendar.time
        val formattedApi = apiFormat.format(today)
        val formattedDisplay = displayFormat.format(today)
        apiDateFrom = formattedApi
        apiDateTo = formattedApi
        tvDateRange.text = "$formattedDisplay - $formattedDisplay"
    }

    private fun showDatePickerFrom() {
        val calendar = Calendar.getInstance()
        // The picker opens at today and reports a zero-based month, which Calendar.set also
        // expects, so the value passes straight through. If this dialog is cancelled, no state
        // changes.
        val datePickerFrom = DatePickerDialog(this, { _, year, month, dayOfMonth ->
            val selectedCal = Calendar.getInstance()
            selectedCal.set(year, month, dayOfMonth)

            displayDateFrom = SimpleDateFormat("MMM dd yyyy", Locale.getDefault()).format(selectedCal.time)

            Toast.makeText(this, "Sekarang pilih Tanggal Akhir", Toast.LENGTH_SHORT).show()

            // The end picker is opened 300 ms after this callback, by posting to the main looper
            // rather than calling it directly.
            Handler(Looper.getMainLooper()).postDelayed({
                showDatePickerTo(selectedCal)
            }, 300)

        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))

        datePickerFrom.setTitle("Pilih Tanggal Awal")
        datePickerFrom.show()
    }

    /**
     * minDateCal is the confirmed start date; it bounds this picker and is formatted as date_from
     * only here. If this dialog is cancelled, displayDateFrom is already updated but the label and
     * API dates keep their old values.
     */
    private fun showDatePickerTo(minDateCal: Calendar) {
        val calendar = Calendar.getInstance()
        val datePickerTo = DatePickerDialog(this, { _, year, month, dayOfMonth ->
            val selectedCal = Calendar.getInstance()
            selectedCal.set(year, month, dayOfMonth)

            apiDateFrom = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(minDateCal.time)
            apiDateTo = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(selectedCal.time)
            val displayDateTo = SimpleDateFormat("MMM dd yyyy", Locale.getDefault()).format(selectedCal.time)

            tvDateRange.text = "$displayDateFrom - $displayDateTo"

            swipeRefresh.isRefreshing = true
            loadAllHistory()

        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))

        datePickerTo.setTitle("Pilih Tanggal Akhir")
        // selectedCal keeps the current time of day because set only changes the date, so the
        // start day itself stays selectable as the end date.
        datePickerTo.datePicker.minDate = minDateCal.timeInMillis
        datePickerTo.show()
    }

    /**
     * Reads the access token on every call, so a token saved after onCreate is still used.
     */
    private fun loadAllHistory() {
        val url = Constants.METHOD_GET_DATA_HISTORY_TRANSAKSI_ALL
        val sp = SharedPreferencesUtility(this)

        val jBody = JSONObject().apply {
            put("cmd", "prepaid")
            put("accesstoken", sp.getValueString("accesstoken"))
            put("date_from", apiDateFrom)
            put("date_to", apiDateTo)
        }

        val jsObjectRequest = JsonObjectRequest(Request.Method.POST, url, jBody,
            { response ->
                // HENTIKAN ANIMASI PULLDOWN BAR
                swipeRefresh.isRefreshing = false

                try {
                    // Despite its name, this is true only when "error" exists and is false, the
                    // success case; a missing key takes the else branch, and a non-boolean value
                    // throws into the catch.
                    val error = response.has("error") && !response.getBoolean("error")

                    if (error) {
                        val myHistoryArray = response.getJSONArray("history_trx")

                        // The list is cleared only after "history_trx" has been read. If that
                        // array is missing, the old rows stay. If a field is missing partway
                        // through, the rows parsed so far stay in the list and the catch notifies
                        // the adapter of them.
                        historyList.clear()

                        for (i in 0 until myHistoryArray.length()) {
                            val item = myHistoryArray.getJSONObject(i)

                            // Every row gets the same two drawables, and customer_no and price
                            // each fill two constructor positions; any missing field throws
                            // JSONException.
                            val model = MyTransactionPrepaidModel(
                                R.drawable.mobile_1, R.drawable.visa,
                                item.getString("product_name"), item.getString("price"), item.getString("customer_no"), item.getString("status"),
                                item.getString("ref_id"), item.getString("customer_no"), item.getString("buyer_sku_code"), item.getString("message"),
                                item.getString("rc"), item.getString("sn"), item.getString("price"), item.getString("tele"),
                                item.getString("wa"), item.getString("date_trx"), item.getString("brand"), item.getString("h2h_name"),
                                item.getString("laba_upline"), item.getString("saldo_awal"), item.getString("saldo_akhir"), item.getString("tipe_trx")
                            )
                            historyList.add(model)
                        }

                        historyAdapter.notifyDataSetChanged()

                        // A successful response with an empty history_trx array reaches here with
                        // the list already cleared and the adapter notified.
                        if (historyList.isEmpty()) {
                            Toast.makeText(this, "Tidak ada transaksi di rentang tanggal ini", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // Old rows are removed so a failed lookup does not show the previous
                        // range's data.
                        historyList.clear()
                        historyAdapter.notifyDataSetChanged()
                        Toast.makeText(this, "Tidak ada data pada tanggal tersebut", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // Notifies after a parse failure because the list may have been cleared or
                    // partly refilled before the exception.
                    historyAdapter.notifyDataSetChanged()
                }
            },
            { error ->
                // HENTIKAN ANIMASI PULLDOWN BAR KALAU ERROR
                swipeRefresh.isRefreshing = false
                // On a network or HTTP error the list is left unchanged.
                Toast.makeText(this, "Gagal memuat history transaksi.", Toast.LENGTH_LONG).show()
            })

        // Timeout in milliseconds; with zero retries the backoff multiplier has no effect, so each
        // load makes a single attempt that waits up to 30 seconds.
        val socketTime = 30000
        val policy: RetryPolicy = DefaultRetryPolicy(socketTime, 0, 1.0f)
        jsObjectRequest.retryPolicy = policy

        requestQueue.add(jsObjectRequest)
    }
}
