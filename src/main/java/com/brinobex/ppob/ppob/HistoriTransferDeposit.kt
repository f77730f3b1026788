/*
 * Shows the history of deposit transfers for a chosen date range, loaded from a server by POST
 * through Volley. onCreate wires the views and stores today's date as both ends of the range in
 * SharedPreferencesUtility. Search, swipe refresh, the date pickers and voice input each clear the
 * list, show the shimmer loading box and call dataHistoryTrx. That method reads the stored range
 * and access token, sends the request, builds model entries from the "history_trx" array and hands
 * the list to a new adapter through initview; each failure path hides the loading box and shows
 * the empty box. onStart and onResume both call dataHistoryTrx(""), and skipResumeReload lets a
 * voice search result survive the resume that follows it.
 */
package com.brinobex.ppob.ppob

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.TextUtils
import android.view.Menu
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
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.facebook.shimmer.ShimmerFrameLayout
import com.brinobex.ppob.R
import com.brinobex.ppob.SharedPreferencesUtility
import com.brinobex.ppob.SplashScreen
import com.brinobex.ppob.adapter.MyTransactionTransferDepositAdapter
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.model.MyTransactionTransferDepositModel
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.util.Tools
import com.miguelcatalan.materialsearchview.MaterialSearchView

import es.dmoral.toasty.Toasty

import java.text.SimpleDateFormat
import java.util.Calendar

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements DatePickerDialog.OnDateSetListener so that both date dialogs report to the one
 * onDateSet, which tells them apart by the act_date_from flag.
 */
class HistoriTransferDeposit : AppCompatActivity(), DatePickerDialog.OnDateSetListener {

    private var recyclerView: RecyclerView? = null
    private var bAdapter: MyTransactionTransferDepositAdapter? = null
    /**
     * The list the adapter is built on; loads and resets clear it in place, so the adapter and
     * this field always refer to the same object.
     */
    private var homeListModelClassArrayList1: ArrayList<MyTransactionTransferDepositModel>? = null
    val TAG = ""
    private var mRequestQueue: RequestQueue? = null
    /**
     * Set only by onActivityResult, and read and reset by the next onResume, so exactly one resume
     * reload is skipped.
     */
    private var skipResumeReload = false

    /**
     * Icon resource for the entry being parsed; it is assigned inside the parsing loop and passed
     * to each model.
     */
    var img: Int ?= null

    /**
     * Index 0 is used for "debit" entries and index 1 for "credit" entries in dataHistoryTrx.
     */
    var iconImage: Array<Int> = arrayOf(
        R.drawable.debit,
        R.drawable.credit
    )

    var txt: TextView ?= null
    var searchView: MaterialSearchView ?= null
    var backButton: ImageView ?= null
    var swiperefresh: SwipeRefreshLayout ?= null
    var container: ShimmerFrameLayout ?= null
    /**
     * Exactly one of these is set true by the dialog that was opened last; onDateSet checks only
     * act_date_from and treats every other case as the "to" date.
     */
    var act_date_from: Boolean? = false
    var act_date_to: Boolean? = false
    var txt_date_from: TextView ?= null
    var txt_date_to: TextView ?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_transaction_transfer_deposit)

        recyclerView = findViewById<View>(R.id.recyclerView) as RecyclerView
        val layoutManager1 = LinearLayoutManager(this)
        recyclerView!!.layoutManager = layoutManager1
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        homeListModelClassArrayList1 = ArrayList<MyTransactionTransferDepositModel>()

        backButton = findViewById(R.id.backButton)
        backButton!!.setOnClickListener { finish() }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        txt = findViewById(R.id.txt)
        txt!!.text = "Histori transfer deposit"
        setSupportActionBar(toolbar)

        searchView = findViewById<MaterialSearchView>(R.id.search_view)
        searchView!!.setVoiceSearch(true)
        searchView!!.setCursorDrawable(R.drawable.custom_cursor)
        searchView!!.setEllipsize(true)
        // Submitting a query resets the screen and reloads with the query as the "phone" filter;
        // returning false leaves the submit event to the search view's own handling.
        searchView!!.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                homeListModelClassArrayList1!!.clear()
                bAdapter?.notifyDataSetChanged()
                container!!.startShimmer()
                findViewById<RelativeLayout>(R.id.box_empty).setVisibility(View.GONE)
                findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).setVisibility(
                    View.VISIBLE)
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

        swiperefresh = findViewById(R.id.swiperefresh)
        // A pull to refresh reloads with an empty filter, which also rebuilds the search
        // suggestions.
        swiperefresh!!.setOnRefreshListener {
            homeListModelClassArrayList1!!.clear()
            bAdapter?.notifyDataSetChanged()
            container!!.startShimmer()
            findViewById<RelativeLayout>(R.id.box_empty).setVisibility(View.GONE)
            findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).setVisibility(View.VISIBLE)
            dataHistoryTrx("")
        }

        // container is assigned after the search and refresh listeners that use it, which is fine
        // because those listeners only run after onCreate has finished.
        container = findViewById(R.id.shimmer_view_container)
        container!!.startShimmer()

        SharedPreferencesUtility(getBaseContext()).save("notifikasi", "no")

        findViewById<LinearLayout>(R.id.layout_date_from).setOnClickListener(View.OnClickListener {
            showDatePickerDialogFrom()
        })

        findViewById<LinearLayout>(R.id.layout_date_to).setOnClickListener(View.OnClickListener {
            showDatePickerDialogTo()
        })

        txt_date_from = findViewById(R.id.txt_date_from)
        txt_date_to = findViewById(R.id.txt_date_to)

        // The label uses the "MMM dd yyyy" form, while the stored values below use "yyyy-MM-dd"
        // for the request, so the first load covers only today.
        val c_date_from = Calendar.getInstance()
        val df_date_from = SimpleDateFormat("MMM dd yyyy")
        val formattedDate_date_from = df_date_from.format(c_date_from.time)
        txt_date_from!!.text = formattedDate_date_from

        val c_date_to = Calendar.getInstance()
        val df_date_to = SimpleDateFormat("MMM dd yyyy")
        val formattedDate_date_to = df_date_to.format(c_date_to.time)
        txt_date_to!!.text = formattedDate_date_to

        val c_date_from_format = Calendar.getInstance()
        val df_date_from_format = SimpleDateFormat("yyyy-MM-dd")
        val formattedDate_date_from_format = df_date_from_format.format(c_date_from_format.time)
        SharedPreferencesUtility(getBaseContext()).save("date_from", formattedDate_date_from_format)

        val c_date_to_format = Calendar.getInstance()
        val df_date_to_format = SimpleDateFormat("yyyy-MM-dd")
        val formattedDate_date_to_format = df_date_to_format.format(c_date_to_format.time)
        SharedPreferencesUtility(getBaseContext()).save("date_to", formattedDate_date_to_format)
    }

    /**
     * The parameter is sent as the "phone" field; an empty string asks for the unfiltered list and
     * is also the only case that refreshes the search suggestions.
     */
    fun dataHistoryTrx(phone: String) {
        val URL: String = Constants.METHOD_GET_DATA_HISTORY_TRANSAKSI_TRANSFER_DEPOSIT
        if (CheckConnectivity(getBaseContext()).isConnected) {
            val jsonObject = JSONObject()
            jsonObject.put("cmd", "transfer_deposit")
            jsonObject.put("phone", phone)
            // The range is read from preferences at call time, so a date saved in onDateSet just
            // before this call is already in effect.
            jsonObject.put("date_from", SharedPreferencesUtility(getBaseContext()).getValueString("date_from"))
            jsonObject.put("date_to", SharedPreferencesUtility(getBaseContext()).getValueString("date_to"))
            jsonObject.put("accesstoken", SharedPreferencesUtility(getBaseContext()).getValueString("accesstoken"))
            val jsonObjectRequest1 = JsonObjectRequest(
                Request.Method.POST, URL, jsonObject,
                { response ->
                    try {
                        // The list is filled only when the response contains an "error" key; a
                        // response without that key shows the failure toast and the empty box
                        // in place of the loading views.
                        if (!response.has("error"))
                        {
                            Toasty.error(
                                getApplicationContext(),
                                "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.",
                                Toast.LENGTH_SHORT, true
                            ).show()
                            swiperefresh?.isRefreshing = false
                            container!!.stopShimmer()
                            findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).setVisibility(View.GONE)
                            findViewById<RelativeLayout>(R.id.box_empty).setVisibility(View.VISIBLE)
                        }
                        else
                        {
                            // getJSONArray throws JSONException when "history_trx" is missing or
                            // not an array, which lands in the catch block below and shows the
                            // empty box.
                            val jsonArray = response.getJSONArray("history_trx")
                            // An empty array leaves the old list as it is, but every caller clears
                            // it first, so the screen shows only the empty box.
                            if (jsonArray.length() > 0) {
                                homeListModelClassArrayList1!!.clear()
                                for (i in 0 until jsonArray.length()) {
                                    val data = jsonArray[i] as JSONObject
                                    if (data.getString("type_trf") == "debit") {
                                        img = iconImage[0]
                                    }
                                    if (data.getString("type_trf") == "credit") {
                                        img = iconImage[1]
                                    }
                                    val home = MyTransactionTransferDepositModel(
                                        img!!,
                                        data.getString("amount"),
                                        data.getString("status"),
                                        data.getString("ref_id"),
                                        data.getString("account_number"),
                                        data.getString("recipient_name"),
                                        data.getString("timestamp"))
                                    homeListModelClassArrayList1!!.add(home)
                                }
                                // For example, entries with accounts A, B, A give the suggestions
                                // A, name of the first A entry, B, name of the B entry; later
                                // duplicates add nothing.
                                val suggestions: MutableList<String?> = ArrayList()
                                if (phone == "")
                                {
                                    // Search suggestions from entries with distinct account numbers
                                    val seen: MutableSet<String?> = HashSet()
                                    val select: MutableList<MyTransactionTransferDepositModel> = ArrayList()

                                    for (item in homeListModelClassArrayList1!!) {
                                        if (seen.add(item.account_number)) {
                                            select.add(item)
                                        }
                                    }
                                    for (po in select) {
                                        suggestions.add(po.account_number)
                                        suggestions.add(po.recipient_name)
                                    }
                                    searchView!!.setSuggestions(suggestions.toTypedArray())
                                    searchView!!.setHint("Ketik nomor tujuan atau nama penerima")
                                }
                                // A new adapter is created on every successful load rather than
                                // notifying the old one.
                                initview()

                                swiperefresh?.isRefreshing = false
                                findViewById<RelativeLayout>(R.id.box_empty).setVisibility(View.GONE)
                                findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).setVisibility(
                                    View.GONE)
                                container!!.stopShimmer()
                            } else {
                                swiperefresh?.isRefreshing = false
                                container!!.stopShimmer()
                                findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).setVisibility(View.GONE)
                                findViewById<RelativeLayout>(R.id.box_empty).setVisibility(View.VISIBLE)
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        swiperefresh?.isRefreshing = false
                        container!!.stopShimmer()
                        findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).setVisibility(View.GONE)
                        findViewById<RelativeLayout>(R.id.box_empty).setVisibility(View.VISIBLE)
                    }
                }, { error ->
                    swiperefresh?.isRefreshing = false
                    container!!.stopShimmer()
                    findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).setVisibility(View.GONE)
                    findViewById<RelativeLayout>(R.id.box_empty).setVisibility(View.VISIBLE)
                    Toast.makeText(getBaseContext(), "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
                })

            // Timeout of 30000 ms with one retry; with Volley's default backoff multiplier of 1
            // the retry waits up to 30000 + 30000 × 1 = 60000 ms, so a request can take up to two
            // attempts.
            jsonObjectRequest1.retryPolicy = DefaultRetryPolicy(
                30000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )

            addToRequestQueue(jsonObjectRequest1)
        } else {
            // Without a connection the loading box stays visible and the shimmer keeps running,
            // because no response handler will run.
            Toasty.warning(getBaseContext(), "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        }
    }

    /**
     * Tagging each request with TAG lets onDestroy cancel all of them together.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)
    }

    /**
     * The queue is created lazily on first use and reused afterward; it is built on the
     * application context rather than the activity.
     */
    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext())
        }
        return mRequestQueue
    }

    private fun initview() {
        // The adapter keeps a reference to the shared list, so later clear calls followed by
        // notifyDataSetChanged empty what is on screen.
        bAdapter = MyTransactionTransferDepositAdapter(this@HistoriTransferDeposit, homeListModelClassArrayList1!!)
        recyclerView!!.adapter = bAdapter
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        val item = menu.findItem(R.id.action_search)
        // Binds the toolbar search item to the search view; this runs after onCreate, where
        // searchView is assigned.
        searchView!!.setMenuItem(item)
        return true
    }

    override fun onDestroy() {
        // Pending requests are cancelled before the queue stops, so their response handlers don't
        // run against views that are being destroyed.
        mRequestQueue?.cancelAll(TAG)
        mRequestQueue?.stop()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // After a voice search the resume that follows returning from the recognizer would
        // otherwise reload with an empty filter and replace the filtered results.
        if (skipResumeReload) {
            skipResumeReload = false
        } else {
            dataHistoryTrx("")
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart runs before onResume, and each of them calls dataHistoryTrx("") unless the skip
        // flag is set.
        dataHistoryTrx("")
    }

    private fun showDatePickerDialogFrom() {
        act_date_from = true
        act_date_to = false
        // The dialog always opens on today's date, not on the value already chosen for that end of
        // the range.
        val mcurrentDate = Calendar.getInstance()
        val mYear = mcurrentDate[Calendar.YEAR]
        val mMonth = mcurrentDate[Calendar.MONTH]
        val mDay = mcurrentDate[Calendar.DAY_OF_MONTH]
        val dialog = DatePickerDialog(this@HistoriTransferDeposit, this, mYear, mMonth, mDay)
        dialog.show()
    }

    private fun showDatePickerDialogTo() {
        act_date_to = true
        act_date_from = false
        val mcurrentDate = Calendar.getInstance()
        val mYear = mcurrentDate[Calendar.YEAR]
        val mMonth = mcurrentDate[Calendar.MONTH]
        val mDay = mcurrentDate[Calendar.DAY_OF_MONTH]
        val dialog = DatePickerDialog(this@HistoriTransferDeposit, this, mYear, mMonth, mDay)
        dialog.show()
    }

    /**
     * monthOfYear is zero based, as Calendar.MONTH is, so a value of 2 is written as "03" in the
     * yyyy-MM-dd string.
     */
    override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val c = Calendar.getInstance()
        c.set(Calendar.YEAR, year)
        c.set(Calendar.MONTH, monthOfYear)
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        val date = c.timeInMillis
        val df_date_format = SimpleDateFormat("yyyy-MM-dd")
        val formattedDate_date_format = df_date_format.format(c.time)

        // Saves the stored value in request form and the label in the Tools display form, then
        // reloads with the new range.
        if (act_date_from == true) {
            SharedPreferencesUtility(getBaseContext()).save("date_from", formattedDate_date_format)
            txt_date_from!!.text = Tools.getFormattedDateSimple(date)
        } else {
            SharedPreferencesUtility(getBaseContext()).save("date_to", formattedDate_date_format)
            txt_date_to!!.text = Tools.getFormattedDateSimple(date)
        }

        homeListModelClassArrayList1!!.clear()
        bAdapter?.notifyDataSetChanged()
        container!!.startShimmer()
        findViewById<RelativeLayout>(R.id.box_empty).setVisibility(View.GONE)
        findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).setVisibility(View.VISIBLE)
        dataHistoryTrx("")
    }

    override fun onBackPressed() {
        // An open search bar takes the first back press and only closes the search.
        if (searchView!!.isSearchOpen) {
            searchView!!.closeSearch()
        } else {
            // Without the extra it takes the plain back path.
            val isi = intent.getStringExtra("click")
            // When opened with the "from_notif" extra, back finishes this screen and starts
            // SplashScreen in a fresh task, clearing the existing one.
            if (isi == "from_notif") {
                super.onBackPressed()
                startActivity(Intent(getBaseContext(), SplashScreen::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP))
            } else {
                super.onBackPressed()
            }
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handles the result of the voice search that setVoiceSearch(true) enables; other requests
        // go to the superclass.
        if (requestCode == MaterialSearchView.REQUEST_VOICE && resultCode == RESULT_OK) {
            val matches = data!!.getStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS)
            if (matches != null && matches.size > 0) {
                val searchWrd = matches[0]
                if (!TextUtils.isEmpty(searchWrd)) {
                    homeListModelClassArrayList1!!.clear()
                    bAdapter?.notifyDataSetChanged()
                    container!!.startShimmer()
                    findViewById<RelativeLayout>(R.id.box_empty).setVisibility(View.GONE)
                    findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).setVisibility(View.VISIBLE)
                    // Must be set before the resume that follows this result, so the filtered load
                    // below is not replaced by an unfiltered one.
                    skipResumeReload = true
                    dataHistoryTrx(searchWrd)
                    // submit is false, so the text is only shown in the search bar and the submit
                    // listener doesn't send a second request.
                    searchView!!.setQuery(searchWrd, false)
                }
            }
            // Returns without calling the superclass for the voice request code, whether or not a
            // usable match was found.
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
