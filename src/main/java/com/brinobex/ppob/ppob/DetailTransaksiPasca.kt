/*
 * Shows the details of one postpaid transaction. It first fills the views from the launching
 * intent's extras, then refreshes them from a server lookup. dataProduk posts ref_id, customer_no
 * and buyer_sku_code with the stored account id and access token. Its response handler rewrites
 * the visible fields and caches the receipt fields in the String properties. Both the print button
 * and the success dialog build a StrukActivity intent from those cached properties. A broadcast
 * receiver, registered in onResume and removed in onPause, triggers new lookups and the success
 * dialog. Requests go through a lazily created Volley queue, tagged so onDestroy can cancel them.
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
import android.view.ViewGroup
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
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.R
import com.brinobex.ppob.SharedPreferencesUtility
import com.brinobex.ppob.StrukActivity
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.customfonts.MyTextView_Roboto_Medium
import com.brinobex.ppob.customfonts.MyTextView_Roboto_Regular
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.util.Tools

import es.dmoral.toasty.Toasty

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class DetailTransaksiPasca : AppCompatActivity() {
    /**
     * View references start as null and are looked up once in onCreate; later code reaches them
     * through safe calls.
     */
    private var ref_id: MyTextView_Roboto_Regular? = null
    private var customer_no: MyTextView_Roboto_Regular? = null
    private var date_trx: MyTextView_Roboto_Regular? = null
    private var product_name: MyTextView_Roboto_Regular? = null
    private var status: MyTextView_Roboto_Regular? = null
    private var message: MyTextView_Roboto_Regular? = null
    private var price: MyTextView_Roboto_Medium? = null
    private var sn: MyTextView_Roboto_Regular? = null
    private var logo: ImageView? = null
    var txt: TextView? = null
    var backButton: ImageView? = null
    /**
     * Tag stamped on every queued request and passed to cancelAll in onDestroy, so both places
     * must use this same value.
     */
    val TAG = ""
    /**
     * Stays null until the requestQueue getter first builds it.
     */
    private var mRequestQueue: RequestQueue? = null
    var swiperefresh: SwipeRefreshLayout? = null
    private var pDialog: ProgressDialog? = null
    /**
     * Kept so the broadcast-triggered refresh can reuse the code, since the receiver's own intent
     * does not carry it.
     */
    private var buyer_sku_code: String? = null
    var print: LinearLayout? = null
    var layoutKeterangan: LinearLayout? = null

    /**
     * Plain-text status from the last lookup, compared case-insensitively with "sukses" to decide
     * whether the print and keterangan layouts show.
     */
    var status_no_html: String? = null
    /**
     * Receipt fields are null until a lookup succeeds, then are copied unchanged into the
     * StrukActivity extras.
     */
    var text_cetak_struk: String? = null
    var tanggal: String? = null
    var referensi: String? = null
    var nama_produk: String? = null
    var customer_no_id: String? = null
    var customer_name: String? = null
    var admin_bank: String? = null
    var serial_number: String? = null
    var keterangan: String? = null
    var harga: String? = null
    var tagihan_real: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transaction_details)

        ref_id = findViewById(R.id.ref_id)
        customer_no = findViewById(R.id.customer_no)
        product_name = findViewById(R.id.product_name)
        status = findViewById(R.id.status)
        sn = findViewById(R.id.sn)
        date_trx = findViewById(R.id.tgl_trx)
        price = findViewById(R.id.price_y)
        logo = findViewById(R.id.logo)
        txt = findViewById(R.id.txt)
        backButton = findViewById(R.id.backButton)
        swiperefresh = findViewById(R.id.swiperefresh)
        print = findViewById(R.id.print)
        message = findViewById(R.id.message)
        layoutKeterangan = findViewById(R.id.keterangan)

        // Extras fill the screen at once so it shows something before the network answers; a
        // missing extra becomes empty text.
        ref_id?.text = intent.getStringExtra("ref_id") ?: ""
        customer_no?.text = intent.getStringExtra("customer_no") ?: ""
        // Product name and status go through Html.fromHtml because they may contain markup; the
        // other extras are shown as plain text.
        product_name?.text = Html.fromHtml(intent.getStringExtra("product_name") ?: "")
        buyer_sku_code = intent.getStringExtra("buyer_sku_code") ?: ""
        status?.text = Html.fromHtml(intent.getStringExtra("status") ?: "")
        sn?.text = intent.getStringExtra("sn") ?: ""
        date_trx?.text = intent.getStringExtra("date_trx") ?: ""
        price?.text = intent.getStringExtra("price") ?: ""
        // The brand becomes a file name, e.g. "Pln Pasca" becomes "pln_pasca", which is loaded as
        // "pln_pasca.png" under the logo base URL.
        val LogoFix =
            (intent.getStringExtra("brand") ?: "").lowercase().replace(" ", "_")
        Tools.displayImageOriginal(baseContext, logo, Constants.LINK_LOGO_OPERATOR + LogoFix + ".png")
        txt?.text = intent.getStringExtra("titlebar") ?: ""

        backButton?.setOnClickListener { finish() }

        // Pull-to-refresh repeats the lookup with the original extras; every branch of dataProduk
        // clears the spinner again.
        swiperefresh?.setOnRefreshListener {
            dataProduk(
                intent.getStringExtra("ref_id") ?: "",
                intent.getStringExtra("customer_no") ?: "",
                intent.getStringExtra("buyer_sku_code") ?: ""
            )
        }

        // Initial lookup, so the cached receipt fields get filled without user action.
        dataProduk(
            intent.getStringExtra("ref_id") ?: "",
            intent.getStringExtra("customer_no") ?: "",
            intent.getStringExtra("buyer_sku_code") ?: ""
        )

        // Copies the ref_id from the intent, not from the view, so a later refresh does not change
        // what is copied.
        findViewById<ImageView>(R.id.copy_ref).setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("ref_id", intent.getStringExtra("ref_id") ?: "")
            clipboard.setPrimaryClip(clip)
            Toasty.success(baseContext, "Ref_ID Berhasil disalin!", Toast.LENGTH_SHORT, true).show()
        }

        print?.setOnClickListener {
            // tanggal is the readiness check: before any lookup has succeeded, a tap only starts
            // another lookup, and the user must tap again once data has arrived.
            if (tanggal.isNullOrEmpty()) {
                dataProduk(
                    intent.getStringExtra("ref_id") ?: "",
                    intent.getStringExtra("customer_no") ?: "",
                    intent.getStringExtra("buyer_sku_code") ?: ""
                )
            } else {
                // CLEAR_TOP is set on the receipt intent; a missing brand extra is passed as the
                // text "null" because of toString on a null String.
                startActivity(
                    Intent(baseContext, StrukActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("tanggal", tanggal)
                        .putExtra("referensi", referensi)
                        .putExtra("nama_produk", nama_produk)
                        .putExtra("customer_no_id", customer_no_id)
                        .putExtra("customer_name", customer_name)
                        .putExtra("admin_bank", admin_bank)
                        .putExtra("tagihan_real", tagihan_real)
                        .putExtra("serial_number", serial_number)
                        .putExtra("keterangan", keterangan)
                        .putExtra("harga", harga)
                        .putExtra("text_cetak_struk", text_cetak_struk)
                        .putExtra("brand", intent.getStringExtra("brand").toString())
                        .putExtra("cmd", "postpaid")
                )
            }
        }
    }

    override fun onDestroy() {
        // Pending requests are cancelled before the queue stops, so their callbacks are not
        // delivered to a destroyed activity.
        mRequestQueue?.cancelAll(TAG)
        mRequestQueue?.stop()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Registered on every resume and not exported, so only broadcasts sent from within this
        // app reach it.
        registerReceiver(mHandleMessageReceiver2, IntentFilter("com.bantenmedia.amanah.DISPLAY_MESSAGE"), Context.RECEIVER_NOT_EXPORTED)
    }

    override fun onPause() {
        super.onPause()
        // The receiver may already be unregistered by showCustomDialog.
        try {
            unregisterReceiver(mHandleMessageReceiver2)
        } catch (e: IllegalArgumentException) {
        }
    }

    private val mHandleMessageReceiver2: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The first character of the message is a type label, the rest is the content
            val fullMessage = intent.extras?.getString("message")
            // Null or empty messages are dropped here; first() would throw on an empty string.
            if (fullMessage.isNullOrEmpty()) return
            // Example: "pSukses bayar" gives label "p" and content "Sukses bayar". Lowercased, the
            // content contains "sukses", so the dialog opens. Any other label is ignored.
            val label = fullMessage.first().toString()
            val newMessage = fullMessage.substring(1)

            if (label == "p") {
                try {
                    if (Regex("sukses").containsMatchIn(newMessage.lowercase(Locale.getDefault()))) {
                        showCustomDialog()
                    }
                    // The refresh runs whether or not the word matched, using the ref_id and
                    // customer_no currently on screen.
                    dataProduk(
                        ref_id?.text.toString(),
                        customer_no?.text.toString(),
                        buyer_sku_code ?: ""
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Unregisters first, so further broadcasts cannot stack more dialogs; onPause then tolerates
     * the receiver already being gone.
     */
    private fun showCustomDialog() {
        unregisterReceiver(mHandleMessageReceiver2)
        val dialog = Dialog(this@DetailTransaksiPasca)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_success)
        dialog.setCancelable(true)
        val lWindowParams = WindowManager.LayoutParams()
        // Copies the dialog window's current attributes and overrides only the size; they are
        // applied after show below.
        lWindowParams.copyFrom(dialog.window!!.attributes)
        lWindowParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        lWindowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

        val btn_close = dialog.findViewById<AppCompatButton>(R.id.bt_close)
        // Receipt fields are read when the button is tapped, not when the dialog opens. The lookup
        // queued right after this dialog may have filled them by then.
        btn_close.setOnClickListener {
            startActivity(
                Intent(baseContext, StrukActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("tanggal", tanggal)
                    .putExtra("referensi", referensi)
                    .putExtra("nama_produk", nama_produk)
                    .putExtra("customer_no_id", customer_no_id)
                    .putExtra("customer_name", customer_name)
                    .putExtra("admin_bank", admin_bank)
                    .putExtra("tagihan_real", tagihan_real)
                    .putExtra("serial_number", serial_number)
                    .putExtra("keterangan", keterangan)
                    .putExtra("harga", harga)
                    .putExtra("text_cetak_struk", text_cetak_struk)
                    .putExtra("brand", intent.getStringExtra("brand").toString())
                    .putExtra("cmd", "postpaid")
            )
            dialog.dismiss()
        }

        dialog.show()
        // Background and size are applied after show.
        if (dialog.window != null) dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.attributes = lWindowParams
    }

    /**
     * Looks up the transaction on the server; the results arrive asynchronously on the main thread
     * through the Volley callbacks below.
     */
    fun dataProduk(ref_id_param: String, customer_no_param: String, buyer_sku_code_param: String) {
        val method = Constants.METHOD_GET_CEK_TRX_PASCA_DIGIFLAZZ
        // When offline, no request is made: the spinner stops and a warning toast shows.
        if (CheckConnectivity(baseContext).isConnected) {
            val params = JSONObject()
            // The account id and access token are read from stored preferences on each call, so a
            // refreshed token is picked up.
            params.put("accountId", SharedPreferencesUtility(baseContext).getValueString("accountid"))
            params.put("ref_id", ref_id_param)
            params.put("customer_no", customer_no_param)
            params.put("buyer_sku_code", buyer_sku_code_param)
            params.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
            val sr = JsonObjectRequest(Request.Method.POST, method, params, { response ->
                try {
                    // getString throws JSONException on any missing key. Fields assigned before
                    // that key keep their new values, later ones keep the old ones, and the catch
                    // stops the spinner.
                    status_no_html = response.getString("status_no_html")
                    product_name?.text = Html.fromHtml(response.getString("product_name"))
                    status?.text = Html.fromHtml(response.getString("status"))
                    sn?.text = response.getString("sn")
                    date_trx?.text = response.getString("date_trx")
                    message?.text = Html.fromHtml(response.getString("message"))
                    // equals with ignoreCase returns false for a null status, so the print and
                    // keterangan layouts stay hidden.
                    val isSuccess = status_no_html.equals("sukses", ignoreCase = true)
                    print?.visibility = if (isSuccess) View.VISIBLE else View.GONE
                    layoutKeterangan?.visibility = if (isSuccess) View.VISIBLE else View.GONE

                    // Raw, unparsed strings are cached for the receipt, while the views above got
                    // the HTML-rendered forms.
                    nama_produk = response.getString("product_name")
                    tanggal = response.getString("date_trx")
                    referensi = response.getString("referensi")
                    customer_no_id = response.getString("customer_no_id")
                    customer_name = response.getString("customer_name")
                    admin_bank = response.getString("admin_bank")
                    serial_number = response.getString("serial_number")
                    keterangan = response.getString("keterangan")
                    harga = response.getString("harga")
                    tagihan_real = response.getString("tagihan_real")
                    text_cetak_struk = response.getString("text_cetak_struk")
                    // The price view is overwritten with the server's harga, replacing the price
                    // extra shown at start.
                    price!!.text = harga
                    if (swiperefresh != null) swiperefresh!!.isRefreshing = false
                } catch (e: JSONException) {
                    e.printStackTrace()
                    if (swiperefresh != null) swiperefresh!!.isRefreshing = false
                    Toasty.warning(baseContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
                }
            }, { error ->
                if (swiperefresh != null) swiperefresh!!.isRefreshing = false
                Toasty.warning(baseContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
            })
            // 30-second timeout with one retry; a backoff multiplier of 1.0 keeps the retry at 30
            // seconds too.
            sr.retryPolicy = DefaultRetryPolicy(30000, 1, 1.0f)
            addToRequestQueue(sr)
        } else {
            if (swiperefresh != null) swiperefresh!!.isRefreshing = false
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        }
    }

    /**
     * Built lazily on the application context the first time a request is queued.
     */
    val requestQueue: RequestQueue?
        get() {
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(applicationContext)
            }
            return mRequestQueue
        }

    fun <T> addToRequestQueue(req: Request<T>) {
        // Tagging every request lets onDestroy cancel them all with a single cancelAll call.
        req.tag = TAG
        requestQueue?.add(req)
    }
}
