/*
 * Shows the current account's upgrade history as a list fetched from the server. onCreate sets up
 * the toolbar and views, binds the adapter to listData and starts the first load. Swipe-to-refresh
 * runs the same load. loadDataRiwayat posts the account id with Volley, refills listData in the
 * response callback, switches between the empty view and the list, and notifies the adapter. The
 * adapter keeps the same list instance, so the screen changes only when listData is changed and
 * then notified.
 */
package com.brinobex.ppob

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.api.Constants
import org.json.JSONException
import org.json.JSONObject

class RiwayatUpgradeActivity : AppCompatActivity() {

    private lateinit var rvRiwayat: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var layoutEmpty: LinearLayout
    private lateinit var tvEmptyMsg: TextView
    /**
     * The adapter holds this exact instance, so any change here must be followed by a
     * notifyDataSetChanged call.
     */
    private val listData = ArrayList<ModelRiwayatUpgrade>()
    private lateinit var adapter: RiwayatAdapter
    /**
     * Created on first use by the first load, and stopped in onDestroy.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_riwayat_upgrade)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.navigationIcon?.setTint(Color.WHITE)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        rvRiwayat = findViewById(R.id.rv_riwayat)
        swipeRefresh = findViewById(R.id.swipe_refresh)
        layoutEmpty = findViewById(R.id.layout_empty)
        tvEmptyMsg = findViewById(R.id.tv_empty_msg)

        rvRiwayat.layoutManager = LinearLayoutManager(this)
        adapter = RiwayatAdapter(listData)
        rvRiwayat.adapter = adapter

        swipeRefresh.setOnRefreshListener {
            loadDataRiwayat()
        }

        // The spinner is turned on by hand because setting isRefreshing in code does not run the
        // refresh listener, so the first load is called directly.
        swipeRefresh.isRefreshing = true
        loadDataRiwayat()
    }

    private fun loadDataRiwayat() {
        // With no stored account id, the string "0" is sent as user_id.
        val accountId = SharedPreferencesUtility(this).getValueString("accountid") ?: "0"
        val url = Constants.API_RIWAYAT_UPGRADE

        val body = JSONObject().apply { put("user_id", accountId) }

        val request = JsonObjectRequest(Request.Method.POST, url, body,
            { response ->
                swipeRefresh.isRefreshing = false
                // Clearing before parsing means a false status leaves no stale rows. If a
                // JSONException stops the loop partway, the rows added before it stay.
                listData.clear()
                try {
                    if (response.getBoolean("status")) {
                        val dataArray = response.getJSONArray("data")
                        for (i in 0 until dataArray.length()) {
                            val obj = dataArray.getJSONObject(i)
                            listData.add(
                                ModelRiwayatUpgrade(
                                    nama = obj.getString("nama"),
                                    noHp = obj.getString("no_hp"),
                                    level = obj.getString("level"),
                                    paket = "Upgrade ke " + obj.getString("paket"),
                                    tanggal = obj.getString("tanggal"),
                                    bonus = "+ " + obj.getString("bonus")
                                )
                            )
                        }
                    } else {
                        // The server message replaces the empty text only when status is false. A
                        // true status with an empty data array keeps whatever text was there
                        // before.
                        tvEmptyMsg.text = response.getString("message")
                    }

                    // An empty result hides the list and shows the empty layout, and any rows show
                    // the list instead.
                    if (listData.isEmpty()) {
                        layoutEmpty.visibility = View.VISIBLE
                        rvRiwayat.visibility = View.GONE
                    } else {
                        layoutEmpty.visibility = View.GONE
                        rvRiwayat.visibility = View.VISIBLE
                    }
                    adapter.notifyDataSetChanged()
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // Notifies so the cleared or partly filled list is redrawn. The empty and list
                    // visibility is not changed on this path.
                    adapter.notifyDataSetChanged()
                    Toast.makeText(this, "Terjadi kesalahan parsing data", Toast.LENGTH_SHORT).show()
                }
            },
            { _ ->
                swipeRefresh.isRefreshing = false
                // A network failure leaves listData and the views as they were, so earlier rows
                // stay on screen.
                Toast.makeText(this, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show()
            }
        )
        requestQueue.add(request)
    }

    override fun onDestroy() {
        // Stops the queue's dispatchers so no more queued requests are sent once the activity is
        // gone.
        requestQueue.stop()
        super.onDestroy()
    }

    inner class RiwayatAdapter(private val list: List<ModelRiwayatUpgrade>) :
        RecyclerView.Adapter<RiwayatAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_riwayat_upgrade, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = list[position]
            holder.tvNama.text = item.nama
            holder.tvNoHp.text = item.noHp
            holder.tvLevel.text = item.level
            holder.tvPaket.text = item.paket
            holder.tvTanggal.text = item.tanggal
            holder.tvBonus.text = item.bonus
        }

        /**
         * Reads the shared list's current size, which changes only through loadDataRiwayat.
         */
        override fun getItemCount() = list.size

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvNama: TextView = view.findViewById(R.id.tv_nama_downline)
            val tvNoHp: TextView = view.findViewById(R.id.tv_no_hp)
            val tvLevel: TextView = view.findViewById(R.id.tv_level)
            val tvPaket: TextView = view.findViewById(R.id.tv_paket)
            val tvTanggal: TextView = view.findViewById(R.id.tv_tanggal)
            val tvBonus: TextView = view.findViewById(R.id.tv_bonus)
        }
    }
}
