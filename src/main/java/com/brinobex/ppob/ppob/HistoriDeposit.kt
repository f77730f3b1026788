/*
 * Shows the signed-in user's deposit top-up history in a list, fetched from the server with a JSON
 * POST. onCreate wires the views and stores today's date under the "date_from" and "date_to"
 * preference keys. dataHistoryTrx reads those keys on every request. onStart and onResume each
 * fetch with an empty query, so one normal return to the screen sends two requests. Search submit,
 * voice input, swipe refresh and date picks all clear the list, show the loading placeholders and
 * fetch again. Every successful response refills the one shared list and binds a new adapter to
 * it. Empty-query loads also rebuild the search suggestions.
 */
package com.brinobex.ppob.ppob

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.DatePicker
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
import com.brinobex.ppob.adapter.MyTransactionDepositAdapter
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.model.MyTransactionDepositModel
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.util.Tools
import com.miguelcatalan.materialsearchview.MaterialSearchView

import es.dmoral.toasty.Toasty

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashSet

import org.json.JSONException
import org.json.JSONObject

class HistoriDeposit : AppCompatActivity(), DatePickerDialog.OnDateSetListener {
    /**
     * Holds the rows being shown. initview passes this same instance to each new adapter. Because
     * of that, clearing it and calling notifyDataSetChanged blanks the visible list before each
     * reload.
     */
    private var homeListModelClassArrayList1: ArrayList<MyTransactionDepositModel> = ArrayList()
    private var recyclerView: RecyclerView? = null
    private var bAdapter: MyTransactionDepositAdapter? = null
    val TAG = ""
    private var mRequestQueue: RequestQueue? = null
    /**
     * Set only when a voice result arrives. It makes the next onResume skip its empty-query fetch,
     * which could otherwise land after the voice search and replace its filtered rows with the
     * full history.
     */
    private var skipResumeReload = false
    var searchView: MaterialSearchView? = null
    var backButton: ImageView? = null
    var img: Int? = null
    var iconImage = arrayOf(
        R.drawable.logo_bca,
        R.drawable.logo_mandiri,
        R.drawable.logo_bni,
        R.drawable.logo_bri,
        R.drawable.saldo_dana,
        R.drawable.saldo_ovo
    )
    var container: ShimmerFrameLayout? = null
    var swiperefresh: SwipeRefreshLayout? = null
    var txt: TextView? = null
    /**
     * Records which picker was opened last. onDateSet checks only act_date_from; any other state
     * writes the picked date to "date_to".
     */
    var act_date_from: Boolean? = false
    var act_date_to: Boolean? = false
    var txt_date_from: TextView? = null
    var txt_date_to: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_transaction_deposit)
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView!!.layoutManager = LinearLayoutManager(this)
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        homeListModelClassArrayList1 = ArrayList<MyTransactionDepositModel>()
        backButton = findViewById<View>(R.id.backButton) as ImageView
        backButton!!.setOnClickListener(View.OnClickListener { finish() })
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        txt = findViewById<View>(R.id.txt) as TextView
        txt!!.setText("Histori topup deposit")
        setSupportActionBar(toolbar)
        searchView = findViewById<View>(R.id.search_view) as MaterialSearchView
        searchView!!.setVoiceSearch(true)
        searchView!!.setCursorDrawable(R.drawable.custom_cursor)
        searchView!!.setEllipsize(true)
        // The submitted text goes to the server as the "phone" field. A non-empty query leaves the
        // existing suggestions unchanged.
        searchView!!.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                homeListModelClassArrayList1!!.clear()
                bAdapter?.notifyDataSetChanged()
                container!!.startShimmer()
                findViewById<RelativeLayout>(R.id.box_empty).visibility = View.GONE
                findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility =
                    View.VISIBLE
                dataHistoryTrx(query)
                return false
            }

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
        swiperefresh = findViewById<View>(R.id.swiperefresh) as SwipeRefreshLayout
        // A refresh always fetches with an empty query, so the full range is reloaded and the
        // suggestions are rebuilt.
        swiperefresh!!.setOnRefreshListener {
            homeListModelClassArrayList1!!.clear()
            bAdapter?.notifyDataSetChanged()
            container!!.startShimmer()
            findViewById<RelativeLayout>(R.id.box_empty).visibility = View.GONE
            findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility =
                View.VISIBLE
            dataHistoryTrx("")
        }
        container = findViewById<View>(R.id.shimmer_view_container) as ShimmerFrameLayout
        container!!.startShimmer()
        SharedPreferencesUtility(getBaseContext()).save("notifikasi", "no")

        findViewById<View>(R.id.layout_date_from).setOnClickListener { showDatePickerDialogFrom() }
        findViewById<View>(R.id.layout_date_to).setOnClickListener { showDatePickerDialogTo() }
        txt_date_from = findViewById<View>(R.id.txt_date_from) as TextView
        txt_date_to = findViewById<View>(R.id.txt_date_to) as TextView

        //get current date
        val cal_from = Calendar.getInstance()
        // The two labels use a month-name display format. The preference values below use
        // yyyy-MM-dd, which is the form sent in the request body.
        var simple_from = SimpleDateFormat("MMM dd yyyy")
        txt_date_from!!.setText(simple_from.format(cal_from.getTime()))
        val cal_to = Calendar.getInstance()
        var simple = SimpleDateFormat("MMM dd yyyy")
        txt_date_to!!.setText(simple.format(cal_to.getTime()))
        //get current date
        val cal_date_from = Calendar.getInstance()
        // onCreate runs before onStart, so both date keys are already set to today before the
        // first fetch. Until the user picks dates, the first load covers only the current day.
        var simple_date_from = SimpleDateFormat("yyyy-MM-dd")
        val date_ = simple_date_from.format(cal_date_from.getTime())
        SharedPreferencesUtility(getBaseContext()).save("date_from", date_)
        //get current date
        val cal_date_to = Calendar.getInstance()
        var simple_date_to = SimpleDateFormat("yyyy-MM-dd")
        val date_to_ = simple_date_to.format(cal_date_to.getTime())
        SharedPreferencesUtility(getBaseContext()).save("date_to", date_to_)
    }

    /**
     * Posts the query and the stored date range with the access token. The "phone" argument is
     * empty for unfiltered loads. When the device is offline, only a warning toast appears, and a
     * shimmer already started by the caller keeps running.
     */
    fun dataHistoryTrx(phone: String) {
        val url = Constants.METHOD_GET_DATA_HISTORY_TRANSAKSI_DEPOSIT
        if (CheckConnectivity(getBaseContext()).isConnected) {
            val body = JSONObject()
            body.put("cmd", "deposit")
            body.put("phone", phone)
            body.put("date_from", SharedPreferencesUtility(getBaseContext()).getValueString("date_from"))
            body.put("date_to", SharedPreferencesUtility(getBaseContext()).getValueString("date_to"))
            body.put("accesstoken", SharedPreferencesUtility(getBaseContext()).getValueString("accesstoken"))
            val jsonObjReq: JsonObjectRequest =
                JsonObjectRequest(Request.Method.POST, url, body,
                    Response.Listener { response ->
                        try {
                            //ambil status response
                            if (response.has("error")) {
                                // A missing "history_trx" array, or a missing field in any item,
                                // throws JSONException. The catch block then shows the empty box
                                // instead of the list.
                                val array = response.getJSONArray("history_trx")
                                if (array.length() > 0) {
                                    // Cleared again at this point, not only by the callers. The
                                    // onStart and onResume requests can both be in flight, and
                                    // without this clear the second response would append a
                                    // duplicate copy of every row.
                                    homeListModelClassArrayList1!!.clear()
                                    for (i in 0 until array.length()) {
                                        val `object` = array[i] as JSONObject
                                        val homeListModelClass = MyTransactionDepositModel(
                                            `object`.getString("amount"),
                                            `object`.getString("status"),
                                            `object`.getString("ref_id"),
                                            `object`.getString("bank_code"),
                                            `object`.getString("account_number"),
                                            `object`.getString("recipient_name"),
                                            `object`.getString("timestamp"),
                                            `object`.getString("bank_name"),
                                            `object`.getString("link_img")
                                        )
                                        homeListModelClassArrayList1!!.add(homeListModelClass)
                                    }
                                    val listData = ArrayList<String>()
                                    // Suggestions are built only from unfiltered loads, so they
                                    // come from the whole date range rather than from an earlier
                                    // search result.
                                    if (phone == "") {
                                        val values = HashSet<String>()
                                        val origList: List<MyTransactionDepositModel> =
                                            homeListModelClassArrayList1!!
                                        // keep only the first entry for each amount
                                        val filtered = ArrayList<MyTransactionDepositModel>()
                                        for (element in origList) {
                                            // HashSet.add returns false for an amount already
                                            // seen. For example, rows (50000, A), (100000, B),
                                            // (50000, C) give the suggestions 50000, A, 100000, B.
                                            // Bank C is left out because its amount repeated, even
                                            // though its bank name is new.
                                            if (values.add(element.amount)) {
                                                filtered.add(element)
                                            }
                                        }
                                        for (s in filtered) {
                                            listData.add(s.amount)
                                            listData.add(s.bank_name)
                                        }
                                        // The array alternates amount and bank name, so matching
                                        // works on either value typed by the user.
                                        val array_history = listData.toTypedArray()
                                        searchView!!.setSuggestions(array_history)
                                        searchView!!.setHint("Ketik jumlah atau nama bank tujuan")
                                    }
                                    // Binds a fresh adapter over the refilled list on each
                                    // successful load.
                                    initview()
                                    swiperefresh?.isRefreshing = false
                                    findViewById<RelativeLayout>(R.id.box_empty).visibility =
                                        View.GONE
                                    findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility =
                                        View.GONE
                                    container!!.stopShimmer()
                                } else {
                                    swiperefresh?.isRefreshing = false
                                    container!!.stopShimmer()
                                    findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility =
                                        View.GONE
                                    findViewById<RelativeLayout>(R.id.box_empty).visibility =
                                        View.VISIBLE
                                }
                            } else {
                                // Reached when the response has no "error" key. The loading views
                                // are hidden, but the empty box is not shown, so only the toast
                                // explains the blank screen.
                                swiperefresh?.isRefreshing = false
                                container!!.stopShimmer()
                                findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility =
                                    View.GONE
                                Toasty.error(
                                    getApplicationContext(),
                                    "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.",
                                    Toast.LENGTH_SHORT,
                                    true
                                ).show()
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            swiperefresh?.isRefreshing = false
                            container!!.stopShimmer()
                            findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility =
                                View.GONE
                            findViewById<RelativeLayout>(R.id.box_empty).visibility = View.VISIBLE
                        }
                    },
                    Response.ErrorListener {
                        swiperefresh?.isRefreshing = false
                        container!!.stopShimmer()
                        findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility =
                            View.GONE
                        Toast.makeText(
                            getBaseContext(),
                            "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.",
                            Toast.LENGTH_LONG
                        ).show()
                    })
            // Each attempt gets a 30-second timeout, and the request is retried once with Volley's
            // default backoff multiplier.
            jsonObjReq.retryPolicy = DefaultRetryPolicy(30000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            // Adding request to request queue
            addToRequestQueue(jsonObjReq)
        } else {
            Toasty.warning(getBaseContext(), "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        }
    }

    /**
     * The requestQueue getter creates the queue on first use, so the null check passes and every
     * request is added.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        if (requestQueue != null) {
            requestQueue!!.add(req)
        }
    }

    /**
     * Created lazily from the application context on the first request. onDestroy stops it.
     */
    val requestQueue: RequestQueue?
        get() {
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(applicationContext)
            }
            return mRequestQueue
        }

    private fun initview() {
        bAdapter = MyTransactionDepositAdapter(this@HistoriDeposit, homeListModelClassArrayList1)
        recyclerView!!.adapter = bAdapter
    }

    override fun onDestroy() {
        // Stops the queue's dispatcher threads, so responses still outstanding are not delivered
        // to a destroyed activity.
        mRequestQueue?.stop()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        //////////////////////////////////////////////////////////////////GET DATA///////////////////////////////////////////////////
        if (skipResumeReload) {
            skipResumeReload = false
        } else {
            dataHistoryTrx("")
        }
    }

    override fun onStart() {
        super.onStart()
        /////////////////////////////////////////////////////////////////GET DATA//////////////////////////////////////////////////////
        dataHistoryTrx("")
    }

    //////////////////////////////////////////////////////////////////////////////////////DATE PICKER//////////////////////////////////////////////////////////////////////////
    private fun showDatePickerDialogFrom() {
        // Setting both flags tells onDateSet which label and preference key to update. The dialog
        // always opens at today, not at the stored date.
        act_date_from = true
        act_date_to = false
        val newFragment: DatePickerDialog = DatePickerDialog(
            this,
            this,  // set DatePickerDialog to point to today's date when it loads up
            Calendar.getInstance().get(Calendar.YEAR),
            Calendar.getInstance().get(Calendar.MONTH),
            Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        )
        newFragment.show()
    }

    private fun showDatePickerDialogTo() {
        // Mirrors showDatePickerDialogFrom, but marks the "to" side.
        act_date_to = true
        act_date_from = false
        val newFragment: DatePickerDialog = DatePickerDialog(
            this,
            this,  // set DatePickerDialog to point to today's date when it loads up
            Calendar.getInstance().get(Calendar.YEAR),
            Calendar.getInstance().get(Calendar.MONTH),
            Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        )
        newFragment.show()
    }

    override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // Do something with the chosen date
        val cal = Calendar.getInstance()
        // DatePickerDialog reports a zero-based month, which matches Calendar.MONTH, so it is
        // stored without adjustment.
        cal[Calendar.YEAR] = year
        cal[Calendar.MONTH] = monthOfYear
        cal[Calendar.DAY_OF_MONTH] = dayOfMonth
        val beginTime = cal.timeInMillis
        // The new date is saved before the fetch below, because dataHistoryTrx reads the range
        // from preferences. Nothing checks that date_from is on or before date_to.
        val date = SimpleDateFormat("yyyy-MM-dd").format(cal.time)
        if (act_date_from == true) {
            SharedPreferencesUtility(getBaseContext()).save("date_from", date)
            txt_date_from!!.setText(Tools.getFormattedDateSimple(beginTime))
        } else {
            SharedPreferencesUtility(getBaseContext()).save("date_to", date)
            txt_date_to!!.setText(Tools.getFormattedDateSimple(beginTime))
        }
        homeListModelClassArrayList1!!.clear()
        bAdapter?.notifyDataSetChanged()
        container!!.startShimmer()
        findViewById<RelativeLayout>(R.id.box_empty).visibility = View.GONE
        findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.VISIBLE
        // Reloads with an empty query, which drops any active search and rebuilds the suggestions
        // for the new range.
        dataHistoryTrx("")
    }
    /////////////////////////////////////////////////////////////////////////////////////////DATE PICKER/////////////////////////////////////////////////////////////////////////////

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        getMenuInflater().inflate(R.menu.search_menu, menu)
        val item: MenuItem = menu.findItem(R.id.action_search)
        // Links the toolbar search action to the MaterialSearchView so that tapping it opens the
        // overlay.
        searchView!!.setMenuItem(item)
        return true
    }

    override fun onBackPressed() {
        // An open search overlay takes the first back press. Only a later press leaves the screen.
        if (searchView!!.isSearchOpen()) {
            searchView!!.closeSearch()
        } else {
            // Without the extra (every caller but the notification) it takes the plain back path.
            // From a notification, the task is cleared and restarted at SplashScreen.
            if (intent.getStringExtra("click") == "from_notif") {
                super.onBackPressed()
                startActivity(
                    Intent(getBaseContext(), SplashScreen::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handles only request code 9999 with RESULT_OK. Cancelled or other results go to the
        // superclass.
        if (requestCode == 9999 && resultCode == RESULT_OK) {
            val results = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (results != null && results.size > 0) {
                // The first recognizer result is used as the query. Blank results are ignored, and
                // the list stays as it is.
                val searchWrd = results[0]
                if (!TextUtils.isEmpty(searchWrd)) {
                    homeListModelClassArrayList1!!.clear()
                    bAdapter?.notifyDataSetChanged()
                    container!!.startShimmer()
                    findViewById<RelativeLayout>(R.id.box_empty).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility =
                        View.VISIBLE
                    // onActivityResult runs before onResume, so setting the flag at this point
                    // stops the resume reload from overwriting this search.
                    skipResumeReload = true
                    dataHistoryTrx(searchWrd)
                    // Passing false fills the search box without submitting it, so
                    // onQueryTextSubmit does not send a second request.
                    searchView!!.setQuery(searchWrd, false)
                }
            }
            // Returns early so that the superclass does not also receive the handled voice result.
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
