/*
 * Loads the signed-in user's downline list from the server with a Volley JSON POST and shows it in
 * a RecyclerView. A shimmer placeholder covers loading, and a swipe-to-refresh, a text search and
 * a voice search are provided. onResume, the refresh gesture, the search callbacks and the voice
 * result all go through dataListDownline, which clears the shared list, sends the request and, on
 * success, refills the list and rebuilds the adapter. The same callbacks toggle the loading and
 * empty boxes. Every request carries TAG, so starting a fetch cancels any one still pending.
 * skipResumeReload keeps the onResume that follows a voice search from replacing its results with
 * an unfiltered reload.
 */
package com.brinobex.ppob.ppob

import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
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
import com.brinobex.ppob.AddDownlineActivity
import com.brinobex.ppob.MyAccountActivity
import com.brinobex.ppob.R
import com.brinobex.ppob.SharedPreferencesUtility
import com.brinobex.ppob.adapter.MyListDownlineAdapter
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.binary.BinaryTreeActivity
import com.brinobex.ppob.model.MyListDownlineModel
import com.brinobex.ppob.util.CheckConnectivity
import com.miguelcatalan.materialsearchview.MaterialSearchView
import es.dmoral.toasty.Toasty
import org.json.JSONException
import org.json.JSONObject

class ListDataDownline : AppCompatActivity() {
    var searchView: MaterialSearchView? = null
    private var recyclerView: RecyclerView? = null
    /**
     * The adapter built in initview is given this same list object, so clearing it and notifying
     * the adapter empties the screen without building a new adapter.
     */
    private var homeListModelClassArrayList1: ArrayList<MyListDownlineModel>? = null
    private var bAdapter: MyListDownlineAdapter? = null
    /**
     * Holds the icon of the row being parsed. When status_count is neither "1" nor "0", the
     * previous row's icon carries over.
     */
    var img: Int? = null
    var txt: TextView? = null
    private var mRequestQueue: RequestQueue? = null
    /**
     * Set only by the voice-search path. The next onResume consumes it and resets it instead of
     * starting a blank reload that would cancel the voice query's request.
     */
    private var skipResumeReload = false
    var backButton: ImageView? = null
    /**
     * Tag put on every request by addToRequestQueue, so cancelAll(TAG) drops whatever fetch is
     * still in flight.
     */
    val TAG = ""
    var mStringList = arrayListOf<String>()
    var swiperefresh: SwipeRefreshLayout? =null
    var container: ShimmerFrameLayout? =null
    /**
     * Index 0 is used for status_count "1" and index 1 for "0".
     */
    var iconImage: Array<Int> = arrayOf(R.drawable.ic_user,
        R.drawable.user_nonaktif,)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_data_downline)
        val toolbar = findViewById(R.id.toolbar) as Toolbar
        txt = findViewById<View>(R.id.txt) as TextView
        // The string template turns a missing "titlebar" extra into the text "null" rather than
        // failing.
        txt!!.text = "${intent.getStringExtra("titlebar")}"
        setSupportActionBar(toolbar)
        searchView = findViewById<View>(R.id.search_view) as MaterialSearchView
        // A recognised phrase comes back through onActivityResult with
        // MaterialSearchView.REQUEST_VOICE as the request code.
        searchView!!.setVoiceSearch(true)
        searchView!!.setCursorDrawable(R.drawable.custom_cursor)
        searchView!!.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Clears the rows and shows the loading box before the fetch, so stale results
                // never sit under a new query. Returning false leaves the search view's own submit
                // handling in place.
                homeListModelClassArrayList1!!.clear()
                container!!.startShimmer()
                findViewById<RelativeLayout>(R.id.box_empty).visibility = View.GONE
                findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility =
                    View.VISIBLE
                dataListDownline(query)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Fetches on each non-empty keystroke. Each fetch cancels the pending one, so
                // normally only the latest text's response is applied. Clearing the text to empty
                // triggers no reload.
                if (newText.isNotEmpty()) {
                    dataListDownline(newText)
                }

                return false
            }
        })
        searchView!!.setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
            override fun onSearchViewShown() {
            }

            override fun onSearchViewClosed() {
            }
        })
        recyclerView = findViewById<View>(R.id.recyclerView) as RecyclerView
        val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(this)
        recyclerView!!.layoutManager = mLayoutManager
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        //set data and list adapter
        homeListModelClassArrayList1 = ArrayList()
        swiperefresh = findViewById(R.id.swiperefresh)

        backButton = findViewById(R.id.backButton)
        backButton!!.setOnClickListener {
            startActivity(
                Intent(
                    baseContext,
                    MyAccountActivity::class.java
                ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(
                    "titlebar",
                    "My Account"
                )
            )

        }

        // A pull reloads the unfiltered list by passing an empty phone filter.
        swiperefresh!!.setOnRefreshListener {
            homeListModelClassArrayList1!!.clear()
            container!!.startShimmer()
            findViewById<RelativeLayout>(R.id.box_empty).visibility = View.GONE
            findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility =
                View.VISIBLE
            dataListDownline("")
        }

        // Assigned last in onCreate, but onResume always runs after onCreate, so the first fetch
        // finds it set.
        container = findViewById(R.id.shimmer_view_container)
        container!!.startShimmer()

        SharedPreferencesUtility(baseContext).save("notifikasi","no")

    }



    /**
     * Builds the POST body from cmd "list_downline", the phone filter, a user id and the stored
     * access token. Callers pass an empty string for a plain reload and the search text for a
     * search. The response listener alone decides which of the data, empty box, toast or loading
     * state is shown.
     */
    fun dataListDownline(phone: String) {
        var iduser = "${
            SharedPreferencesUtility(baseContext).getValueString(
                "accountid"
            )
        }"
        // When the activity was opened with cmd "lihat_sub_downline", the id stored under
        // "user_id_y" replaces the account id. A missing extra renders as "null", so the
        // comparison is just false.
        if(("${intent.getStringExtra("cmd")}")=="lihat_sub_downline"){
             iduser = SharedPreferencesUtility(baseContext).getValueString(
                "user_id_y")!!
        }
        // Empties the visible list before the request goes out, so the shimmer shows instead of
        // the previous rows while waiting.
        homeListModelClassArrayList1!!.clear()
        bAdapter?.notifyDataSetChanged()
        container!!.startShimmer()

        val url = Constants.METHOD_GET_DATA_DOWNLINE

        // When there is no connection, no request is queued and only the warning toast is shown.
        if (CheckConnectivity(baseContext).isConnected) {

            val params =JSONObject();
            params.put("cmd", "list_downline")
            params.put("phone", phone)
            params.put("user_id", iduser)
            params.put(
                "accesstoken",
                SharedPreferencesUtility(baseContext).getValueString("accesstoken")
            )
            // Initialize a new JsonObjectRequest instance
            val jsonObjectRequest = JsonObjectRequest(
                     Request.Method.POST, url, params,
                     Response.Listener { response ->
                        try {
                            // A response is parsed as data only when its "error" key is present and
                            // false. Any other response shows the toast and stops the loading
                            // indicators.
                            if (response.has("error") && !response.optBoolean("error")) {
                                // A present but empty "data_downline" array takes the else branch
                                // and shows the empty box.
                                var list_data_downline = response.getJSONArray("data_downline")
                                if(list_data_downline.length() > 0){
                                    homeListModelClassArrayList1!!.clear()
                                    var mStringList1 = arrayListOf<String>()
                                    for (i in 0 until list_data_downline.length()) {
                                        var dataObj = list_data_downline.get(i) as JSONObject
                                        // The totals are rewritten from every row, so the labels
                                        // end up with the last row's values. For example, rows
                                        // reporting "3" then "5" leave "5".
                                        findViewById<TextView>(R.id.total_users).text =
                                            dataObj.getString("total_users")
                                        findViewById<TextView>(R.id.total_deposit).text =
                                            dataObj.getString("total_deposit")
                                        var status_count = dataObj.getString("status_count")
                                        if(status_count == "1"){
                                            img = iconImage.get(0)
                                        }else if(status_count == "0"){
                                            img = iconImage.get(1)
                                        }

                                        val downline = MyListDownlineModel(
                                            img!!,
                                            dataObj.getString("iduser"),
                                            dataObj.getString("phone"),
                                            dataObj.getString("nama"),
                                            dataObj.getString("deposit"),
                                            dataObj.getString("status"),
                                            dataObj.getString("tgl_joint"),
                                            dataObj.getString("keterangan"),
                                            dataObj.getString("referral_id"),
                                            dataObj.getString("text_info")
                                        )
                                        // Rows are appended in server order, which is the order
                                        // the RecyclerView displays.
                                        homeListModelClassArrayList1!!.add(downline)
                                        mStringList1.add(dataObj.getString("nama").toString())
                                        mStringList1.add(dataObj.getString("phone").toString())
                                    }
                                    var simpleArray = mStringList1.toTypedArray()
                                    searchView!!.setHint("Ketik nama downline atau nomor")
                                    // A fresh adapter is created on each successful load rather
                                    // than only being notified.
                                    initview()
                                    swiperefresh?.setRefreshing(false)
                                    findViewById<RelativeLayout>(R.id.box_empty).visibility = View.GONE
                                    findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility =
                                        View.GONE
                                    container!!.stopShimmer()

                                }else{
                                    swiperefresh?.setRefreshing(false)
                                    container!!.stopShimmer()
                                    findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility =
                                        View.GONE
                                    findViewById<RelativeLayout>(R.id.box_empty).visibility =
                                        View.VISIBLE
                                }



                            } else {
                                // Reached when "error" is missing or true. The empty box is not
                                // shown here, so the area stays blank under the toast.
                                Toasty.error(
                                    applicationContext,
                                    "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.",
                                    Toasty.LENGTH_SHORT,
                                    true
                                ).show()
                                swiperefresh?.setRefreshing(false)
                                container!!.stopShimmer()
                                findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility =
                                    View.GONE
                            }
                        } catch (e: JSONException) {
                            // A missing key in any row throws here and aborts the loop, and the
                            // empty box is shown instead of a partial list.
                            e.printStackTrace()
                            swiperefresh?.setRefreshing(false)
                            container!!.stopShimmer()
                            findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility =
                                View.GONE
                            findViewById<RelativeLayout>(R.id.box_empty).visibility =
                                View.VISIBLE
                        }
                    },
                Response.ErrorListener { error ->
                    swiperefresh?.setRefreshing(false)
                    container!!.stopShimmer()
                    findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility =
                        View.GONE

                    Toast.makeText(baseContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
                }
            )
            // Each attempt waits up to 30000 ms, with Volley's default retry count and backoff
            // multiplier.
            jsonObjectRequest.retryPolicy =
                DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
            // Drops any fetch still pending from an earlier search or reload, so an older response
            // cannot overwrite this one.
            getRequestQueue()?.cancelAll(TAG)
            addToRequestQueue(jsonObjectRequest)
        } else {
            Toasty.warning(
                baseContext,
                "Periksa koneksi internet Anda!",
                Toasty.LENGTH_SHORT,
                true
            ).show()
        }
    }

    /**
     * Tags the request before queueing so that later cancelAll(TAG) calls can find it.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)
    }
    /**
     * Creates the queue once, on first use, from the application context, and reuses it for all
     * later fetches.
     */
    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley
                .newRequestQueue(applicationContext)
        }
        return mRequestQueue
    }


    /**
     * Binds a new adapter to the shared list so the RecyclerView shows the rows just parsed.
     */
    private fun initview() {
        bAdapter = MyListDownlineAdapter(this, homeListModelClassArrayList1!!)
        recyclerView!!.adapter = bAdapter
    }

    /**
     * Attaches the search view to the action_search menu item so that tapping the item opens it.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_toolbar_list_downline, menu)
        val item = menu.findItem(R.id.action_search)
        searchView!!.setMenuItem(item)
        return true
    }

    /**
     * add_downline opens AddDownlineActivity with the "adddownline" flag and consumes the event.
     * binary_tree starts its screen and then still falls through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            R.id.add_downline -> {
                startActivity(Intent(baseContext, AddDownlineActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("adddownline",true))
                return true
            }
            R.id.binary_tree -> startActivity(Intent(this, BinaryTreeActivity::class.java))
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Clears the rows and restarts the shimmer when leaving, so on return the screen starts in the
     * loading state until onResume's fetch answers.
     */
    override fun onPause() {
        super.onPause()
        homeListModelClassArrayList1!!.clear()
        bAdapter?.notifyDataSetChanged()
        container!!.startShimmer()
    }

    /**
     * Reloads the unfiltered list on every return to the foreground, unless a voice search has
     * just set the skip flag.
     */
    override fun onResume() {
        super.onResume()
        if (skipResumeReload) {
            skipResumeReload = false
        } else {
            homeListModelClassArrayList1!!.clear()
            container!!.startShimmer()
            dataListDownline("")
        }
    }

    /**
     * Cancels pending fetches and stops the queue so no response callback touches this activity's
     * views after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        mRequestQueue?.cancelAll(TAG)
        mRequestQueue?.stop()
    }

    /**
     * Back first closes an open search. Otherwise the activity finishes and MyAccountActivity is
     * started with CLEAR_TOP and its "titlebar" extra.
     */
    override fun onBackPressed() {

        if (searchView!!.isSearchOpen()) {
            searchView!!.closeSearch()
        } else {
            super.onBackPressed()
            startActivity(
                Intent(
                    baseContext,
                    MyAccountActivity::class.java
                ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(
                    "titlebar",
                    "My Account"
                )
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == MaterialSearchView.REQUEST_VOICE && resultCode == RESULT_OK) {
            // Only the first, most likely recognition result is used as the query.
            val results: ArrayList<String>? = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)

            if (results != null && results.size > 0) {
                val searchWrd: String = results[0]

                if (!TextUtils.isEmpty(searchWrd)) {
                    homeListModelClassArrayList1!!.clear()
                    container!!.startShimmer()
                    findViewById<RelativeLayout>(R.id.box_empty).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility =
                        View.VISIBLE
                    // The voice activity's return also triggers onResume right after this, and the
                    // flag keeps that onResume from cancelling this search with a blank reload.
                    skipResumeReload = true
                    dataListDownline(searchWrd)
                    // Puts the spoken text into the search box without submitting it, because the
                    // fetch has already been started above.
                    searchView!!.setQuery(searchWrd, false)

                }

            }

            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
