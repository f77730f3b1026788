/*
 * Shows transaction history for a date range, loaded from the server with Volley and listed in a
 * RecyclerView. Every load goes through dataHistoryTrx, which posts the search text as phone, the
 * date_from and date_to saved in SharedPreferences and the access token, then rebuilds the shared
 * list and adapter or shows the empty box. Search, swipe refresh, a picked date and a voice result
 * first clear the list and show the shimmer placeholder, then call it; onStart and onResume call
 * it directly. Date pickers write the chosen date to preferences before reloading, so the request
 * reads the range from there rather than from the views. The request queue is created on first use
 * and is cancelled and stopped in onDestroy.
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
import com.brinobex.ppob.adapter.MyTransactionPascaAdapter
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.model.MyTransactionPascaModel
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.util.Tools
import com.miguelcatalan.materialsearchview.MaterialSearchView

import es.dmoral.toasty.Toasty

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements OnDateSetListener itself, so both date dialogs report to the one onDateSet, which
 * uses act_date_from and act_date_to to tell them apart.
 */
class HistoriTransaksiPasca : AppCompatActivity(), DatePickerDialog.OnDateSetListener {

    /**
     * Shimmer placeholder; it is assigned later in onCreate than the listeners that use it, which
     * works because those listeners run only after onCreate returns.
     */
    var container : ShimmerFrameLayout? = null
    var swiperefresh: SwipeRefreshLayout? = null
    var backButton: ImageView? = null
    var txt: TextView? = null

    /**
     * Only iconImage[0] and debitLogo[1] are read, when each row model is built.
     */
    var iconImage: Array<Int> = arrayOf(R.drawable.mobile_1, R.drawable.electricity_1)
    var debitLogo: Array<Int> = arrayOf(R.drawable.visa, R.drawable.wallet)

    /**
     * Set on every request by addToRequestQueue and matched by cancelAll in onDestroy.
     */
    val TAG = ""

    var searchView: MaterialSearchView? = null

    private var mRequestQueue: RequestQueue? = null
    /**
     * Set just before a voice-search load so that the onResume that follows does not replace it
     * with an unfiltered load; onResume clears it again.
     */
    private var skipResumeReload = false
    private var bAdapter: MyTransactionPascaAdapter? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Backing list shared by all loads and handed to each new adapter; it is cleared before every
     * reload and refilled from the response.
     */
    private var homeListModelClassArrayList1: ArrayList<MyTransactionPascaModel>? = null

    var txt_date_from: TextView? = null
    var txt_date_to: TextView? = null
    /**
     * Which date dialog is open; the show methods set exactly one of the two to true before the
     * dialog appears.
     */
    var act_date_from: Boolean? = false
    var act_date_to: Boolean? = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_transaction_pasca)

        recyclerView = findViewById(R.id.recyclerView)
        val mLayoutManager = LinearLayoutManager(this)
        recyclerView!!.layoutManager = mLayoutManager
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        homeListModelClassArrayList1 = ArrayList()

        backButton = findViewById(R.id.backButton)
        backButton!!.setOnClickListener({
            finish()
        })

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        txt = findViewById(R.id.txt)
        // With no "titlebar" extra, Kotlin's nullable toString() puts the text "null" in the
        // title.
        txt!!.text = intent.getStringExtra("titlebar").toString()
        setSupportActionBar(toolbar)


        searchView = findViewById<View>(R.id.search_view) as MaterialSearchView
        searchView!!.setVoiceSearch(true)
        searchView!!.setCursorDrawable(R.drawable.custom_cursor)
        searchView!!.setEllipsize(true)
        searchView!!.setOnSearchViewListener(object: MaterialSearchView.SearchViewListener{
            override fun onSearchViewShown() {

            }

            override fun onSearchViewClosed() {

            }
        })

        searchView!!.setOnQueryTextListener(object: MaterialSearchView.OnQueryTextListener{
            // Submitting a search queries the server again, with the text as the phone field,
            // instead of filtering the rows already loaded.
            override fun onQueryTextSubmit(query: String): Boolean {

                // Clearing and notifying first empties the visible rows at once, so old results do
                // not sit under the shimmer while the request runs.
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

        swiperefresh = findViewById(R.id.swiperefresh)
        // Reloads with an empty phone, which also rebuilds the search suggestions; every response
        // and error path of dataHistoryTrx stops the spinner.
        swiperefresh!!.setOnRefreshListener {

            homeListModelClassArrayList1!!.clear()
            bAdapter?.notifyDataSetChanged()
            container!!.startShimmer()
            findViewById<RelativeLayout>(R.id.box_empty).visibility = View.GONE
            findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.VISIBLE

            dataHistoryTrx("")

        }

        container = findViewById(R.id.shimmer_view_container)
        container!!.startShimmer()

        SharedPreferencesUtility(baseContext).save("notifikasi", "no")

        findViewById<LinearLayout>(R.id.layout_date_from).setOnClickListener {
            showDatePickerDialogFrom()
        }

        findViewById<LinearLayout>(R.id.layout_date_to).setOnClickListener {
            showDatePickerDialogTo()
        }

        txt_date_from = findViewById(R.id.txt_date_from)
        txt_date_to = findViewById(R.id.txt_date_to)

        // Both shown dates start at today in MMM dd yyyy form; the yyyy-MM-dd copies saved below
        // are what the request reads, so the first load covers today only.
        val c1 = Calendar.getInstance()
        val dateFormatTxtFrom = SimpleDateFormat("MMM dd yyyy")
        val date_from_txt = dateFormatTxtFrom.format(c1.getTime())
        txt_date_from!!.text = date_from_txt

        val c0 = Calendar.getInstance()
        val dateFormatTxtTo = SimpleDateFormat("MMM dd yyyy")
        val date_to_txt = dateFormatTxtTo.format(c0.getTime())
        txt_date_to!!.text = date_to_txt

        val c2 = Calendar.getInstance()
        val dateFormatFrom = SimpleDateFormat("yyyy-MM-dd")
        val date_from = dateFormatFrom.format(c2.getTime())

        // Overwrites any range left in preferences from an earlier visit, so each opening of this
        // screen starts from today.
        SharedPreferencesUtility(baseContext).save("date_from", date_from)

        val c3 = Calendar.getInstance()
        val dateFormatTo = SimpleDateFormat("yyyy-MM-dd")
        val date_to = dateFormatTo.format(c3.getTime())

        SharedPreferencesUtility(baseContext).save("date_to", date_to)



    }

    /**
     * Posts one history query; phone is the search text, or empty for the full list in the saved
     * range. Dates and token are read from preferences at call time, so callers must save a new
     * date before calling. Volley delivers the listeners below on the main thread, so they can
     * touch views directly.
     */
    fun dataHistoryTrx(phone: String) {

        val METHOD_GET_DATA_HISTORY_TRANSAKSI_PASCA = Constants.METHOD_GET_DATA_HISTORY_TRANSAKSI_PASCA

        // With no connection only a warning toast appears; callers have already started the
        // shimmer and may have cleared the list, and this branch leaves those views and the
        // refresh spinner as they are.
        if (CheckConnectivity(baseContext).isConnected) {

                      val request = JSONObject()
                      request.put("cmd", "prepaid")
                      request.put("phone", phone)
                      request.put("date_from", SharedPreferencesUtility(baseContext).getValueString("date_from"))
                      request.put("date_to", SharedPreferencesUtility(baseContext).getValueString("date_to"))
                      request.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))


            val jsonObjReq = JsonObjectRequest(
                      Request.Method.POST, METHOD_GET_DATA_HISTORY_TRANSAKSI_PASCA, request,
                      Response.Listener { response ->

                          try {

                              // The history is read only when the response carries an "error" key,
                              // whatever its value; a response without that key shows the empty
                              // box and an error toast.
                              if (response.has("error")) {

                                  // getJSONArray throws if history_trx is missing, which lands in
                                  // the catch below and shows the empty box without a toast.
                                  val dataList = response.getJSONArray("history_trx")

                                  if (dataList.length() > 0) {

                                      // Cleared again because onStart and onResume both start a
                                      // load on launch; each response must replace the list, not
                                      // append to it.
                                      homeListModelClassArrayList1!!.clear()

                                      for (i in 0 until dataList.length()) {

                                          // Each field is read with getString, so a row missing
                                          // any of these keys throws and ends the parse in the
                                          // catch below.
                                          val dataArray = dataList.get(i) as JSONObject

                                          // customer_no and price are each passed at two
                                          // constructor positions; the icon and logo are the same
                                          // for every row.
                                          val homeListModelClass = MyTransactionPascaModel(
                                                  this.iconImage[0],
                                                  this.debitLogo[1],
                                                  dataArray.getString("product_name"),
                                                  dataArray.getString("price"),
                                                  dataArray.getString("customer_no"),
                                                  dataArray.getString("status"),
                                                  dataArray.getString("ref_id"),
                                                  dataArray.getString("customer_no"),
                                                  dataArray.getString("buyer_sku_code"),
                                                  dataArray.getString("message"),
                                                  dataArray.getString("rc"),
                                                  dataArray.getString("sn"),
                                                  dataArray.getString("price"),
                                                  dataArray.getString("tele"),
                                                  dataArray.getString("wa"),
                                                  dataArray.getString("date_trx"),
                                                  dataArray.getString("brand")
                                          )

                                          homeListModelClassArrayList1!!.add(homeListModelClass)

                                      }

                                      val list = mutableListOf<String>()

                                      // Suggestions are rebuilt only for unfiltered loads, so a
                                      // search does not shrink them to its own matches.
                                      if (phone == "") {
                                          // Suggestions: each customer number once, with its product name
                                          val data = homeListModelClassArrayList1!!
                                                  .distinctBy { it.customer_no }

                                          // The array alternates number then name: two distinct
                                          // customer numbers give four suggestions. Only repeated
                                          // numbers are dropped; the same name can appear more
                                          // than once.
                                          for (item in data) {
                                              val textNoTujuan  = item.customer_no
                                              val txtNamaProduk = item.billName
                                              list.add(textNoTujuan)
                                              list.add(txtNamaProduk)
                                          }

                                          val suggestions = list.toTypedArray()
                                          searchView!!.setSuggestions(suggestions)
                                          searchView!!.setHint("Ketik nomor tujuan atau nama produk")
                                      }

                                      // The list is full before the adapter is created, so its
                                      // first bind shows all rows.
                                      initview()

                                      swiperefresh?.isRefreshing = false

                                      findViewById<RelativeLayout>(R.id.box_empty).visibility = View.GONE
                                      findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.GONE
                                      container!!.stopShimmer()

                                  } else {
                                      // An empty history is not treated as an error: the empty box
                                      // shows with no toast.
                                      swiperefresh?.isRefreshing = false
                                      container!!.stopShimmer()
                                      findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.GONE
                                      findViewById<RelativeLayout>(R.id.box_empty).visibility = View.VISIBLE
                                  }

                              } else {
                                  swiperefresh?.isRefreshing = false
                                  container!!.stopShimmer()
                                  findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.GONE
                                  findViewById<RelativeLayout>(R.id.box_empty).visibility = View.VISIBLE
                                  Toasty.error(applicationContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_SHORT, true).show()
                              }



                          } catch (e: JSONException) {
                              // Any JSON failure, including one missing key in a single row, ends
                              // here and shows the empty box without a toast.
                              e.printStackTrace()
                              swiperefresh?.isRefreshing = false
                              container!!.stopShimmer()
                              findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.GONE
                              findViewById<RelativeLayout>(R.id.box_empty).visibility = View.VISIBLE
                          }

                      },
                      Response.ErrorListener { error ->
                          swiperefresh?.isRefreshing = false
                          // Network errors, and timeouts once the retry below is used up, end
                          // here.
                          container!!.stopShimmer()
                          findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.GONE
                          findViewById<RelativeLayout>(R.id.box_empty).visibility = View.VISIBLE

                          Toast.makeText(
                              baseContext,
                              "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.",
                              Toast.LENGTH_LONG
                          )
                              .show()
                      })

              // A 30000 ms timeout with one retry; with multiplier 1.0 Volley grows the retry's
              // timeout to 30000 + 30000 × 1.0 = 60000 ms, so an unanswered request can hold the
              // shimmer for about 90 seconds.
              jsonObjReq.retryPolicy = DefaultRetryPolicy(
                      30000,
                      1,
                      1.0f
              )
              addToRequestQueue(jsonObjReq)


        } else {
            Toasty.warning(
                baseContext,
                "Periksa koneksi internet Anda!",
                Toast.LENGTH_SHORT,
                true
            ).show()
        }
    }

    /**
     * Tags the request so that onDestroy can cancel it, then queues it; the queue is created on
     * first use.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)
    }

    /**
     * Builds the queue with the application context so it does not hold this activity; after
     * onDestroy sets it to null, a later call would build a new one.
     */
    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        }
        return mRequestQueue
    }

    /**
     * Makes a new adapter on every successful load instead of updating the old one; bAdapter stays
     * null until the first, so the earlier ?. notify calls do nothing.
     */
    private fun initview() {
        bAdapter = MyTransactionPascaAdapter(this, homeListModelClassArrayList1!!)
        recyclerView!!.adapter = bAdapter

    }

    /**
     * The search view can open only after it is tied to this menu item; searchView is already set
     * because onCreate runs first.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)

        val item = menu.findItem(R.id.action_search)
        searchView!!.setMenuItem(item)
        return true
    }

    /**
     * Cancelling first keeps queued and in-flight responses from reaching listeners that touch
     * this activity's views; stop then ends the queue's threads.
     */
    override fun onDestroy() {
        mRequestQueue?.cancelAll(TAG)
        mRequestQueue?.stop()
        mRequestQueue = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // Reloads unfiltered on every return to the foreground except right after a voice search.
        // Together with onStart, a fresh launch sends two identical loads.
        if (skipResumeReload) {
            skipResumeReload = false
        } else {
            dataHistoryTrx("")
        }

    }

   override fun onStart() {
        super.onStart()

        // onStart runs before onResume and, on return from another activity, before
        // onActivityResult, so this unfiltered load is queued every time.
        dataHistoryTrx("")

    }

    private fun showDatePickerDialogFrom() {
        // Setting both flags each time keeps onDateSet from acting on the choice of an earlier
        // dialog.
        act_date_from = true
        act_date_to = false
        // Opens on today's date, not on the date currently shown.
        val dialog = DatePickerDialog(this, this,
                Calendar.getInstance().get(Calendar.YEAR),
                Calendar.getInstance().get(Calendar.MONTH),
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
        dialog.show()
    }

    private fun showDatePickerDialogTo() {
        act_date_to = true
        act_date_from = false
        val dialog = DatePickerDialog(this, this,
                Calendar.getInstance().get(Calendar.YEAR),
                Calendar.getInstance().get(Calendar.MONTH),
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
        dialog.show()
    }

    override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // Starts from now and replaces only the date, so the time of day stays current; the
        // yyyy-MM-dd format drops it.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, monthOfYear)
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)

        val timeInMilliseconds = calendar.timeInMillis
        // monthOfYear is zero-based, as is Calendar.MONTH, so month index 2 formats as MM = 03.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        val date = dateFormat.format(calendar.time)

        // Any state other than act_date_from == true, including null, saves the end date. The two
        // dates are saved independently and sent as they stand.
        if (act_date_from == true) {
            SharedPreferencesUtility(baseContext).save("date_from", date)
            txt_date_from!!.text = Tools.getFormattedDateSimple(timeInMilliseconds)

        } else {

            SharedPreferencesUtility(baseContext).save("date_to", date)
            txt_date_to!!.text = Tools.getFormattedDateSimple(timeInMilliseconds)

        }

        // Reloads with the new range and an empty phone, so any search submitted earlier no longer
        // filters the list.
        homeListModelClassArrayList1!!.clear()
        bAdapter?.notifyDataSetChanged()
        container!!.startShimmer()
        findViewById<RelativeLayout>(R.id.box_empty).visibility = View.GONE
        findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.VISIBLE

        dataHistoryTrx("")
    }

    override fun onBackPressed() {
        if (searchView!!.isSearchOpen) {
            // Close the search on the back button press.
            searchView!!.closeSearch()
        } else {
            // Only an explicit "from_notif" takes the SplashScreen path; without the extra it is
            // the plain back path.
            if (intent.getStringExtra("click") == "from_notif") {
                // super.onBackPressed finishes this activity; the splash screen then starts in a
                // new task, replacing the existing stack.
                super.onBackPressed()
                startActivity(Intent(baseContext, SplashScreen::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            } else {
                super.onBackPressed()
            }

        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {


        // Handles speech-recognition results for request code 9999; the first phrase returned is
        // used as the search text.
        if (requestCode == 9999 && resultCode == Activity.RESULT_OK) {
            val results = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (results != null && results.size > 0) {
                val searchWrd = results[0]
                if (!TextUtils.isEmpty(searchWrd)) {
                    homeListModelClassArrayList1!!.clear()
                    bAdapter?.notifyDataSetChanged()
                    container!!.startShimmer()
                    findViewById<RelativeLayout>(R.id.box_empty).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.box_item_my_transaction_loading).visibility = View.VISIBLE

                    // Must be set here because onResume follows this callback; otherwise it would
                    // replace the voice load with an unfiltered one.
                    skipResumeReload = true
                    dataHistoryTrx(searchWrd)
                    // Passing false only shows the text in the search box; the load for it was
                    // already started above.
                    searchView!!.setQuery(searchWrd, false)
                }
            }
            // Handled results return without calling the superclass.
            return
        }

        super.onActivityResult(requestCode, resultCode, data)
    }


}
