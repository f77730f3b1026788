/*
 * Shows a screen listing bonus level transaction history fetched from the server for a date range,
 * optionally filtered by a phone number typed or spoken into the search view. The range is kept in
 * shared preferences under date_from and date_to as yyyy-MM-dd strings: onCreate sets both to
 * today, the date pickers overwrite one end, and dataHistoryTrx reads both back for every request.
 * Start, resume, pull to refresh, text or voice search and a date change each call dataHistoryTrx,
 * and most of them first empty the list and show the loading views. Its Volley callbacks fill the
 * shared list, bind the adapter and switch between rows, shimmer and the empty box. All requests
 * go through one queue that is built on first use and cancelled and stopped in onDestroy.
 */
package com.brinobex.ppob.ppob

import android.app.Activity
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
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.facebook.shimmer.ShimmerFrameLayout
import com.brinobex.ppob.R
import com.brinobex.ppob.SharedPreferencesUtility
import com.brinobex.ppob.SplashScreen
import com.brinobex.ppob.adapter.MyBonusLevelTransaksiAdapter
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.model.MyBonusLevelTransaksiModel
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.util.Tools
import com.miguelcatalan.materialsearchview.MaterialSearchView

import es.dmoral.toasty.Toasty

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

import org.json.JSONException
import org.json.JSONObject

class HistoriBonusLevelTrx : AppCompatActivity(), DatePickerDialog.OnDateSetListener {

    private var recyclerView: RecyclerView? = null
    /**
     * Stays null until the first non-empty response reaches initview, so the reset paths use a
     * safe call on it.
     */
    private var bAdapter: MyBonusLevelTransaksiAdapter? = null

    /**
     * The single list that every adapter built by initview wraps; reset paths clear it in place
     * and the response handler refills it, so adapters see changes through this same instance.
     */
    private var homeListModelClassArrayList1: ArrayList<MyBonusLevelTransaksiModel>? = null
    /**
     * Backing field for requestQueue, built on first use and released in onDestroy.
     */
    private var mRequestQueue: RequestQueue? = null

    var txt: TextView? = null
    var backButton: ImageView? = null
    var searchView: MaterialSearchView? = null
    var swiperefresh: SwipeRefreshLayout? = null

    /**
     * Shimmer placeholder that the reset paths start and that each response outcome stops.
     */
    var container: ShimmerFrameLayout? = null

    var txt_date_from: TextView? = null
    var txt_date_to: TextView? = null

    /**
     * Put on each request so onDestroy can cancel them as a group.
     */
    val TAG: String = ""

    /**
     * The response loop reads only index 1, so every row gets that drawable.
     */
    var iconImage =
            arrayOf(R.drawable.debit, R.drawable.credit)

    /**
     * Holds the drawable for the row being built in the response loop.
     */
    var img: Int?= null
    /**
     * These flags tell onDateSet which end of the range the open picker edits; each show method
     * sets one true and the other false.
     */
    var act_date_from: Boolean?= false
    var act_date_to: Boolean?= false
    /**
     * Set after a voice search starts its own request, so the onResume that follows the return
     * from the recognizer does not replace the filtered result with an unfiltered one.
     */
    private var skipResumeReload = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_bonus_level_transaksi)

        recyclerView = findViewById(R.id.recyclerView) as RecyclerView
        val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(this@HistoriBonusLevelTrx)
        recyclerView!!.layoutManager = mLayoutManager
        recyclerView!!.itemAnimator = DefaultItemAnimator()

        homeListModelClassArrayList1 = ArrayList<MyBonusLevelTransaksiModel>()

        backButton = findViewById(R.id.backButton)
        val mToolbar = findViewById<Toolbar>(R.id.toolbar)
        txt = findViewById(R.id.txt)
        txt!!.setText("Histori bonus level transaksi")
        setSupportActionBar(mToolbar)
        backButton!!.setOnClickListener(View.OnClickListener { finish() })

        searchView = findViewById(R.id.search_view)
        searchView!!.setVoiceSearch(true)
        searchView!!.setCursorDrawable(R.drawable.custom_cursor)
        searchView!!.setEllipsize(true)
        // A submitted query is sent as the phone filter after the list is emptied and the loading
        // views are shown.
        searchView!!.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String) : Boolean {
                homeListModelClassArrayList1!!.clear()
                bAdapter?.notifyDataSetChanged()
                container!!.startShimmer()
                findViewById<RelativeLayout>(R.id.box_empty).visibility = View.GONE
                findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.VISIBLE

                var phone = query
                dataHistoryTrx(phone)
                return false
            }

            override fun onQueryTextChange(newText: String) : Boolean {
                return false
            }
        })

        // Opening or closing the search view needs no extra handling
        searchView!!.setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
            override fun onSearchViewShown() {
            }

            override fun onSearchViewClosed() {
            }
        })

        swiperefresh = findViewById(R.id.swiperefresh)
        // Pull to refresh drops any phone filter and reloads with the saved dates; each response
        // branch turns isRefreshing off again.
        swiperefresh!!.setOnRefreshListener {
            homeListModelClassArrayList1!!.clear()
            bAdapter?.notifyDataSetChanged()
            container!!.startShimmer()
            findViewById<RelativeLayout>(R.id.box_empty).visibility = View.GONE
            findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.VISIBLE
            var phone = ""
            dataHistoryTrx(phone)
        }

        // The search and refresh listeners above use container, but they can only fire after
        // onCreate returns, by which point it is assigned here.
        container = findViewById(R.id.shimmer_view_container)
        container!!.startShimmer()

        // Writes no under the notifikasi key each time the screen is created.
        SharedPreferencesUtility(baseContext).save("notifikasi", "no")

        findViewById<LinearLayout>(R.id.layout_date_from).setOnClickListener {
            showDatePickerDialogFrom()
        }

        findViewById<LinearLayout>(R.id.layout_date_to).setOnClickListener {
            showDatePickerDialogTo()
        }

        txt_date_from = findViewById(R.id.txt_date_from)
        txt_date_to = findViewById(R.id.txt_date_to)

        //set default
        val networkDateFrom = SimpleDateFormat("MMM dd yyyy").format(Calendar.getInstance().time)
        txt_date_from!!.text = networkDateFrom

        val networkDateTo = SimpleDateFormat("MMM dd yyyy").format(Calendar.getInstance().time)
        txt_date_to!!.text = networkDateTo

        //set default api date formating
        val strGetDate0 = SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().time)

        // With both ends saved as today, the first load covers only the current day until a picker
        // changes one end.
        var date_from = strGetDate0
        SharedPreferencesUtility(baseContext).save("date_from", date_from)

        val strGetDate = SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().time)

        var date_to = strGetDate
        SharedPreferencesUtility(baseContext).save("date_to", date_to)

    }

    /**
     * Builds a POST body from the phone argument plus date_from, date_to and accesstoken read from
     * shared preferences, and sends it only when CheckConnectivity reports a connection. Otherwise
     * only a warning toast appears, and the loading views stay as the caller left them. Callers
     * pass an empty phone when no search is active.
     */
    fun dataHistoryTrx(phone: String) {

        var method_GET_DATA_HISTORY_BONUS_LEVEL_TRANSAKSI = Constants.METHOD_GET_DATA_HISTORY_BONUS_LEVEL_TRANSAKSI

        if (CheckConnectivity(baseContext).isConnected()){

            val params = JSONObject()
            params.put("cmd", "transfer_deposit")
            params.put("phone", phone)
            params.put("date_from", SharedPreferencesUtility(baseContext).getValueString("date_from"))
            params.put("date_to", SharedPreferencesUtility(baseContext).getValueString("date_to"))
            params.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))

            val request = JsonObjectRequest(
                    Request.Method.POST, method_GET_DATA_HISTORY_BONUS_LEVEL_TRANSAKSI, params,
                    Response.Listener<JSONObject> { response ->
                        try {

                            // Only a response that contains an error key, whatever its value, is
                            // read as a history list; one without the key gets the error toast and
                            // the empty box.
                            if (response.has("error")) {

                                val historyArray = response.getJSONArray("history_bonus")

                                // An empty history_bonus array leaves the list as it is and shows
                                // the empty box instead of rows.
                                if (historyArray.length() > 0) {

                                    // Cleared again here because onStart and onResume call
                                    // dataHistoryTrx without emptying the list first, and a fresh
                                    // launch passes through both, so two responses can arrive.
                                    homeListModelClassArrayList1!!.clear()

                                    for (i in 0 until historyArray.length()) {
                                        val dataObj = historyArray.get(i) as JSONObject

                                        img = iconImage[1]

                                        // getString throws JSONException when any of these keys is
                                        // missing, which sends the whole response to the catch
                                        // block below.
                                        val homeListModelClassName = MyBonusLevelTransaksiModel(
                                            img!!,
                                                dataObj.getString("account_id"),
                                                dataObj.getString("trx_id"),
                                                dataObj.getString("level"),
                                                dataObj.getString("bonus"),
                                                dataObj.getString("category"),
                                                dataObj.getString("dates"),
                                                dataObj.getString("bonus_awal"),
                                                dataObj.getString("bonus_akhir"),
                                            dataObj.getString("status")
                                        )

                                        homeListModelClassArrayList1!!.add(homeListModelClassName)
                                    }

                                    // A new adapter is bound after every successful load, so rows
                                    // appear even when no adapter existed yet.
                                    initview()

                                    if (swiperefresh != null){
                                        swiperefresh!!.isRefreshing = false
                                    }
                                    findViewById<RelativeLayout>(R.id.box_empty).visibility = View.GONE
                                    findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.GONE
                                    container!!.stopShimmer()

                                }else{

                                    if (swiperefresh != null){
                                        swiperefresh!!.isRefreshing = false
                                    }
                                    container!!.stopShimmer()
                                    findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.GONE
                                    findViewById<RelativeLayout>(R.id.box_empty).visibility = View.VISIBLE
                                }

                            }else {

                                Toasty.error(applicationContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_SHORT, true).show()
                                if (swiperefresh != null){
                                    swiperefresh!!.isRefreshing = false
                                }
                                container!!.stopShimmer()
                                findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.GONE
                                findViewById<RelativeLayout>(R.id.box_empty).visibility = View.VISIBLE

                            }

                        } catch (e: JSONException) {
                            // A malformed response ends like an empty one: the spinner and shimmer
                            // stop and the empty box shows, with no toast.
                            e.printStackTrace()

                            if (swiperefresh != null){
                                swiperefresh!!.isRefreshing = false
                            }
                            container!!.stopShimmer()
                            findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.GONE
                            findViewById<RelativeLayout>(R.id.box_empty).visibility = View.VISIBLE
                        }
                    },
                    Response.ErrorListener { error ->
                        if (swiperefresh != null){
                            swiperefresh!!.isRefreshing = false
                        }
                        container!!.stopShimmer()
                        findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.box_empty).visibility = View.VISIBLE
                        // Network failures and timeouts end here once the retry policy is spent,
                        // with the same empty-box state as a bad response plus a long toast.
                        Toast.makeText(baseContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
                    }
            )

            // Allows 30000 ms per attempt, with Volley's default retry count and backoff
            // multiplier.
            request.retryPolicy = DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )

            addToRequestQueue(request)

        }else{
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        }

    }

    /**
     * Every request passes through here, so each carries TAG and lands on the shared queue.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        requestQueue?.add(req)
    }

    /**
     * Built from applicationContext on first access, so the queue does not hold the activity
     * itself, and reused by later requests.
     */
    val requestQueue: RequestQueue?
        get() {
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(applicationContext)
            }

            return mRequestQueue
        }

    /**
     * Wraps the shared list and replaces any previous adapter on the view.
     */
    private fun initview() {
        bAdapter = MyBonusLevelTransaksiAdapter(this@HistoriBonusLevelTrx, homeListModelClassArrayList1!!)
        recyclerView!!.setAdapter(bAdapter)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        // Binds the toolbar search item to the search view that onCreate set up, since the menu is
        // built after onCreate.
        searchView!!.setMenuItem(menu.findItem(R.id.action_search))
        return true
    }

    override fun onDestroy() {
        // Cancelling by tag before stopping keeps pending callbacks from touching the views of a
        // destroyed activity.
        mRequestQueue?.cancelAll(TAG)
        mRequestQueue?.stop()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // Reloads with the saved dates and no phone filter each time the screen returns to the
        // foreground, except right after a voice search has started its own fetch.
        if (skipResumeReload) {
            skipResumeReload = false
        } else {
            var phone = ""
            dataHistoryTrx(phone)
        }
    }

    override fun onStart() {
        super.onStart()

        // Fetches with no phone filter each time the activity becomes visible, and onResume
        // follows with its own call.
        var phone = ""
        dataHistoryTrx(phone)
    }

    /**
     * The dialog opens on today's date and reports back through onDateSet, since the activity is
     * its listener.
     */
    private fun showDatePickerDialogFrom() {
        act_date_from = true
        act_date_to = false
        val dialog = DatePickerDialog(
            this,
            this,
            Calendar.getInstance().get(Calendar.YEAR),
            Calendar.getInstance().get(Calendar.MONTH),
            Calendar.getInstance().get(Calendar.DATE)
        )
        dialog.show()
    }

    /**
     * Mirrors the from picker but points onDateSet at the to end.
     */
    private fun showDatePickerDialogTo() {
        act_date_to = true
        act_date_from = false
        val dialog = DatePickerDialog(
                this,
                this,
                Calendar.getInstance().get(Calendar.YEAR),
                Calendar.getInstance().get(Calendar.MONTH),
                Calendar.getInstance().get(Calendar.DATE)
        )
        dialog.show()
    }

    /**
     * The month arrives zero-based, as Calendar.MONTH also is, so it is set unchanged; for example
     * month 2 is March and formats as 03 in yyyy-MM-dd. Only the date fields are replaced, so the
     * time of day stays at the current time.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {

        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        val timeInMillis = calendar.timeInMillis

        val strGetDate = SimpleDateFormat("yyyy-MM-dd").format(calendar.time)

        // Any state other than act_date_from true writes the to end.
        if (act_date_from == true){
            SharedPreferencesUtility(baseContext).save("date_from", strGetDate)
            txt_date_from!!.text = Tools.getFormattedDateSimple(timeInMillis)

        }else{
            SharedPreferencesUtility(baseContext).save("date_to", strGetDate)
            txt_date_to!!.text = Tools.getFormattedDateSimple(timeInMillis)

        }

        // Any date change reloads with no phone filter, which drops a search that was active.
        homeListModelClassArrayList1!!.clear()
        bAdapter?.notifyDataSetChanged()
        container!!.startShimmer()
        findViewById<RelativeLayout>(R.id.box_empty).visibility = View.GONE
        findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.VISIBLE
        var phone = ""
        dataHistoryTrx(phone)

    }

    override fun onBackPressed() {
        // An open search view takes the back press first and is only closed.
        if (searchView!!.isSearchOpen) {
            searchView!!.closeSearch()
        } else {
            // Without the extra it falls to the plain back path.
            val intent = intent.getStringExtra("click")

            // When the screen was opened from a notification, it finishes and then starts
            // SplashScreen in a new task with the old task cleared.
            if(intent == "from_notif") {
                super.onBackPressed();
                startActivity(Intent(baseContext, SplashScreen::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

            }else{
                super.onBackPressed();
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handles the voice search result enabled in onCreate; other results go to the superclass.
        if (requestCode == MaterialSearchView.REQUEST_VOICE && resultCode == Activity.RESULT_OK) {
            val matches = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            // Only the first recognizer match is used, as the phone filter.
            if (matches != null && matches.size > 0) {
                var searchWrd: String = matches!!.get(0)
                if (!TextUtils.isEmpty(searchWrd)) {

                    homeListModelClassArrayList1!!.clear()
                    bAdapter?.notifyDataSetChanged()
                    container!!.startShimmer()
                    findViewById<RelativeLayout>(R.id.box_empty).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.VISIBLE
                    var phone = searchWrd
                    dataHistoryTrx(phone)
                    // Set after the fetch starts, so the onResume that runs once this returns
                    // skips its unfiltered reload.
                    skipResumeReload = true

                    // Passing false shows the spoken text in the search box without submitting it;
                    // a submit would start a second fetch.
                    searchView!!.setQuery(searchWrd, false)
                }
            }
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

}
