/*
 * Displays one transaction's details, first from the launching intent's extras and then from the
 * server. dataProduk is the only loading path. It POSTs the reference, customer number and SKU
 * code together with stored account credentials. onCreate, swipe-to-refresh, the print button
 * (before any data has loaded) and a non-exported broadcast all call it. Its Volley response
 * updates the views, caches fields such as tanggal, produk and harga, and picks which of the
 * print, details and complaint sections are visible. Those cached fields feed StrukActivity and
 * the complaint chat link. Requests are tagged so onDestroy can cancel them before stopping the
 * queue and unregistering the receiver.
 */
package com.brinobex.ppob.ppob

import android.app.Dialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.R
import com.brinobex.ppob.SharedPreferencesUtility
import com.brinobex.ppob.StrukActivity
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.config.Config
import com.brinobex.ppob.customfonts.MyTextView_Roboto_Medium
import com.brinobex.ppob.customfonts.MyTextView_Roboto_Regular
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.util.Tools
import com.brinobex.ppob.webviews.ChatTelegram

import es.dmoral.toasty.Toasty

import org.json.JSONException
import org.json.JSONObject

class DetailTransaksiProdukLain : AppCompatActivity() {
    private var product_name    : MyTextView_Roboto_Regular? = null
    /**
     * Held as a plain string because no view shows it; the broadcast receiver's refresh reads it
     * back from here.
     */
    private var buyer_sku_code  : String? = null
    private var status          : MyTextView_Roboto_Regular? = null
    private var sn              : MyTextView_Roboto_Regular? = null
    private var date_trx        : MyTextView_Roboto_Regular? = null
    private var price           : MyTextView_Roboto_Medium? = null
    private var message         : MyTextView_Roboto_Regular? = null
    private var ref_id          : MyTextView_Roboto_Regular? = null
    private var customer_no     : MyTextView_Roboto_Regular? = null
    private var logo            : ImageView? = null
    var swiperefresh    : SwipeRefreshLayout? = null
    /**
     * Plain-text status from the last response, compared case-insensitively against "sukses" and
     * "pending" to choose which sections are visible.
     */
    var status_no_html  : String?       = null
    /**
     * tanggal through harga cache the last successful response. An empty tanggal means nothing has
     * loaded yet, which the print button checks.
     */
    var tanggal         : String?       = null
    var referensi       : String?       = null
    var produk          : String?       = null
    var brand           : String?       = null
    var idpelanggan     : String?       = null
    var serialnumber    : String?       = null
    var harga           : String?       = null
    var print           : LinearLayout?      = null
    var komplen         : LinearLayout?      = null
    /**
     * Filled from the response and inserted as the p parameter of the complaint chat link.
     */
    var tele  : String?         = null
    var wa  : String?           = null
    var txt: TextView?          = null
    var backButton: ImageView?  = null
    private var pDialog : ProgressDialog? = null
    /**
     * Stays null until requestQueue first builds it; onDestroy only touches it if a request was
     * ever queued.
     */
    private var mRequestQueue: RequestQueue? = null

    /**
     * Set on every request so onDestroy's cancelAll(TAG) reaches exactly the requests this screen
     * queued.
     */
    val TAG: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transaction_details)
        ref_id = findViewById(R.id.ref_id)
        // Every caller passes these extras; toString() on a missing one would throw, since
        // getStringExtra is a platform type here.
        ref_id!!.text = intent.getStringExtra("ref_id").toString()
        customer_no = findViewById(R.id.customer_no)
        customer_no!!.text = intent.getStringExtra("customer_no").toString()
        product_name = findViewById(R.id.product_name)
        // Product name and status extras are run through Html.fromHtml, so any markup in them is
        // rendered instead of shown literally.
        product_name!!.text = Html.fromHtml(intent.getStringExtra("product_name").toString())
        buyer_sku_code = intent.getStringExtra("buyer_sku_code").toString()
        status = findViewById(R.id.status)
        status!!.text = Html.fromHtml(intent.getStringExtra("status").toString())
        sn = findViewById(R.id.sn)
        sn!!.text = intent.getStringExtra("sn").toString()
        date_trx = findViewById(R.id.tgl_trx)
        date_trx!!.text = intent.getStringExtra("date_trx").toString()
        price = findViewById(R.id.price_y)
        price!!.text = intent.getStringExtra("price").toString()
        logo = findViewById(R.id.logo)
        // The logo file name comes from the brand extra: lowercased, spaces become underscores,
        // and colons and slashes are dropped. For example, "Brand: A/B" becomes "brand_ab", then
        // ".png" is appended to the logo base link.
        Tools.displayImageOriginal(baseContext, logo,
            Constants.LINK_LOGO_OPERATOR + intent.getStringExtra("brand").toString().lowercase().replace(" ","_").replace(":","").replace("/","") + ".png"
        )
        txt = findViewById(R.id.txt)
        txt!!.text = intent.getStringExtra("titlebar").toString()
        /* Back button */
        backButton = findViewById(R.id.backButton)
        backButton!!.setOnClickListener {
            finish()
        }
        print = findViewById(R.id.print)
        print!!.setOnClickListener {
            // Before any response has filled tanggal there is nothing to print, so the click
            // reloads the data instead of opening the receipt.
            if(tanggal.isNullOrEmpty()){
                dataProduk(intent.getStringExtra("ref_id").toString(), intent.getStringExtra("customer_no").toString(), intent.getStringExtra("buyer_sku_code").toString())
            } else {
                // Hands the cached response values to the receipt screen, always tagged with cmd
                // "prepaid"; the success dialog's button sends the same extras.
                startActivity(
                    Intent(baseContext, StrukActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("tanggal", tanggal)
                        .putExtra("referensi", referensi)
                        .putExtra("produk", produk)
                        .putExtra("brand", brand)
                        .putExtra("idpelanggan", idpelanggan)
                        .putExtra("sn", serialnumber)
                        .putExtra("harga", harga)
                        .putExtra("cmd", "prepaid")
                )
            }
        }
        komplen = findViewById(R.id.komplen)
        komplen!!.setOnClickListener {
                // The chat link embeds tele, tanggal, produk and idpelanggan from the last loaded
                // response, building a prefilled pending-transaction message.
                startActivity(
                    Intent(baseContext, ChatTelegram::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("titlebar", "KOMPLEN")
                        .putExtra("link_chat", Config.BACKEND_URL + "chat/#/im?p=$tele&pesan=$tanggal Isi $produk ke $idpelanggan masih pending. Mohon di proses :pray:")
                )
        }
        swiperefresh = findViewById(R.id.swiperefresh)
        // Pull-to-refresh reuses the original intent extras, not the text currently on screen.
        swiperefresh!!.setOnRefreshListener {
            dataProduk(intent.getStringExtra("ref_id").toString(), intent.getStringExtra("customer_no").toString(), intent.getStringExtra("buyer_sku_code").toString())
        }
        /* load transaction data */
        dataProduk(intent.getStringExtra("ref_id").toString(), intent.getStringExtra("customer_no").toString(), intent.getStringExtra("buyer_sku_code").toString())
        /* copy button */
        val copy = findViewById<ImageView>(R.id.copy_ref);

        copy.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                val clipboard: ClipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                // Copies the ref_id extra itself rather than the view's text.
                val sendData : ClipData = ClipData.newPlainText("ref_id", intent.getStringExtra("ref_id").toString())
                clipboard.setPrimaryClip(sendData)
                Toasty.success(getBaseContext(),"Ref_ID Berhasil di copy!", Toast.LENGTH_SHORT, true).show()
            }
        })
        /* Broadcast receiver */
        registerReceiver(mHandleMessageReceiver2, IntentFilter("com.bantenmedia.amanah.DISPLAY_MESSAGE"), Context.RECEIVER_NOT_EXPORTED)
    }
    /* initpDialog */
    protected fun initpDialog(){
        // Must run before showpDialog or hidepDialog, since both dereference pDialog with !!.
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
     * Queues one POST and returns at once. Views and cached fields change only later, in the
     * response listener on the main thread. Every outcome (success, parse failure, network error,
     * offline) stops the swipe spinner.
     */
    fun dataProduk(ref_id: String, customer_no: String, buyer_sku_code: String){
        var url : String = Constants.METHOD_GET_CEK_TRX_PRODUK_LAIN
        // When offline, no request is made; the spinner is stopped and a short warning is shown.
        if (CheckConnectivity(getBaseContext()).isConnected) {
            val params = JSONObject();
            // accountId and accesstoken are read fresh from shared preferences on every call, so a
            // changed login is picked up on the next refresh.
            params.put("accountId", SharedPreferencesUtility(getBaseContext()).getValueString("accountid"))
            params.put("ref_id", ref_id)
            params.put("customer_no", customer_no)
            params.put("buyer_sku_code", buyer_sku_code)
            params.put("accesstoken", SharedPreferencesUtility(getBaseContext()).getValueString("accesstoken"))
            val jsObjRequest: JsonObjectRequest = JsonObjectRequest(
                Request.Method.POST,
                url,
                params,
                Response.Listener { response ->
                    try {
                        // getString throws JSONException when a key is missing, which lands in the
                        // catch below. Fields assigned before the missing key keep their new
                        // values.
                        status_no_html = response.getString("status_no_html")
                        val statuz = response.getString("status")
                        val sn = response.getString("sn")
                        val date_trx = response.getString("date_trx")
                        val message = response.getString("message")
                        val product_name = response.getString("product_name")
                        tele = response.getString("tele")
                        wa = response.getString("wa")
                        // With "Sukses" (any case), print and details are shown. Nothing in this
                        // listener hides them again on a later status.
                        if(status_no_html.toString().lowercase().equals("sukses"))
                        {
                            findViewById<LinearLayout>(R.id.print).visibility = View.VISIBLE;
                            findViewById<LinearLayout>(R.id.keterangan).visibility = View.VISIBLE;
                        };
                        // "pending" hides the details and offers the complaint button; every other
                        // status, including "sukses", hides the complaint button.
                        if(status_no_html.toString().lowercase().equals("pending"))
                        {
                            findViewById<LinearLayout>(R.id.keterangan).visibility = View.GONE;
                            findViewById<LinearLayout>(R.id.komplen).visibility = View.VISIBLE;
                        } else {
                            findViewById<LinearLayout>(R.id.komplen).visibility = View.GONE;
                        };
                        // Cached for the receipt and complaint link; a non-empty tanggal is also
                        // what switches the print button from reloading to opening the receipt.
                        tanggal = date_trx;
                        referensi = response.getString("referensi")
                        produk = product_name;
                        brand = response.getString("brand")
                        idpelanggan = response.getString("idpelanggan")
                        serialnumber = sn;
                        // The receipt price is the server's price_plus_markup, not the price extra
                        // shown on screen.
                        harga = response.getString("price_plus_markup")
                        /* product_name */
                        this!!.product_name = findViewById(R.id.product_name)
                        this!!.product_name!!.text = Html.fromHtml(product_name.toString())
                        /* status */
                        this!!.status = findViewById(R.id.status)
                        this!!.status!!.text = Html.fromHtml(statuz.toString())
                        /* sn */
                        this!!.sn = findViewById(R.id.sn)
                        this!!.sn!!.text = sn.toString()
                        /* date_trx */
                        this!!.date_trx = findViewById(R.id.tgl_trx)
                        this!!.date_trx!!.text = date_trx.toString()
                        /* message */
                        this!!.message = findViewById(R.id.message)
                        this!!.message!!.text = message.toString()
                        /* reset swiperefresh */
                        if(swiperefresh!=null){
                            swiperefresh!!.isRefreshing = false;
                        };
                    } catch (e: JSONException) {
                        // On a parse failure the views keep their previous text and a retry-later
                        // warning is shown.
                        e.printStackTrace()
                        if(swiperefresh!=null){swiperefresh!!.isRefreshing = false;}
                        Toasty.warning(getBaseContext(),"Tidak bisa memuat data! Silahkan coba beberapa saat lagi.",Toast.LENGTH_LONG).show()
                    }
                },
                Response.ErrorListener { error ->
                    if(swiperefresh!=null){swiperefresh!!.isRefreshing = false;}
                    Toasty.warning(getBaseContext(),"Tidak bisa memuat data! Silahkan coba beberapa saat lagi.",Toast.LENGTH_LONG).show()
                })
            // Raises the initial socket timeout to 30 seconds while keeping Volley's default retry
            // count and backoff multiplier.
            jsObjRequest.setRetryPolicy(DefaultRetryPolicy( 30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
            addToRequestQueue(jsObjRequest)
        } else {
            if(swiperefresh!=null){swiperefresh!!.isRefreshing = false;}
            Toasty.warning(getBaseContext(),"Periksa koneksi internet Anda!",Toast.LENGTH_SHORT, true).show()
        }
    }
    /**
     * Tags the request with TAG before queueing so it can be cancelled in onDestroy.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        requestQueue?.add(req)
    }
    /**
     * Creates the queue on first access with the application context, so it does not hold onto the
     * activity.
     */
    val requestQueue: RequestQueue?
        get() {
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
        // Unregisters the receiver from onCreate, then cancels tagged requests so their listeners
        // are not delivered after destruction, then stops the queue.
        unregisterReceiver(mHandleMessageReceiver2)
        mRequestQueue?.cancelAll(TAG)
        mRequestQueue?.stop()
        super.onDestroy()
    }
    /**
     * Success popup shown by the broadcast receiver; its close button opens the receipt with the
     * cached values and dismisses the dialog.
     */
    private fun showCustomDialog() {
        val dialogView: Dialog  = Dialog(this)
        dialogView.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogView.setContentView(R.layout.dialog_success)

        dialogView.setCancelable(true)
        // copyFrom starts from the dialog window's current attributes, so only width and height
        // change to wrap content.
        val wmlp: WindowManager.LayoutParams? = WindowManager.LayoutParams()
        wmlp?.copyFrom(dialogView.window!!.attributes)
        wmlp!!.width  =  WindowManager.LayoutParams.WRAP_CONTENT
        wmlp!!.height =  WindowManager.LayoutParams.WRAP_CONTENT

        val layout = dialogView.findViewById<View>(R.id.bt_close) as AppCompatButton
        layout.setOnClickListener {
            startActivity(
                Intent(baseContext, StrukActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("tanggal", tanggal)
                    .putExtra("referensi", referensi)
                    .putExtra("produk", produk)
                    .putExtra("brand", brand)
                    .putExtra("idpelanggan", idpelanggan)
                    .putExtra("sn", serialnumber)
                    .putExtra("harga", harga)
                    .putExtra("cmd", "prepaid")
            )
            dialogView.dismiss()
        }
        dialogView.show()
        // The transparent background and the adjusted layout params are applied once show() has
        // run.
        dialogView.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialogView.getWindow()!!.setAttributes((wmlp as android.view.WindowManager.LayoutParams?)!!);
    }
    /* refresh when a message with prefix "p" is received */
    private val mHandleMessageReceiver2: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The first character of the message extra is the command and the rest is the text, so
            // the extra must be present and at least one character long. For "pSukses", cmd is "p"
            // and message is "Sukses".
            val cmd = intent!!.extras!!.getString("message")!!.get(0) + ""
            val message = intent!!.extras!!.getString("message")!!.substring(1)
            // Only messages whose first character is 'p' are acted on; all others are ignored.
            if (cmd.contains("p")) {
                try {
                    /* check status */
                    if("sukses".toRegex().containsMatchIn(message.lowercase())){
                        showCustomDialog()
                    }
                    /* refresh data */
                    dataProduk(ref_id!!.text.toString(), customer_no!!.text.toString(), buyer_sku_code!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
