/*
 * Shows a list of bank transfer history records fetched by a Volley POST and filtered by a date
 * range and an optional search text. The date range lives in shared preferences under date_from
 * and date_to. onCreate seeds both with today, the date pickers overwrite one of them through
 * onDateSet, and dataHistoryTrx reads them back each time it builds a request. Swipe-to-refresh,
 * search submit, voice results, date changes, onStart and onResume all lead into dataHistoryTrx.
 * On success it refills the shared model list and binds a fresh adapter; otherwise it shows the
 * empty box. A shimmer placeholder and the loading and empty boxes are toggled around every load.
 */
package com.brinobex.ppob.ppob

import android.app.Activity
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
import com.brinobex.ppob.adapter.MyTransactionBankAdapter
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.model.MyTransactionBankModel
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.util.Tools
import com.miguelcatalan.materialsearchview.MaterialSearchView

import es.dmoral.toasty.Toasty

import java.text.SimpleDateFormat
import java.util.Calendar

import org.json.JSONException
import org.json.JSONObject

class HistoriTransaksiBank : AppCompatActivity(), DatePickerDialog.OnDateSetListener {
    private var recyclerView: RecyclerView? = null
    private var bAdapter: MyTransactionBankAdapter? = null

    /**
     * Created lazily by the requestQueue getter and stopped in onDestroy.
     */
    private var mRequestQueue: RequestQueue? = null
    /**
     * Set by onActivityResult so that the onResume after a voice-search result does not follow the
     * filtered request with an unfiltered reload; onResume clears it again.
     */
    private var skipResumeReload = false
    /**
     * Backing list shared with the adapter. Most callers clear it before a reload, and a
     * successful reply refills it in the order the server sent.
     */
    private var homeListModelClassArrayList1: ArrayList<MyTransactionBankModel>? = null
    var backButton : ImageView? = null
    var searchView: MaterialSearchView? = null
    var txt: TextView? = null
    var swiperefresh: SwipeRefreshLayout? = null
    var container: ShimmerFrameLayout? = null
    val TAG = ""
    /**
     * Only index 0 of iconImage and index 1 of debitLogo are read, so every row gets the same two
     * drawables.
     */
    var iconImage = arrayOf(R.drawable.saved_cards, R.drawable.electricity_1)
    var debitLogo = arrayOf(R.drawable.visa, R.drawable.wallet)
    /**
     * Each picker sets one flag true and the other false before it opens. onDateSet checks only
     * act_date_from, so any other state writes the to date.
     */
    var act_date_from : Boolean? = false
    var act_date_to : Boolean? = false
    var txt_date_from : TextView? = null
    var txt_date_to : TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_transaction_bank)

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView!!.layoutManager = LinearLayoutManager(this)
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        homeListModelClassArrayList1 = ArrayList()

        backButton = findViewById<View>(R.id.backButton) as ImageView
        backButton!!.setOnClickListener { finish() }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        txt = findViewById<View>(R.id.txt) as TextView
        txt!!.setText("${intent.getStringExtra("titlebar")}")
        setSupportActionBar(toolbar)

        searchView = findViewById<View>(R.id.search_view) as MaterialSearchView
        searchView!!.setVoiceSearch(true)
        searchView!!.setCursorDrawable(R.drawable.custom_cursor)
        searchView!!.setEllipsize(true)
        searchView!!.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // The search text is sent to the server as the phone field. The list is emptied
                // first so old rows do not show under the loading placeholder.
                homeListModelClassArrayList1!!.clear()
                bAdapter?.notifyDataSetChanged()
                container!!.startShimmer()
                findViewById<RelativeLayout>(R.id.box_empty).visibility = View.GONE
                findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.VISIBLE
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
        swiperefresh!!.setOnRefreshListener {
            // A refresh reloads without a search filter, using the stored date range.
            homeListModelClassArrayList1!!.clear()
            bAdapter?.notifyDataSetChanged()
            container!!.startShimmer()
            findViewById<RelativeLayout>(R.id.box_empty).visibility = View.GONE
            findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.VISIBLE
            dataHistoryTrx("")
        }

        container = findViewById<View>(R.id.shimmer_view_container) as ShimmerFrameLayout
        container!!.startShimmer()

        SharedPreferencesUtility(baseContext).save("notifikasi", "no")

        (findViewById<View>(R.id.layout_date_from) as LinearLayout).setOnClickListener{
            showDatePickerDialogFrom()
        }

        (findViewById<View>(R.id.layout_date_to) as LinearLayout).setOnClickListener{
            showDatePickerDialogTo()
        }

        txt_date_from = findViewById<View>(R.id.txt_date_from) as TextView
        txt_date_to = findViewById<View>(R.id.txt_date_to) as TextView

        // The labels show today in MMM dd yyyy form, while the stored values below use yyyy-MM-dd,
        // the form dataHistoryTrx sends.
        val calendarFrom = Calendar.getInstance()
        val dateFrom = SimpleDateFormat("MMM dd yyyy").format(calendarFrom.time)
        txt_date_from!!.setText(dateFrom)

        val calendarTo = Calendar.getInstance()
        val dateTo = SimpleDateFormat("MMM dd yyyy").format(calendarTo.time)
        txt_date_to!!.setText(dateTo)

        // Both ends of the range start as today, so the first load covers a single day until the
        // user picks other dates.
        var c = Calendar.getInstance()
        var dateFormatFrom = SimpleDateFormat("yyyy-MM-dd").format(c.time)
        SharedPreferencesUtility(baseContext).save("date_from", dateFormatFrom)

        c = Calendar.getInstance()
        dateFormatFrom = SimpleDateFormat("yyyy-MM-dd").format(c.time)
        SharedPreferencesUtility(baseContext).save("date_to", dateFormatFrom)
    }

    /**
     * Posts the filter to the history endpoint and rebuilds the list from the reply. phone carries
     * the search text, and empty means unfiltered. date_from, date_to and accesstoken are read
     * from preferences at call time, so a date chosen in onDateSet takes effect on the next call.
     */
    fun dataHistoryTrx(phone : String) {
        val url = Constants.METHOD_GET_DATA_HISTORY_TRANSAKSI_BANK

        if (CheckConnectivity(baseContext).isConnected()) {
            val jsonObject = JSONObject()
            jsonObject.put("cmd", "prepaid")
            jsonObject.put("phone", phone)
            jsonObject.put("date_from", SharedPreferencesUtility(baseContext).getValueString("date_from"))
            jsonObject.put("date_to", SharedPreferencesUtility(baseContext).getValueString("date_to"))
            jsonObject.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))

            val request = JsonObjectRequest(Request.Method.POST, url, jsonObject,
                    Response.Listener { response ->
                        try {
                            // Only a reply that has an error key is parsed for history_trx; any
                            // other reply takes the toast branch below.
                            if (response.has("error")) {
                                // getJSONArray throws if history_trx is absent, which lands in the
                                // catch block and shows the empty box.
                                val listTransaction = response.getJSONArray("history_trx")

                                if (listTransaction.length() > 0) {
                                    var i: Int
                                    i = 0
                                    // The list is cleared again here because onStart and onResume
                                    // call this method without clearing first; without it,
                                    // repeated loads would append duplicate rows.
                                    homeListModelClassArrayList1!!.clear()
                                    val size = listTransaction.length()
                                    while (i < size) {
                                        // Each getString below throws on a missing key, so one
                                        // incomplete row sends the whole reply to the catch block.
                                        val dataObj = listTransaction.get(i) as JSONObject
                                        val bankLogo = iconImage[0]
                                        val bankName = dataObj.getString("bank_name")
                                        val bankPic = debitLogo[1]
                                        val amount = dataObj.getString("amount")
                                        val accountNumber = dataObj.getString("account_number")
                                        val trxStatus = dataObj.getString("status")
                                        val refId = dataObj.getString("ref_id")
                                        // Reads the same account_number key as accountNumber, so
                                        // both model fields hold the same value.
                                        val destinationNumber = dataObj.getString("account_number")
                                        val namaPenerima = dataObj.getString("account_name")
                                        val bankCode = dataObj.getString("bank_code")
                                        val message = dataObj.getString("message")
                                        val price = dataObj.getString("price")
                                        val timestamp = dataObj.getString("timestamp")
                                        val flip_id = dataObj.getString("flip_id")

                                        val cd = MyTransactionBankModel(bankLogo, bankPic, bankName, amount, accountNumber, trxStatus, refId, destinationNumber, namaPenerima, bankCode, message, price, timestamp, flip_id)
                                        homeListModelClassArrayList1!!.add(cd)
                                        i++
                                    }

                                    // Suggestions are rebuilt only on unfiltered loads, so a
                                    // search does not shrink the suggestion list to its own hits.
                                    // Each distinct account adds two entries, number then name:
                                    // rows with accounts A, A, B give A, nameA, B, nameB.
                                    val autocompleteSearch = ArrayList<String>()
                                    if (phone == "") {
                                        // one entry per distinct account number, first occurrence kept
                                        val newList = ArrayList(
                                                homeListModelClassArrayList1!!
                                                        .distinctBy { it.account_number })

                                        for (item in newList){
                                            autocompleteSearch.add(item.account_number)
                                            autocompleteSearch.add(item.account_name)
                                        }

                                        searchView!!.setSuggestions(autocompleteSearch.toTypedArray())
                                        searchView!!.setHint("Ketik rekening tujuan atau nama penerima")
                                    }

                                    // A new adapter is bound on every successful load, over the
                                    // same backing list.
                                    initview()
                                    swiperefresh?.isRefreshing = false
                                    findViewById<RelativeLayout>(R.id.box_empty).visibility = View.GONE
                                    findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.GONE
                                    container!!.stopShimmer()
                                } else {
                                    swiperefresh?.isRefreshing = false
                                    container!!.stopShimmer()
                                    findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.GONE
                                    findViewById<RelativeLayout>(R.id.box_empty).visibility = View.VISIBLE
                                }
                            } else {
                                // Replies without the error key get the same empty state as a
                                // parse failure, plus a short error toast.
                                Toasty.error(applicationContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_SHORT, true).show()
                                swiperefresh?.isRefreshing = false
                                container!!.stopShimmer()
                                findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.GONE
                                findViewById<RelativeLayout>(R.id.box_empty).visibility = View.VISIBLE
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            swiperefresh?.isRefreshing = false
                            container!!.stopShimmer()
                            findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.GONE
                            findViewById<RelativeLayout>(R.id.box_empty).visibility = View.VISIBLE
                        }
                    },
                    Response.ErrorListener {
                        // A network error or a timeout after the retry gives the same empty state
                        // as a parse failure, with a long toast.
                        swiperefresh?.isRefreshing = false
                        container!!.stopShimmer()
                        findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.box_empty).visibility = View.VISIBLE
                        Toast.makeText(baseContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
                    })
            // The timeout is 30 s with one retry. With multiplier 1.0, Volley raises the retry
            // timeout to 60 s, so about 90 s can pass before the error listener runs.
            request.retryPolicy = DefaultRetryPolicy(30000, 1, 1.0f)
            // Adding the request to the volley req queue
            addToRequestQueue(request)
        } else {
            // Without a connection nothing is queued; only a warning toast is shown.
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        }
    }

    /**
     * Tags the request and adds it to the queue, creating the queue on first use.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        val requestQueue = requestQueue
        requestQueue?.add(req)
    }

    val requestQueue: RequestQueue?
        get() {
            // The queue is built from the application context on first access; every later read
            // returns the same instance.
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(applicationContext)
            }

            return mRequestQueue
        }

    override fun onDestroy() {
        // Stops the queue's dispatchers when the screen is destroyed. The getter does not build a
        // new queue afterwards because mRequestQueue stays non-null.
        mRequestQueue?.stop()
        super.onDestroy()
    }

    /**
     * Replaces the RecyclerView adapter with one that wraps the shared list.
     */
    private fun initview() {
        bAdapter = MyTransactionBankAdapter(this, homeListModelClassArrayList1!!)
        recyclerView!!.adapter = bAdapter
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        val item: MenuItem = menu.findItem(R.id.action_search)
        // Hands the inflated search action item to the search view.
        searchView!!.setMenuItem(item)
        return true
    }

    override fun onResume() {
        super.onResume()
        // onStart has already started one unfiltered load by this point, so onResume normally adds
        // a second. After a voice result, the flag skips that second load once so it does not
        // follow the filtered request.
        if (skipResumeReload) {
            skipResumeReload = false
        } else {
            dataHistoryTrx("")
        }
    }

    override fun onStart() {
        super.onStart()
        // Starts an unfiltered load each time the screen becomes visible, before onResume runs.
        dataHistoryTrx("")
    }

    private fun showDatePickerDialogFrom() {
        act_date_from = true
        act_date_to = false
        // The picker always opens on today, not on the date chosen before.
        val newFragment = DatePickerDialog(this, this, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
        newFragment.show()
    }

    private fun showDatePickerDialogTo() {
        act_date_to = true
        act_date_from = false
        val newFragment = DatePickerDialog(this, this, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
        newFragment.show()
    }

    /**
     * DatePicker months are zero-based, like Calendar.MONTH, so monthOfYear 0 is stored with month
     * 01 in the yyyy-MM-dd value.
     */
    override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // Date selected by user
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, monthOfYear)
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
        val strdate = simpleDateFormat.format(calendar.time)
        // strdate becomes the stored filter value, and milliTime feeds the label text.
        val milliTime = calendar.timeInMillis

        if (act_date_from == true){
            val sharedPreferencesUtility = SharedPreferencesUtility(baseContext)
            sharedPreferencesUtility.save("date_from", strdate)
            txt_date_from!!.text = Tools.getFormattedDateSimple(milliTime)
        } else {
            val sharedPreferencesUtility = SharedPreferencesUtility(baseContext)
            sharedPreferencesUtility.save("date_to", strdate)
            txt_date_to!!.text = Tools.getFormattedDateSimple(milliTime)
        }

        // Any date change triggers an unfiltered reload with the updated range.
        homeListModelClassArrayList1!!.clear()
        bAdapter?.notifyDataSetChanged()
        container!!.startShimmer()
        findViewById<RelativeLayout>(R.id.box_empty).visibility = View.GONE
        findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.VISIBLE
        dataHistoryTrx("")
    }

    override fun onBackPressed() {
        // An open search is closed first, and the back press goes no further.
        if (searchView!!.isSearchOpen) {
            searchView!!.closeSearch()
        } else {
            // The string template turns a missing extra into the text null, so only an exact
            // from_notif value restarts the splash screen.
            if ("${intent.getStringExtra("click")}" == "from_notif") {
                super.onBackPressed()
                // After finishing, this starts SplashScreen in a new task and clears the existing
                // one.
                startActivity(Intent(baseContext, SplashScreen::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 9999 with RESULT_OK is handled here; everything else goes to the
        // superclass.
        if (requestCode == 9999 && resultCode == Activity.RESULT_OK) {
            // Only the first recognition result is used as the search text; an empty or blank
            // result is ignored.
            val suggestions = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (suggestions != null && suggestions.isNotEmpty()) {
                val query = suggestions[0]
                if (!TextUtils.isEmpty(query)) {
                    homeListModelClassArrayList1!!.clear()
                    bAdapter?.notifyDataSetChanged()
                    container!!.startShimmer()
                    findViewById<RelativeLayout>(R.id.box_empty).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.VISIBLE
                    // Set before the request so that the onResume following this callback skips
                    // its unfiltered reload.
                    skipResumeReload = true
                    dataHistoryTrx(query)
                    // Puts the spoken text into the search field without submitting it, since the
                    // filtered load has already started.
                    searchView!!.setQuery(query, false)
                }

            }
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

}
