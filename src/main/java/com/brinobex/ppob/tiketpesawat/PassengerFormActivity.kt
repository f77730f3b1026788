/*
 * Collects one passenger's details and posts them as a JSON flight booking, combined with the
 * flight data passed in through the intent. onCreate copies the intent extras into fields and then
 * calls initViews. initViews binds the views, fills the title spinner and wires the date picker
 * and the submit button. The date picker fills both the displayed date and dobForAPI, and
 * prosesBooking will not submit until dobForAPI is set. Requests go through a Volley queue that is
 * created on the first submit and stopped in onDestroy, and every outcome is shown only as a
 * toast.
 */
package com.brinobex.ppob.tiketpesawat

import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.graphics.Color
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.R
import com.brinobex.ppob.config.Config
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class PassengerFormActivity : AppCompatActivity() {

    private lateinit var spTitle: Spinner
    private lateinit var etFirstName: EditText
    private lateinit var etLastName: EditText
    private lateinit var tvDob: TextView
    private lateinit var etNik: EditText
    private lateinit var btnProses: Button

    // Variabel untuk menyimpan format tanggal khusus API (MM/dd/yyyy)
    private var dobForAPI: String = ""

    // Variabel penerima data dari intent
    private var asal = ""
    private var tujuan = ""
    private var tanggal = ""
    private var maskapai = ""
    /**
     * Falls back to 1 when the PAX extra is absent.
     */
    private var paxDewasa = 1
    private var seatCode = ""

    /**
     * Stays null until the first booking attempt creates it.
     */
    private var requestQueue: RequestQueue? = null

    override fun onDestroy() {
        // Stopping the queue halts its dispatchers, so no queued request is processed for a
        // destroyed screen.
        requestQueue?.stop()
        requestQueue = null
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passenger_form)

        // 1. Tangkap semua data dari intent
        asal = intent.getStringExtra("ASAL") ?: ""
        tujuan = intent.getStringExtra("TUJUAN") ?: ""
        tanggal = intent.getStringExtra("TANGGAL") ?: ""
        maskapai = intent.getStringExtra("MASKAPAI") ?: ""
        paxDewasa = intent.getIntExtra("PAX", 1)
        seatCode = intent.getStringExtra("SEAT_CODE") ?: ""

        // Setup Toolbar / Header
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.navigationIcon?.setTint(Color.WHITE)
        // The up arrow acts exactly like the system back action.
        toolbar.setNavigationOnClickListener { onBackPressed() }

        initViews()
    }

    private fun initViews() {
        spTitle = findViewById(R.id.sp_title)
        etFirstName = findViewById(R.id.et_first_name)
        etLastName = findViewById(R.id.et_last_name)
        tvDob = findViewById(R.id.tv_dob)
        etNik = findViewById(R.id.et_nik)
        btnProses = findViewById(R.id.btn_proses_booking)

        // Isi Spinner Sapaan
        val titleOptions = arrayOf("MR", "MRS", "MS")
        spTitle.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, titleOptions)

        // Klik Tanggal Lahir -> Munculkan Kalender
        tvDob.setOnClickListener {
            // A new Calendar is made on every tap, so the dialog always opens at today's month and
            // day, twenty years back. The date callback then stores the chosen date in this same
            // instance.
            val calendar = Calendar.getInstance()

            // Beri default tahun lahir 20 tahun yang lalu agar gampang mencari
            val datePicker = DatePickerDialog(this, { _, year, month, dayOfMonth ->
                calendar.set(year, month, dayOfMonth)

                // Format cantik untuk tampilan HP (Misal: 15 Mei 1995)
                val displayFormat = SimpleDateFormat("dd MMMM yyyy", Locale("id", "ID"))
                tvDob.text = displayFormat.format(calendar.time)

                // Format wajib API (05/15/1995)
                val apiFormat = SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH)
                // For example, picking 15 May 1995 shows the Indonesian month name on screen but
                // stores "05/15/1995" here.
                dobForAPI = apiFormat.format(calendar.time)

            }, calendar.get(Calendar.YEAR) - 20, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))

            datePicker.show()
        }

        btnProses.setOnClickListener {
            prosesBooking()
        }
    }

    private fun prosesBooking() {
        // Last name is not required because the request body falls back to the first name.
        if (etFirstName.text.isEmpty() || etNik.text.isEmpty() || dobForAPI.isEmpty()) {
            Toast.makeText(this, "Mohon lengkapi semua data", Toast.LENGTH_SHORT).show()
            return
        }

        val pd = ProgressDialog(this)
        pd.setMessage("Sedang memesan tiket ke maskapai...\nMohon tunggu hingga 40 detik.")
        // The dialog can't be dismissed by the user, so it blocks further taps until one of the
        // response listeners dismisses it.
        pd.setCancelable(false)
        pd.show()

        val penumpangObj = JSONObject()
        val dewasaArray = JSONArray()

        val infoPenumpang = JSONObject().apply {
            put("title", spTitle.selectedItem.toString())
            put("nama_depan", etFirstName.text.toString().trim())
            // Nama belakang kosong diisi dengan nama depan
            put("nama_belakang", etLastName.text.toString().trim().ifEmpty { etFirstName.text.toString().trim() })
            put("tgl_lahir", dobForAPI)
            put("id_no", etNik.text.toString().trim())
            put("no_hp", "080000000000")
            put("email", "user@booking.example")
        }
        dewasaArray.put(infoPenumpang)
        penumpangObj.put("dewasa", dewasaArray)

        val seatArray = JSONArray()
        // The seat code is always sent as a one-element array. If the SEAT_CODE extra was missing,
        // this array holds an empty string.
        seatArray.put(seatCode)

        val json = JSONObject().apply {
            put("asal", asal)
            put("tujuan", tujuan)
            put("tgl_berangkat", tanggal)
            put("maskapai", maskapai)
            put("pax_dewasa", paxDewasa)
            put("pesawat_seat", seatArray) // Sudah dibentuk jadi Array oleh JSONArray
            put("penumpang", penumpangObj) // Sudah dibentuk jadi Object oleh JSONObject
        }

        // The base URL is joined without a separator, so Config.FLIGHT_BOOKING_URL must end with a
        // slash.
        val urlApi = "${Config.FLIGHT_BOOKING_URL}api/api_pesawat_book"

        // Request khusus untuk mengirim JSON
        val jsonRequest = JsonObjectRequest(Request.Method.POST, urlApi, json,
            Response.Listener { response ->
                pd.dismiss()
                try {
                    // getBoolean throws when status is missing or can't be read as a boolean,
                    // which leads to the parsing-error toast.
                    val status = response.getBoolean("status")
                    if (status) {
                        val data = response.getJSONObject("data")
                        // A missing data object or kode_booking field also throws, so the user
                        // sees the parsing error instead of a success message.
                        val kodeBooking = data.getString("kode_booking")
                        data.getString("nominal")

                        Toast.makeText(this, "SUKSES! Kode Booking: $kodeBooking", Toast.LENGTH_LONG).show()
                    } else {
                        // When status is false the server must include message; otherwise the
                        // catch block reports a parsing error.
                        Toast.makeText(this, response.getString("message"), Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this, "Error parsing respons booking", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener {
                // All Volley failures end here with the same text, including HTTP error statuses
                // and the 40-second timeout.
                pd.dismiss()
                Toast.makeText(this, "Timeout/Gagal terhubung ke server", Toast.LENGTH_LONG).show()
            })

        // Booking is not idempotent: wait as long as the dialog promises and never resend.
        jsonRequest.retryPolicy = DefaultRetryPolicy(40000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        // One request queue is kept for this screen and stopped when it is destroyed.
        val queue = requestQueue ?: Volley.newRequestQueue(this).also { requestQueue = it }
        // The queue is reused across submits, and each tap made after a response arrives sends a
        // new booking.
        queue.add(jsonRequest)
    }
}
