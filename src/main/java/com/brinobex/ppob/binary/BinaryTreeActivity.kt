/*
 * Shows a member's binary network as a tree, with member totals and turnover for the left and
 * right legs, and loads each view from the binary tree endpoint through Volley. onCreate sets up
 * the toolbar, views and listeners, then requests the signed-in account's own tree. Searches, node
 * taps and the upline arrow all go through fetchTreeData, which stores the returned root node and
 * upline id on success. Those two fields drive navigation: tapping the current root climbs to the
 * stored upline, and tapping any other node makes it the new root.
 */
package com.brinobex.ppob.binary

import android.app.ProgressDialog
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.brinobex.ppob.R
import com.brinobex.ppob.SharedPreferencesUtility
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.binary.views.BinaryTreeView

import java.text.NumberFormat

class BinaryTreeActivity : AppCompatActivity(), BinaryTreeView.OnNodeClickListener {

    private val TAG = "BinaryTreeActivity"

    private lateinit var binaryTreeView: BinaryTreeView
    private lateinit var tvTotalKiri: TextView
    private lateinit var tvTotalKanan: TextView
    private lateinit var tvOmsetKiri: TextView
    private lateinit var tvOmsetKanan: TextView
    private lateinit var uplineButton: ImageView
    private lateinit var pDialog: ProgressDialog
    private var mRequestQueue: RequestQueue? = null
    private val gson = Gson()

    private var currentRootNode: BinaryNode? = null
    private var currentUplineId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.binary_activity)
        initToolbar()
        initViews()
        initListeners()

        // Muat jaringan milik user sendiri saat pertama kali dibuka
        val memberId = SharedPreferencesUtility(baseContext).getValueString("accountid")?.toInt()
        // If no account id is stored, memberId is null and the first request carries no id
        // parameter. A stored value that is not an integer makes toInt throw here.
        fetchTreeData(null, memberId)
    }

    private fun initToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Tampilkan tombol kembali di toolbar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun initViews() {
        binaryTreeView = findViewById(R.id.binaryTreeView)
        tvTotalKiri = findViewById(R.id.tvTotalKiri)
        tvTotalKanan = findViewById(R.id.tvTotalKanan)
        tvOmsetKiri = findViewById(R.id.tvOmsetKiri)
        tvOmsetKanan = findViewById(R.id.tvOmsetKanan)
        uplineButton = findViewById(R.id.uplineButton)

        pDialog = ProgressDialog(this).apply {
            setMessage("Memuat jaringan...")
            setCancelable(false)
        }
    }

    private fun initListeners() {
        binaryTreeView.listener = this

        val searchView = findViewById<androidx.appcompat.widget.SearchView>(R.id.searchView)
        searchView.setOnQueryTextListener(object : androidx.appcompat.widget.SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // A blank submit sends no request, but focus is still cleared and true is
                // returned, so the submit is consumed either way.
                if (!query.isNullOrBlank()) {
                    fetchTreeData(searchTerm = query)
                }
                searchView.clearFocus()
                return true
            }
            // Returning false leaves typing to default handling, so nothing is fetched until the
            // query is submitted.
            override fun onQueryTextChange(newText: String?): Boolean = false
        })

        // Listener untuk Tombol Panah Upline
        uplineButton.setOnClickListener {
            // With no stored upline the tap does nothing; the button is also hidden in that case
            // after each successful load.
            currentUplineId?.let { uplineId ->
                fetchTreeData(memberId = uplineId)
            }
        }
    }

    /**
     * Both filters are optional and are joined in a fixed order. For example, searchTerm "ab c"
     * with memberId 7 gives "?search=ab%20c&id=7", and passing neither requests the bare endpoint
     * URL.
     */
    private fun fetchTreeData(searchTerm: String? = null, memberId: Int? = null) {
        pDialog.show()

        var url = Constants.METHOD_GET_BINARY_TREE
        val params = mutableListOf<String>()
        searchTerm?.let { params.add("search=${Uri.encode(it)}") }
        memberId?.let { params.add("id=$it") }
        if (params.isNotEmpty()) {
            url += "?" + params.joinToString("&")
        }

        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.GET, url, null,
            Response.Listener { response ->
                pDialog.dismiss()
                val treeResponse = gson.fromJson(response.toString(), BinaryTreeResponse::class.java)

                if (!treeResponse.error) {
                    // Simpan state saat ini
                    currentRootNode = treeResponse.data
                    // A null upline id marks the current root as the top of the network, and it is
                    // also what hides the arrow below.
                    currentUplineId = treeResponse.uplineId

                    // Update UI (Pohon, Statistik, dan Tombol Panah)
                    binaryTreeView.setTree(treeResponse.data)
                    updateStatsView(treeResponse.stats)
                    uplineButton.visibility = if (currentUplineId == null) View.GONE else View.VISIBLE
                } else {
                    // On an error response, the previous tree, root and upline id stay as they
                    // were, so navigation continues from the last tree shown.
                    Toast.makeText(this, treeResponse.message ?: "Pengguna tidak ditemukan", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener { error ->
                pDialog.dismiss()
                Log.e(TAG, "Volley Error: ${error.message}")
                Toast.makeText(this@BinaryTreeActivity, "Gagal memuat data", Toast.LENGTH_SHORT).show()
            }
        )

        getRequestQueue()?.add(jsonObjectRequest)
    }

    private fun updateStatsView(stats: BinaryStats?) {
        // Missing stats reset all four labels to zero instead of leaving figures from the previous
        // tree.
        if (stats == null) {
            tvTotalKiri.text = "0 Anggota"
            tvTotalKanan.text = "0 Anggota"
            tvOmsetKiri.text = "Omset: 0"
            tvOmsetKanan.text = "Omset: 0"
            return
        }
        // Grouping follows the device locale, so 1500000 shows as "1,500,000" in a US locale and
        // "1.500.000" in an Indonesian one.
        val format = NumberFormat.getInstance()
        tvTotalKiri.text = "${stats.totalLeft} Anggota"
        tvTotalKanan.text = "${stats.totalRight} Anggota"
        tvOmsetKiri.text = "Omset: ${format.format(stats.omsetLeft)}"
        tvOmsetKanan.text = "Omset: ${format.format(stats.omsetRight)}"
    }

    // --- Implementasi Interface dari BinaryTreeView ---
    override fun onNodeClick(node: BinaryNode) {
        // Only the node equal to the current root climbs upward; before the first successful load
        // there is no root to match, so tapped nodes open as new roots.
        if (node.id == currentRootNode?.id) {
            // Klik dari node tengah akan naik ke upline
            currentUplineId?.let {
                fetchTreeData(memberId = it)
            } ?: run { Toast.makeText(this, "Anda sudah berada di puncak jaringan", Toast.LENGTH_SHORT).show() }
        } else {
            // Klik dari node bawah akan masuk ke downline tersebut
            fetchTreeData(memberId = node.id)
        }
    }

    /**
     * Empty slots only show a notice, and no request is made for them.
     */
    override fun onEmptySlotClick(uplineId: Int, position: String) {
        Toast.makeText(this, "Tambah Anggota hanya bisa melalui member area.", Toast.LENGTH_SHORT).show()
    }

    // --- Volley RequestQueue Helper ---
    private fun getRequestQueue(): RequestQueue? {
        // The queue is built on first use from the application context, so it does not hold a
        // reference to this activity.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        }
        return mRequestQueue
    }

    override fun onDestroy() {
        // Stopping and clearing the queue here means any later getRequestQueue call builds a fresh
        // queue.
        mRequestQueue?.stop()
        mRequestQueue = null
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow behaves exactly like the system back button.
        onBackPressed()
        return true
    }
}
