/*
 * Lists airlines fetched from a fixed endpoint in a RecyclerView. onCreate sets up the toolbar and
 * a MaskapaiAdapter backed by listMaskapai, then fetchDataMaskapai sends a Volley GET. Every entry
 * of the response's data object except full_provider_response becomes a MaskapaiModel, and
 * failures are reported with a Toast. One request queue is created lazily on the application
 * context and is stopped and released in onDestroy.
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

import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.R
import com.brinobex.ppob.adapter.MaskapaiAdapter
import com.brinobex.ppob.adapter.MaskapaiModel
import com.brinobex.ppob.api.Constants

class MaskapaiActivity : AppCompatActivity() {

    private lateinit var rvMaskapai: RecyclerView
    /**
     * Reads listMaskapai by reference, so the response handler refills that list and then calls
     * notifyDataSetChanged.
     */
    private lateinit var adapter: MaskapaiAdapter
    // Inisialisasi ArrayList dari Model
    private val listMaskapai = ArrayList<MaskapaiModel>()
    private lateinit var pbLoading: ProgressBar
    /**
     * Created on the first fetch, reused by later ones and set back to null in onDestroy.
     */
    private var requestQueue: RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_maskapai)



        // Setup Toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Ubah icon toolbar ke warna putih
        toolbar.navigationIcon?.setTint(Color.WHITE)

        toolbar.setNavigationOnClickListener { onBackPressed() }

        // Setup RecyclerView
        rvMaskapai = findViewById(R.id.rv_maskapai)
        pbLoading = findViewById(R.id.pb_loading)

        rvMaskapai.layoutManager = LinearLayoutManager(this)

        adapter = MaskapaiAdapter(this, listMaskapai)
        rvMaskapai.adapter = adapter

        // Ambil data dari API
        fetchDataMaskapai()
    }

    private fun fetchDataMaskapai() {
        pbLoading.visibility = View.VISIBLE
        // The request carries no query parameters and fetches the same airline list every time.
        val url = Constants.API_PESAWAT_MASKAPAI

        val stringRequest = JsonObjectRequest(com.android.volley.Request.Method.GET, url, null,
            { response ->
                pbLoading.visibility = View.GONE
                try {
                    val status = response.getBoolean("status")
                    if (status) {
                        // Airlines are the values of data's keys rather than array elements, so
                        // the loop walks keys() instead of indices.
                        val dataObj = response.getJSONObject("data")

                        // MENGAMBIL DATA MASKAPAI DINAMIS
                        val keysIterator = dataObj.keys()
                        listMaskapai.clear()

                        while(keysIterator.hasNext()) {
                            val key = keysIterator.next()

                            // ABAIKAN key "full_provider_response"
                            if (key == "full_provider_response") {
                                // Without this skip, that entry would also go through
                                // getJSONObject and the field reads below.
                                continue
                            }

                            // Hanya proses jika "key" di dalam loop adalah Maskapai
                            val maskapaiObj = dataObj.getJSONObject(key)
                            val kodeMaskapai = maskapaiObj.getString("airline")
                            val namaMaskapai = maskapaiObj.getString("airlineName")
                            val iconUrl = maskapaiObj.getString("icon")

                            val model = MaskapaiModel(kodeMaskapai, namaMaskapai, iconUrl)
                            listMaskapai.add(model)
                        }
                        // Items added in the loop only appear after this refresh.
                        adapter.notifyDataSetChanged()
                    } else {
                        // A false status shows the server's message and leaves the list unchanged.
                        Toast.makeText(this,
                            response.getString("message"),
                            Toast.LENGTH_LONG).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, "Error parsing data", Toast.LENGTH_SHORT).show()
                }
            },
            {
                // Connection or HTTP errors skip parsing and only hide the spinner and report.
                pbLoading.visibility = View.GONE
                Toast.makeText(this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show()
            }
        )
        // Uses the stored queue if there is one, otherwise creates a queue on applicationContext
        // and stores it, so repeated fetches share a single queue.
        val queue = requestQueue ?: Volley.newRequestQueue(applicationContext).also { requestQueue = it }
        queue.add(stringRequest)
    }

    override fun onDestroy() {
        requestQueue?.stop()
        // Clearing the field after stopping means a later fetch would build a fresh queue rather
        // than add to the stopped one.
        requestQueue = null
        super.onDestroy()
    }
}
