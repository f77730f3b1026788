/*
 * Shows the signed-in member's downline, or another member's passed in by intent, split into three
 * levels, loading twenty members per page by POST through Volley. onCreate resolves the user id
 * and starting level, wires the tabs, swipe refresh and scroll listener, then calls changeTab,
 * which restyles the tabs and hands off to resetAndLoadData and fetchData. Every response appends
 * to listDownline, the same list the adapter displays. currentPage, isLoading and hasMoreData gate
 * paging, and each request is tagged with the activity so a reset can cancel any still in flight.
 */
package com.brinobex.ppob

import android.content.Intent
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

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.adapter.DownlineAdapter
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.model.DownlineModel

import org.json.JSONException
import org.json.JSONObject

class TigaLevelActivity : AppCompatActivity() {

    private lateinit var tabLvl1: TextView
    private lateinit var tabLvl2: TextView
    private lateinit var tabLvl3: TextView
    private lateinit var rvDownline: RecyclerView
    private lateinit var pbLoading: ProgressBar
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var tvEmpty: TextView

    private lateinit var downlineAdapter: DownlineAdapter
    /**
     * The adapter holds this same list, so it is only cleared or appended to in place, and each
     * change is followed by notifyDataSetChanged.
     */
    private val listDownline = ArrayList<DownlineModel>()
    /**
     * Built on first access, which is the cancelAll in the first resetAndLoadData.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }

    private var activeUserId = "0"
    private var activeUserName = ""

    /**
     * Paging state: currentPage is advanced before a page is requested and rolled back if it
     * fails, isLoading blocks a second concurrent fetch, and hasMoreData mirrors the server's
     * has_more flag.
     */
    var currentLevel = 1
    var currentPage = 1
    var isLoading = false
    var hasMoreData = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tiga_level)

        val sharedPref = SharedPreferencesUtility(baseContext)
        activeUserId = sharedPref.getValueString("accountid") ?: "0"

        // A TARGET_USER_ID extra overrides the stored account id, and "0" is used when neither is
        // present.
        activeUserId = intent.getStringExtra("TARGET_USER_ID") ?: activeUserId
        // "Tim Saya" doubles as the marker for viewing one's own team; the title check below
        // compares against it.
        activeUserName = intent.getStringExtra("TARGET_USER_NAME") ?: "Tim Saya"

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = if (activeUserName == "Tim Saya") "Jaringan Tim" else "Tim: $activeUserName"
        toolbar.setNavigationOnClickListener { onBackPressed() }

        tabLvl1 = findViewById(R.id.tab_level_1)
        tabLvl2 = findViewById(R.id.tab_level_2)
        tabLvl3 = findViewById(R.id.tab_level_3)
        rvDownline = findViewById(R.id.rv_downline)
        pbLoading = findViewById(R.id.pb_loading)
        swipeRefresh = findViewById(R.id.swipe_refresh)
        tvEmpty = findViewById(R.id.tv_empty)

        val layoutManager = LinearLayoutManager(this)
        rvDownline.layoutManager = layoutManager
        downlineAdapter = DownlineAdapter(this, listDownline)
        rvDownline.adapter = downlineAdapter

        tabLvl1.setOnClickListener { changeTab(1) }
        tabLvl2.setOnClickListener { changeTab(2) }
        tabLvl3.setOnClickListener { changeTab(3) }

        swipeRefresh.setOnRefreshListener {
            resetAndLoadData()
        }

        rvDownline.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only downward scrolls can trigger paging.
                if (dy > 0) {
                    val totalItemCount = layoutManager.itemCount
                    val visibleItemCount = layoutManager.childCount
                    val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()

                    if (!isLoading && hasMoreData) {
                        // Fires when the last visible row is within two of the end, e.g. 20 items,
                        // first visible 10 and 8 on screen gives 18 >= 18; firstVisibleItem is -1
                        // when nothing is laid out.
                        if ((visibleItemCount + firstVisibleItem) >= totalItemCount - 2 && firstVisibleItem >= 0) {
                            currentPage++
                            fetchData(currentLevel, currentPage)
                        }
                    }
                }
            }
        })

        // Defaults to level 1; a value outside 1 to 3 highlights no tab but is still sent as the
        // level.
        val initialLevel = intent.getIntExtra("TARGET_LEVEL", 1)
        changeTab(initialLevel)
    }

    private fun changeTab(level: Int) {
        // Skips reloading only when the level is unchanged and already has rows; the first call
        // passes because the list starts empty, and a level with no members reloads on a repeat
        // tap.
        if (currentLevel == level && listDownline.isNotEmpty()) return

        currentLevel = level

        // Reset UI Tab (Ganti warna ke abu-abu kembali)
        tabLvl1.setBackgroundResource(R.drawable.bg_menu_item)
        tabLvl1.setTextColor(Color.parseColor("#666666"))
        tabLvl2.setBackgroundResource(R.drawable.bg_menu_item)
        tabLvl2.setTextColor(Color.parseColor("#666666"))
        tabLvl3.setBackgroundResource(R.drawable.bg_menu_item)
        tabLvl3.setTextColor(Color.parseColor("#666666"))

        // Highlight Tab yang Aktif
        when (level) {
            1 -> { tabLvl1.setBackgroundResource(R.drawable.bg_button_rounded); tabLvl1.setTextColor(Color.WHITE) }
            2 -> { tabLvl2.setBackgroundResource(R.drawable.bg_button_rounded); tabLvl2.setTextColor(Color.WHITE) }
            3 -> { tabLvl3.setBackgroundResource(R.drawable.bg_button_rounded); tabLvl3.setTextColor(Color.WHITE) }
        }

        resetAndLoadData()
    }

    private fun resetAndLoadData() {
        // Cancelled Volley requests deliver no response, so pages from a previous level or refresh
        // cannot land in the cleared list.
        requestQueue.cancelAll(this)
        currentPage = 1
        hasMoreData = true
        listDownline.clear()
        downlineAdapter.notifyDataSetChanged()
        tvEmpty.visibility = View.GONE
        pbLoading.visibility = View.VISIBLE
        fetchData(currentLevel, currentPage)
    }

    fun fetchData(level: Int, page: Int) {
        // Set before the request so the scroll listener cannot queue another page meanwhile.
        isLoading = true

        val url = Constants.API_DOWNLINE_LIST
        val jsonBody = JSONObject().apply {
            put("user_id", activeUserId)
            put("level", level)
            put("limit", 20)
            put("page", page)
        }

        val request = JsonObjectRequest(Request.Method.POST, url, jsonBody,
            { response ->
                isLoading = false
                // Both the first-page spinner and the pull-to-refresh indicator are cleared,
                // whichever one started the load.
                pbLoading.visibility = View.GONE
                swipeRefresh.isRefreshing = false

                try {
                    val status = response.getBoolean("status")
                    if (status) {
                        val dataObj = response.getJSONObject("data")
                        val listMemberArray = dataObj.getJSONArray("list_member")
                        val pagination = dataObj.getJSONObject("pagination")
                        // When false, the scroll listener stops requesting further pages.
                        hasMoreData = pagination.getBoolean("has_more")

                        if (listMemberArray.length() > 0) {
                            tvEmpty.visibility = View.GONE
                            for (i in 0 until listMemberArray.length()) {
                                val obj = listMemberArray.getJSONObject(i)
                                val paketObj = obj.getJSONObject("paket_membership")

                                listDownline.add(DownlineModel(
                                    idMember = obj.getString("id_member"),
                                    namaLengkap = obj.getString("nama_lengkap"),
                                    noWhatsapp = obj.getString("no_whatsapp"),
                                    foto = obj.getString("foto"),
                                    statusAktif = obj.getBoolean("status_aktif"),
                                    labelPaket = paketObj.getString("label"),
                                    pangkatKarir = obj.getString("pangkat_karir"),
                                    tanggalGabung = obj.getString("tanggal_gabung")
                                ))
                            }
                            downlineAdapter.notifyDataSetChanged()
                        } else {
                            // An empty later page only ends paging; the empty message is shown
                            // just for a level with no members at all.
                            if (page == 1) {
                                tvEmpty.text = "Belum ada tim di Level $level."
                                tvEmpty.visibility = View.VISIBLE
                            }
                        }
                    } else {
                        // Status false shows the server's message; if message is missing,
                        // getString throws and the catch below only logs.
                        Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Log.e("TigaLevelActivity", "JSON Error: ${e.message}")
                }
            },
            { error ->
                isLoading = false
                // Stepping the page back lets the next scroll retry the page that failed instead
                // of skipping it.
                if (page > 1) currentPage = page - 1
                pbLoading.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                Toast.makeText(this, "Gagal mengambil data dari server.", Toast.LENGTH_SHORT).show()
                Log.e("TigaLevelActivity", "Volley Error: ${error.message}")
            }
        )

        // This tag is what cancelAll(this) in resetAndLoadData matches.
        request.tag = this
        requestQueue.add(request)
    }

    override fun onDestroy() {
        // Stops the queue's dispatchers once the activity is being destroyed.
        requestQueue.stop()
        super.onDestroy()
    }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the intent before recreate makes the rebuilt activity read the new target
        // user, name and level extras in onCreate.
        setIntent(intent)
        recreate()
    }
}
