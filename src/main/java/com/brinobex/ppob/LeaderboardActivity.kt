/*
 * Shows a ranking list of up to 50 members, plus the current user's own rank and a motivational
 * message. fetchLeaderboard POSTs the stored account id and the limit. On a true status flag, it
 * fills the shared listLeaderboard from list_leaderboard and fills the header views from
 * user_sekarang. The Volley queue is created on the first fetch, kept in a field, and stopped in
 * onDestroy.
 */
package com.brinobex.ppob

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

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.adapter.LeaderboardAdapter
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.model.LeaderboardModel

import org.json.JSONException
import org.json.JSONObject

class LeaderboardActivity : AppCompatActivity() {

    private lateinit var rvLeaderboard: RecyclerView
    private lateinit var pbLoading: ProgressBar
    private lateinit var tvMyRank: TextView
    private lateinit var tvMotivasi: TextView

    private lateinit var leaderboardAdapter: LeaderboardAdapter
    private val listLeaderboard = ArrayList<LeaderboardModel>()
    /**
     * The queue stays null until the first fetch, so onDestroy's safe call skips stopping a queue
     * that was never created.
     */
    private var requestQueue: RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leaderboard)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        // The toolbar's up arrow acts like the back button.
        toolbar.setNavigationOnClickListener { onBackPressed() }

        rvLeaderboard = findViewById(R.id.rv_leaderboard)
        pbLoading = findViewById(R.id.pb_loading)
        tvMyRank = findViewById(R.id.tv_my_rank)
        tvMotivasi = findViewById(R.id.tv_motivasi)

        rvLeaderboard.layoutManager = LinearLayoutManager(this)
        leaderboardAdapter = LeaderboardAdapter(this, listLeaderboard)
        rvLeaderboard.adapter = leaderboardAdapter

        fetchLeaderboard()
    }

    private fun fetchLeaderboard() {
        pbLoading.visibility = View.VISIBLE

        // Mengambil ID user dengan fallback ke "0" jika null
        val sharedPref = SharedPreferencesUtility(this)
        // When no account id is stored, the request still goes out with user_id "0".
        val userId = sharedPref.getValueString("accountid") ?: "0"

        val url = Constants.API_LEADERBOARD

        val params = JSONObject().apply {
            put("user_id", userId)
            // Asks the server for at most 50 ranked entries.
            put("limit", 50)
        }

        val request = JsonObjectRequest(
            Request.Method.POST, url, params,
            Response.Listener { response ->
                pbLoading.visibility = View.GONE
                try {
                    // This endpoint reports success with a status flag that is true on success,
                    // and its failure text is under message.
                    val status = response.getBoolean("status")
                    if (status) {
                        val data = response.getJSONObject("data")

                        val userSekarang = data.getJSONObject("user_sekarang")
                        // A rank of 0 or below shows the "not ranked" text instead of a number.
                        // For example, 3 becomes "#3" and 0 becomes "Belum Masuk Peringkat".
                        val myRank = userSekarang.getInt("peringkat_saya")

                        // Proteksi UI: Agar tidak menampilkan angka 0
                        tvMyRank.text = if (myRank > 0) "#$myRank" else "Belum Masuk Peringkat"

                        tvMotivasi.text = userSekarang.getString("pesan_motivasi")

                        val listArray = data.getJSONArray("list_leaderboard")
                        // The list is cleared only after the header fields parse, so a failure
                        // before this point keeps the previous rows.
                        listLeaderboard.clear()

                        for (i in 0 until listArray.length()) {
                            val obj = listArray.getJSONObject(i)
                            // The model is built from positional arguments, so their order must
                            // match LeaderboardModel's constructor: rank, member id, alias, photo,
                            // career rank, network total.
                            listLeaderboard.add(
                                LeaderboardModel(
                                    obj.getInt("peringkat"),
                                    obj.getString("id_member"),
                                    obj.getString("nama_samaran"),
                                    obj.getString("foto"),
                                    obj.getString("pangkat_karir"),
                                    obj.getInt("total_jaringan")
                                )
                            )
                        }
                        leaderboardAdapter.notifyDataSetChanged()
                    } else {
                        val message = response.getString("message")
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                    }
                } catch (e: JSONException) {
                    // Only JSONException is caught here. A missing or mistyped field hides the
                    // loader, refreshes the list with whatever rows were added before the failure,
                    // and shows a load-failure toast.
                    e.printStackTrace()
                    leaderboardAdapter.notifyDataSetChanged()
                    Toast.makeText(this, "Gagal memuat data peringkat", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener { error ->
                pbLoading.visibility = View.GONE
                Toast.makeText(this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show()
                Log.e("LeaderboardActivity", "Error: ${error.message}")
            }
        )

        // The first call creates the queue and stores it, and later calls reuse the stored queue.
        val queue = requestQueue ?: Volley.newRequestQueue(this).also { requestQueue = it }
        queue.add(request)
    }

    override fun onDestroy() {
        // The queue is stopped only if a fetch ever created it.
        requestQueue?.stop()
        super.onDestroy()
    }
}
