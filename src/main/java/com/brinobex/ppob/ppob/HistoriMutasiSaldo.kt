/*
 * Shows a list of balance movements fetched from a server for a chosen date range, with text or
 * voice search, pull-to-refresh and two date pickers. The range is kept in shared preferences
 * under "date_from" and "date_to" as yyyy-MM-dd. onCreate sets both to today, onDateSet overwrites
 * one of them, and dataHistoryTrx reads them when it builds each request. Every reload goes
 * through dataHistoryTrx: on start, on resume, on refresh, on search submit, on a voice result and
 * on a date pick. Its Volley callback refills the shared list, rebinds the adapter and sets the
 * shimmer, the loading box and the empty box. A one-shot flag stops onResume from replacing
 * voice-search results with an unfiltered load.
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
import com.brinobex.ppob.adapter.MyMutasiSaldoAdapter
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.model.MyMutasiSaldoModel
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.util.Tools
import com.miguelcatalan.materialsearchview.MaterialSearchView

import es.dmoral.toasty.Toasty

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HistoriMutasiSaldo : AppCompatActivity(), DatePickerDialog.OnDateSetListener {
    val TAG = ""
    lateinit var txt: TextView
    lateinit var searchView: MaterialSearchView
    lateinit var container: ShimmerFrameLayout
    lateinit var backButton: ImageView
    var swiperefresh: SwipeRefreshLayout? = null
    private var bAdapter: MyMutasiSaldoAdapter? = null
    lateinit var txt_date_from: TextView
    lateinit var txt_date_to: TextView
    /**
     * These flags pick which date label the next onDateSet writes. Each show method sets exactly
     * one of the pair to true. onDateSet tests only act_date_from, so any other state writes the
     * "to" date.
     */
    var act_date_from: Boolean? = false
    var act_date_to: Boolean? = false

    var img: Int? = null
    /**
     * The list holds two icons in a fixed order, and the load loop assigns the entry at index 1 to
     * img.
     */
    var iconImage: Array<Int?> = arrayOf(
        R.drawable.debit,
        R.drawable.credit
    )

    private lateinit var recyclerView: RecyclerView
    /**
     * This list is shared with the adapter. Each reload trigger clears it and notifies the adapter
     * so old rows disappear while the request runs. A successful load then refills it in the order
     * the server sent.
     */
    private lateinit var homeListModelClassArrayList1: ArrayList<MyMutasiSaldoModel>

    /**
     * getRequestQueue creates this queue on first use, and onDestroy cancels its requests and
     * stops it.
     */
    private var mRequestQueue: RequestQueue? = null
    /**
     * This flag is set just before a voice-search request is sent. onActivityResult runs before
     * the following onResume, so that onResume sees the flag, clears it and skips the unfiltered
     * reload that would replace the voice results.
     */
    private var skipResumeReload = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mutasi_saldo)

        recyclerView = findViewById(R.id.recyclerView)
        val mLayoutManager: RecyclerView.LayoutManager = LinearLayoutManager(this)
        recyclerView.setLayoutManager(mLayoutManager)
        recyclerView.setItemAnimator(DefaultItemAnimator())
        homeListModelClassArrayList1 = ArrayList()

        backButton = findViewById(R.id.backButton)
        backButton.setOnClickListener {
            finish()
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        txt = findViewById(R.id.txt)
        txt.setText("Riwayat aktivitas saldo")
        setSupportActionBar(toolbar)
        searchView = findViewById(R.id.search_view)
        searchView.setVoiceSearch(true)
        searchView.setCursorDrawable(R.drawable.custom_cursor)
        searchView.setEllipsize(true)

        searchView.setOnQueryTextListener(object :
            MaterialSearchView.OnQueryTextListener {
            // A submitted query is sent as the "phone" field, together with the stored date range.
            // The list is emptied and the loading box shown before the request goes out.
            override fun onQueryTextSubmit(query: String): Boolean {
                homeListModelClassArrayList1!!.clear()
                bAdapter?.notifyDataSetChanged()
                container!!.startShimmer()
                findViewById<View>(R.id.box_empty).visibility = View.GONE
                findViewById<View>(R.id.box_item_my_transaction_loading).visibility = View.VISIBLE
                dataHistoryTrx(query)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })

        searchView.setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
            override fun onSearchViewShown() {
            }

            override fun onSearchViewClosed() {
            }
        })

        // The refresh listener uses container, which is only assigned further down. This works
        // because a refresh gesture can only arrive after onCreate returns. A refresh sends an
        // empty filter, so it reloads the whole range.
        swiperefresh = findViewById(R.id.swiperefresh) as SwipeRefreshLayout
        swiperefresh!!.setOnRefreshListener {
            homeListModelClassArrayList1!!.clear()
            bAdapter?.notifyDataSetChanged()
            container!!.startShimmer()
            findViewById<View>(R.id.box_empty).visibility = View.GONE
            findViewById<View>(R.id.box_item_my_transaction_loading).visibility = View.VISIBLE
            dataHistoryTrx("")
        }

        container = findViewById(R.id.shimmer_view_container)
        container!!.startShimmer()



        SharedPreferencesUtility(baseContext).save("notifikasi", "no")

        findViewById<LinearLayout>(R.id.layout_date_from).setOnClickListener { showDatePickerDialogFrom() }
        findViewById<LinearLayout>(R.id.layout_date_to).setOnClickListener { showDatePickerDialogTo() }

        txt_date_from = findViewById(R.id.txt_date_from)
        txt_date_to = findViewById(R.id.txt_date_to)

        // Both labels start at today, formatted with "MMM dd yyyy" in the device's default locale.
        // These strings are for display only; the values sent to the server are written separately
        // below.
        val calen = Calendar.getInstance()
        val date_from = SimpleDateFormat("MMM dd yyyy").format(calen.time)
        txt_date_from!!.text = date_from

        val cal = Calendar.getInstance()
        val date_to = SimpleDateFormat("MMM dd yyyy").format(cal.time)
        txt_date_to!!.text = date_to

        // The copies sent to the server use yyyy-MM-dd with Locale.US, so digits and separators do
        // not change with the device language. Both default to today, so the first load covers a
        // single day.
        val call = Calendar.getInstance()
        val get_date_from: String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(call.time)
        SharedPreferencesUtility(baseContext).save("date_from", get_date_from)

        val ca = Calendar.getInstance()
        val get_date_to: String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(ca.time)
        SharedPreferencesUtility(baseContext).save("date_to", get_date_to)
    }

    /**
     * Sends one POST with the filter text, the stored range and the access token. The UI is then
     * updated from the Volley callbacks. When there is no connection it only shows a warning toast
     * and sends nothing.
     */
    fun dataHistoryTrx(phone: String) {
        val url: String = Constants.METHOD_GET_DATA_HISTORY_MUTASI_SALDO
        if (CheckConnectivity(baseContext).isConnected) {

            val jsonObject = JSONObject()
            jsonObject.put("cmd", "transfer_deposit")
            jsonObject.put("phone", phone)
            // The range is read from preferences, not from the labels, so whatever onDateSet saved
            // last is what goes to the server.
            jsonObject.put("date_from", SharedPreferencesUtility(baseContext).getValueString("date_from"))
            jsonObject.put("date_to", SharedPreferencesUtility(baseContext).getValueString("date_to"))
            jsonObject.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))

            val jsonObjectRequest =
                JsonObjectRequest(Request.Method.POST, url, jsonObject, Response.Listener { response ->
                    try {
                        if (!response.has("error")) {
                            Toasty.error(
                                applicationContext,
                                "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.",
                                Toast.LENGTH_SHORT,
                                true
                            ).show()
                        } else {

                            // A non-empty "data_mutasi" array replaces the list contents. An empty
                            // array leaves the list as it is and only shows the empty box.
                            val userArray: JSONArray = response.getJSONArray("data_mutasi")
                            if (userArray.length() > 0) {
                                val arrays: JSONArray = response.getJSONArray("data_mutasi")
                                homeListModelClassArrayList1!!.clear()
                                for (i in 0 until arrays.length()) {
                                    val obj: Any = arrays.get(i)
                                    val userDetail = obj as JSONObject
                                    img = iconImage[1]
                                    // The two balances fall back to "0" when absent and are stored
                                    // as display text with a label; for example, a saldo_awal of
                                    // 5000 becomes "Awal: 5000". Every other field is read with
                                    // getString, so one missing key throws JSONException and ends
                                    // in the catch below.
                                    val saldoAwal = userDetail.optString("saldo_awal", "0")
                                    val saldoAkhir = userDetail.optString("saldo_akhir", "0")
                                    val newSaldoAwal = "Awal: $saldoAwal"
                                    val newSaldoAkhir = "Akhir: $saldoAkhir"
                                    val id = userDetail.getString("id")
                                    val account_id = userDetail.getString("account_id")
                                    val amount = userDetail.getString("amount")
                                    val mutasi = userDetail.getString("mutasi")
                                    val keterangan = userDetail.getString("keterangan")
                                    val ref_id = userDetail.getString("ref_id")
                                    val type = userDetail.getString("type")
                                    val dates = userDetail.getString("dates")


                                    val a2 = MyMutasiSaldoModel(
                                        id,
                                        account_id,
                                        amount,
                                        mutasi,
                                        keterangan,
                                        ref_id,
                                        type,
                                        dates,
                                        newSaldoAwal,
                                        newSaldoAkhir,
                                    )
                                    homeListModelClassArrayList1!!.add(a2)
                                }
                                // Each successful load creates a new adapter bound to the same
                                // list.
                                initview()
                                swiperefresh?.setRefreshing(false);
                                findViewById<View>(R.id.box_empty).visibility = View.GONE
                                findViewById<View>(R.id.box_item_my_transaction_loading).visibility =
                                    View.GONE
                                container!!.stopShimmer()
                            } else {

                                swiperefresh?.setRefreshing(false);
                                container!!.stopShimmer()
                                findViewById<View>(R.id.box_item_my_transaction_loading).visibility =
                                    View.GONE
                                findViewById<View>(R.id.box_empty).visibility = View.VISIBLE
                            }
                        }
                    } catch (e: JSONException) {
                        // Parsing errors end here: the refresh spinner and shimmer stop and the
                        // empty box is shown.
                        e.printStackTrace()
                        swiperefresh?.setRefreshing(false);
                        container!!.stopShimmer()
                        findViewById<View>(R.id.box_item_my_transaction_loading).visibility = View.GONE
                        findViewById<View>(R.id.box_empty).visibility = View.VISIBLE
                    }
                }, Response.ErrorListener {
                    // A network failure, or a timeout after all retries, ends the same way as an
                    // empty result, plus a long toast.
                    swiperefresh?.setRefreshing(false);
                    container!!.stopShimmer()
                    findViewById<View>(R.id.box_item_my_transaction_loading).visibility = View.GONE
                    findViewById<View>(R.id.box_empty).visibility = View.VISIBLE
                    Toast.makeText(
                        baseContext,
                        "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.",
                        Toast.LENGTH_LONG
                    ).show()
                })
            // Each attempt waits up to 30000 ms before Volley counts it as timed out, using
            // Volley's default retry count and backoff multiplier.
            jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            addToRequestQueue(jsonObjectRequest)
        } else {
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        }
    }

    /**
     * The request is tagged with TAG so that cancelAll(TAG) in onDestroy can drop it, then added
     * to the lazily created queue.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)
    }

    /**
     * The queue is built on first use from the application context rather than the activity, and
     * reused on later calls.
     */
    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        }
        return mRequestQueue
    }

    private fun initview() {
        bAdapter = MyMutasiSaldoAdapter(this, homeListModelClassArrayList1!!)
        recyclerView!!.adapter = bAdapter
    }

    /**
     * Reloads the unfiltered range each time the screen returns to the foreground, unless a voice
     * search has just set skipResumeReload.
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
     * onStart also requests an unfiltered load each time the activity becomes visible.
     */
    override fun onStart() {
        super.onStart()
        dataHistoryTrx("")
    }

    /**
     * Pending requests with this screen's tag are cancelled before the queue stops, so Volley
     * delivers none of their responses to this destroyed activity.
     */
    override fun onDestroy() {
        mRequestQueue?.cancelAll(TAG)
        mRequestQueue?.stop()
        super.onDestroy()
    }

    /**
     * The picker opens on today's date, not on the "from" date already chosen, and the flags mark
     * the result as the start of the range.
     */
    private fun showDatePickerDialogFrom() {
        act_date_from = true
        act_date_to = false
        DatePickerDialog(
            this,
            this,
            Calendar.getInstance().get(Calendar.YEAR),
            Calendar.getInstance().get(Calendar.MONTH),
            Calendar.getInstance().get(Calendar.DATE)
        ).show()
    }

    private fun showDatePickerDialogTo() {
        act_date_to = true
        act_date_from = false
        DatePickerDialog(
            this,
            this,
            Calendar.getInstance().get(Calendar.YEAR),
            Calendar.getInstance().get(Calendar.MONTH),
            Calendar.getInstance().get(Calendar.DATE)
        ).show()
    }

    /**
     * Starts from the current Calendar instance, so the time of day stays at now while year, month
     * and day come from the picker. DatePicker and Calendar both count months from 0, so
     * monthOfYear 0 maps straight to January and formats as "01". The yyyy-MM-dd string goes to
     * whichever key the flags select, despite the local name date_from.
     */
    override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val c: Calendar = Calendar.getInstance()
        c.set(Calendar.YEAR, year)
        c.set(Calendar.MONTH, monthOfYear)
        c.set(Calendar.DATE, dayOfMonth)
        val timestamp: Long = c.getTimeInMillis()

        val date_from: String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.time)

        if (act_date_from == true) {
            SharedPreferencesUtility(baseContext).save("date_from", date_from)
            // The label is formatted by Tools.getFormattedDateSimple from the timestamp, not with
            // the "MMM dd yyyy" pattern used in onCreate.
            txt_date_from!!.text = Tools.getFormattedDateSimple(timestamp)
        } else {
            SharedPreferencesUtility(baseContext).save("date_to", date_from)
            txt_date_to!!.text = Tools.getFormattedDateSimple(timestamp)
        }

        // Any date pick reloads at once with an empty filter, so a query typed earlier is not
        // carried over.
        homeListModelClassArrayList1!!.clear()
        bAdapter?.notifyDataSetChanged()
        container!!.startShimmer()
        findViewById<View>(R.id.box_empty).visibility = View.GONE
        findViewById<View>(R.id.box_item_my_transaction_loading).visibility = View.VISIBLE
        dataHistoryTrx("")
    }

    /**
     * Back first closes an open search view, and only otherwise leaves the screen.
     */
    override fun onBackPressed() {
        if (searchView.isSearchOpen) {
            searchView.closeSearch()
        } else {
            // Without the extra it takes the plain back path.
            if (intent.getStringExtra("click") == "from_notif") {
                // When the screen was opened with the "click" extra set to "from_notif", it
                // finishes and then starts SplashScreen in a new task, clearing the current one.
                super.onBackPressed()
                startActivity(
                    Intent(
                        baseContext,
                        SplashScreen::class.java
                    )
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
        // Voice search result from the search view
        if (requestCode == 9999 && resultCode == RESULT_OK) {
            // Only the first recognition result is used. setQuery with false fills the search box
            // without submitting it, so onQueryTextSubmit does not send a second request.
            val results = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (results != null && results.size > 0) {
                if (!TextUtils.isEmpty(results[0])) {
                    homeListModelClassArrayList1!!.clear()
                    bAdapter?.notifyDataSetChanged()
                    container!!.startShimmer()
                    findViewById<View>(R.id.box_empty).visibility = View.GONE
                    findViewById<View>(R.id.box_item_my_transaction_loading).visibility = View.VISIBLE
                    skipResumeReload = true
                    dataHistoryTrx(results[0])
                    searchView.setQuery(results[0], false)
                }
            }
            // The voice result is handled here and is not passed on to the superclass.
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Gives the inflated search item to the search view so that tapping it opens the overlay.
     * Returning true makes the menu show.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        searchView.setMenuItem(menu.findItem(R.id.action_search))
        return true
    }
}
