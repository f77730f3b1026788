/*
 * Shows a list of bonus entries fetched from the server, with pull-to-refresh. onCreate sets up
 * the toolbar, list and refresh listener, then starts the first fetch. Each later swipe calls
 * fetchDataMutasi again, which POSTs the stored account id. It then refills listMutasi in place,
 * and the adapter reads that same list. The Volley queue is created lazily on the first fetch and
 * stopped in onDestroy.
 */
package com.brinobex.ppob

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.adapter.MutasiBonusAdapter
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.model.MutasiBonusModel
import org.json.JSONException
import org.json.JSONObject

class MutasiBonusActivity : AppCompatActivity() {

    private lateinit var rvMutasi: RecyclerView
    private lateinit var pbLoading: ProgressBar
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var tvEmpty: TextView

    private lateinit var mutasiAdapter: MutasiBonusAdapter
    /**
     * The adapter holds this exact instance, so fetchDataMutasi clears and refills it rather than
     * assigning a new list; reassigning this var would leave the adapter showing the old one.
     */
    private var listMutasi = ArrayList<MutasiBonusModel>()
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mutasi_bonus)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)

        setSupportActionBar(toolbar)

        // Aktifkan tombol Back
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Paksa ikon tombol back (panah) menjadi warna Putih
        toolbar.navigationIcon?.setTint(Color.WHITE)

        // The toolbar arrow is routed to the normal back handling, so it behaves like the system
        // back button.
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        rvMutasi = findViewById(R.id.rv_mutasi)
        pbLoading = findViewById(R.id.pb_loading)
        swipeRefresh = findViewById(R.id.swipe_refresh)
        tvEmpty = findViewById(R.id.tv_empty)

        rvMutasi.layoutManager = LinearLayoutManager(this)
        mutasiAdapter = MutasiBonusAdapter(listMutasi)
        rvMutasi.adapter = mutasiAdapter

        swipeRefresh.setOnRefreshListener {
            fetchDataMutasi()
        }

        fetchDataMutasi()
    }

    override fun onDestroy() {
        requestQueue.stop()
        super.onDestroy()
    }

    private fun fetchDataMutasi() {
        // The indicator is turned on for the first load and for swipes alike, and both the success
        // and error callbacks turn it off again.
        swipeRefresh.isRefreshing = true

        val sharedPreferencesUtility = SharedPreferencesUtility(this)
        // With no stored account id, the request still goes out, using "0" as user_id.
        val userId = sharedPreferencesUtility.getValueString("accountid") ?: "0"

        val url = Constants.API_MUTASI_BONUS

        val jsonBody = JSONObject()
        jsonBody.put("user_id", userId)

        val jsonObjectRequest = JsonObjectRequest(
            com.android.volley.Request.Method.POST,
            url,
            jsonBody,
            { response ->
                swipeRefresh.isRefreshing = false
                pbLoading.visibility = View.GONE

                try {
                    val status = response.getBoolean("status")
                    if (status) {
                        val dataObj = response.getJSONObject("data")
                        val listArray = dataObj.getJSONArray("list_mutasi")

                        // The list is cleared before refilling so repeated refreshes don't pile up
                        // duplicate entries.
                        listMutasi.clear()

                        // An empty list_mutasi array shows tvEmpty instead of rows.
                        if (listArray.length() > 0) {
                            tvEmpty.visibility = View.GONE
                            for (i in 0 until listArray.length()) {
                                val obj = listArray.getJSONObject(i)
                                listMutasi.add(
                                    MutasiBonusModel(
                                        obj.getString("id_mutasi"),
                                        obj.getString("tanggal"),
                                        obj.getString("keterangan"),
                                        obj.getDouble("nominal"),
                                        obj.getString("tipe")
                                    )
                                )
                            }
                            mutasiAdapter.notifyDataSetChanged()
                        } else {
                            tvEmpty.visibility = View.VISIBLE
                        }
                    } else {
                        // When status is false, the server's message is toasted and the empty
                        // label is shown, while the list's current contents are left untouched.
                        Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show()
                        tvEmpty.visibility = View.VISIBLE
                    }
                } catch (e: JSONException) {
                    // Any getString/getDouble/getJSONObject call throws when a key is missing or
                    // has the wrong type. Entries added before that point stay in listMutasi. For
                    // example, if the third item lacks "nominal", the first two remain, and the
                    // notify below redraws that partial list.
                    e.printStackTrace()
                    Log.e("MutasiBonus", "JSON Parsing Error: ${e.message}")
                    mutasiAdapter.notifyDataSetChanged()
                    Toast.makeText(this, "Gagal mengambil data", Toast.LENGTH_SHORT).show()
                }
            },
            { error ->
                swipeRefresh.isRefreshing = false
                // On a network or HTTP failure, the list and empty label stay as they were, so
                // earlier data remains visible.
                pbLoading.visibility = View.GONE
                Toast.makeText(this, "Gagal mengambil data", Toast.LENGTH_SHORT).show()
                Log.e("MutasiBonus", "Volley Error: ${error.message}")
            }
        )

        // Volley sends the request asynchronously and runs both callbacks on the main thread, so
        // they can touch views directly.
        requestQueue.add(jsonObjectRequest)
    }
}
