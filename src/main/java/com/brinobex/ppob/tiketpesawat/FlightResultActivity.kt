/*
 * Shows flight schedules for a search whose criteria arrive as Intent extras. onCreate sets up the
 * toolbar and a RecyclerView whose FlightAdapter shares listFlight, then calls
 * fetchFlightSchedules. That method sends a Volley GET built from the ASAL, TUJUAN, TANGGAL,
 * MASKAPAI and PAX extras. On success, the nested schedule array is turned into FlightModel items
 * that replace the list's contents before the adapter redraws, while server refusals, parse errors
 * and network errors each end in a Toast. The queue used for the request is stopped in onDestroy.
 */
package com.brinobex.ppob.tiketpesawat

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.R
import com.brinobex.ppob.api.Constants

class FlightResultActivity : AppCompatActivity() {

    private lateinit var rvFlight: RecyclerView
    /**
     * Built in onCreate over listFlight, which the response handler changes in place, so every
     * change to that list must be followed by notifyDataSetChanged.
     */
    private lateinit var adapter: FlightAdapter
    // Inisialisasi ArrayList
    private val listFlight = ArrayList<FlightModel>()
    private lateinit var pbLoading: ProgressBar
    /**
     * Holds the queue from the latest fetch so onDestroy can stop it, and stays null until the
     * first request is queued.
     */
    private var requestQueue: RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_flight_result)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Pilih Keberangkatan"
        toolbar.navigationIcon?.setTint(Color.WHITE)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        rvFlight = findViewById(R.id.rv_flight)
        pbLoading = findViewById(R.id.pb_loading)

        rvFlight.layoutManager = LinearLayoutManager(this)

        adapter = FlightAdapter(this, listFlight)
        rvFlight.adapter = adapter

        // Must run after rvFlight, adapter and pbLoading are assigned, because the callbacks touch
        // all three.
        fetchFlightSchedules()
    }

    override fun onDestroy() {
        // Stops the queue's dispatchers before the activity is torn down, so requests still
        // waiting are not processed for a destroyed screen.
        requestQueue?.stop()
        super.onDestroy()
    }

    private fun fetchFlightSchedules() {
        pbLoading.visibility = View.VISIBLE

        // Extras are inserted as they are, and PAX falls back to 1. For example, ASAL CGK and
        // TUJUAN DPS with no PAX extra give a query containing asal=CGK&tujuan=DPS and ending in
        // &pax=1.
        val url = Constants.API_PESAWAT_SEARCH_RESULT + "?asal=${intent.getStringExtra("ASAL")}&tujuan=${intent.getStringExtra("TUJUAN")}" +
            "&tanggal=${intent.getStringExtra("TANGGAL")}&maskapai=${intent.getStringExtra("MASKAPAI")}&pax=${intent.getIntExtra("PAX", 1)}"

        val stringRequest = JsonObjectRequest(Request.Method.GET, url, null,
            { response ->
                pbLoading.visibility = View.GONE
                // The JSON getters throw if a key is missing or has the wrong type, and any such
                // throw lands in the catch block below.
                try {
                    val status = response.getBoolean("status")

                    // When status is false, the server's message is shown and listFlight is left
                    // as it was.
                    if (status) {
                        val dataObject = response.getJSONObject("data")
                        // The schedules sit two levels deep, in the array at response.data.data.
                        val listSchedules = dataObject.getJSONArray("data")

                        // Clearing first makes a repeated fetch replace the list rather than
                        // append to it.
                        listFlight.clear()

                        for (i in 0 until listSchedules.length()) {
                            val scheduleObj = listSchedules.getJSONObject(i)

                            // AMBIL DATA PENERBANGAN (KUNCI: "flight")
                            // Kunci ini berada di dalam objek scheduleObj
                            val flightArray = scheduleObj.getJSONArray("flight")
                            // Only index 0 is read, so for a schedule with several legs the code,
                            // airports, times and price come from the first leg. An empty flight
                            // array throws and jumps to the catch block.
                            val flightObj = flightArray.getJSONObject(0) // Ambil rute pertama

                            // --- DATA MASKAPAI DAN DURASI (Level Atas) ---
                            val airlineName = scheduleObj.getString("airlineName")
                            val icon = scheduleObj.getString("airlineIcon")
                            val duration = scheduleObj.getString("duration")
                            val isTransit = scheduleObj.getBoolean("isTransit")

                            // --- DATA SPESIFIK PESAWAT (Level 'flight' dalam array) ---
                            // Gunakan flightObj (bukan scheduleObj) untuk data detail rute
                            val flightNumber = flightObj.getString("flightCode")
                            val origin = flightObj.getString("departureName")
                            val destination = flightObj.getString("arrivalName")
                            val depTime = flightObj.getString("depatureTime")
                            val arrTime = flightObj.getString("arrivalTime")
                            val price = flightObj.getInt("price")
                            val count = "xx"

                            // MASUKKAN KE MODEL
                            val flightModel = FlightModel(
                                airlineName, icon, duration, isTransit,
                                flightNumber, depTime, arrTime, origin, destination, price, count
                            )
                            listFlight.add(flightModel)
                        }
                        // A single full refresh after the loop, so none of the added items appear
                        // until this call.
                        adapter.notifyDataSetChanged()
                    } else {
                        Toast.makeText(this,
                            response.getString("message"),
                            Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, "Gagal memproses data tiket", Toast.LENGTH_SHORT).show()
                }
            },
            {
                // HTTP or connection failures never reach the status check and only hide the
                // spinner and report.
                pbLoading.visibility = View.GONE
                Toast.makeText(this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show()
            }
        )
        // Each call creates a new queue, and the field keeps only the most recent one.
        val queue = Volley.newRequestQueue(this)
        requestQueue = queue
        queue.add(stringRequest)
    }
}
