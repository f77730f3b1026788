/*
 * Shows a list of saved favorite numbers that is loaded from the server and can be searched by
 * typing or by voice. A pull-to-refresh, a text or voice search, onStart and onResume all lead to
 * dataHistoryTrx, which sends a Volley POST filtered by the "category" and "brand" intent extras.
 * The request's callback fills the shared list homeListModelClassArrayList1 and attaches a new
 * adapter to it through initview. It then switches between three views: the shimmer, the loading
 * box and the empty box. Loads with an empty query also rebuild the search suggestions. The
 * skipResumeReload flag links a voice result to the onResume that follows it.
 */
package com.brinobex.ppob.ppob

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.TextUtils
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
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.facebook.shimmer.ShimmerFrameLayout
import com.brinobex.ppob.R
import com.brinobex.ppob.SharedPreferencesUtility
import com.brinobex.ppob.SplashScreen
import com.brinobex.ppob.adapter.MyDataFavoriteAdapter
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.model.MyDataFavoriteModel
import com.brinobex.ppob.util.CheckConnectivity
import com.miguelcatalan.materialsearchview.MaterialSearchView
import es.dmoral.toasty.Toasty
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList

class ListDataFavorite : AppCompatActivity() {
    val TAG = ""
    private var recyclerView: RecyclerView? = null
    private var bAdapter: MyDataFavoriteAdapter? = null
    /**
     * Every load replaces the contents of this one list, and each adapter made by initview wraps
     * the same instance. Callers clear it before a request so that old rows disappear while the
     * shimmer runs.
     */
    private var homeListModelClassArrayList1: ArrayList<MyDataFavoriteModel>? = null
    private var mRequestQueue: RequestQueue? = null
    /**
     * A one-shot flag set after a voice search so that the next onResume does not start an
     * unfiltered load on top of the voice query. onResume clears it again.
     */
    private var skipResumeReload = false
    /**
     * Only index 0 is read here. It is the icon given to every favorite row.
     */
    var iconImage: Array<Int> = arrayOf(R.drawable.mobile_1, R.drawable.electricity_1)
    var backButton: ImageView? = null
    var txt: TextView? = null
    var searchView: MaterialSearchView? = null
    var debitLogo: Array<Int> = arrayOf(R.drawable.visa, R.drawable.wallet)
    var container: ShimmerFrameLayout? = null
    var swiperefresh: SwipeRefreshLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_data_favorite)
        recyclerView = findViewById(R.id.recyclerView) as RecyclerView
        val linearLayoutManager = LinearLayoutManager(this)
        recyclerView!!.layoutManager = linearLayoutManager
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        homeListModelClassArrayList1 = ArrayList<MyDataFavoriteModel>()
        backButton = findViewById(R.id.backButton) as ImageView
        backButton!!.setOnClickListener {
            finish()
        }
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        txt = findViewById(R.id.txt) as TextView
        // Both callers pass "titlebar", "category" and "brand"; toString() on a missing one would throw.
        txt!!.text = intent.getStringExtra("titlebar").toString()
        setSupportActionBar(toolbar)
        // The nullable cast followed by !! makes a missing search_view fail here, not later in the
        // listeners or in onCreateOptionsMenu.
        searchView = (findViewById(R.id.search_view) as MaterialSearchView?)!!
        searchView!!.setVoiceSearch(true)
        searchView!!.setCursorDrawable(R.drawable.custom_cursor)
        searchView!!.setEllipsize(true)
        searchView!!.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            // A submitted query resets the list and the view state, then asks the server for
            // matching favorites. Returning false leaves the search view's own submit handling in
            // place.
            override fun onQueryTextSubmit(query: String): Boolean {

                homeListModelClassArrayList1!!.clear()
                bAdapter?.notifyDataSetChanged()
                container!!.startShimmer()
                val box_empty = findViewById(R.id.box_empty) as RelativeLayout
                box_empty.visibility = View.GONE
                val box_item_my_transaction_loading =
                    findViewById(R.id.box_item_my_transaction_loading) as LinearLayout
                box_item_my_transaction_loading.visibility = View.VISIBLE
                dataHistoryTrx(query)

                return false
            }

            // Typing does not filter anything, because requests go out only on submit.
            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })
        searchView!!.setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
            override fun onSearchViewShown() {

            }

            override fun onSearchViewClosed() {

            }
        })

        swiperefresh = findViewById(R.id.swiperefresh) as SwipeRefreshLayout
        // A pull-to-refresh uses an empty query, so it reloads the full favorites set and also
        // rebuilds the search suggestions.
        swiperefresh!!.setOnRefreshListener {
            homeListModelClassArrayList1!!.clear()
            bAdapter?.notifyDataSetChanged()
            container!!.startShimmer()
            val box_empty = findViewById(R.id.box_empty) as RelativeLayout
            box_empty.visibility = View.GONE
            val box_item_my_transaction_loading =
                findViewById(R.id.box_item_my_transaction_loading) as LinearLayout
            box_item_my_transaction_loading.visibility = View.VISIBLE
            dataHistoryTrx("")
        }
        // The container is assigned after the listeners above that dereference it with !!. Those
        // listeners only run after onCreate returns, and by then it is set.
        container = findViewById(R.id.shimmer_view_container) as ShimmerFrameLayout?
        container!!.startShimmer()
        SharedPreferencesUtility(baseContext).save("notifikasi", "no")
    }

    /**
     * The phone argument is the search text sent to the server. An empty string means an
     * unfiltered load. Each call sends a new request, and the views are updated from whichever
     * response arrives.
     */
    fun dataHistoryTrx(phone: String) {
        val url: String = Constants.METHOD_GET_DATA_FAVORITE
        // Offline, a warning is shown and the refresh spinner, shimmer and loading box are
        // stopped.
        if (CheckConnectivity(baseContext).isConnected) {
            // The request body carries the query, the two intent extras and the access token saved
            // in shared preferences. A missing extra is stringified by toString() rather than left
            // out.
            val obj = JSONObject()
            obj.put("cmd", "prepaid")
            obj.put("phone", phone)
            obj.put("category", intent.getStringExtra("category").toString())
            obj.put("brand", intent.getStringExtra("brand").toString())
            obj.put(
                "accesstoken",
                SharedPreferencesUtility(baseContext).getValueString("accesstoken")
            )

            val jsonObjectRequest = JsonObjectRequest(
                Request.Method.POST, url, obj,
                Response.Listener { response ->
                    try {
                        // The list is parsed only when the response object contains an "error"
                        // key. A response without that key only shows an error toast and leaves
                        // the loading views as they are.
                        if (response.has("error")) {
                            // getJSONArray throws JSONException if "data_favorite" is missing or
                            // is not an array. The catch below turns that into the empty-box
                            // state.
                            val responseObject = response.getJSONArray("data_favorite")
                            if (responseObject.length() > 0) {
                                homeListModelClassArrayList1!!.clear()
                                for (i in 0 until responseObject!!.length()) {
                                    var objectDetailsNotification = responseObject!!.get(i) as JSONObject
                                    // getString throws on any missing field, so one malformed
                                    // entry ends the loop through the catch. Entries added before
                                    // it stay in the list.
                                    val homeListModel = MyDataFavoriteModel(
                                        iconImage.get(0),
                                        objectDetailsNotification.getString("id"),
                                        objectDetailsNotification.getString("account_id"),
                                        objectDetailsNotification.getString("nomor"),
                                        objectDetailsNotification.getString("category"),
                                        objectDetailsNotification.getString("brand"),
                                        objectDetailsNotification.getString("keterangan")
                                    )
                                    homeListModelClassArrayList1!!.add(homeListModel)
                                }

                                val valueSearch = arrayListOf<String>()
                                // Suggestions are rebuilt only for unfiltered loads, so a filtered
                                // search cannot shrink them. For example, rows (A, "home"), (A,
                                // "work") and (B, "mom") give [A, "home", B, "mom"], because
                                // distinctBy keeps the first row for each number.
                                if(phone == ""){
                                    // Suggestions: each distinct number followed by its description
                                    val model = homeListModelClassArrayList1!!.distinctBy { it.nomor}
                                    val iterator = model.iterator()
                                    while (iterator.hasNext()) {
                                        val data = iterator.next()
                                        valueSearch.add(data.nomor)
                                        valueSearch.add(data.keterangan)
                                    }
                                    searchView!!.setSuggestions(valueSearch.toTypedArray())

                                    searchView!!.setHint("Ketik nomor favorite Anda")
                                }

                                // A fresh adapter is attached on each successful load. This
                                // replaces the earlier notifyDataSetChanged calls, which have no
                                // effect while bAdapter is still null.
                                initview()
                                if (swiperefresh != null) {
                                    swiperefresh!!.isRefreshing = false
                                }
                                val box_empty = findViewById(R.id.box_empty) as RelativeLayout
                                box_empty.visibility = View.GONE
                                val box_item_my_transaction_loading =
                                    findViewById(R.id.box_item_my_transaction_loading) as LinearLayout
                                box_item_my_transaction_loading.visibility = View.GONE
                                container!!.stopShimmer()
                            } else {
                                if (swiperefresh != null) {
                                    swiperefresh!!.isRefreshing = false
                                }
                                container!!.stopShimmer()
                                val box_item_my_transaction_loading =
                                    findViewById(R.id.box_item_my_transaction_loading) as LinearLayout
                                box_item_my_transaction_loading.visibility = View.GONE
                                val box_empty = findViewById(R.id.box_empty) as RelativeLayout
                                box_empty.visibility = View.VISIBLE
                            }
                        } else {
                            Toasty.error(
                                applicationContext,
                                "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.",
                                Toast.LENGTH_SHORT,
                                true
                            ).show();
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        if (swiperefresh != null) {
                            swiperefresh!!.isRefreshing = false
                        }
                        container!!.stopShimmer()
                        val box_item_my_transaction_loading =
                            findViewById(R.id.box_item_my_transaction_loading) as LinearLayout
                        box_item_my_transaction_loading.visibility = View.GONE
                        val box_empty = findViewById(R.id.box_empty) as RelativeLayout
                        box_empty.visibility = View.VISIBLE
                    }


                }, Response.ErrorListener { error ->
                    if (swiperefresh != null) {
                        swiperefresh!!.isRefreshing = false
                    }
                    container!!.stopShimmer()
                    val box_item_my_transaction_loading =
                        findViewById(R.id.box_item_my_transaction_loading) as LinearLayout
                    box_item_my_transaction_loading.visibility = View.GONE
                    val box_empty = findViewById(R.id.box_empty) as RelativeLayout
                    box_empty.visibility = View.VISIBLE
                    Toast.makeText(
                        baseContext,
                        "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.",
                        Toast.LENGTH_LONG
                    ).show()

                })
            // The timeout is 30000 ms with Volley's default retry count. A backoff multiplier of 1
            // keeps the timeout the same on each retry.
            jsonObjectRequest.retryPolicy =
                DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f)
            addToRequestQueue(jsonObjectRequest);

        } else {
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true)
                .show()
            if (swiperefresh != null) {
                swiperefresh!!.isRefreshing = false
            }
            container?.stopShimmer()
            val box_item_my_transaction_loading =
                findViewById(R.id.box_item_my_transaction_loading) as LinearLayout
            box_item_my_transaction_loading.visibility = View.GONE
        }
    }

    /**
     * Every request is tagged and sent to the one queue this activity creates lazily.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)
    }

    /**
     * The queue is created on first use with the application context. After that, the same
     * instance is returned until the activity is destroyed.
     */
    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        return mRequestQueue
    }

    /**
     * Wraps the current list in a new adapter. The list must already be initialised, which
     * onCreate does before any load can run.
     */
    private fun initview() {
        bAdapter = MyDataFavoriteAdapter(this, homeListModelClassArrayList1!!)
        recyclerView!!.adapter = bAdapter
    }

    /**
     * Links the search view to the toolbar menu item so that tapping it opens the search.
     * searchView must already be set by onCreate.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        val item = menu.findItem(R.id.action_search)
        searchView!!.setMenuItem(item)
        return true
    }

    /**
     * On every resume the full set is reloaded, unless a voice search has just set
     * skipResumeReload. In that case the flag is cleared and the voice query's request is left
     * alone.
     */
    override fun onResume() {
        super.onResume()
        if (skipResumeReload) {
            skipResumeReload = false
        } else {
            dataHistoryTrx("")
        }
    }


    /**
     * This also loads unfiltered data. On a normal return to the screen, onStart and then onResume
     * each queue an empty-query request.
     */
    override fun onStart() {
        super.onStart()
        dataHistoryTrx("")
    }

    /**
     * Stops the queue's dispatchers before the activity goes away. If no request was ever queued,
     * nothing was created and the safe call does nothing.
     */
    override fun onDestroy() {
        mRequestQueue?.stop()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // When the search overlay is open, back closes it and keeps the screen.
        if (searchView!!.isSearchOpen()) {
            searchView!!.closeSearch()
        } else {
            // Without the extra it falls through to the plain back action. From a notification,
            // back finishes this screen and then starts SplashScreen in a cleared task.
            if (intent.getStringExtra("click") == "from_notif") {
                super.onBackPressed()
                val intent = Intent(baseContext, SplashScreen::class.java)
                // NEW_TASK together with CLEAR_TASK makes SplashScreen the root of a fresh task,
                // with no earlier activities beneath it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
            } else {
                super.onBackPressed()
            }
        }

    }

    /**
     * Handles the result of the search view's voice input. Any other request code, or a result
     * that is not OK, is passed to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == MaterialSearchView.REQUEST_VOICE && resultCode == Activity.RESULT_OK) {
            val matches =
                data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (matches != null && matches.size > 0) {
                // Only the first recognised phrase is used. An empty or missing list of matches
                // leaves the screen unchanged.
                val searchWrd = matches.get(0)
                if (!TextUtils.isEmpty(searchWrd)) {
                    homeListModelClassArrayList1!!.clear()
                    bAdapter?.notifyDataSetChanged()
                    container!!.startShimmer()
                    val box_empty = findViewById(R.id.box_empty) as RelativeLayout
                    box_empty.visibility = View.GONE
                    val box_item_my_transaction_loading =
                        findViewById(R.id.box_item_my_transaction_loading) as LinearLayout
                    box_item_my_transaction_loading.visibility = View.VISIBLE
                    // Set before the request so that the onResume that follows this callback skips
                    // its unfiltered reload.
                    skipResumeReload = true
                    dataHistoryTrx(searchWrd)
                    // Shows the spoken text in the search field. Passing false for submit keeps
                    // onQueryTextSubmit from sending a second request.
                    searchView!!.setQuery(searchWrd, false)
                }
            }

            return
        }

        super.onActivityResult(requestCode, resultCode, data)
    }
}
