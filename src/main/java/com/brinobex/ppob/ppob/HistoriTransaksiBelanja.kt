/*
 * Shows the signed-in account's shopping transaction history in a pull-to-refresh list and opens a
 * detail screen for a tapped entry. onCreate sets up the toolbar, views, adapter and listeners in
 * that order and then fetches; onResume fetches again whenever the screen comes back into view.
 * Each fetch checks connectivity, then posts the stored account id and access token to the history
 * endpoint through a lazily created Volley queue. The response is parsed with Gson and either
 * handed to the adapter or replaced by the empty-state text. onDestroy cancels tagged requests and
 * stops the queue.
 */
package com.brinobex.ppob.ppob

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.brinobex.ppob.DetailHistoriActivity
import com.brinobex.ppob.R
import com.brinobex.ppob.SharedPreferencesUtility
import com.brinobex.ppob.adapter.HistoriBelanjaAdapter
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.model.HistoryResponse
import com.brinobex.ppob.util.CheckConnectivity

import org.json.JSONObject

class HistoriTransaksiBelanja : AppCompatActivity() {

    private val TAG = "HistoriBelanja"
    /**
     * Created on first use by getRequestQueue and stays null until a fetch passes the connectivity
     * check, which is why onDestroy uses safe calls on it.
     */
    private var mRequestQueue: RequestQueue? = null
    private val gson = Gson()

    // Views
    private lateinit var rvHistori: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var tvEmpty: TextView
    private lateinit var pDialog: ProgressDialog

    // Adapter
    private lateinit var historiAdapter: HistoriBelanjaAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_histori_transaksi)

        // initRecyclerView must run before initListeners, because the item click listener is set
        // on historiAdapter, a lateinit that throws if it is read before being assigned.
        initToolbar()
        initViews()
        initRecyclerView()
        initListeners()
        fetchHistori()
    }

    private fun initToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = intent.getStringExtra("titlebar") ?: "Riwayat Belanja"
    }

    private fun initViews() {
        rvHistori = findViewById(R.id.recyclerView)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        tvEmpty = findViewById(R.id.tvEmptyTitle)

        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle).apply {
            setMessage(getString(R.string.msg_loading))
            setCancelable(false)
        }
    }

    private fun initRecyclerView() {
        // Starts empty; rows arrive only through updateData after a successful fetch.
        historiAdapter = HistoriBelanjaAdapter(this, emptyList())
        rvHistori.layoutManager = LinearLayoutManager(this)
        rvHistori.adapter = historiAdapter
    }

    private fun initListeners() {
        swipeRefresh.setOnRefreshListener {
            fetchHistori()
        }

        historiAdapter.setOnItemClickListener { transaksi ->
            val intent = Intent(this, DetailHistoriActivity::class.java).apply {
                putExtra("ref_id", transaksi.refId)
            }
            startActivity(intent)
        }
    }

    private fun fetchHistori() {
        val checkConnectivity = CheckConnectivity(this)
        // When offline, the refresh spinner is stopped and the request is skipped, so the progress
        // dialog is never shown.
        if (!checkConnectivity.isConnected) {
            swipeRefresh.isRefreshing = false
            Toast.makeText(this, "Tidak ada koneksi internet", Toast.LENGTH_SHORT).show()
            return
        }

        pDialog.show()

        val url = Constants.METHOD_GET_HISTORY_BELANJA
        // A missing account id falls back to "0"; a stored value that is not numeric makes toInt
        // below throw NumberFormatException.
        val userId = SharedPreferencesUtility(this).getValueString("accountid") ?: "0"

        val params = JSONObject()
        params.put("user_id", userId.toInt())
        params.put("token", SharedPreferencesUtility(baseContext).getValueString("accesstoken").toString())

        val jsonRequest = JsonObjectRequest(
            Request.Method.POST,
            url,
            params,
            Response.Listener { response ->
                pDialog.dismiss()
                swipeRefresh.isRefreshing = false

                try {
                    val historyResponse = gson.fromJson(response.toString(), HistoryResponse::class.java)

                    // A status other than "success" leaves the list and the empty view as they
                    // were.
                    if (historyResponse.status == "success") {
                        if (historyResponse.data.isNotEmpty()) {
                            rvHistori.visibility = View.VISIBLE
                            tvEmpty.visibility = View.GONE
                            historiAdapter.updateData(historyResponse.data)
                        } else {
                            // An empty result hides the RecyclerView without clearing the adapter.
                            rvHistori.visibility = View.GONE
                            tvEmpty.visibility = View.VISIBLE
                        }
                    } else {
                        Toast.makeText(this, "Gagal memuat riwayat", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    // Parse failures are only logged; the dialog and spinner were already
                    // dismissed above, so the screen keeps its previous contents.
                    Log.e(TAG, "Error parsing history: ${e.message}")
                }
            },
            Response.ErrorListener { error ->
                pDialog.dismiss()
                swipeRefresh.isRefreshing = false
                Log.e(TAG, "Volley error history: ${error.message}")
                Toast.makeText(this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show()
            }
        )

        // The tag lets onDestroy cancel every pending history request with one call.
        jsonRequest.tag = TAG
        getRequestQueue()?.add(jsonRequest)
    }

    override fun onResume() {
        super.onResume()
        fetchHistori() // Refresh data
    }

    override fun onDestroy() {
        mRequestQueue?.cancelAll(TAG)
        mRequestQueue?.stop()
        // Dismissed here so the dialog does not outlive the activity while a request is still
        // running.
        if (pDialog.isShowing) {
            pDialog.dismiss()
        }
        super.onDestroy()
    }

    private fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        }
        return mRequestQueue
    }
}
