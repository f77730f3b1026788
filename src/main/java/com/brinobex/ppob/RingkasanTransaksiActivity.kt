/*
 * Shows a team transaction summary split into three levels, loaded from the server for either a
 * chosen month or all time. onCreate binds the views and wires the listeners, then makes the first
 * fetch. The month picker and fetchDataRingkasan share selectedBulan: the picker sets it and
 * refetches, the request body sends it, and openDetail passes it on. fetchDataRingkasan hides the
 * content until a response with status true fills all three level rows and the grand totals. One
 * Volley queue is created on first use, reused by every later fetch, and stopped in onDestroy.
 */
package com.brinobex.ppob

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.api.Constants
import org.json.JSONException
import org.json.JSONObject
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class RingkasanTransaksiActivity : AppCompatActivity() {

    private lateinit var pbLoading: ProgressBar
    private lateinit var scrollContent: NestedScrollView
    private lateinit var btnFilterTanggal: LinearLayout
    private lateinit var tvTanggalFilter: TextView
    private lateinit var tvTotalAnggotaSemua: TextView
    private lateinit var tvTotalEstimasiSemua: TextView

    // View Level Tracking
    private lateinit var tvJmlL1: TextView; private lateinit var tvOmzetL1: TextView; private lateinit var tvBonusL1: TextView; private lateinit var tvPersenL1: TextView; private lateinit var btnDetailL1: LinearLayout
    /**
     * Each level has the same five views: member count, top-up amount, estimated bonus, bonus
     * percentage and a button that opens that level's detail list.
     */
    private lateinit var tvJmlL2: TextView; private lateinit var tvOmzetL2: TextView; private lateinit var tvBonusL2: TextView; private lateinit var tvPersenL2: TextView; private lateinit var btnDetailL2: LinearLayout
    private lateinit var tvJmlL3: TextView; private lateinit var tvOmzetL3: TextView; private lateinit var tvBonusL3: TextView; private lateinit var tvPersenL3: TextView; private lateinit var btnDetailL3: LinearLayout

    // Kosong = Semua Waktu
    private var selectedBulan = ""

    /**
     * Stays null until the first fetch creates it, and is set back to null in onDestroy.
     */
    private var requestQueue: RequestQueue? = null

    /**
     * Every lateinit view is bound before the listeners and the first fetch run, because both of
     * them write to those views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ringkasan_tim)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.navigationIcon?.setTint(Color.WHITE)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        pbLoading = findViewById(R.id.pb_loading)
        scrollContent = findViewById(R.id.scroll_content)
        btnFilterTanggal = findViewById(R.id.btn_filter_tanggal)
        tvTanggalFilter = findViewById(R.id.tv_tanggal_filter)
        tvTotalAnggotaSemua = findViewById(R.id.tv_total_anggota)
        tvTotalEstimasiSemua = findViewById(R.id.tv_total_bonus_estimasi)

        tvJmlL1 = findViewById(R.id.tv_jml_l1); tvOmzetL1 = findViewById(R.id.tv_omzet_l1); tvBonusL1 = findViewById(R.id.tv_bonus_l1); tvPersenL1 = findViewById(R.id.tv_persen_l1); btnDetailL1 = findViewById(R.id.btn_detail_l1)
        tvJmlL2 = findViewById(R.id.tv_jml_l2); tvOmzetL2 = findViewById(R.id.tv_omzet_l2); tvBonusL2 = findViewById(R.id.tv_bonus_l2); tvPersenL2 = findViewById(R.id.tv_persen_l2); btnDetailL2 = findViewById(R.id.btn_detail_l2)
        tvJmlL3 = findViewById(R.id.tv_jml_l3); tvOmzetL3 = findViewById(R.id.tv_omzet_l3); tvBonusL3 = findViewById(R.id.tv_bonus_l3); tvPersenL3 = findViewById(R.id.tv_persen_l3); btnDetailL3 = findViewById(R.id.btn_detail_l3)

        // Listener Klik buat pindah ke Daftar Transaksi
        btnDetailL1.setOnClickListener { openDetail(1) }
        // Levels are numbered 1 to 3, matching the level_1 to level_3 objects in the response.
        btnDetailL2.setOnClickListener { openDetail(2) }
        btnDetailL3.setOnClickListener { openDetail(3) }

        btnFilterTanggal.setOnClickListener { showMonthYearPicker() }

        // The first load runs with selectedBulan still empty, so it requests all time.
        fetchDataRingkasan()
    }

    /**
     * Builds two parallel lists, one of labels and one of request values, so that the tapped index
     * picks the matching entry from both.
     */
    private fun showMonthYearPicker() {
        val listBulan = mutableListOf<String>()
        val listValue = mutableListOf<String>()

        // Tambahin pilihan "Semua Waktu"
        listBulan.add("Semua Waktu")
        // The empty value sits at index 0 alongside "Semua Waktu", so choosing it clears the month
        // filter.
        listValue.add("")

        val sdfDisplay = SimpleDateFormat("MMMM yyyy", Locale("id", "ID"))
        // The value format is a four-digit year, a dash and a two-digit month, and this string is
        // what the server receives as filter_bulan.
        val sdfValue = SimpleDateFormat("yyyy-MM", Locale("id", "ID"))

        // Looping 6 Bulan ke Belakang
        for (i in 0..5) {
            // A fresh Calendar is made for each pass, so every offset counts back from the current
            // month. Calendar.add rolls the year too: in January, i = 2 gives November of the
            // previous year. Passes 0 to 5 add six months, so the dialog lists seven entries.
            val cal = Calendar.getInstance()
            cal.add(Calendar.MONTH, -i)
            listBulan.add(sdfDisplay.format(cal.time))
            listValue.add(sdfValue.format(cal.time))
        }

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Pilih Bulan")
        // On a tap, the label, the stored filter and the data all change together, so the header
        // always matches what was fetched.
        builder.setItems(listBulan.toTypedArray()) { _, which ->
            tvTanggalFilter.text = listBulan[which]
            selectedBulan = listValue[which]
            fetchDataRingkasan()
        }
        builder.show()
    }

    /**
     * The current month filter goes with the level, so the detail list covers the same period as
     * this summary.
     */
    private fun openDetail(level: Int) {
        val intent = Intent(this, DaftarTransaksiTimActivity::class.java)
        intent.putExtra("TARGET_LEVEL", level)
        intent.putExtra("FILTER_BULAN", selectedBulan)
        startActivity(intent)
    }

    /**
     * Shows the spinner and hides the content first. The content only becomes visible again on a
     * response with status true.
     */
    private fun fetchDataRingkasan() {
        pbLoading.visibility = View.VISIBLE
        scrollContent.visibility = View.GONE

        // If no account id is stored, "0" is sent as the user id.
        val userId = SharedPreferencesUtility(this).getValueString("accountid") ?: "0"
        val url = Constants.API_RINGKASAN_TRX

        val jsonBody = JSONObject()
        jsonBody.put("user_id", userId)
        jsonBody.put("filter_bulan", selectedBulan)

        val request = JsonObjectRequest(
            Request.Method.POST, url, jsonBody,
            Response.Listener { response ->
                pbLoading.visibility = View.GONE
                // Every getX call throws JSONException when a key is missing. The catch below only
                // logs it, so the spinner is gone and the content stays hidden.
                try {
                    if (response.getBoolean("status")) {
                        scrollContent.visibility = View.VISIBLE
                        val dataObj = response.getJSONObject("data")
                        // This is an Indonesian currency format with no decimals. Each replace
                        // adds a space after "Rp", so "Rp15.000" becomes "Rp 15.000".
                        val formatRp = NumberFormat.getCurrencyInstance(Locale("in", "ID")).apply { maximumFractionDigits = 0 }

                        // Level 1
                        val l1 = dataObj.getJSONObject("level_1")
                        // The count and bonus are kept in locals because the grand totals below
                        // reuse them.
                        val jmlL1 = l1.getInt("jumlah_anggota")
                        val bonusL1 = l1.getDouble("estimasi_bonus")
                        tvJmlL1.text = jmlL1.toString()
                        tvOmzetL1.text = formatRp.format(l1.getDouble("isi_ulang")).replace("Rp", "Rp ")
                        tvBonusL1.text = formatRp.format(bonusL1).replace("Rp", "Rp ")
                        // The percentage is shown exactly as the server's string, without any
                        // formatting.
                        tvPersenL1.text = l1.getString("persen_bonus")

                        // Level 2
                        val l2 = dataObj.getJSONObject("level_2")
                        val jmlL2 = l2.getInt("jumlah_anggota")
                        val bonusL2 = l2.getDouble("estimasi_bonus")
                        tvJmlL2.text = jmlL2.toString()
                        tvOmzetL2.text = formatRp.format(l2.getDouble("isi_ulang")).replace("Rp", "Rp ")
                        tvBonusL2.text = formatRp.format(bonusL2).replace("Rp", "Rp ")
                        tvPersenL2.text = l2.getString("persen_bonus")

                        // Level 3
                        val l3 = dataObj.getJSONObject("level_3")
                        val jmlL3 = l3.getInt("jumlah_anggota")
                        val bonusL3 = l3.getDouble("estimasi_bonus")
                        tvJmlL3.text = jmlL3.toString()
                        tvOmzetL3.text = formatRp.format(l3.getDouble("isi_ulang")).replace("Rp", "Rp ")
                        tvBonusL3.text = formatRp.format(bonusL3).replace("Rp", "Rp ")
                        tvPersenL3.text = l3.getString("persen_bonus")

                        // Summary Grand Total
                        tvTotalAnggotaSemua.text = (jmlL1 + jmlL2 + jmlL3).toString()
                        tvTotalEstimasiSemua.text = formatRp.format(bonusL1 + bonusL2 + bonusL3).replace("Rp", "Rp ")
                    } else {
                        // With status false, only the server's message is shown and the content
                        // stays hidden.
                        Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Log.e("RingkasanTim", "Parsing Error: ${e.message}")
                }
            },
            Response.ErrorListener {
                // On a network or HTTP error, the spinner is hidden but the content area stays
                // hidden.
                pbLoading.visibility = View.GONE
                Toast.makeText(this, "Koneksi ke server gagal", Toast.LENGTH_SHORT).show()
            }
        )
        // All fetches share one request queue.
        val queue = requestQueue ?: Volley.newRequestQueue(this).also { requestQueue = it }
        queue.add(request)
    }

    override fun onDestroy() {
        // Stopping the queue halts its dispatchers, so requests still queued are not processed
        // after the activity is destroyed.
        requestQueue?.stop()
        requestQueue = null
        super.onDestroy()
    }
}
