/*
 * Shows a grid of every menu feature fetched from a server, grouped under section headers, and
 * filters it by a search box. onCreate binds the views, then posts the first fetch and the search
 * setup to the main looper. dataGetFitur sends a POST through a Volley queue that is created on
 * first use. On success, loadSemuaFitur flattens the JSON into fullFiturList, with a header row
 * before each section's features, and builds the adapter. A failure or a missing connection
 * schedules another attempt 5 seconds later. The search listener builds a filtered list from
 * fullFiturList for the adapter, and onDestroy cancels requests tagged with TAG and drops the
 * queue.
 */
package com.brinobex.ppob

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.adapter.MyFiturAdapter
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.model.MyFiturModel
import com.brinobex.ppob.util.CheckConnectivity

import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SemuaFiturActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var searchView: SearchView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvNoData: TextView
    private lateinit var cAdapter: MyFiturAdapter
    /**
     * Master list of all rows, section headers included, in server order. Every search result is
     * built from it, and the adapter is given this same list instance at setup.
     */
    private val fullFiturList = ArrayList<MyFiturModel>()

    /**
     * Stamped on every request sent through addToRequestQueueOk, so onDestroy can cancel them as
     * one group.
     */
    private var TAG = "SemuaFiturActivity"
    /**
     * Created lazily by getRequestQueueOk and reset to null in onDestroy.
     */
    private var mRequestQueue: RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_semua_fitur)

        setupToolbar()

        recyclerView = findViewById(R.id.recycler_view_semua_fitur)
        searchView = findViewById(R.id.search_view)
        progressBar = findViewById(R.id.progress_bar)
        tvNoData = findViewById(R.id.tv_no_data)

        // Posting defers the first fetch and the listener registration until onCreate has
        // returned, still on the main thread.
        Handler(Looper.getMainLooper()).post {
            // Fetch data
            dataGetFitur()
            // Setup Search Listener
            setupSearchView()
        }

    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Semua Menu"
    }

    /**
     * Each call either enqueues one request or, with no connection, posts one delayed retry. Every
     * retry path first checks that the activity is neither finishing nor destroyed, so the chain
     * ends with the screen.
     */
    fun dataGetFitur() {
        val url = Constants.METHOD_GET_DATA_MENU_FITUR
        if (CheckConnectivity(this).isConnected) {
            val jsonObjectRequestAvailability = JsonObjectRequest(
                Request.Method.POST, url,
                JSONObject().apply {
                    put("cmd", "get_all_menu")
                    // The token is read from stored preferences on every attempt, so a retry picks
                    // up a value saved in between.
                    put("accesstoken", SharedPreferencesUtility(this@SemuaFiturActivity).getValueString("accesstoken"))
                },
                Response.Listener { response ->
                    if (!this@SemuaFiturActivity.isDestroyed && !this@SemuaFiturActivity.isFinishing) {
                        // A response without menu_section or any expected field throws
                        // JSONException inside loadSemuaFitur. The spinner is then hidden, no
                        // retry is scheduled and the rows stay as they were.
                        try {
                            loadSemuaFitur(response.toString()) // Load menu items
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            progressBar.visibility = View.GONE
                        }
                    }
                },
                Response.ErrorListener {
                    if (!this@SemuaFiturActivity.isDestroyed && !this@SemuaFiturActivity.isFinishing) {
                        Toast.makeText(this@SemuaFiturActivity, "Gagal memuat jaringan! Mencoba kembali...", Toast.LENGTH_SHORT).show()
                        // By the time this listener runs, Volley's own retries are used up. This
                        // schedules another full attempt 5 seconds later, repeating while failures
                        // continue and the activity lives.
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (!this@SemuaFiturActivity.isDestroyed && !this@SemuaFiturActivity.isFinishing) {
                                dataGetFitur() // Retry
                            }
                        }, 5000)
                    }
                }
            )

            // Each attempt waits up to 30000 ms before timing out, with Volley's default retry
            // count and backoff multiplier.
            jsonObjectRequestAvailability.retryPolicy = DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            addToRequestQueueOk(jsonObjectRequestAvailability)
        } else {
            // Nothing is sent without a network; the check repeats every 5 seconds while the
            // activity is alive.
            Toast.makeText(this, "Jaringan tidak tersedia. Mohon cek kembali.", Toast.LENGTH_SHORT).show()
            Handler(Looper.getMainLooper()).postDelayed({
                if (!this@SemuaFiturActivity.isDestroyed && !this@SemuaFiturActivity.isFinishing) {
                    dataGetFitur() // Retry
                }
            }, 5000)
        }
    }

    fun <T> addToRequestQueueOk(req: Request<T>) {
        req.tag = TAG
        getRequestQueueOk()?.add(req)
    }

    /**
     * Building the queue from applicationContext keeps it from holding a reference to this
     * activity.
     */
    fun getRequestQueueOk(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        }
        return mRequestQueue
    }

    // Muat data Fitur/Menu PPOB dari API
    @Throws(JSONException::class)
    private fun loadSemuaFitur(data: String) {
        // An empty body leaves the list and all views untouched.
        if (data.isEmpty()) return

        val jsonObject = JSONObject(data)
        val arraysection = jsonObject.getJSONArray("menu_section")

        if (arraysection.length() > 0) {
            // Cleared only when at least one section arrived, so an empty menu_section array keeps
            // any rows already loaded.
            fullFiturList.clear()
            for (i in 0 until arraysection.length()) {
                val plsection = arraysection[i] as JSONObject
                // menu_fitur is read as a string and parsed again, so both a nested array and a
                // string holding array JSON are accepted.
                val arrayfitur = JSONArray(plsection.getString("menu_fitur"))
                val section_name = plsection.getString("section_name")
                val section_icon = plsection.getString("section_icon")

                // Header row: every field is empty except the section name and icon, and the true
                // flag marks it as a header. Feature rows pass false there.
                fullFiturList.add(MyFiturModel("", "", "", "", "", "",
                    "", "", "", "", "", "",
                    "", section_name, section_icon, "",
                    "", true, ""))

                for (j in 0 until arrayfitur.length()) {
                    val pl_fitur = arrayfitur[j] as JSONObject
                    // Each feature repeats its section's name and icon. Sections with 3 and 2
                    // features give 7 rows: header, 3 features, header, 2 features.
                    fullFiturList.add(
                        MyFiturModel(
                            pl_fitur.getString("idfitur"),
                            pl_fitur.getString("fitur"),
                            pl_fitur.getString("logo"),
                            pl_fitur.getString("banner"),
                            pl_fitur.getString("category"),
                            pl_fitur.getString("groups"),
                            pl_fitur.getString("titlebar"),
                            pl_fitur.getString("label_input"),
                            pl_fitur.getString("hint_input"),
                            pl_fitur.getString("action"),
                            pl_fitur.getString("type"),
                            pl_fitur.getString("brand"),
                            pl_fitur.getString("label"),
                            plsection.getString("section_name"),
                            plsection.getString("section_icon"),
                            pl_fitur.getString("modey"),
                            pl_fitur.getString("link_url"),
                            false,
                            pl_fitur.getString("is_utama")))
                }
            }
            // A new adapter and layout manager are built on every successful load.
            setupRecyclerView()
            progressBar.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        } else {
            // With no sections, only the spinner is hidden; the grid and the no-data text keep
            // their current visibility.
            progressBar.visibility = View.GONE
        }
    }

    private fun setupRecyclerView() {
        cAdapter = MyFiturAdapter(this, fullFiturList)
        // The grid has 4 columns. Its span lookup reads cAdapter, which is assigned on the line
        // before.
        val layoutManager = GridLayoutManager(this, 4)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Headers span all 4 columns and features take one cell. With a header at 0, it
                // fills a row, features 1–4 fill the next row, and feature 5 starts a new one.
                return if (position < cAdapter.itemCount && cAdapter.isSectionHeader(position)) 4 else 1
            }
        }
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = cAdapter
    }

    private fun setupSearchView() {
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Filtering already runs on every change, so submit returns false and leaves the
            // SearchView's default handling in place.
            override fun onQueryTextSubmit(query: String?) = false
            override fun onQueryTextChange(newText: String?): Boolean {
                // A null or whitespace-only query becomes empty and restores the full list,
                // headers included.
                val text = newText?.lowercase(Locale.ROOT)?.trim() ?: ""
                val filteredList = ArrayList<MyFiturModel>()
                if (text.isEmpty()) {
                    filteredList.addAll(fullFiturList)
                } else {
                    for (item in fullFiturList) {
                        // Header rows are left out of matches, so results show as one continuous
                        // run of feature cells with no section titles.
                        if (!item.section) {
                            // fitur may hold HTML, so it is turned into plain text before
                            // matching. For example, "Pulsa <b>Data</b>" becomes "pulsa data" and
                            // matches the query "a d".
                            val htmlString: String = HtmlCompat.fromHtml(item.fitur, HtmlCompat.FROM_HTML_MODE_LEGACY).toString()
                            val itemFitur = htmlString.lowercase(Locale.ROOT)
                            if (itemFitur.contains(text)) {
                                filteredList.add(item)
                            }
                        }
                    }
                }
                // The adapter only exists once the data has been loaded
                if (this@SemuaFiturActivity::cAdapter.isInitialized) {
                    cAdapter.updateData(filteredList)
                    if (filteredList.isEmpty()) {
                        tvNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    } else {
                        tvNoData.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }
                }
                return true
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's up arrow goes through the back dispatcher, so it behaves like the
            // system back action.
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Pending requests are cancelled before the queue stops. Nulling the field means a later
        // getRequestQueueOk call would build a new queue rather than reuse the stopped one.
        mRequestQueue?.cancelAll(TAG)
        mRequestQueue?.stop()
        mRequestQueue = null
        super.onDestroy()
    }
}
