/*
 * Shows a hotspot status page in a WebView, loads a list of internet packages from the backend
 * into a grid, and lets the user buy a package with a stored balance while on the hotspot Wi‑Fi.
 * onCreate builds the dialogs and starts the package request, and its response fills the shared
 * list and binds CustomAdapter. Tapping a tile checks the Wi‑Fi IP prefix, then Redeem, insert and
 * insertToDatabase post the purchase. On success the stored username and password are saved as
 * v_username and v_password, which cekLoginWifi sends to the hotspot login page. Page scripts
 * report back through WebAppInterface, and dapatBonus must run before connection and onResume
 * because both dereference dapatbonus.
 */
package com.brinobex.ppob

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.format.Formatter
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.config.Config
import com.brinobex.ppob.model.ListPaketInternet
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.util.Tools
import com.brinobex.ppob.webviews.StatusLogoutWifi

import es.dmoral.toasty.Toasty

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip

import java.net.NetworkInterface
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections

import org.json.JSONException
import org.json.JSONObject

import pl.bclogic.pulsator4droid.library.PulsatorLayout

/**
 * Holds the package list, the Volley queue, the dialogs and the status WebView as fields, so
 * lifecycle callbacks, adapter click handlers and JavaScript callbacks all reach the same objects.
 */
class HotspotActivity : AppCompatActivity() {

    val TAG = ""
    private var pDialog: ProgressDialog? = null
    private var swiperefresh: SwipeRefreshLayout? = null
    private var mRequestQueue: RequestQueue? = null
    /**
     * Filled by dataPaket and passed by reference to CustomAdapter, so the adapter reads this same
     * list object.
     */
    private val ListPaketInternet: MutableList<ListPaketInternet> = ArrayList()
    var listView: GridView? = null
    var backButton: ImageButton? = null
    /**
     * Connection dialog shown while a purchase POST is in flight; the response handlers in
     * insertToDatabase dismiss it.
     */
    var dialogy: Dialog? = null
    /**
     * Bonus dialog built once by dapatBonus; its keterangan text is set either from the launching
     * intent in onResume or from a broadcast before it is shown.
     */
    var dapatbonus: Dialog? = null
    var lyt_progress: LinearLayout? = null
    var boxwebview: LinearLayout? = null
    /**
     * Assigned first thing in onCreate, before any lifecycle callback calls webView or
     * cekLoginWifi.
     */
    private lateinit var mWebView: WebView
    var container: ShimmerFrameLayout? = null
    var pointsTextView: TextView? = null
    var bonusTextView: TextView? = null
    var fullname: TextView? = null


    /**
     * Volley delivers responses on the main thread after onCreate returns, so container and
     * listView are already findable when initview runs from the package response.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hotspot)
        mWebView = findViewById(R.id.webViewStatusHotspot)

        initpDialog()
        // Must come before connection(), which touches the bonus dialog's window through
        // dapatbonus!!.
        dapatBonus()
        connection()
        // Starts the asynchronous package fetch; the grid stays hidden behind the shimmer until a
        // non-empty list arrives.
        dataPaket()

        pointsTextView = findViewById(R.id.textView_points_activity_home);
        bonusTextView = findViewById(R.id.textView_bonus_activity_home);
        fullname = findViewById(R.id.fullname)
        fullname?.setText(SharedPreferencesUtility(baseContext).getValueString("fullname"))

        lyt_progress = findViewById(R.id.lyt_progress)
        container = findViewById(R.id.shimmer_view_container)
        // The placeholder shimmer keeps running until initview stops and hides it, so a failed or
        // empty load leaves it animating.
        container!!.startShimmer()

        val pulsator = findViewById<View>(R.id.pulsator) as PulsatorLayout
        pulsator.start()

        backButton = findViewById(R.id.backButton)
        backButton?.setOnClickListener {
            finish()
        }

        //Pindah ke Browser
        findViewById<ImageView>(R.id.browser).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com")))
        }

        //loginhotspot
        findViewById<FloatingActionButton>(R.id.loginhotspot).setOnClickListener {
            startActivity(Intent(baseContext, LoginHotspotActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }

        swiperefresh = findViewById(R.id.swiperefresh)
        // Pull-to-refresh reloads the status page and shows the login button again; getStatusLogin
        // hides it once the page reports an active login.
        swiperefresh?.setOnRefreshListener {
            lyt_progress?.visibility = View.VISIBLE
            findViewById<View>(R.id.loginhotspot).visibility = View.VISIBLE
            webView("status")
        }

        // Shown every time the activity is created, anchored to box2, and dismissed by any touch.
        SimpleTooltip.Builder(this)
            .anchorView(findViewById(R.id.box2))
            .text("Jika Anda membeli paket hotspot melalui aplikasi ini, username dan password aplikasi bisa di gunakan juga sebagai voucher login.")
            .gravity(Gravity.CENTER)
            .animated(true)
            .textColor(Color.WHITE)
            .dismissOnOutsideTouch(true)
            .dismissOnInsideTouch(true)
            .transparentOverlay(true)
            .build()
            .show()
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Runs each time the activity comes to the front: it re-checks the Wi‑Fi address, shows the
     * login button and progress bar until the status page reports back, and registers the bonus
     * receiver that onPause unregisters.
     */
    override fun onResume() {
        super.onResume()
        cekIpHotspot()

        findViewById<View>(R.id.loginhotspot).visibility = View.VISIBLE
        lyt_progress?.visibility = View.VISIBLE
        webView("status")

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
        registerReceiver(
            mHandleMessageReceiver2,
            IntentFilter("com.bantenmedia.amanah.DISPLAY_MESSAGE"),
            Context.RECEIVER_NOT_EXPORTED
        )

        // An intent with action notif_bonus shows the bonus dialog with the intent's message; any
        // other action dismisses the dialog if it is open.
        if (intent.getStringExtra("action") == "notif_bonus") {
            dapatbonus!!.findViewById<TextView>(R.id.keterangan).text = intent.getStringExtra("message")
            dapatbonus!!.show()
        }
        else {
            dapatbonus!!.dismiss()
        }

    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so each resume registers the receiver once and
        // each pause removes it.
        unregisterReceiver(mHandleMessageReceiver2)
        webView("status")
    }

    override fun onStop() {
        super.onStop()
        webView("status")
    }

    /**
     * Builds a non-cancelable progress dialog; showpDialog and hidepDialog dereference it with !!
     * and check isShowing so repeated calls do not show or dismiss it twice.
     */
    protected fun initpDialog() {
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog!!.setMessage(getString(R.string.msg_loading))
        pDialog!!.setCancelable(false)
    }

    protected fun showpDialog() {
        if (!pDialog!!.isShowing) pDialog!!.show()
    }

    protected fun hidepDialog() {
        if (pDialog!!.isShowing) pDialog!!.dismiss()
    }

    /**
     * Fetches the package list with a GET request, but only when CheckConnectivity reports a
     * connection; otherwise it shows a warning and sends nothing.
     */
    fun dataPaket() {
        val url: String = Constants.METHOD_GET_DATA_PAKET_INTERNET
        if (CheckConnectivity(baseContext).isConnected) {
            val jsObjRequest = JsonObjectRequest(Request.Method.GET, url, null, { response ->
                    try {
                        // Parsing only happens when the response carries an "error" key, whatever
                        // its value; a response without that key only shows the error toast.
                        if (!response.has("error")) {
                            Toasty.error(applicationContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_SHORT, true).show()
                        } else {
                            val jsonArray = response.getJSONArray("datapaket")
                            // An empty datapaket array leaves the current list, the grid and the
                            // shimmer as they were.
                            if (jsonArray.length() > 0) {
                                // Clearing first keeps repeated loads from stacking duplicate
                                // tiles.
                                ListPaketInternet.clear()
                                for (i in 0 until jsonArray.length()) {
                                    // Each entry must have all seven keys; a missing key throws
                                    // JSONException mid-loop, which is only logged, so the list
                                    // stays partly refilled and initview is not called.
                                    val idpaket = jsonArray.get(i) as JSONObject
                                    val hotspot = ListPaketInternet(
                                        idpaket.getInt("idpaket"),
                                        idpaket.getString("namapaket"),
                                        idpaket.getInt("hargapaket"),
                                        idpaket.getString("textharga"),
                                        idpaket.getString("cashback"),
                                        idpaket.getString("keterangan"),
                                        idpaket.getString("img")
                                    )
                                    ListPaketInternet.add(hotspot)
                                }
                                initview()
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }) { error ->
                Toast.makeText(
                    baseContext,
                    "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.",
                    Toast.LENGTH_LONG
                ).show()
            }
            // Each attempt waits up to 30000 ms, with Volley's default retry count and backoff
            // multiplier.
            jsObjRequest.retryPolicy = DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            addToRequestQueue(jsObjRequest)
        } else {
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        }
    }

    /**
     * Tags the request and hands it to the lazily created shared queue.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        val requestQueue = requestQueue
        requestQueue?.add(req)
    }

    /**
     * Creates one Volley queue from the application context on first access; later calls return
     * the same queue.
     */
    val requestQueue: RequestQueue?
        get() {
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(applicationContext)
            }
            return mRequestQueue
        }

    /**
     * Reveals the grid, stops and hides the shimmer, and binds a new adapter over the shared list
     * after each successful non-empty load.
     */
    private fun initview() {

        listView = findViewById(R.id.listView)
        listView!!.visibility = View.VISIBLE
        container?.stopShimmer()
        container?.visibility = View.GONE
        val customAdapter = CustomAdapter(this, ListPaketInternet)
        listView!!.adapter = customAdapter
    }

    /**
     * An inner class, so its click handlers can call the activity's Redeem and
     * showCustomDialogWarning directly; item ids are simply positions.
     */
    inner class CustomAdapter(var context: Context, private val ListPaketInternet: List<ListPaketInternet>) :
        BaseAdapter() {

        override fun getCount(): Int {
            return ListPaketInternet.size
        }

        override fun getItem(i: Int): Any {
            return ListPaketInternet[i]
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        @SuppressLint("ViewHolder")
        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val itemView = inflater.inflate(R.layout.items_produk_hotspot, parent, false)
            val imageObj = itemView.findViewById<ImageView>(R.id.imageView)
            // Package names and price texts from the server are rendered as HTML.
            itemView.findViewById<TextView>(R.id.namapaket).setText(
                Html.fromHtml(ListPaketInternet[position].namaPaket)
            )
            itemView.findViewById<TextView>(R.id.hargapaket).setText(
                Html.fromHtml(ListPaketInternet[position].textHargaPaket)
            )

            Tools.displayImageOriginal(context, imageObj, ListPaketInternet[position].imgPaket)

            itemView.setOnClickListener {
                val ip = Formatter.formatIpAddress(
                    (applicationContext.getSystemService(WIFI_SERVICE) as WifiManager).connectionInfo.ipAddress
                )

                if (ip != "0.0.0.0") {
                    val ready = ip.substring(0, 6)
                    if (ready == Config.PREFIX_IP) {
                        // Only a prefix match continues to the purchase flow, passing that tile's
                        // id, name, price and description.
                        Redeem(
                            ListPaketInternet[position].idPaket,
                            ListPaketInternet[position].namaPaket,
                            ListPaketInternet[position].hargaPaket,
                            ListPaketInternet[position].keterangan
                        )
                    } else {
                        showCustomDialogWarning()
                    }
                } else {
                    showCustomDialogWarning()
                }
            }
            return itemView
        }
    }

    /**
     * Logs into the hotspot by loading its login URL with the stored voucher credentials, exposes
     * WebAppInterface to the page as "Android", enables JavaScript, and hides the progress bar
     * when the page finishes.
     */
    fun cekLoginWifi() {
        lyt_progress?.visibility = View.VISIBLE

        //cek login wifi
        mWebView.addJavascriptInterface(WebAppInterface(this), "Android")
        // Uri.encode escapes both values, so a password such as "a b&c" becomes "a%20b%26c" and
        // cannot split the query string.
        mWebView.loadUrl("${Config.HOTSPOT_URL}login?user=" + Uri.encode(SharedPreferencesUtility(baseContext).getValueString("v_username")) + "&password=" + Uri.encode(SharedPreferencesUtility(baseContext).getValueString("v_password")))
        mWebView.webViewClient = WebViewClient()
        mWebView.settings.javaScriptEnabled = true
        mWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                lyt_progress?.visibility = View.GONE
            }
        }
    }

    /**
     * Runs the login load first and then loads status2.html into the same WebView, so the status
     * page follows the login request; the second client replaces the first, so the progress bar
     * tracks the status page.
     */
    fun webView(act: String) {

        cekLoginWifi()

        mWebView.addJavascriptInterface(WebAppInterface(this), "Android")
        mWebView.loadUrl("${Config.HOTSPOT_URL}status2.html")
        mWebView.webViewClient = WebViewClient()
        mWebView.settings.javaScriptEnabled = true
        // Shows the progress bar when any page starts loading and hides it when the page finishes.
        mWebView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                lyt_progress!!.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String?) {
                lyt_progress!!.visibility = View.GONE
            }
        }
    }

    inner class WebAppInterface(var mContext: Context) {
        var informasi = ""
        @JavascriptInterface
        fun getUserHotspot(username: String, mac: String, toip: String, informasi: String) = runOnUiThread {
            SharedPreferencesUtility(baseContext).save("to_ip", toip)
            // macAddr produces uppercase hex joined by colons, and the comparison is
            // case-sensitive, so a lowercase MAC from the page does not match.
            if (macAddr == mac) {
                if (username.isNotEmpty()) findViewById<View>(R.id.webViewStatusHotspot).visibility = View.VISIBLE
            }

            //Informasi
            if (informasi.isNotEmpty()) {
                val text = findViewById<TextView>(R.id.marque_scrolling_text)
                // A marquee TextView only scrolls while selected, so both text views are selected
                // before the HTML announcement is set on them.
                text.isSelected = true
                val text2 = findViewById<TextView>(R.id.sliding_text_marquee)
                text2.isSelected = true
                text.text = Html.fromHtml(informasi)
                text2.text = Html.fromHtml(informasi)
            }
        }

        @JavascriptInterface
        fun getStatusLogin(status: String) = runOnUiThread {
            var stat = ""
            stat = status
            // Only the exact string "login aktif" hides the login button; any other status shows
            // it.
            if (stat == "login aktif") findViewById<FloatingActionButton>(R.id.loginhotspot).visibility = View.GONE
            else findViewById<View>(R.id.loginhotspot).visibility = View.VISIBLE
        }

        @JavascriptInterface
        fun getWifi(status: String) = runOnUiThread {
            // Only "yes" reveals the status WebView; any other value leaves its visibility
            // unchanged.
            if (status == "yes") {
                findViewById<View>(R.id.webViewStatusHotspot).visibility = View.VISIBLE
            }
        }

        @JavascriptInterface
        fun getLogin(act: String?) {
            startActivity(Intent(applicationContext, LoginHotspotActivity::class.java))
        }

        @JavascriptInterface
        fun getLogout(act: String?) = runOnUiThread {
            // Logout from the page always goes through the confirmation dialog in logout.
            logout()
        }
    }

    /**
     * Asks for confirmation; YA opens StatusLogoutWifi, and TIDAK only closes the dialog.
     */
    fun logout() {
        var builder = AlertDialog.Builder(this)
        builder.setTitle("Confirmation!")
        builder.setMessage("Anda yakin mau logout dari koneksi wifi?")

        builder.setPositiveButton("YA",
            DialogInterface.OnClickListener { dialog, which ->
                startActivity(Intent(applicationContext, StatusLogoutWifi::class.java))
            })

        builder.setNegativeButton("TIDAK", null)
        builder.show()
    }

    /**
     * Builds the untitled connection dialog that Redeem shows and insertToDatabase dismisses;
     * because it also reads dapatbonus, it must run after dapatBonus.
     */
    fun connection() {
        dialogy = Dialog(this)
        dialogy!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dapatbonus!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogy!!.setContentView(R.layout.dialog_connection)
        dialogy!!.setCanceledOnTouchOutside(false)
    }

    /**
     * Builds the untitled bonus dialog once; tapping its animation view closes it, and callers
     * fill its keterangan text before showing it.
     */
    fun dapatBonus() {
        dapatbonus = Dialog(this)
        dapatbonus!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dapatbonus!!.setContentView(R.layout.dialog_dapat_bonus)
        dapatbonus!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dapatbonus!!.setCanceledOnTouchOutside(false)

        val lottieAnimationView: View = dapatbonus!!.findViewById(R.id.animationView)
        lottieAnimationView.setOnClickListener {
            dapatbonus!!.dismiss()
        }
    }

    /**
     * The first character of the message is its type and the rest is its content; for example
     * "bYou got 500" gives type "b" and content "You got 500". Only types containing "b" show the
     * bonus dialog, and the message must be present and at least one character long.
     */
    private val mHandleMessageReceiver2: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val newMessage2 = intent.extras!!.getString("message")
            val newMessageType2 = newMessage2!![0].toString() + ""
            val newMessageContent2 = intent.extras!!.getString("message")!!.substring(1)
            if (newMessageType2.contains("b")) {
                try {
                    dapatbonus!!.findViewById<TextView>(R.id.keterangan).text = newMessageContent2
                    dapatbonus!!.show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Checks the stored saldo against the price before anything is shown; with saldo 10000 and
     * price 15000, the insufficient-balance dialog opens instead of the order dialog.
     */
    fun Redeem(idpaket: Int, namapaket: String, hargapaket: Int, keterangan: String?) {
        if (SharedPreferencesUtility(baseContext).getValueInt("saldo") >= hargapaket) {


            val dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_order_hotspot)

            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.findViewById<TextView>(R.id.tvDesc).text = keterangan

            dialog.findViewById<View>(R.id.btnOK).setOnClickListener {
                // The connection dialog appears as soon as OK is tapped, before the balance is
                // checked again.
                dialogy!!.show()
                val ip = Formatter.formatIpAddress(
                    (applicationContext.getSystemService(WIFI_SERVICE) as WifiManager).connectionInfo.ipAddress
                )
                val macaddress = macAddr

                // Reads the stored balance again when OK is tapped; the order dialog closes only
                // once the purchase request has been started.
                if (SharedPreferencesUtility(baseContext).getValueInt("saldo") >= hargapaket) {
                    insert(macaddress,ip,namapaket,idpaket,hargapaket)
                    dialog.dismiss()
                }
                else {
                    Toasty.error(applicationContext, "Saldo Anda tidak cukup!", Toast.LENGTH_SHORT, true).show()
                }
            }

            dialog.findViewById<View>(R.id.btnCancel).setOnClickListener {
                dialog.dismiss()
            }
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }

        else {
            // Reuses the success layout for the insufficient-balance case by swapping which icon
            // is visible and setting the three texts from resources.
            val dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_order_hotspot_success)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // set the custom dialog components - text, image and button
            dialog.findViewById<View>(R.id.imgIcon).visibility = View.GONE
            dialog.findViewById<View>(R.id.imgIcon_2).visibility = View.VISIBLE
            dialog.findViewById<TextView>(R.id.title).text = resources.getString(R.string.title_hotspot_2)
            dialog.findViewById<TextView>(R.id.tvTitle).text = resources.getString(R.string.desc_cant_cash_out)
            dialog.findViewById<TextView>(R.id.tvMessage).text = resources.getString(R.string.desc_you_need_more_point)
            dialog.findViewById<View>(R.id.btnOK).setOnClickListener { dialog.dismiss() }

            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }

    }


    /**
     * Collects the device manufacturer and model and today's date as day-month-year, so day 5 of
     * month 3 gives "05-03-" followed by the four-digit year, then forwards everything to
     * insertToDatabase.
     */
    fun insert(mac: String, ip: String, namapaket: String, idpaket: Int, points: Int) {
        val deviceMan = Build.MANUFACTURER
        val deviceName = Build.MODEL
        val currentDate: String
        val dateFormat = SimpleDateFormat("dd-MM-yyyy")
        val cal = Calendar.getInstance()
        currentDate = dateFormat.format(cal.time)

        // The price as a string; 15000 gives "15000", which is sent as the points field.
        val po = "" + points

        insertToDatabase(mac, ip, deviceName, deviceMan, namapaket, idpaket, points, po, currentDate)
    }

    /**
     * Posts the purchase as JSON to the rec_redeem endpoint along with the stored username,
     * "to_ip" and access token; it sends nothing and shows a network toast when offline.
     */
    private fun insertToDatabase(
        mac: String,
        ip: String,
        deviceName: String,
        deviceMan: String,
        namapaket: String,
        idpaket: Int,
        points: Int,
        po: String,
        s: String
    ) {
        if (CheckConnectivity(baseContext).isConnected) {
            val URL = Config.BACKEND_URL + "rec_redeem"

            val map = JSONObject()
            map.put("username", SharedPreferencesUtility(baseContext).getValueString("username"))
            map.put("mac_address", mac)
            map.put("ip_address", ip)
            map.put("to_address", SharedPreferencesUtility(baseContext).getValueString("to_ip"))
            map.put("deviceName", deviceName)
            map.put("deviceMan", deviceMan)
            map.put("idpaket", idpaket.toString())
            map.put("gift_name", namapaket)
            map.put("points", po)
            map.put("Current_Date", s)
            map.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
            val jsObjRequest = JsonObjectRequest(Request.Method.POST, URL, map, { response ->
                try {
                    // org.json's getString turns a boolean true into "true" as well, so both a
                    // string and a boolean error flag are treated as failure.
                    if (response.getString("error") == "true") {
                        dialogy!!.dismiss()
                        Toasty.error(this, response.getString("error_msg"), Toast.LENGTH_SHORT, true).show()
                    } else {
                        dialogy!!.dismiss()
                        // Copies the account username and password into the voucher keys that
                        // cekLoginWifi sends to the hotspot; the !! requires both to be stored
                        // already.
                        SharedPreferencesUtility(baseContext).save("v_username", SharedPreferencesUtility(baseContext).getValueString("username")!!)
                        SharedPreferencesUtility(baseContext).save("v_password", SharedPreferencesUtility(baseContext).getValueString("password")!!)
                        val info = response.getString("error_msg")
                        // On success the server's error_msg field holds the text shown to the
                        // user.
                        showCustomDialogSuccess("Pembelian Berhasil", info)
                    }
                } catch (e: JSONException) { e.printStackTrace() }
            }) { error ->
                dialogy!!.dismiss()
                Toasty.error(applicationContext, "Error!! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG, true).show()
                Log.e("Profile", "Malformed JSON: \"" + error.message + "\"")
            }
            jsObjRequest.retryPolicy = DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            addToRequestQueue(jsObjRequest)
        } else {
            Toast.makeText(applicationContext, R.string.msg_network_error, Toast.LENGTH_SHORT).show()
        }
    }

    fun cekIpHotspot() {
        if (CheckConnectivity(baseContext).isConnected) {
            val ip = Formatter.formatIpAddress(
                (applicationContext.getSystemService(WIFI_SERVICE) as WifiManager).connectionInfo.ipAddress
            )
            if (ip != "0.0.0.0") {
                val ready = ip.substring(0, 6)
                if (ready == Config.PREFIX_IP) {
                    boxwebview = findViewById(R.id.boxwebview)
                    boxwebview?.setVisibility(View.VISIBLE)
                } else {
                    showCustomDialogWarning()
                }
            } else {
                showCustomDialogWarning()
            }
        }
    }

    /**
     * Calls cekLoginWifi first, so the WebView logs into the hotspot with the credentials just
     * saved; the dialog cannot be cancelled, and its close button opens the browser before
     * dismissing.
     */
    private fun showCustomDialogSuccess(titley: String, contenty: String) {
        cekLoginWifi()
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_info)
        //Texts
        dialog.findViewById<TextView>(R.id.title).text = titley
        dialog.findViewById<TextView>(R.id.content).text = contenty

        dialog.setCancelable(false)
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window!!.attributes)
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT

        dialog.findViewById<AppCompatButton>(R.id.bt_close)
            .setOnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com")))
                dialog.dismiss()
            }

        dialog.show()
        // The copied layout params are applied after show, once the dialog's window has been set
        // up.
        dialog.window!!.attributes = layoutParams
    }

    private fun showDialogChampion() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_achievement_champion)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(true)
        dialog.show()
    }

    /**
     * A cancelable warning whose close button dismisses it and opens the system Wi‑Fi settings
     * screen.
     */
    private fun showCustomDialogWarning() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_warning_2)

        dialog.setCancelable(true)
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window!!.attributes)
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog.findViewById<AppCompatButton>(R.id.bt_close_2).setOnClickListener {
            dialog.dismiss()
            startActivity(Intent("android.settings.WIFI_SETTINGS"))
        }
        dialog.show()
        // As in the success dialog, the WRAP_CONTENT size is applied after show.
        dialog.window!!.attributes = layoutParams
    }

    companion object {
        private fun formatRupiah(number: Double): String {
            val formatRupiah = DecimalFormat("#,###")
            return formatRupiah.format(number)
        }

        /**
         * Returns the hardware address of the interface named wlan0, matched ignoring case, as
         * uppercase hex pairs joined by colons.
         */
        val macAddr: String
            get() {
                try {
                    val all: List<NetworkInterface> =
                        Collections.list(NetworkInterface.getNetworkInterfaces())
                    for (nif in all) {
                        if (!nif.name.equals("wlan0", ignoreCase = true)) continue
                        // An interface without a hardware address yields an empty string.
                        val macBytes: ByteArray = nif.getHardwareAddress() ?: return ""
                        val res1 = StringBuilder()
                        for (b in macBytes) {
                            // For example, bytes 0x0A and 0xFF append "0A:FF:", and the trailing
                            // colon is removed below.
                            res1.append(String.format("%02X:", b))
                        }
                        if (res1.length > 0) {
                            res1.deleteCharAt(res1.length - 1)
                        }
                        return res1.toString()
                    }
                } catch (ex: java.lang.Exception) {
                }
                // Returned when no wlan0 interface exists or listing the interfaces throws; the
                // exception itself is discarded.
                return "02:00:00:00:00:00"
            }
    }

    override fun onBackPressed() {
        // When opened from a notification (click is "from_notif"), going back finishes this screen
        // and starts SplashScreen in a fresh task that clears the old one; otherwise back behaves
        // normally.
        if (intent.getStringExtra("click") == "from_notif") {
            super.onBackPressed()
            val i = Intent(baseContext, SplashScreen::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(i)
        } else {
            super.onBackPressed()
        }
    }
}
