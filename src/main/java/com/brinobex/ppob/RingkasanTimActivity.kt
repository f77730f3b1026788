/*
 * Shows a team summary split into three levels, either as sponsor-network figures or as PPOB or
 * bank-transfer transaction figures, chosen by a tab. The tab listener and the date-filter dialogs
 * only set the shared state (currentTabMode, selectedBulan) and then call fetchDataRingkasan. That
 * method posts the account id, the filter and, on transaction tabs, a transaction type to one of
 * two endpoints, then writes the overall totals and the per-level figures into the views. Each
 * level's detail button opens a list screen that receives the same level, filter and type. The
 * activity owns one Volley queue: each fetch cancels the one before it, and onDestroy cancels and
 * stops the queue.
 */
package com.brinobex.ppob

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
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
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.tabs.TabLayout
import com.brinobex.ppob.api.Constants
import org.json.JSONException
import org.json.JSONObject
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class RingkasanTimActivity : AppCompatActivity() {

    private lateinit var pbLoading: ProgressBar
    private lateinit var scrollContent: NestedScrollView
    private lateinit var tabLayout: TabLayout

    private lateinit var tvJudulRingkasan: TextView
    private lateinit var labelTotalKiri: TextView
    private lateinit var tvTotalAnggotaSemua: TextView
    private lateinit var labelTotalKanan: TextView
    private lateinit var tvTotalEstimasiSemua: TextView

    /**
     * Four caption views per level card, Ln_1 to Ln_4. setLabels rewrites them together whenever
     * the tab mode changes.
     */
    private lateinit var labelL1_1: TextView
    private lateinit var labelL1_2: TextView
    private lateinit var labelL1_3: TextView
    private lateinit var labelL1_4: TextView
    private lateinit var labelL2_1: TextView
    private lateinit var labelL2_2: TextView
    private lateinit var labelL2_3: TextView
    private lateinit var labelL2_4: TextView
    private lateinit var labelL3_1: TextView
    private lateinit var labelL3_2: TextView
    private lateinit var labelL3_3: TextView
    private lateinit var labelL3_4: TextView

    /**
     * Value views for the level 1 card. They are filled only from the "level_1" object of a
     * successful response; L2 and L3 below work the same way for their own keys.
     */
    private lateinit var tvJmlL1: TextView
    private lateinit var tvOmzetL1: TextView
    private lateinit var tvBonusL1: TextView
    private lateinit var tvPersenL1: TextView
    private lateinit var btnDetailL1: LinearLayout

    private lateinit var tvJmlL2: TextView
    private lateinit var tvOmzetL2: TextView
    private lateinit var tvBonusL2: TextView
    private lateinit var tvPersenL2: TextView
    private lateinit var btnDetailL2: LinearLayout

    private lateinit var tvJmlL3: TextView
    private lateinit var tvOmzetL3: TextView
    private lateinit var tvBonusL3: TextView
    private lateinit var tvPersenL3: TextView
    private lateinit var btnDetailL3: LinearLayout

    /**
     * Holds the selected tab position: 0 is the sponsor network, 1 is PPOB and 2 is Bank.
     * fetchDataRingkasan and openDetail both branch on it to pick the endpoint, the jenis_trx
     * value and the detail screen.
     */
    private var currentTabMode = 0

    /**
     * Despite its name, this holds a full day (yyyy-MM-dd), a month (yyyy-MM) or an empty string,
     * depending on the filter option chosen. It is sent unchanged as filter_bulan and as the
     * FILTER_BULAN extra.
     */
    private var selectedBulan: String = ""
    /**
     * Created per activity in onCreate. Every summary request is tagged with the activity, so
     * cancelAll(this) can drop the pending ones.
     */
    private lateinit var requestQueue: RequestQueue
    private lateinit var btnFilterTanggal: LinearLayout
    private lateinit var tvTanggalFilter: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ringkasan_tim)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.navigationIcon?.setTint(Color.WHITE)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        requestQueue = Volley.newRequestQueue(this)
        pbLoading = findViewById(R.id.pb_loading)
        scrollContent = findViewById(R.id.scroll_content)
        tabLayout = findViewById(R.id.tabLayout)

        btnFilterTanggal = findViewById(R.id.btn_filter_tanggal)
        tvTanggalFilter = findViewById(R.id.tv_tanggal_filter)

        tvTotalAnggotaSemua = findViewById(R.id.tv_total_anggota)
        tvTotalEstimasiSemua = findViewById(R.id.tv_total_bonus_estimasi)

        tvJudulRingkasan = findViewById(R.id.tv_judul_ringkasan)
        labelTotalKiri = findViewById(R.id.label_total_kiri)
        labelTotalKanan = findViewById(R.id.label_total_kanan)

        labelL1_1 = findViewById(R.id.label_l1_1)
        labelL1_2 = findViewById(R.id.label_l1_2)
        labelL1_3 = findViewById(R.id.label_l1_3)
        labelL1_4 = findViewById(R.id.label_l1_4)
        labelL2_1 = findViewById(R.id.label_l2_1)
        labelL2_2 = findViewById(R.id.label_l2_2)
        labelL2_3 = findViewById(R.id.label_l2_3)
        labelL2_4 = findViewById(R.id.label_l2_4)
        labelL3_1 = findViewById(R.id.label_l3_1)
        labelL3_2 = findViewById(R.id.label_l3_2)
        labelL3_3 = findViewById(R.id.label_l3_3)
        labelL3_4 = findViewById(R.id.label_l3_4)

        tvJmlL1 = findViewById(R.id.tv_jml_l1)
        tvOmzetL1 = findViewById(R.id.tv_omzet_l1)
        tvBonusL1 = findViewById(R.id.tv_bonus_l1)
        tvPersenL1 = findViewById(R.id.tv_persen_l1)
        btnDetailL1 = findViewById(R.id.btn_detail_l1)

        tvJmlL2 = findViewById(R.id.tv_jml_l2)
        tvOmzetL2 = findViewById(R.id.tv_omzet_l2)
        tvBonusL2 = findViewById(R.id.tv_bonus_l2)
        tvPersenL2 = findViewById(R.id.tv_persen_l2)
        btnDetailL2 = findViewById(R.id.btn_detail_l2)

        tvJmlL3 = findViewById(R.id.tv_jml_l3)
        tvOmzetL3 = findViewById(R.id.tv_omzet_l3)
        tvBonusL3 = findViewById(R.id.tv_bonus_l3)
        tvPersenL3 = findViewById(R.id.tv_persen_l3)
        btnDetailL3 = findViewById(R.id.btn_detail_l3)

        // Levels are passed as 1 to 3, and openDetail forwards them as TARGET_LEVEL.
        btnDetailL1.setOnClickListener { openDetail(1) }
        btnDetailL2.setOnClickListener { openDetail(2) }
        btnDetailL3.setOnClickListener { openDetail(3) }

        btnFilterTanggal.setOnClickListener { showFilterDialog() }

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // The tab position is stored before the labels change and the fetch runs, because
                // fetchDataRingkasan reads currentTabMode to choose the endpoint and the body.
                currentTabMode = tab.position
                if (currentTabMode == 0) ubahLabelKeSponsor()
                else if (currentTabMode == 1) ubahLabelKeTransaksi("PPOB")
                else if (currentTabMode == 2) ubahLabelKeTransaksi("Bank")
                fetchDataRingkasan()
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            // Tapping the tab that is already selected neither refetches nor relabels anything.
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // The first load uses tab mode 0 and the empty filter. Until a tab is selected, the
        // captions stay as the layout defines them.
        fetchDataRingkasan()
    }

    private fun ubahLabelKeSponsor() {
        tvJudulRingkasan.text = "Ringkasan Jaringan Tim"
        labelTotalKiri.text = "Total Anggota"
        labelTotalKanan.text = "Estimasi Bonus"
        // Sponsor-mode captions. Both the header labels and the per-level captions are switched,
        // so the text matches whichever endpoint's data follows.
        setLabels("Anggota >", "Isi ulang", "Estimasi bonus", "Bonus tim")
    }

    private fun ubahLabelKeTransaksi(jenis: String) {
        tvJudulRingkasan.text = "Ringkasan Transaksi $jenis"
        labelTotalKiri.text = "Total Transaksi"
        labelTotalKanan.text = "Total Bonus"
        // The same four captions are used for both PPOB and Bank; only the title carries the jenis
        // text.
        setLabels("Jml Transaksi >", "Omzet Transaksi", "Total Bonus", "Bonus/Trx")
    }

    private fun setLabels(l1: String, l2: String, l3: String, l4: String) {
        // All three level cards receive identical captions. Only the values differ between levels.
        labelL1_1.text = l1; labelL1_2.text = l2; labelL1_3.text = l3; labelL1_4.text = l4
        labelL2_1.text = l1; labelL2_2.text = l2; labelL2_3.text = l3; labelL2_4.text = l4
        labelL3_1.text = l1; labelL3_2.text = l2; labelL3_3.text = l3; labelL3_4.text = l4
    }

    private fun showFilterDialog() {
        val opsi = arrayOf("Semua Waktu", "Hari Ini", "Kemarin", "Bulan Ini", "Pilih Tanggal Lainnya...")
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Filter Data Jaringan")
        // The index of the tapped option picks the branch. Every branch except the date picker
        // updates the label and selectedBulan, then refetches at once.
        builder.setItems(opsi) { _, which ->
            when (which) {
                // Restores the same empty filter value the activity starts with.
                0 -> { tvTanggalFilter.text = "Semua Waktu"; selectedBulan = ""; fetchDataRingkasan() }
                1 -> {
                    // Display text uses Indonesian month names, for example "05 Maret 2024". The
                    // API value uses a numeric pattern, for example "2024-03-05".
                    val sdfDisplay = SimpleDateFormat("dd MMMM yyyy", Locale("id", "ID"))
                    val sdfApi = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    tvTanggalFilter.text = "Hari Ini (${sdfDisplay.format(Date())})"
                    selectedBulan = sdfApi.format(Date())
                    fetchDataRingkasan()
                }
                2 -> {
                    val cal = Calendar.getInstance()
                    // Subtracting one day from the year-day field still works across a year
                    // boundary: 1 Jan 2024 becomes 31 Dec 2023.
                    cal.add(Calendar.DAY_OF_YEAR, -1)
                    val sdfDisplay = SimpleDateFormat("dd MMMM yyyy", Locale("id", "ID"))
                    val sdfApi = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    tvTanggalFilter.text = "Kemarin (${sdfDisplay.format(cal.time)})"
                    selectedBulan = sdfApi.format(cal.time)
                    fetchDataRingkasan()
                }
                3 -> {
                    val sdfDisplay = SimpleDateFormat("MMMM yyyy", Locale("id", "ID"))
                    // A month-only value is sent here, for example "2024-03", unlike the day
                    // values sent by the other options.
                    val sdfApi = SimpleDateFormat("yyyy-MM", Locale.getDefault())
                    tvTanggalFilter.text = "Bulan Ini (${sdfDisplay.format(Date())})"
                    selectedBulan = sdfApi.format(Date())
                    fetchDataRingkasan()
                }
                4 -> showDatePicker()
            }
        }
        builder.show()
    }

    private fun showDatePicker() {
        val currentDate = Calendar.getInstance()
        // The dialog opens on today's date. Nothing changes and no fetch runs unless a date is
        // confirmed.
        DatePickerDialog(this, { _, year, month, dayOfMonth ->
            val cal = Calendar.getInstance()
            // The picker's month is zero-based, the same as Calendar's. Choosing March gives month
            // 2, which formats as "03".
            cal.set(year, month, dayOfMonth)
            val sdfDisplay = SimpleDateFormat("dd MMMM yyyy", Locale("id", "ID"))
            val sdfApi = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            // Unlike the preset options, a picked date is shown without a prefix in front of it.
            tvTanggalFilter.text = sdfDisplay.format(cal.time)
            selectedBulan = sdfApi.format(cal.time)
            fetchDataRingkasan()
        }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun openDetail(level: Int) {
        // Tab 0 opens the sponsor-level screen. The PPOB and Bank tabs open the transaction list
        // instead, using the same level and filter.
        if (currentTabMode == 0) {
            val intent = Intent(this, TigaLevelActivity::class.java)
            intent.putExtra("TARGET_LEVEL", level)
            intent.putExtra("FILTER_BULAN", selectedBulan)
            startActivity(intent)
        } else {
            val intent = Intent(this, DaftarTransaksiTimActivity::class.java)
            intent.putExtra("TARGET_LEVEL", level)
            intent.putExtra("FILTER_BULAN", selectedBulan)
            // Uses the same mapping as the request body in fetchDataRingkasan: tab 1 gives "ppob"
            // and any other non-zero tab gives "transfer".
            intent.putExtra("JENIS_TRX", if (currentTabMode == 1) "ppob" else "transfer")
            startActivity(intent)
        }
    }

    private fun fetchDataRingkasan() {
        // Content stays hidden from here on until a successful response with status true. After a
        // failure, only the spinner is removed.
        pbLoading.visibility = View.VISIBLE
        scrollContent.visibility = View.GONE

        val sputil = SharedPreferencesUtility(this)
        // If no account id is stored, the string "0" is sent as user_id.
        val id = sputil.getValueString("accountid") ?: "0"

        // KUNCI UTAMA: Menunjuk API yang berbeda-beda sesuai Tab yang dipilih
        val urlApi = if (currentTabMode == 0) {
            Constants.API_RINGKASAN_TIM
        } else {
            Constants.API_RINGKASAN_TRX
        }

        val body = JSONObject().apply {
            put("user_id", id)
            put("filter_bulan", selectedBulan)
            // jenis_trx is only added on transaction tabs. The sponsor endpoint receives just
            // user_id and filter_bulan.
            if (currentTabMode != 0) {
                put("jenis_trx", if (currentTabMode == 1) "ppob" else "transfer")
            }
        }

        val request = JsonObjectRequest(Request.Method.POST, urlApi, body,
            { response ->
                pbLoading.visibility = View.GONE
                try {
                    // A missing or false status hides the spinner, leaves the content hidden and
                    // toasts the server's message, or a default message if there is none.
                    if (response.optBoolean("status", false)) {
                        scrollContent.visibility = View.VISIBLE
                        val data = response.getJSONObject("data")
                        // Formats amounts as Indonesian rupiah with no decimals. For example,
                        // 150000.4 formats as Rp150.000, and the replace calls below turn that
                        // into Rp 150.000.
                        val format = NumberFormat.getCurrencyInstance(Locale("in", "ID"))
                        format.maximumFractionDigits = 0

                        // Each section is optional. When an object is missing, its views keep
                        // whatever text they already had.
                        data.optJSONObject("ringkasan_keseluruhan")?.let { keseluruhan ->
                            tvTotalAnggotaSemua.text = keseluruhan.optInt("total_anggota", keseluruhan.optInt("jumlah_anggota", 0)).toString()
                            tvTotalEstimasiSemua.text = format.format(keseluruhan.optDouble("total_bonus", keseluruhan.optDouble("estimasi_bonus", 0.0))).replace("Rp", "Rp ")
                        }

                        data.optJSONObject("level_1")?.let { l1 ->
                            tvJmlL1.text = l1.optInt("jumlah_anggota", l1.optInt("total_anggota", 0)).toString()
                            tvOmzetL1.text = format.format(l1.optDouble("isi_ulang", l1.optDouble("omzet", 0.0))).replace("Rp", "Rp ")
                            tvBonusL1.text = format.format(l1.optDouble("estimasi_bonus", l1.optDouble("bonus", 0.0))).replace("Rp", "Rp ")
                            // The percentage is shown as raw text from the response, with no
                            // currency formatting, and defaults to "0".
                            tvPersenL1.text = l1.optString("persen_bonus", l1.optString("bonus_tim", "0"))
                        }

                        data.optJSONObject("level_2")?.let { l2 ->
                            tvJmlL2.text = l2.optInt("jumlah_anggota", l2.optInt("total_anggota", 0)).toString()
                            tvOmzetL2.text = format.format(l2.optDouble("isi_ulang", l2.optDouble("omzet", 0.0))).replace("Rp", "Rp ")
                            tvBonusL2.text = format.format(l2.optDouble("estimasi_bonus", l2.optDouble("bonus", 0.0))).replace("Rp", "Rp ")
                            tvPersenL2.text = l2.optString("persen_bonus", l2.optString("bonus_tim", "0"))
                        }

                        data.optJSONObject("level_3")?.let { l3 ->
                            tvJmlL3.text = l3.optInt("jumlah_anggota", l3.optInt("total_anggota", 0)).toString()
                            tvOmzetL3.text = format.format(l3.optDouble("isi_ulang", l3.optDouble("omzet", 0.0))).replace("Rp", "Rp ")
                            tvBonusL3.text = format.format(l3.optDouble("estimasi_bonus", l3.optDouble("bonus", 0.0))).replace("Rp", "Rp ")
                            tvPersenL3.text = l3.optString("persen_bonus", l3.optString("bonus_tim", "0"))
                        }
                    } else {
                        Toast.makeText(this, response.optString("message", "Data tidak ditemukan"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: JSONException) { e.printStackTrace() }
            },
            { _ ->
                pbLoading.visibility = View.GONE
                // A network or HTTP failure hides the spinner but leaves the content hidden, with
                // no retry.
                Toast.makeText(this, "Koneksi ke server gagal", Toast.LENGTH_SHORT).show()
            }
        )
        request.tag = this
        // Cancelling before adding drops any earlier request from this activity. A slow reply for
        // a previous tab or filter then cannot overwrite the newer one, because Volley does not
        // deliver callbacks for cancelled requests.
        requestQueue.cancelAll(this)
        requestQueue.add(request)
    }

    override fun onDestroy() {
        // Pending requests are cancelled so their callbacks do not touch the views of a destroyed
        // activity. The queue is then stopped because it belongs to this activity alone.
        requestQueue.cancelAll(this)
        requestQueue.stop()
        super.onDestroy()
    }
}
