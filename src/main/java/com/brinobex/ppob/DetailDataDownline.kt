/*
 * Shows one downline account's details, refreshes its status from the server, and lists its
 * prepaid transaction history for a chosen date range. onCreate fills the header from intent
 * extras and starts two POST requests: dataProduk updates status, message and the logo, and
 * dataHistoryTrx rebuilds the history list. Both requests share one lazily created Volley queue
 * and carry the same tag, so onDestroy can cancel them together. The date range lives in
 * SharedPreferencesUtility under "date_from" and "date_to"; onCreate and onDateSet write those
 * keys and dataHistoryTrx reads them when it builds each request, so the range in effect is
 * whatever was stored last.
 */
package com.brinobex.ppob

import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Menu
import android.view.MenuItem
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
import com.brinobex.ppob.adapter.MyTransactionPrepaidAdapterDownline
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.customfonts.MyTextView_Roboto_Medium
import com.brinobex.ppob.customfonts.MyTextView_Roboto_Regular
import com.brinobex.ppob.model.MyTransactionPrepaidModel
import com.brinobex.ppob.ppob.ListDataDownline
import com.brinobex.ppob.util.CheckConnectivity

import es.dmoral.toasty.Toasty

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements OnDateSetListener so that both the "from" and the "to" picker report to the same
 * onDateSet, which uses act_date_from to tell which end of the range was picked.
 */
class DetailDataDownline : AppCompatActivity(), DatePickerDialog.OnDateSetListener {

    /**
     * Downline id taken from the "useridy" extra; dataProduk sends it as id_downline. If the extra
     * is missing, toString() on the null result gives the text "null", not a Kotlin null.
     */
    var ref_id_y: String? = null

    private var mRequestQueue: RequestQueue? = null
    /**
     * Both enqueue helpers put this same tag on every request, so cancelAll(TAG) in onDestroy
     * matches all of them.
     */
    val TAG = ""
    private var pDialog: ProgressDialog? = null
    var backButton: ImageView? = null
    var swiperefresh: SwipeRefreshLayout? = null
    private var bAdapter: MyTransactionPrepaidAdapterDownline? = null
    /**
     * Backing list handed to the adapter. It is created in onCreate, cleared and refilled by
     * dataHistoryTrx, and cleared by onDateSet before each new fetch.
     */
    private var homeListModelClassArrayList1: ArrayList<MyTransactionPrepaidModel>? = null
    private var recyclerView: RecyclerView? = null
    private var date_trx: MyTextView_Roboto_Regular? = null
    private var account_number: MyTextView_Roboto_Regular? = null
    private var account_holder: MyTextView_Roboto_Regular? = null
    private var status: MyTextView_Roboto_Regular? = null
    private var message: MyTextView_Roboto_Regular? = null
    private var batas_waktu: MyTextView_Roboto_Regular? = null
    private var amounts: MyTextView_Roboto_Medium? = null
    var type_trf: String? = null
    private var logo: ImageView? = null
    private var ref_id: MyTextView_Roboto_Regular? = null
    /**
     * Every history row gets iconImage[0] and debitLogo[1]; no row chooses its images from the
     * response.
     */
    var iconImage = arrayOf(R.drawable.mobile_1, R.drawable.electricity_1)
    var debitLogo = arrayOf(R.drawable.visa, R.drawable.wallet)
    var status_no_html : String? = null
    var txt : TextView?=null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_data_downline_details)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        recyclerView = findViewById<View>(R.id.recyclerView) as RecyclerView
        val mLayoutManager = LinearLayoutManager(baseContext)
        recyclerView!!.layoutManager = mLayoutManager
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        homeListModelClassArrayList1 = ArrayList()
        ref_id = findViewById(R.id.ref_id)
        // The extras are read with getStringExtra(...).toString(), so a missing extra shows the
        // word "null" instead of leaving the view empty.
        ref_id!!.setText(intent.getStringExtra("referral_id").toString())
        account_number = findViewById(R.id.account_number)
        account_number!!.setText(intent.getStringExtra("text_info").toString())
        account_holder = findViewById(R.id.account_holder)
        account_holder!!.setText(intent.getStringExtra("nama").toString())
        ref_id_y = intent.getStringExtra("useridy").toString()
        status = findViewById(R.id.status)
        // Status and keterangan are parsed as HTML, so markup in these extras is shown as styling
        // rather than as literal tags.
        status!!.setText(Html.fromHtml(intent.getStringExtra("status").toString()))
        message = findViewById(R.id.message)
        message!!.setText(Html.fromHtml(intent.getStringExtra("keterangan").toString()))
        date_trx = findViewById(R.id.tgl_trx)
        date_trx!!.setText(intent.getStringExtra("tgl_join").toString())
        amounts = findViewById(R.id.amounts)
        amounts!!.setText(intent.getStringExtra("deposit").toString())

        txt = findViewById(R.id.txt)
        txt!!.text = intent.getStringExtra("titlebar").toString()

        backButton = findViewById(R.id.backButton)
        backButton!!.setOnClickListener {
            finish()
        }
        swiperefresh = findViewById(R.id.swiperefresh)
        // A pull-to-refresh reruns both requests, and dataProduk gets act "refresh" instead of the
        // initial empty value. Only dataProduk's callbacks stop the spinner.
        swiperefresh!!.setOnRefreshListener {
            dataProduk(ref_id_y!!, "refresh")
            dataHistoryTrx("")
        }
        dataProduk(ref_id_y!!, "")

        findViewById<View>(R.id.transfer_deposit).setOnClickListener {
            // The "phone" extra is passed on to the transfer form. This activity then finishes, so
            // returning from the transfer does not land here.
            val transferIntent = Intent(baseContext, TransferDeposit::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("titlebar","Form Transfer Deposit").putExtra("phone", intent.getStringExtra("phone").toString())
            startActivity(transferIntent)
            finish()
        }

        // The request parameters are read as soon as dataHistoryTrx runs, so this first fetch uses
        // the date_from and date_to stored before onCreate writes today's date into them further
        // down.
        dataHistoryTrx("")

        val layout_date_from : LinearLayout = findViewById(R.id.layout_date_from)
        layout_date_from.setOnClickListener {
            showDatePickerDialogFrom()
        }
        val layout_date_to : LinearLayout = findViewById(R.id.layout_date_to)
        layout_date_to.setOnClickListener {
            showDatePickerDialogTo()
        }
        // The date labels are bound only here; onDateSet dereferences them with !!, so it depends
        // on onCreate having run.
        val age = (findViewById(R.id.txt_date_from) as TextView)
        this.txt_date_from = age
        val age2 = (findViewById(R.id.txt_date_to) as TextView)
        this.txt_date_to = age2

        val c = Calendar.getInstance()
        // Display format: abbreviated month, two-digit day and four-digit year, in the default
        // locale. This is separate from the yyyy-MM-dd form that is stored and sent.
        val sdf = SimpleDateFormat("MMM dd yyyy")
        val formattedDate = sdf.format(c.time)
        txt_date_from!!.text = formattedDate
        val c2 = Calendar.getInstance()
        val sdf2 = SimpleDateFormat("MMM dd yyyy")
        val formattedDate2 = sdf2.format(c2.time)
        txt_date_to!!.text = formattedDate2

        val c3 = Calendar.getInstance()
        // The stored form is yyyy-MM-dd, which dataHistoryTrx sends unchanged as date_from and
        // date_to.
        val sdf3 = SimpleDateFormat("yyyy-MM-dd")
        val formattedDate_from = sdf3.format(c3.time)
        val mSettings = SharedPreferencesUtility(baseContext)
        // Both ends default to today, so the range covers a single day until the user picks
        // another date.
        mSettings.save("date_from", formattedDate_from)

        val c4 = Calendar.getInstance()
        val sdf4 = SimpleDateFormat("yyyy-MM-dd")
        val formattedDate_to = sdf4.format(c4.time)
        val mSettings2 = SharedPreferencesUtility(baseContext)
        mSettings2.save("date_to", formattedDate_to)
    }
/**
 * Init pDialog
 */
protected fun initpDialog() {
    // Uses a non-cancelable progress dialog, so the user cannot dismiss it with back while it
    // shows.
    this.pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
    pDialog!!.setMessage(getString(R.string.msg_loading))
    pDialog!!.setCancelable(false)
}

/**
 * Show pDialog
 */
protected fun showpDialog() {
    // pDialog is dereferenced with !!, so initpDialog must run before showpDialog or hidepDialog.
    if (!pDialog!!.isShowing()) {
        pDialog!!.show()
    }
}

/**
 * Hide pDialog
 */
protected fun hidepDialog() {
    if (pDialog!!.isShowing()) {
        pDialog!!.dismiss()
    }
}
    /**
     * Posts upline_id (the stored accountid), id_downline, act and the stored accesstoken. The
     * response's status and message are rendered as HTML into the header, and status_count picks
     * the logo. A missing key throws JSONException and shows a toast. Every branch, including
     * offline and network error, stops the refresh spinner.
     */
    fun dataProduk(ref_id: String, act: String) {
        val method = Constants.METHOD_GET_DETAIL_DATA_DOWNLINE

        // When the device is offline, no request is built or queued; the user only sees a toast.
        if (CheckConnectivity(baseContext).isConnected) {
            val params = JSONObject()
            params.put("upline_id", SharedPreferencesUtility(baseContext).getValueString("accountid"))
            params.put("id_downline", ref_id)
            params.put("act", act)
            params.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
            val jsRequest = JsonObjectRequest(Request.Method.POST, method, params,
                Response.Listener { response ->
                    try {
                        val status = response.getString("status")
                        val status_count = response.getString("status_count")
                        val message = response.getString("message")
                        // The views are looked up again and reached through this., because the
                        // local vals named status and message shadow the fields.
                        this.status = findViewById(R.id.status)
                        this.status!!.setText(Html.fromHtml(status.toString()))
                        this.message = findViewById(R.id.message)
                        this.message!!.setText(Html.fromHtml(message.toString()))
                        logo = findViewById(R.id.logo)
                        // "1" shows the active user icon and "0" the inactive one. Any other
                        // value, for example "2", matches neither check and leaves the logo as it
                        // was.
                        if (status_count == "1") {
                            logo!!.setImageResource(R.drawable.ic_user)
                        }
                        if (status_count == "0") {
                            logo!!.setImageResource(R.drawable.user_nonaktif)
                        }
                        swiperefresh?.isRefreshing = false

                    } catch (e: JSONException) {
                        e.printStackTrace()
                        swiperefresh?.isRefreshing = false
                        Toasty.warning(
                            baseContext,
                            "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }, Response.ErrorListener { error ->
                    swiperefresh?.isRefreshing = false
                    Toasty.warning(
                        baseContext,
                        "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.",
                        Toast.LENGTH_LONG
                    ).show()
                }

            )
            val socketTimeout = 30000//30 seconds
            // One retry with backoff multiplier 1: Volley adds timeout × multiplier per retry, so
            // the first attempt waits 30000 ms and the retry waits 30000 + 30000 × 1 = 60000 ms.
            val policy = DefaultRetryPolicy(socketTimeout, 1, 1f)

            jsRequest.retryPolicy = policy
            addToRequestQueue(jsRequest)
        } else {
            swiperefresh?.isRefreshing = false
            Toasty.warning(
                baseContext,
                "Periksa koneksi internet Anda!",
                Toasty.LENGTH_SHORT, true
            ).show()
        }
    }

    /**
     * Tags the request and adds it to the queue. The queue is created on first use with the
     * application context.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        val _requestQueue = getRequestQueue()
        _requestQueue?.add(req)
    }

    /**
     * Shares mRequestQueue with getRequestQueueOk; whichever runs first creates the queue, and the
     * other one reuses it.
     */
    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        }

        return mRequestQueue
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        // Pending tagged requests are cancelled before the queue stops, so their listeners do not
        // run against a destroyed activity.
        mRequestQueue?.cancelAll(TAG)
        mRequestQueue?.stop()
        super.onDestroy()
    }
    /**
     * Splits milliseconds into h:m:s by subtracting the whole units already counted. For example,
     * 3725000 ms is 1 hour, 62 − 60 = 2 minutes and 3725 − 3720 = 5 seconds, giving "01:02:05".
     * Hours do not wrap at 24.
     */
    private fun hmsTimeFormatter(milliSeconds: Long): String {
        val hms = String.format(
            "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(milliSeconds),
            TimeUnit.MILLISECONDS.toMinutes(milliSeconds) - TimeUnit.HOURS.toMinutes(
                TimeUnit.MILLISECONDS.toHours(
                    milliSeconds
                )
            ),
            TimeUnit.MILLISECONDS.toSeconds(milliSeconds) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(
                    milliSeconds
                )
            )
        )
        return hms
    }
    /**
     * onDateSet checks only act_date_from; whenever it is not true, the picked date goes to the
     * "to" end.
     */
    var act_date_from: Boolean? = false
    var act_date_to: Boolean? = false

    var txt_date_from : TextView?=null
    var txt_date_to : TextView?=null
    /**
     * Sends cmd "prepaid", the stored date range and the "useridy" extra as accountId. Rows are
     * built only when the response contains an "error" key, whose value is never checked, and a
     * non-empty history_trx array. Each element becomes one MyTransactionPrepaidModel, and the
     * adapter is rebuilt afterwards.
     */
    fun dataHistoryTrx(phone: String) {
        val method = Constants.METHOD_GET_DATA_HISTORY_TRANSAKSI_PREPAID_DOWNLINE
        if (CheckConnectivity(baseContext).isConnected) {
            val params = JSONObject()
            params.put("cmd", "prepaid")
            params.put("date_from", SharedPreferencesUtility(baseContext).getValueString("date_from"))
            params.put("date_to", SharedPreferencesUtility(baseContext).getValueString("date_to"))
            params.put("accountId", intent.getStringExtra("useridy").toString())

            val jsRequest = JsonObjectRequest(Request.Method.POST, method, params,

                Response.Listener { response ->
                    if (response.has("error")) {

                        try {
                            // A missing history_trx key or any missing field in a row throws
                            // JSONException; this ends the whole loop and shows the error toast,
                            // so rows parsed before the failure are not displayed.
                            var jsonArray: JSONArray = response.getJSONArray("history_trx")

                            // With an empty array the list is neither cleared nor rebuilt, so
                            // whatever rows are already shown stay on screen and no message
                            // appears.
                            if (jsonArray != null && jsonArray.length() > 0) {

                                // Clearing before the loop keeps rows from earlier fetches from
                                // piling up in the list.
                                homeListModelClassArrayList1!!.clear()

                                val count = jsonArray.length()
                                for (i in 0 until count) {
                                    val json = jsonArray.get(i) as JSONObject
                                    val _icon = iconImage[0]
                                    val _logo = debitLogo[1]
                                    val _product_name = json.getString("product_name")
                                    val _amounts = json.getString("price")
                                    val _customer_no = json.getString("customer_no")
                                    val _status = json.getString("status")
                                    val _ref_id = json.getString("ref_id")
                                    val _batas_waktu = json.getString("customer_no")
                                    val _buyer_sku_code = json.getString("buyer_sku_code")
                                    val _message = json.getString("message")
                                    val _rc = json.getString("rc")
                                    val _sn = json.getString("sn")
                                    val _price = json.getString("price")
                                    val _tele = json.getString("tele")
                                    val _wa = json.getString("wa")
                                    val _date_trx = json.getString("date_trx")
                                    val _brand = json.getString("brand")
                                    val _h2h_name = json.getString("h2h_name")
                                    val _laba_upline = json.getString("laba_upline")
                                    val _saldo_awal = json.getString("saldo_awal")
                                    val _saldo_akhir = json.getString("saldo_akhir")

                                    val homeListModel = MyTransactionPrepaidModel(
                                        _icon, _logo,
                                        _product_name, _amounts, _customer_no, _status, _ref_id, _batas_waktu, _buyer_sku_code,
                                        _message, _rc, _sn, _price, _tele, _wa, _date_trx, _brand, _h2h_name, _laba_upline,
                                        _saldo_awal, _saldo_akhir, ""
                                    )
                                    homeListModelClassArrayList1!!.add(homeListModel)

                                }//for
                                //adding element to RecyclerView
                                initview()
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            Toasty.error(
                                baseContext,
                                "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.",
                                Toasty.LENGTH_SHORT, true
                            ).show()
                        }
                    } else {
                        Toasty.error(
                            baseContext,
                            "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.",
                            Toasty.LENGTH_SHORT, true
                        ).show()
                    }

                }, Response.ErrorListener { error ->
                    Toast.makeText(
                        baseContext,
                        "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.",
                        Toast.LENGTH_LONG
                    ).show()
                }

            )

            // Same retry policy as dataProduk: a 30000 ms first attempt, then one retry that waits
            // 60000 ms.
            val socketTimeout = 30000//30 seconds
            val policy = DefaultRetryPolicy(socketTimeout, 1, 1f)
            jsRequest.retryPolicy = policy
            addToRequestQueueOk(jsRequest)
        } else {
            Toasty.warning(
                baseContext,
                "Periksa koneksi internet Anda!",
                Toasty.LENGTH_SHORT, true
            ).show()
        }
    }
    fun <T> addToRequestQueueOk(req: Request<T>) {
        req.tag = TAG
        val _requestQueue = getRequestQueueOk()
        _requestQueue?.add(req)
    }

    /**
     * Would create the shared queue from baseContext, but only if getRequestQueue has not already
     * created it.
     */
    fun getRequestQueueOk(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(baseContext)
        }

        return mRequestQueue
    }
    /**
     * Wraps the current list in a fresh adapter; the adapter holds this same list instance, which
     * onDateSet later clears.
     */
    private fun initview() {
        bAdapter = MyTransactionPrepaidAdapterDownline(baseContext, homeListModelClassArrayList1!!)
        recyclerView!!.adapter = bAdapter
    }
    /**
     * Sets the flags before showing the picker so that onDateSet stores the result as date_from.
     * The picker opens on today.
     */
    private fun showDatePickerDialogFrom() {
        act_date_from = true
        act_date_to = false
        val dpd = DatePickerDialog(
            this,
            this@DetailDataDownline,
            Calendar.getInstance().get(Calendar.YEAR),
            Calendar.getInstance().get(Calendar.MONTH),
            Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        )
        dpd.show()
    }
    private fun showDatePickerDialogTo() {
        act_date_to = true
        act_date_from = false
        val dpd = DatePickerDialog(
            this,
            this@DetailDataDownline,
            Calendar.getInstance().get(Calendar.YEAR),
            Calendar.getInstance().get(Calendar.MONTH),
            Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        )
        dpd.show()
    }
    /**
     * The picked values go straight into a Calendar; DatePicker's month is zero-based like
     * Calendar.MONTH, so no adjustment is needed. The date is stored as yyyy-MM-dd for the request
     * and shown in the display format. Nothing checks that the "from" date is not later than the
     * "to" date.
     */
    override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {

        val calStart = Calendar.getInstance()
        calStart.set(Calendar.YEAR, year)
        calStart.set(Calendar.MONTH, monthOfYear)
        calStart.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        val sdf3 = SimpleDateFormat("yyyy-MM-dd")
        val formattedDate2 = sdf3.format(calStart.time)
        if (act_date_from == true) {
            val mSettings = SharedPreferencesUtility(baseContext)
            mSettings.save("date_from", formattedDate2)

            val sdf2 = SimpleDateFormat("MMM dd yyyy")
            val formattedDate = sdf2.format(calStart.time)
            txt_date_from!!.text = formattedDate
        } else {
            val mSettings = SharedPreferencesUtility(baseContext)
            mSettings.save("date_to", formattedDate2)

            val sdf2 = SimpleDateFormat("MMM dd yyyy")
            val formattedDate = sdf2.format(calStart.time)
            txt_date_to!!.text = formattedDate
        }

        // The list is emptied and the current adapter notified before refetching, so the old
        // range's rows disappear at once. If the new fetch returns no rows, the list stays empty.
        homeListModelClassArrayList1!!.clear()
        bAdapter?.notifyDataSetChanged()
        dataHistoryTrx("")
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_toolbar_detail_downline, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {

            R.id.list_downline -> {
                // The activity is started from baseContext, which is not an Activity, so
                // FLAG_ACTIVITY_NEW_TASK is required. CLEAR_TASK replaces the existing task with
                // the downline list.
                val it = Intent(baseContext, ListDataDownline::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                it.putExtra("user_id", SharedPreferencesUtility(baseContext).getValueString("user_id_y"))
                it.putExtra("list_downline", true)
                it.putExtra("cmd", "lihat_sub_downline")
                // String concatenation with a missing "nama" extra gives the title "Downline
                // null".
                it.putExtra("titlebar", "Downline " + intent.getStringExtra("nama"))
                baseContext.startActivity(it)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
