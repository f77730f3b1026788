/*
 * Lets the user pick an origin airport, a destination airport, a departure date and a passenger
 * count, then opens FlightResultActivity with those values for the airline passed in through the
 * intent. onCreate wires the views and starts fetchDataBandara, which loads the airport list over
 * HTTP. Once the list arrives, setupAutocomplete attaches it to both airport fields. Item clicks
 * store airport codes, and showDatePicker stores the date. validasiDanCari reads that shared
 * state, refuses to continue until every value is set, and then launches the search.
 */
package com.brinobex.ppob.tiketpesawat

import android.app.DatePickerDialog
import android.graphics.Color
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.doAfterTextChanged
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.R
import com.brinobex.ppob.api.Constants
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class SearchFlightActivity : AppCompatActivity() {

    /**
     * Filled only by fetchDataBandara and shared by the single adapter that both airport fields
     * use.
     */
    private val listBandara = ArrayList<BandaraModel>()
    private lateinit var actvAsal: AutoCompleteTextView
    private lateinit var actvTujuan: AutoCompleteTextView
    private lateinit var tvTanggalBerangkat: TextView
    private lateinit var etJumlahPenumpang: EditText
    private lateinit var btnCariTiket: Button

    /**
     * An empty string means nothing has been chosen yet; validasiDanCari blocks the search while
     * any of these three is empty.
     */
    private var selectedKodeAsal: String = ""
    private var selectedKodeTujuan: String = ""
    private var selectedTanggal: String = ""

    /**
     * Falls back to "TPJT" when the KODE_MASKAPAI extra is absent, and is forwarded as the
     * MASKAPAI extra.
     */
    private var kodeMaskapai: String = "TPJT"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_flight)

        kodeMaskapai = intent.getStringExtra("KODE_MASKAPAI") ?: "TPJT"
        val namaMaskapai = intent.getStringExtra("NAMA_MASKAPAI") ?: "Maskapai"

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Cari Tiket $namaMaskapai"
        toolbar.navigationIcon?.setTint(Color.WHITE)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        actvAsal = findViewById(R.id.actv_kota_asal)
        actvTujuan = findViewById(R.id.actv_kota_tujuan)
        tvTanggalBerangkat = findViewById(R.id.tv_tanggal_berangkat)
        etJumlahPenumpang = findViewById(R.id.et_jumlah_penumpang)
        btnCariTiket = findViewById(R.id.btn_cari_tiket)

        // Any edit wipes the stored code, so a code stays set only when an item-click listener in
        // setupAutocomplete sets it after the last edit; free-typed text never counts as a
        // selection.
        actvAsal.doAfterTextChanged { selectedKodeAsal = "" }
        actvTujuan.doAfterTextChanged { selectedKodeTujuan = "" }

        tvTanggalBerangkat.setOnClickListener { showDatePicker() }

        // The request runs asynchronously, so both airport fields offer no suggestions until the
        // response has been handled.
        fetchDataBandara()

        btnCariTiket.setOnClickListener { validasiDanCari() }
    }

    private fun fetchDataBandara() {
        val url = Constants.API_PESAWAT_BANDARA
        val request = JsonObjectRequest(Request.Method.GET, url, null,
            { response ->
                try {
                    // When status is false, the list and adapters are left untouched and no
                    // message is shown.
                    if (response.getBoolean("status")) {
                        val dataObj = response.getJSONObject("data")
                        val keys = dataObj.keys()
                        // Clearing first means a repeated call rebuilds the list instead of
                        // appending duplicates.
                        listBandara.clear()

                        while (keys.hasNext()) {
                            val key = keys.next()
                            // Skip the raw provider payload mixed in with the airport entries
                            if (key != "full_provider_response") {
                                // Every other key must map to an object with all four string
                                // fields; a missing field throws into the catch, leaving the list
                                // partly filled and setupAutocomplete never called.
                                val item = dataObj.getJSONObject(key)
                                listBandara.add(BandaraModel(
                                    item.getString("code"),
                                    item.getString("name"),
                                    item.getString("bandara"),
                                    item.getString("group")
                                ))
                            }
                        }
                        setupAutocomplete()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, "Gagal memuat data bandara", Toast.LENGTH_SHORT).show()
                }
            },
            {
                Toast.makeText(this, "Gagal memuat data bandara", Toast.LENGTH_SHORT).show()
            }
        )
        Volley.newRequestQueue(this).add(request)
    }

    private fun setupAutocomplete() {
        // Both fields share one adapter over listBandara, so they offer the same airports.
        val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, listBandara)

        actvAsal.setAdapter(adapter)
        actvAsal.setOnItemClickListener { parent, _, position, _ ->
            val selected = parent.getItemAtPosition(position) as BandaraModel
            selectedKodeAsal = selected.code
        }

        actvTujuan.setAdapter(adapter)
        actvTujuan.setOnItemClickListener { parent, _, position, _ ->
            val selected = parent.getItemAtPosition(position) as BandaraModel
            selectedKodeTujuan = selected.code
        }
    }

    private fun showDatePicker() {
        val calendar = Calendar.getInstance()
        // The picker opens on today, and the month it reports is zero-based, which matches what
        // Calendar.set expects.
        val datePickerDialog = DatePickerDialog(this, { _, year, month, dayOfMonth ->
            calendar.set(year, month, dayOfMonth)
            val format = SimpleDateFormat("dd MMMM yyyy", Locale("id", "ID"))
            tvTanggalBerangkat.text = format.format(calendar.time)


            // The same day is kept in two forms: an Indonesian long-month label for display, and a
            // year-month-day string that is passed on as TANGGAL.
            selectedTanggal = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.time)

        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        // Setting the minimum one second before now blocks past days while keeping today
        // selectable.
        datePickerDialog.datePicker.minDate = System.currentTimeMillis() - 1000
        datePickerDialog.show()
    }

    private fun validasiDanCari() {
        val jumlahPax = etJumlahPenumpang.text.toString()

        // Checks run in order and the first failure returns, so only one error is shown at a time.
        if (selectedKodeAsal.isEmpty()) { actvAsal.error = "Pilih kota asal dari daftar"; return }
        if (selectedKodeTujuan.isEmpty()) { actvTujuan.error = "Pilih kota tujuan dari daftar"; return }
        if (selectedKodeAsal == selectedKodeTujuan) { Toast.makeText(this, "Asal dan Tujuan tidak boleh sama!", Toast.LENGTH_SHORT).show(); return }
        if (selectedTanggal.isEmpty()) { Toast.makeText(this, "Pilih tanggal keberangkatan", Toast.LENGTH_SHORT).show(); return }
        if (jumlahPax.isEmpty() || jumlahPax.toInt() < 1) { etJumlahPenumpang.error = "Minimal 1 penumpang"; return }


        // The extra keys below are the contract with FlightResultActivity; PAX is sent as an Int,
        // not as the typed string.
        val intent = android.content.Intent(this, FlightResultActivity::class.java)
        intent.putExtra("ASAL", selectedKodeAsal)
        intent.putExtra("TUJUAN", selectedKodeTujuan)
        intent.putExtra("TANGGAL", selectedTanggal)
        intent.putExtra("MASKAPAI", kodeMaskapai)
        intent.putExtra("PAX", jumlahPax.toInt())
        startActivity(intent)


        // This summary toast appears after the results screen has been launched and shows the raw
        // codes and the year-month-day date.
        Toast.makeText(this,
            "Mencari jadwal:\n$selectedKodeAsal -> $selectedKodeTujuan\n$selectedTanggal\n$jumlahPax Penumpang",
            Toast.LENGTH_LONG).show()
    }
}
