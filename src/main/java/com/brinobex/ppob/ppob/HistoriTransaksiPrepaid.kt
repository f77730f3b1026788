/*
 * Shows the signed-in user's prepaid transaction history for a chosen date range, fetched from a
 * server with Volley and listed in a RecyclerView. Every path into a fetch (launch, returning to
 * the screen, swipe-to-refresh, picking a date, a typed or spoken search) runs the same routine,
 * dataHistoryTrx, which reads the date range from SharedPreferences, posts it with an optional
 * search term, and fills one shared list behind the adapter. The date pickers write the range into
 * preferences first, so a fetch always uses the latest dates. While a request runs, a shimmer
 * placeholder is shown; it is swapped for the list or an empty box when the response or an error
 * arrives.
 */
package com.brinobex.ppob.ppob

import android.annotation.SuppressLint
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
import com.brinobex.ppob.adapter.MyTransactionPrepaidAdapter
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.model.MyTransactionPrepaidModel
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

/**
 * The activity is itself the listener for both date pickers; the act_date_from and act_date_to
 * flags tell onDateSet which end of the range was picked.
 */
class HistoriTransaksiPrepaid : AppCompatActivity(), DatePickerDialog.OnDateSetListener {

    /**
     * Every request is tagged with this value so onDestroy can cancel all pending fetches
     * together.
     */
    val TAG = ""

    var txt_date_from: TextView? = null
    var txt_date_to: TextView? = null
    var txt: TextView? = null
    var backButton: ImageView? = null
    var searchView: MaterialSearchView? = null
    var container: ShimmerFrameLayout? = null
    private var mRequestQueue: RequestQueue? = null
    /**
     * Set just before a voice search starts its own fetch, so the next onResume skips its
     * unfiltered reload, which would otherwise replace the search results.
     */
    private var skipResumeReload = false
    private var recyclerView: RecyclerView? = null
    private var bAdapter: MyTransactionPrepaidAdapter? = null
    /**
     * The one backing list for the adapter; it is cleared and refilled in place, and initview
     * hands this same instance to each new adapter.
     */
    private var homeListModelClassArrayList1: ArrayList<MyTransactionPrepaidModel>? = null
    /**
     * Only iconImage[0] and debitLogo[1] are read; every row gets those two images whatever its
     * product.
     */
    var iconImage = arrayOf(
        R.drawable.mobile_1,
        R.drawable.electricity_1
    )
    var debitLogo = arrayOf(
        R.drawable.visa,
        R.drawable.wallet
    )

    var swiperefresh: SwipeRefreshLayout? = null

    /**
     * Exactly one of these is set to true when a picker opens; onDateSet treats anything other
     * than act_date_from == true as the "to" date.
     */
    var act_date_from: Boolean? = false
    var act_date_to: Boolean? = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_transaction_prepaid)

        recyclerView = findViewById(R.id.recyclerView)
        val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(this)
        recyclerView!!.setLayoutManager(mLayoutManager)
        recyclerView!!.setItemAnimator(DefaultItemAnimator())

        homeListModelClassArrayList1 = ArrayList()

        backButton = findViewById<View>(R.id.backButton) as ImageView
        backButton!!.setOnClickListener {
            finish()
        }

        val toolbar: Toolbar? = findViewById(R.id.toolbar)
        txt = findViewById<View>(R.id.txt) as TextView
        txt!!.setText(intent.getStringExtra("titlebar").toString())


        // The toolbar must be the action bar before onCreateOptionsMenu runs, because that is
        // where the search menu item is inflated and tied to searchView.
        setSupportActionBar(toolbar)

        searchView = findViewById<View>(R.id.search_view) as MaterialSearchView
        // A spoken query comes back through onActivityResult rather than through
        // onQueryTextSubmit.
        searchView!!.setVoiceSearch(true)
        searchView!!.setCursorDrawable(R.drawable.custom_cursor)
        searchView!!.setEllipsize(true)
        searchView!!.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // The list is emptied and the adapter told before the fetch, so old rows vanish
                // while the shimmer and loading box are shown.
                homeListModelClassArrayList1!!.clear()
                bAdapter?.notifyDataSetChanged()
                container!!.startShimmer()
                (findViewById<View>(R.id.box_empty) as RelativeLayout).visibility = View.GONE
                (findViewById<View>(R.id.box_item_my_transaction_loading) as LinearLayout).visibility =
                    View.VISIBLE
                // The typed text is sent as the phone filter; suggestions are left as they were
                // because the query is not empty.
                dataHistoryTrx(query)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })
        searchView!!.setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
            override fun onSearchViewClosed() {
            }

            override fun onSearchViewShown() {
            }
        })
        swiperefresh = findViewById<View>(R.id.swiperefresh) as SwipeRefreshLayout
        swiperefresh!!.setOnRefreshListener(
            SwipeRefreshLayout.OnRefreshListener {
                homeListModelClassArrayList1!!.clear()
                bAdapter?.notifyDataSetChanged()
                container!!.startShimmer()
                (findViewById<View>(R.id.box_empty) as RelativeLayout).visibility = View.GONE
                (findViewById<View>(R.id.box_item_my_transaction_loading) as LinearLayout).visibility =
                    View.VISIBLE
                // An empty filter fetches the full range and also rebuilds the search suggestions.
                dataHistoryTrx("")
            }
        )

        // container is assigned after the listeners above use it; that works only because those
        // listeners fire after onCreate returns.
        container = findViewById<View>(R.id.shimmer_view_container) as ShimmerFrameLayout
        container!!.startShimmer()

        SharedPreferencesUtility(baseContext).save("notifikasi","no")

        (findViewById<View>(R.id.layout_date_from) as LinearLayout).setOnClickListener {
            showDatePickerDialogFrom()
        }
        (findViewById<View>(R.id.layout_date_to) as LinearLayout).setOnClickListener {
            showDatePickerDialogTo()
        }

        txt_date_from = findViewById<View>(R.id.txt_date_from) as TextView
        txt_date_to = findViewById<View>(R.id.txt_date_to) as TextView

        val calendar = Calendar.getInstance()
        // The labels use a readable "MMM dd yyyy" form, while the values saved to preferences
        // below use "yyyy-MM-dd", which is the form dataHistoryTrx sends. Both ends of the range
        // start at today.
        val sdf = SimpleDateFormat("MMM dd yyyy")
        val currentDate = sdf.format(calendar.time)
        txt_date_from!!.setText(currentDate)

        val calendar2 = Calendar.getInstance()
        val sdf2 = SimpleDateFormat("MMM dd yyyy")
        val currentDate2 = sdf2.format(calendar2.time)
        txt_date_to!!.setText(currentDate2)

        val calendar3 = Calendar.getInstance()
        val sdf3 = SimpleDateFormat("yyyy-MM-dd")
        val date_str1 = sdf3.format(calendar3.time)
        SharedPreferencesUtility(baseContext).save("date_from",date_str1)

        val calendar4 = Calendar.getInstance()
        val sdf4 = SimpleDateFormat("yyyy-MM-dd")
        val date_strF2 = sdf4.format(calendar4.time)
        SharedPreferencesUtility(baseContext).save("date_to",date_strF2)

    }

    /**
     * Posts cmd, phone filter, both dates and the access token, then on success rebuilds the
     * shared list and adapter; every outcome stops the refresh spinner and the shimmer and hides
     * the loading box. An empty phone means no filter.
     */
    fun dataHistoryTrx(phone: String){
        var url = Constants.METHOD_GET_DATA_HISTORY_TRANSAKSI_PREPAID
        var cekNet = CheckConnectivity(baseContext)
        // When offline, only a warning is shown; the shimmer, loading box and refresh spinner are
        // left as the caller set them.
        if (cekNet.isConnected()) {
            val obj = JSONObject()
            obj.put("cmd","prepaid")
            obj.put("phone",phone)
            // Dates come from preferences at call time, so a fetch started right after onDateSet
            // already uses the newly picked date.
            obj.put("date_from", SharedPreferencesUtility(baseContext).getValueString("date_from"))
            obj.put("date_to", SharedPreferencesUtility(baseContext).getValueString("date_to"))
            obj.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
            val jsonObjectRequest =
                JsonObjectRequest(Request.Method.POST, url, obj,
                    Response.Listener { response ->
                        try {
                            // The history array is read only when the response carries an "error"
                            // key; a response without that key goes to the toast branch below.
                            if (response.has("error")) {
                                        val datas = response.getJSONArray("history_trx")
                                        if (datas.length() > 0){
                                                // This clear matters for the onStart and onResume
                                                // fetches, which don't clear the list before
                                                // calling.
                                                homeListModelClassArrayList1!!.clear()

                                            // A missing key in any record throws JSONException and
                                            // drops to the catch block, leaving the rows added so
                                            // far in the list.
                                            for (i in 0..(datas.length() - 1)) {
                                                val data = datas.get(i) as JSONObject
                                                val icon = iconImage[0]
                                                val discount = debitLogo[1]
                                                val billName = data.getString("product_name")
                                                val creditAmount = data.getString("price")
                                                val customer_no = data.getString("customer_no")
                                                // Several local names don't match the keys they
                                                // hold: amount holds "status", accountNumber
                                                // "ref_id", desc a second copy of "customer_no",
                                                // accountName "buyer_sku_code", stock "message".
                                                val amount = data.getString("status")
                                                val accountNumber = data.getString("ref_id")
                                                val desc = data.getString("customer_no")
                                                val accountName = data.getString("buyer_sku_code")
                                                val stock = data.getString("message")
                                                val rc = data.getString("rc")
                                                val sn = data.getString("sn")
                                                val price = data.getString("price")
                                                val tele = data.getString("tele")
                                                val wa = data.getString("wa")
                                                val date_trx = data.getString("date_trx")
                                                val brand = data.getString("brand")
                                                val h2h_name = data.getString("h2h_name")
                                                val laba_upline = data.getString("laba_upline")
                                                val saldo_awal = data.getString("saldo_awal")
                                                val saldo_akhir = data.getString("saldo_akhir")

                                                // Arguments are positional, so their order must
                                                // follow the model's constructor; the last one is
                                                // always an empty string.
                                                val model = MyTransactionPrepaidModel(
                                                    icon,
                                                    discount,
                                                    billName,
                                                    creditAmount,
                                                    customer_no,
                                                    amount,
                                                    accountNumber,
                                                    desc,
                                                    accountName,
                                                    stock,
                                                    rc,
                                                    sn,
                                                    price,
                                                    tele,
                                                    wa,
                                                    date_trx,
                                                    brand,
                                                    h2h_name,
                                                    laba_upline,
                                                    saldo_awal,
                                                    saldo_akhir,
                                                    ""
                                                )
                                                homeListModelClassArrayList1!!.add(model)
                                            }

                                            // Suggestions alternate customer number and product
                                            // name, two entries for each distinct customer.
                                            var suggestionsIntent = arrayListOf<String>()
                                            // suggestions are only rebuilt for the unfiltered list, one entry per customer number
                                            if (phone == ""){
                                                val map  = HashSet<String>();
                                                var listItem = ArrayList<MyTransactionPrepaidModel>()
                                                for (a in homeListModelClassArrayList1!!){
                                                    // HashSet.add returns false for a number already
                                                    // seen, so only the first record per customer
                                                    // counts; records with numbers A, A, B give
                                                    // suggestions A, A's first product, B, B's product.
                                                    if (map.add(a.customer_no)){
                                                        listItem.add(a)
                                                    }
                                                }
                                                for (products in listItem) {
                                                    suggestionsIntent.add(products.customer_no)
                                                    suggestionsIntent.add(products.billName)
                                                }
                                                searchView!!.setSuggestions(
                                                    suggestionsIntent.toTypedArray()
                                                )
                                                searchView!!.setHint("Ketik nomor tujuan atau nama produk")
                                            }
                                            // A new adapter is built on each successful load
                                            // instead of notifying the old one; it wraps the same
                                            // list instance.
                                            initview()
                                        swiperefresh?.isRefreshing = false
                                        (findViewById<View>(R.id.box_empty) as RelativeLayout).visibility = View.GONE
                                        (findViewById<View>(R.id.box_item_my_transaction_loading) as LinearLayout).visibility =
                                            View.GONE
                                        container!!.stopShimmer()
                                        }else{
                                            swiperefresh?.isRefreshing = false
                                            container!!.stopShimmer()
                                            (findViewById<View>(R.id.box_item_my_transaction_loading) as LinearLayout).visibility =
                                                View.GONE
                                            (findViewById<View>(R.id.box_empty) as RelativeLayout).visibility =
                                                View.VISIBLE
                                        }
                            } else {

                                // Any response without an "error" key gets an error toast and the
                                // empty box.
                                Toasty.error(
                                    applicationContext,
                                    "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.",
                                    Toast.LENGTH_SHORT,
                                    true
                                ).show()
                                swiperefresh?.isRefreshing = false
                                container!!.stopShimmer()
                                (findViewById<View>(R.id.box_item_my_transaction_loading) as LinearLayout).visibility =
                                    View.GONE
                                (findViewById<View>(R.id.box_empty) as RelativeLayout).visibility =
                                    View.VISIBLE

                            }
                        } catch (e: JSONException) {
                            // Malformed JSON or a missing field also ends in the empty box, but
                            // without a toast.
                            e.printStackTrace()
                            swiperefresh?.isRefreshing = false
                            container!!.stopShimmer()
                            (findViewById<View>(R.id.box_item_my_transaction_loading) as LinearLayout).visibility =
                                View.GONE
                            (findViewById<View>(R.id.box_empty) as RelativeLayout).visibility =
                                View.VISIBLE
                        }
                    }, Response.ErrorListener { error ->
                        swiperefresh?.isRefreshing = false
                        // The error listener is reached once Volley's retries are used up or the
                        // server answers with an error status.
                        container!!.stopShimmer()
                        (findViewById<View>(R.id.box_item_my_transaction_loading) as LinearLayout).visibility =
                            View.GONE
                        (findViewById<View>(R.id.box_empty) as RelativeLayout).visibility =
                            View.VISIBLE
                        Toast.makeText(
                            baseContext,
                            "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.",
                            Toast.LENGTH_LONG
                        ).show()

                    })
            // Each attempt may take up to 30000 ms before a retry, with Volley's default retry
            // count and backoff multiplier.
            jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
                30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            addToRequestQueue(jsonObjectRequest)
        } else {
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true)
                .show()

        }
        }

    fun <T> addToRequestQueue(req: Request<T>) {
        // The shared tag is what lets cancelAll in onDestroy find this request.
        req.tag = TAG
        getRequestQueue()?.add(req)
    }
    fun getRequestQueue(): RequestQueue? {
        // The queue is created lazily on first use and reused after that; it is built on the
        // application context rather than the activity.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        }
        return mRequestQueue
    }

    private fun initview() {
        // A fresh adapter is attached each time, so scroll position and item animations start
        // over.
        bAdapter = MyTransactionPrepaidAdapter(this, homeListModelClassArrayList1!!)
        recyclerView!!.setAdapter(bAdapter)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        var item: MenuItem? = menu.findItem(R.id.action_search)
        // searchView is set in onCreate, which always runs before the options menu is created, so
        // the non-null assertion holds here.
        searchView!!.setMenuItem(item)
        return true
    }

    /**
     * This runs on every return to the screen as well as on launch, so the list is re-fetched with
     * the saved dates, except right after a voice search has started its own fetch.
     */
    override fun onDestroy() {
        // Cancelling by tag stops pending fetches from delivering callbacks that touch this
        // activity's views after it is destroyed; the queue is then stopped for good.
        mRequestQueue?.cancelAll(TAG)
        mRequestQueue?.stop()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // The flag is consumed once: it is reset here, so only the first resume after a voice
        // search skips the reload.
        if (skipResumeReload) {
            skipResumeReload = false
        } else {
            dataHistoryTrx("")
        }

    }

    override fun onStart() {
        super.onStart()

        // On launch, onStart and then onResume both run, so two unfiltered fetches are sent; the
        // same happens on each return after the activity was stopped.
        dataHistoryTrx("")

    }

    private fun showDatePickerDialogFrom() {
        // Setting the mode flag before showing the dialog is what routes the chosen date to the
        // "from" end in onDateSet.
        act_date_from = true
        act_date_to = false
        // The dialog always opens on today's date, not on the date saved earlier.
        val datePickerDialog = DatePickerDialog(
            this,
            this,
            Calendar.getInstance().get(Calendar.YEAR),
            Calendar.getInstance().get(Calendar.MONTH),
            Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        )
        datePickerDialog.show()
    }

    private fun showDatePickerDialogTo() {
        // Mirror of the "from" picker; the flags make onDateSet store the result as the "to" date.
        act_date_from = false
        act_date_to = true
        val datePickerDialog = DatePickerDialog(
            this,
            this,
            Calendar.getInstance().get(Calendar.YEAR),
            Calendar.getInstance().get(Calendar.MONTH),
            Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        )
        datePickerDialog.show()
    }

    /**
     * Saves the picked date in "yyyy-MM-dd" form under the chosen key, updates that end's label,
     * then reloads the unfiltered history with the new range.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        val c = Calendar.getInstance()
        c.set(Calendar.YEAR, year)
        c.set(Calendar.MONTH, month)
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        val dateInMillis = c.timeInMillis
        // DatePicker months start at 0 and Calendar uses the same numbering, so a picked month of
        // 0 formats as "01".
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        val format = sdf.format(c.time)
        // No check keeps "from" on or before "to"; both values are sent to the server as they are.
        if (act_date_from == true){
            SharedPreferencesUtility(baseContext).save("date_from",format)
            txt_date_from!!.setText(Tools.getFormattedDateSimple(dateInMillis))
        }else{
            SharedPreferencesUtility(baseContext).save("date_to",format)
            txt_date_to!!.setText(Tools.getFormattedDateSimple(dateInMillis))
        }
        // Same reset sequence as the other triggers, so the loading state shows while the new
        // range loads.
        homeListModelClassArrayList1!!.clear()
        bAdapter?.notifyDataSetChanged()
        container!!.startShimmer()
        (findViewById<View>(R.id.box_empty) as RelativeLayout).visibility = View.GONE
        (findViewById<View>(R.id.box_item_my_transaction_loading) as LinearLayout).visibility =
            View.VISIBLE
        dataHistoryTrx("")
    }

    override fun onBackPressed() {
        // Back closes an open search first and only leaves the screen when no search is open.
        if (searchView!!.isSearchOpen) {
            searchView!!.closeSearch()
        } else if (intent.getStringExtra("click") == "from_notif") {
            super.onBackPressed()
            // When the screen was opened from a notification, leaving it clears the task and
            // restarts the app at SplashScreen instead of returning to whatever came before.
            val intent = Intent(
                baseContext,
                SplashScreen::class.java
            ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        } else {
            super.onBackPressed()
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // voice search result from MaterialSearchView
        if (requestCode == 9999 && resultCode == RESULT_OK) {
            // The recognizer returns its candidates in EXTRA_RESULTS; only the first match is
            // used.
            val matches = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (matches != null && matches.size > 0) {
                val searchWrd = matches[0]
                if (!TextUtils.isEmpty(searchWrd)) {
                    homeListModelClassArrayList1!!.clear()
                    bAdapter?.notifyDataSetChanged()
                    container!!.startShimmer()
                    (findViewById<View>(R.id.box_empty) as RelativeLayout).visibility = View.GONE
                    (findViewById<View>(R.id.box_item_my_transaction_loading) as LinearLayout).visibility =
                        View.VISIBLE
                    // This must be set before onResume runs, which follows this callback when the
                    // activity comes back to the front.
                    skipResumeReload = true
                    dataHistoryTrx(searchWrd)
                    // Passing false puts the spoken text into the search box without submitting
                    // it, so onQueryTextSubmit does not start a second fetch.
                    searchView!!.setQuery(searchWrd, false)
                }
            }
            // The voice result is fully handled here and is not passed on to the superclass.
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
