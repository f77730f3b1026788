/*
 * Shows a searchable list of shipping destinations loaded from a server endpoint with Volley POST
 * requests. onResume and swipe-refresh load the full list with an empty keyword, while typed and
 * voice searches pass a keyword. Both go through executeSearchDataAction, which clears the shared
 * list and shows the shimmer loading state, then searchDataDestination. That method parses the
 * "data_destination" array into the list and binds it through initview. Each outcome the code
 * handles ends in hideLoadingViews, which chooses between the list and the empty box. Requests
 * carry the TAG so onDestroy can cancel any still pending.
 */
package com.brinobex.ppob

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.facebook.shimmer.ShimmerFrameLayout
import com.brinobex.ppob.adapter.MyDataDestinationRajaOngkirAdapter
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.model.MyDataSearchDestinationRajaOngkir
import com.brinobex.ppob.util.CheckConnectivity
import com.miguelcatalan.materialsearchview.MaterialSearchView

import es.dmoral.toasty.Toasty

import java.util.ArrayList
import java.util.HashSet

import org.json.JSONException
import org.json.JSONObject

class ListDataDestinationRajaOngkir : AppCompatActivity() {
    val TAG = "ListDataDestination"
    var container: ShimmerFrameLayout? = null
    private var recyclerView: RecyclerView? = null
    private var bAdapter: MyDataDestinationRajaOngkirAdapter? = null
    /**
     * Created once in onCreate and never replaced; the adapter keeps this same instance, so every
     * load clears and refills it in place and then only notifies the adapter.
     */
    private var homeListModelClassArrayList1: ArrayList<MyDataSearchDestinationRajaOngkir>? = null
    var backButton: ImageView? = null
    var txt: TextView? = null
    private var mRequestQueue: RequestQueue? = null
    var swiperefresh: SwipeRefreshLayout? = null
    var searchView: MaterialSearchView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_data_destination_rajaongkir)
        recyclerView = findViewById<View>(R.id.recyclerView) as RecyclerView
        val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(this)
        recyclerView!!.layoutManager = mLayoutManager
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        homeListModelClassArrayList1 = ArrayList()
        backButton = findViewById<View>(R.id.backButton) as ImageView
        backButton!!.setOnClickListener { finish() }
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        txt = findViewById<View>(R.id.txt) as TextView
        txt!!.text = "${intent.getStringExtra("titlebar")}"
        setSupportActionBar(toolbar)
        searchView = findViewById<View>(R.id.search_view) as MaterialSearchView
        searchView!!.setVoiceSearch(true)
        searchView!!.setCursorDrawable(R.drawable.custom_cursor)
        searchView!!.setEllipsize(true)
        searchView!!.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                executeSearchDataAction(query)
                // Returning false leaves MaterialSearchView's own submit handling in place after
                // the search has been started.
                return false
            }
            override fun onQueryTextChange(newText: String): Boolean { return false }
        })
        searchView!!.setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
            override fun onSearchViewShown() {}
            override fun onSearchViewClosed() {}
        })
        swiperefresh = findViewById<View>(R.id.swiperefresh) as SwipeRefreshLayout
        // A pull-to-refresh always reloads the unfiltered list with an empty keyword, so any
        // keyword searched earlier is dropped.
        swiperefresh!!.setOnRefreshListener { executeSearchDataAction("") }
        container = findViewById<View>(R.id.shimmer_view_container) as ShimmerFrameLayout
        container!!.startShimmer()
        SharedPreferencesUtility(baseContext).save("notifikasi", "no")
    }

    private fun executeSearchDataAction(query: String) {
        // Stale rows are removed before the request goes out; the adapter is still null until the
        // first load that returns items, hence the check.
        homeListModelClassArrayList1!!.clear()
        if (bAdapter != null) bAdapter!!.notifyDataSetChanged()
        container!!.startShimmer()
        container!!.visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.box_empty).visibility = View.GONE
        // The empty box is hidden and the loading box shown for the request; hideLoadingViews
        // reverses both once the request is done.
        findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.VISIBLE
        searchDataDestination(query)
    }

    fun searchDataDestination(tujuan: String) {
        val url = Constants.METHOD_POST_SEARCH_DATA_DESTINATION_RAJA_ONGKIR
        // Without a connection no request is sent, and the screen goes straight to the empty state
        // with a warning.
        if (CheckConnectivity(baseContext).isConnected) {

            val object1 = JSONObject()
            object1.put("cmd", "search")
            object1.put("keyword", tujuan)
            // The access token is read from shared preferences and sent in the request body with
            // the command and keyword.
            object1.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))

            val request = JsonObjectRequest(Request.Method.POST, url, object1,
                { response ->
                    try {
                        // A response counts as success only when "error" is present and false; if
                        // the key is missing, the code takes the failure branch and shows the
                        // server message.
                        if (response.has("error") && !response.getBoolean("error")) {
                            val jsonArray = response.getJSONArray("data_destination")
                            // An empty array shows the empty box; the list was already cleared in
                            // executeSearchDataAction, so no old rows remain.
                            if (jsonArray.length() > 0) {
                                // The list is cleared again because a refresh and onResume can
                                // both have requests in flight; this way the list holds only the
                                // latest response and not both appended together.
                                homeListModelClassArrayList1!!.clear()
                                for (i in 0 until jsonArray.length()) {
                                    // Each element must be a JSON object with all seven keys; a
                                    // missing key makes getString throw JSONException, which the
                                    // catch below turns into the empty state.
                                    val dataObj = jsonArray.get(i) as JSONObject
                                    val id = dataObj.getString("id")
                                    val label = dataObj.getString("label")
                                    val subdistrict_name = dataObj.getString("subdistrict_name")
                                    val district_name = dataObj.getString("district_name")
                                    val city_name = dataObj.getString("city_name")
                                    val province_name = dataObj.getString("province_name")
                                    val zip_code = dataObj.getString("zip_code")
                                    val homeListModelClass1 = MyDataSearchDestinationRajaOngkir(
                                        id,
                                        label,
                                        subdistrict_name,
                                        district_name,
                                        city_name,
                                        province_name,
                                        zip_code
                                    )
                                    homeListModelClassArrayList1!!.add(homeListModelClass1)
                                }

                                val allDBStrings: MutableList<String> = java.util.ArrayList()
                                // Suggestions come from the unfiltered list, one per distinct label
                                if (tujuan == "") {
                                    val set: MutableSet<String> = HashSet()
                                    // set.add returns false for a label already seen, so only the
                                    // first entry per label is kept, in order; for example, labels
                                    // "A","B","A" give suggestions "A","B".
                                    val result = homeListModelClassArrayList1!!.filter { e -> set.add(e.label) }
                                    for (item in result) {
                                        allDBStrings.add(item.label)
                                    }
                                    val narratives = allDBStrings.toTypedArray()
                                    searchView!!.setSuggestions(narratives)
                                    searchView!!.setHint("Cari Kecamatan / Kota...")
                                }
                                // Either creates the adapter on the first successful load or
                                // notifies the existing one that the refilled list changed.
                                initview()
                                hideLoadingViews(false)
                            }else{
                                hideLoadingViews(true)
                            }
                        } else {
                            val message =
                                if (response.has("message")) response.getString("message") else "Gagal memuat data!"
                            Toasty.error(applicationContext, message, Toast.LENGTH_SHORT, true)
                                .show()
                            hideLoadingViews(true)
                        }
                    } catch (e: JSONException) {
                        Log.e(TAG, "JSON Exception: " + e.message)
                        hideLoadingViews(true)
                    }
                }) { error ->
                Log.e(TAG, "Volley Error: " + error.message)
                hideLoadingViews(true)
                Toast.makeText(baseContext, "Gangguan koneksi ke server!", Toast.LENGTH_LONG).show()
            }

            // Each attempt waits up to 30 seconds, with Volley's default retry count and backoff
            // multiplier.
            request.retryPolicy = DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            addToRequestQueue(request)


        } else {
            hideLoadingViews(true)
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        }
    }

    private fun hideLoadingViews(showEmptyState: Boolean) {
        swiperefresh?.isRefreshing = false
        container!!.stopShimmer()
        container!!.visibility = View.GONE
        findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.box_empty).visibility =
            if (showEmptyState) View.VISIBLE else View.GONE
    }

    /**
     * Tagging with TAG is what lets onDestroy cancel every request this screen queued.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        requestQueue?.add(req)
    }

    /**
     * The queue is created lazily on first use and built from the application context, so it does
     * not hold the Activity.
     */
    val requestQueue: RequestQueue?
        get() {
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(applicationContext)
            }
            return mRequestQueue
        }

    private fun initview() {
        if (bAdapter == null) {
            // The adapter is given the shared list itself, which is why later loads only need
            // notifyDataSetChanged.
            bAdapter = MyDataDestinationRajaOngkirAdapter(this, homeListModelClassArrayList1!!)
            recyclerView!!.adapter = bAdapter
        } else {
            bAdapter!!.notifyDataSetChanged()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        val item = menu.findItem(R.id.action_search)
        // Links the search view to the toolbar's search item so tapping it opens the search bar.
        searchView!!.setMenuItem(item)
        return true
    }

    override fun onResume() {
        super.onResume()
        // Runs the first load, since onCreate fetches nothing, and reloads the full list whenever
        // the screen comes back to the foreground.
        executeSearchDataAction("")
    }

    override fun onDestroy() {
        // Pending requests are cancelled so their callbacks are not delivered after the views are
        // gone; then the queue is stopped.
        mRequestQueue?.cancelAll(TAG)
        mRequestQueue?.stop()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back first closes an open search bar; only a second press leaves the screen.
        if (searchView!!.isSearchOpen) {
            searchView!!.closeSearch()
        } else {
            // When the screen was opened with "click" set to "from_notif", leaving it also starts
            // SplashScreen in a new task with the old stack cleared.
            val extraClick = "${intent.getStringExtra("click")}"
            if(extraClick=="from_notif"){
                super.onBackPressed()
                startActivity(Intent(baseContext, SplashScreen::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                )
            }else{
                super.onBackPressed()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handles only the voice-search result that MaterialSearchView requests; other results go
        // to the superclass.
        if (requestCode == MaterialSearchView.REQUEST_VOICE && resultCode == Activity.RESULT_OK) {
            val matches = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (matches != null && matches.size > 0) {
                // Only the first recognition match is used as the keyword, and an empty match is
                // ignored.
                val searchWrd = matches[0]
                if (!TextUtils.isEmpty(searchWrd)) {
                    executeSearchDataAction(searchWrd)
                    // The search has already been started on the line above, so the text is put in
                    // the field with submit set to false to avoid running it a second time.
                    searchView!!.setQuery(searchWrd, false)
                }
            }
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
