/*
 * Shows the details of one prepaid transaction and lets the user refresh it, print a receipt, copy
 * the reference, serial number or token, and send a complaint. The screen first fills from the
 * launching intent's extras, then dataProduk posts those identifiers to the server and overwrites
 * the views and the receipt fields with the response. The print button, the success dialog and the
 * complaint link all read receipt fields that only a successful dataProduk response sets. A
 * registered broadcast receiver triggers the same reload when a matching push message arrives, and
 * onDestroy unregisters it and cancels any pending requests.
 */
package com.brinobex.ppob.ppob

import android.app.Activity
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
import android.net.Uri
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
import com.brinobex.ppob.customfonts.MyTextView_Roboto_Medium
import com.brinobex.ppob.customfonts.MyTextView_Roboto_Regular
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.util.Tools

import es.dmoral.toasty.Toasty

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/**
 * Activity holding the transaction state in nullable fields; the view fields are bound in onCreate
 * and some are bound again inside the response handler.
 */
class DetailTransaksiPrepaid : AppCompatActivity() {
    private var pDialog: ProgressDialog? = null
    val TAG: String = ""

    private var backButton: ImageView? = null
    private var swiperefresh: SwipeRefreshLayout? = null
    private var txt: TextView? = null
    private var sn: MyTextView_Roboto_Regular? = null
    private var status: MyTextView_Roboto_Regular? = null
    private var ref_id: MyTextView_Roboto_Regular? = null
    private var token: MyTextView_Roboto_Regular? = null
    private var customer_no: MyTextView_Roboto_Regular? = null
    private var product_name: MyTextView_Roboto_Regular? = null
    private var price: MyTextView_Roboto_Medium? = null
    private var date_trx: MyTextView_Roboto_Regular? = null
    /**
     * Plain-text status from the last response, compared in lowercase against "sukses" and
     * "pending" to decide which action buttons are shown.
     */
    private var status_no_html: String? = null
    private var buyer_sku_code: String? = null
    /**
     * These receipt fields stay null until a response is parsed; the print handler uses tanggal
     * being empty as its sign that nothing has loaded yet.
     */
    private var tanggal: String? = null
    private var referensi: String? = null
    private var produk: String? = null
    private var brand: String? = null
    private var idpelanggan: String? = null
    private var serialnumber: String? = null
    private var harga: String? = null
    private var text_cetak_struk: String? = null
    private var tele: String? = null
    private var wa: String? = null
    private var print: LinearLayout? = null
    private var komplen: LinearLayout? = null
    /**
     * Created lazily by the requestQueue getter; onDestroy only touches it if a request was ever
     * queued.
     */
    private var mRequestQueue: RequestQueue? = null
    private var layoutKeterangan: LinearLayout? = null
    private var message: MyTextView_Roboto_Regular? = null
    private var logo: ImageView? = null

    // Getter dan setter untuk properti-properti
    fun getBackButton(): ImageView? = backButton
    /**
     * These accessors only read or replace the backing fields and run no other logic.
     */
    fun setBackButton(value: ImageView?) { backButton = value }

    fun getTxt(): TextView? = txt
    fun setTxt(value: TextView?) { txt = value }

    fun getSwiperefresh(): SwipeRefreshLayout? = swiperefresh
    fun setSwiperefresh(value: SwipeRefreshLayout?) { swiperefresh = value }

    fun getStatus_no_html(): String? = status_no_html
    fun setStatus_no_html(value: String?) { status_no_html = value }

    fun getTanggal(): String? = tanggal
    fun setTanggal(value: String?) { tanggal = value }

    fun getReferensi(): String? = referensi
    fun setReferensi(value: String?) { referensi = value }

    fun getProduk(): String? = produk
    fun setProduk(value: String?) { produk = value }

    fun getBrand(): String? = brand
    fun setBrand(value: String?) { brand = value }

    fun getIdpelanggan(): String? = idpelanggan
    fun setIdpelanggan(value: String?) { idpelanggan = value }

    fun getText_cetak_struk(): String? = text_cetak_struk
    fun setText_cetak_struk(value: String?) { text_cetak_struk = value }

    fun getSerialnumber(): String? = serialnumber
    fun setSerialnumber(value: String?) { serialnumber = value }

    fun getHarga(): String? = harga
    fun setHarga(value: String?) { harga = value }

    fun getPrint(): LinearLayout? = print
    fun setPrint(value: LinearLayout?) { print = value }

    fun getKomplen(): LinearLayout? = komplen
    fun setKomplen(value: LinearLayout?) { komplen = value }

    fun getTele(): String? = tele
    fun setTele(value: String?) { tele = value }

    fun getWa(): String? = wa
    fun setWa(value: String?) { wa = value }

    fun getLayoutKeterangan(): LinearLayout? = layoutKeterangan
    fun setLayoutKeterangan(value: LinearLayout?) { layoutKeterangan = value }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before any findViewById call below, or the casts would fail on
        // null views.
        setContentView(R.layout.activity_transaction_details)

        // Pastikan view sudah ada di layout sebelum mendapatkan referensinya
        ref_id = findViewById<View>(R.id.ref_id) as MyTextView_Roboto_Regular
        // Every caller passes these extras; toString() on a missing one would throw, since
        // getStringExtra is a platform type here.
        ref_id!!.setText(intent.getStringExtra("ref_id").toString())
        customer_no = findViewById<View>(R.id.customer_no) as MyTextView_Roboto_Regular
        customer_no!!.setText(intent.getStringExtra("customer_no").toString())
        product_name = findViewById<View>(R.id.product_name) as MyTextView_Roboto_Regular
        product_name!!.setText(Html.fromHtml(intent.getStringExtra("product_name").toString()))
        buyer_sku_code = intent.getStringExtra("buyer_sku_code").toString()
        status = findViewById<View>(R.id.status) as MyTextView_Roboto_Regular
        status!!.setText(Html.fromHtml(intent.getStringExtra("status").toString()))
        date_trx = findViewById<View>(R.id.tgl_trx) as MyTextView_Roboto_Regular
        date_trx!!.setText(intent.getStringExtra("date_trx").toString())
        price = findViewById<View>(R.id.price_y) as MyTextView_Roboto_Medium
        price!!.setText(intent.getStringExtra("price").toString())
        layoutKeterangan = findViewById(R.id.keterangan)

        // Pastikan elemen-elemen ini ada dalam layout
        logo = findViewById<View>(R.id.logo) as ImageView
        // The logo name comes from the brand extra: it is lowercased, spaces become underscores,
        // and ':' and '/' are removed before ".png" is added. For example, "Token/Listrik A"
        // becomes "tokenlistrik_a.png".
        Tools.displayImageOriginal(baseContext, logo,
            Constants.LINK_LOGO_OPERATOR + intent.getStringExtra("brand").toString().lowercase(Locale.ROOT).replace(" ", "_").replace(":", "").replace("/", "") + ".png")

        txt = findViewById<View>(R.id.txt) as TextView
        txt!!.setText(intent.getStringExtra("titlebar").toString())

        backButton = findViewById<View>(R.id.backButton) as ImageView
        backButton!!.setOnClickListener { finish() }

        print = findViewById<View>(R.id.print) as LinearLayout
        print!!.setOnClickListener {
            // No date means no successful response yet, so the click reloads the data instead of
            // opening a receipt with null fields.
            if (tanggal.isNullOrEmpty()) {
                dataProduk(
                    intent.getStringExtra("ref_id").toString(),
                    intent.getStringExtra("customer_no").toString(),
                    intent.getStringExtra("buyer_sku_code").toString()
                )
            } else {
                // CLEAR_TOP brings back an existing receipt screen instead of stacking a new one;
                // "cmd" tells it this is a prepaid receipt.
                startActivity(
                    Intent(baseContext, StrukActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("tanggal", tanggal)
                        .putExtra("referensi", referensi)
                        .putExtra("produk", produk)
                        .putExtra("brand", brand)
                        .putExtra("idpelanggan", idpelanggan)
                        .putExtra("text_cetak_struk", text_cetak_struk)
                        .putExtra("sn", serialnumber)
                        .putExtra("harga", harga)
                        .putExtra("cmd", "prepaid")
                )
            }
        }

        komplen = findViewById<View>(R.id.komplen) as LinearLayout
        komplen!!.setOnClickListener {
            // The phone number is read from preferences on each click, so a changed value takes
            // effect without reopening the screen.
            val contacts = SharedPreferencesUtility(baseContext).getValueString("cskomplainnwa")
            // The prefilled complaint text uses tanggal, produk and idpelanggan, so before the
            // first response it contains "null" in their places.
            val url = "https://api.whatsapp.com/send?phone=" + contacts + "&text=" +
                    "Assalamualaikum, Ada transaksi tanggal *" + tanggal + "* topup *" + produk + "* ke *" + idpelanggan +
                    "* status masih pending. Mohon cek dan segera di proses 🙏"
            val intent = Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(url) }
            startActivity(intent)
        }

        swiperefresh = findViewById<View>(R.id.swiperefresh) as SwipeRefreshLayout
        swiperefresh!!.setOnRefreshListener {
            dataProduk(
                intent.getStringExtra("ref_id").toString(),
                intent.getStringExtra("customer_no").toString(),
                intent.getStringExtra("buyer_sku_code").toString()
            )
        }

        // First load runs straight away, so the views show server values rather than just the
        // intent extras.
        dataProduk(
            intent.getStringExtra("ref_id").toString(),
            intent.getStringExtra("customer_no").toString(),
            intent.getStringExtra("buyer_sku_code").toString()
        )

        (findViewById<View>(R.id.copy_ref) as ImageView).setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("ref_id", intent.getStringExtra("ref_id").toString())
            clipboard.setPrimaryClip(clip)
            Toasty.success(baseContext, "Ref_ID Berhasil di copy!", Toast.LENGTH_SHORT, true).show()
        }

        // Registered without export, so only this app's broadcasts reach it; onDestroy unregisters
        // it to pair with this call.
        registerReceiver(mHandleMessageReceiver2, IntentFilter("com.bantenmedia.amanah.DISPLAY_MESSAGE"), Context.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Must run before showpDialog or hidepDialog, which use pDialog with !! and would throw while
     * it is still null.
     */
    protected fun initpDialog() {
        pDialog = ProgressDialog(this@DetailTransaksiPrepaid, R.style.ProgressDialogStyle)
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
     * Posts the account id, access token and the transaction identifiers, then applies the JSON
     * reply to the views and fields. Every exit path clears the swipe-refresh spinner: offline,
     * parse failure, network error and success.
     */
    fun dataProduk(ref_id: String, customer_no: String, buyer_sku_code: String) {
        val url = Constants.METHOD_GET_CEK_TRX_PREPAID_DIGIFLAZZ

        // Offline: no request is sent, so the spinner is stopped here and a warning is shown.
        if (!CheckConnectivity(baseContext).isConnected) {
            swiperefresh?.setRefreshing(false)
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        } else {
            val params = JSONObject().apply {
                put("accountId", SharedPreferencesUtility(baseContext).getValueString("accountid"))
                put("ref_id", ref_id)
                put("customer_no", customer_no)
                put("buyer_sku_code", buyer_sku_code)
                put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
            }

            // Volley runs both callbacks on the main thread, so they can update views directly.
            val jsArray = JsonObjectRequest(com.android.volley.Request.Method.POST, url, params,
                Response.Listener { response ->
                    try {
                        // getString throws JSONException when a key is missing; the outer catch
                        // then shows the warning and leaves any fields set before the failing key
                        // as they are.
                        status_no_html = response.getString("status_no_html")
                        val status = response.getString("status")
                        val sn = response.getString("sn")
                        val transactiondate = response.getString("date_trx")
                        val messageDetail = response.getString("message")
                        val product_name = response.getString("product_name")
                        tele = response.getString("tele")
                        wa = response.getString("wa")

                        // The print area is only made visible here and never hidden again, so it
                        // stays visible after a later non-success reload.
                        if (status_no_html.toString().lowercase(Locale.getDefault()) == "sukses") {
                            layoutKeterangan?.visibility = View.VISIBLE
                            (findViewById<View>(R.id.print) as LinearLayout).visibility = View.VISIBLE
                        }

                        // The complaint button is shown only for pending and hidden for every
                        // other status.
                        if (status_no_html.toString().lowercase(Locale.getDefault()) == "pending") {
                            (findViewById<View>(R.id.komplen) as LinearLayout).visibility = View.VISIBLE
                        } else {
                            (findViewById<View>(R.id.komplen) as LinearLayout).visibility = View.GONE
                        }

                        tanggal = transactiondate
                        referensi = response.getString("referensi")
                        produk = product_name
                        brand = response.getString("brand")
                        idpelanggan = response.getString("idpelanggan")
                        serialnumber = sn
                        harga = response.getString("price_plus_markup")
                        text_cetak_struk = response.getString("text_cetak_struk")

                        // Pastikan view-view ini ada
                        price!!.text = harga
                        // The local vals shadow the view fields of the same names, so the activity
                        // fields are reached through the qualified this.
                        this@DetailTransaksiPrepaid.product_name = findViewById<View>(R.id.product_name) as MyTextView_Roboto_Regular
                        this@DetailTransaksiPrepaid.product_name!!.setText(Html.fromHtml(product_name))
                        this@DetailTransaksiPrepaid.status = findViewById<View>(R.id.status) as MyTextView_Roboto_Regular
                        this@DetailTransaksiPrepaid.status!!.setText(Html.fromHtml(status))

                        // Its own try, so a formatting failure only skips the price breakdown and
                        // the serial number handling below still runs.
                        try {
                            // A reply without a fee key counts as a zero fee.
                            val biayaLayanan = when {
                                response.has("biaya_layanan") -> response.getString("biaya_layanan")
                                else -> "Rp0"
                            }

                            // Both amounts keep only digits before parsing, so any decimal
                            // separator is dropped too. "Rp12.500" and "Rp1.500" become 12500 and
                            // 1500, which gives a base price of 11000, shown as "Rp11.000" through
                            // the '.' grouping formatter.
                            val biayaLayananDouble = biayaLayanan.replace("[^0-9]".toRegex(), "").toDoubleOrNull() ?: 0.0
                            val hargaDouble = harga!!.replace("[^0-9]".toRegex(), "").toDoubleOrNull() ?: 0.0
                            val hargaAsli = hargaDouble - biayaLayananDouble
                            val totalBayar = hargaDouble

                            val symbols = DecimalFormatSymbols().apply {
                                groupingSeparator = '.'
                            }
                            val formatter = DecimalFormat("#,###", symbols)

                            // Set nilai ke views
                            findViewById<TextView>(R.id.harga_asli)?.text = "Rp${formatter.format(hargaAsli)}"
                            findViewById<TextView>(R.id.biaya_layanan_prepaid)?.text = "Rp${formatter.format(biayaLayananDouble)}"
                            findViewById<TextView>(R.id.total_bayar_prepaid)?.text = "Rp${formatter.format(totalBayar)}"
                            findViewById<TextView>(R.id.produk)?.text = produk
                            findViewById<TextView>(R.id.brand)?.text = brand
                            findViewById<TextView>(R.id.idpelanggan)?.text = idpelanggan
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // Handle serial number formatting
                        if (brand.equals("PLN", ignoreCase = true)) {
                            val serial = response.getString("sn").toString()

                            // Memeriksa apakah format serial sesuai dengan yang diharapkan
                            if (serial.contains("/")) {
                                val parts = serial.split("/")

                                // Pastikan kita memiliki cukup bagian sebelum mengakses
                                if (parts.size >= 5) {
                                    this@DetailTransaksiPrepaid.sn = findViewById<View>(R.id.sn) as MyTextView_Roboto_Regular
                                    this@DetailTransaksiPrepaid.sn!!.setText("Nama : " + parts[1] + "\nKwh    : " + parts[4])
                                    token = findViewById<View>(R.id.token_text) as MyTextView_Roboto_Regular
                                    token!!.setText(parts[0])
                                    (findViewById<View>(R.id.boxtoken) as LinearLayout).visibility = View.VISIBLE

                                    // Handle copy button
                                    findViewById<View>(R.id.copy_token)?.setOnClickListener { v ->
                                        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                        val clip = ClipData.newPlainText("sn", parts[0])
                                        clipboard.setPrimaryClip(clip)
                                        Toasty.success(baseContext, "Token Berhasil di copy!", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            } else {
                                // Jika tidak ada slash, gunakan serial number langsung
                                this@DetailTransaksiPrepaid.sn = findViewById<View>(R.id.sn) as MyTextView_Roboto_Regular
                                this@DetailTransaksiPrepaid.sn!!.setText(serial)
                                (findViewById<View>(R.id.boxtoken) as LinearLayout).visibility = View.GONE
                            }
                        } else {
                            // Untuk non-PLN, gunakan seperti biasa
                            this@DetailTransaksiPrepaid.sn = findViewById<View>(R.id.sn) as MyTextView_Roboto_Regular
                            this@DetailTransaksiPrepaid.sn!!.setText(response.getString("sn").toString())

                            // Reads "sn" from the captured response when clicked, so it copies the
                            // value of the latest reply that set the listener.
                            findViewById<View>(R.id.copy_sn)?.setOnClickListener { v ->
                                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                val clip = ClipData.newPlainText("sn", response.getString("sn").toString())
                                clipboard.setPrimaryClip(clip)
                                Toasty.success(baseContext, "SN Berhasil di copy!", Toast.LENGTH_SHORT).show()
                            }
                        }

                        date_trx = findViewById<View>(R.id.tgl_trx) as MyTextView_Roboto_Regular
                        date_trx!!.setText(transactiondate)

                        (findViewById<View>(R.id.message) as? MyTextView_Roboto_Regular)?.setText(messageDetail)

                        swiperefresh?.setRefreshing(false)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        swiperefresh?.setRefreshing(false)
                        Toasty.warning(baseContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
                    }
                },
                Response.ErrorListener { error ->
                    swiperefresh?.setRefreshing(false)
                    Toasty.warning(baseContext, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
                }
            )
            // Timeout of 30 seconds per attempt, with Volley's default retry count and backoff.
            jsArray.retryPolicy = DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )

            addToRequestQueue(jsArray)
        }
    }

    /**
     * Tags the request with TAG so that onDestroy's cancelAll(TAG) reaches it.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        requestQueue?.add(req)
    }

    /**
     * Created on first access from the application context, so the queue does not hold a reference
     * to this activity.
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

    /**
     * Success popup whose close button opens the receipt with the current fields and then
     * dismisses itself.
     */
    private fun showCustomDialog() {
        val dialog = Dialog(this@DetailTransaksiPrepaid)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_success)
        dialog.setCancelable(true)
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        val btnClose = dialog.findViewById<View>(R.id.bt_close) as AppCompatButton
        btnClose.setOnClickListener {
            startActivity(Intent(baseContext, StrukActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("tanggal", tanggal)
                .putExtra("referensi", referensi)
                .putExtra("produk", produk)
                .putExtra("brand", brand)
                .putExtra("idpelanggan", idpelanggan)
                .putExtra("sn", serialnumber)
                .putExtra("harga", harga)
                .putExtra("text_cetak_struk", text_cetak_struk)
                .putExtra("cmd", "prepaid")
            )
            dialog.dismiss()
        }

        dialog.show()
        // The window background and size are set after show(); the size comes from the attributes
        // copied before show, with width and height set to wrap content.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.attributes = lp
    }

    /**
     * Message format: the first character is a flag and the rest is the text. For example,
     * "pTransaksi Sukses" gives flag "p" and text "Transaksi Sukses". Only flags containing "p"
     * are handled; a "sukses" text also opens the success dialog, and any "p" message reloads.
     */
    private val mHandleMessageReceiver2: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing or empty message throws here, outside the try, so the catch below does not
            // cover it.
            val newMessage = intent.extras!!.getString("message")
            val flag = "" + newMessage!![0]
            val message = intent.extras!!.getString("message")!!.substring(1)
            if (flag.contains("p")) {
                try {
                    if (Regex("sukses").containsMatchIn(message.lowercase(Locale.getDefault()))) {
                        showCustomDialog()
                    }
                    // The identifiers come from the on-screen text set in onCreate, so they still
                    // match the intent extras.
                    dataProduk(
                        ref_id!!.getText().toString(),
                        customer_no!!.getText().toString(),
                        buyer_sku_code!!
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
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

    /**
     * The receiver is unregistered before super so that no broadcast reaches a destroyed screen;
     * the queue is then cancelled and stopped.
     */
    override fun onDestroy() {
        unregisterReceiver(mHandleMessageReceiver2)
        mRequestQueue?.cancelAll(TAG)
        mRequestQueue?.stop()
        super.onDestroy()
    }

    /**
     * Opens a chat link with the user name and text. It tries to send the intent to the one app
     * that handles the second link but not the first.
     */
    fun openTelegram(activity: Activity, userName: String, text: String) {
        val telegram = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://t.com/$userName?text=$text")
        )

        // Packages that handle the first link are collected so they can be excluded from the
        // second query.
        val disabledInApp = HashSet<String?>()
        var countLoop = 0
        for (info in activity.packageManager.queryIntentActivities(telegram, 0)) {
            if (info.activityInfo.packageName != null) {
                disabledInApp.add(info.activityInfo.packageName)
            }
        }
        // The intent is reused; only its data changes before the second query.
        telegram.setData(Uri.parse("https://t.me/$userName?text=$text"))
        val infos =
            activity.packageManager.queryIntentActivities(telegram, 0)
        if (!infos.isEmpty()) {
            // Each remaining handler overwrites the package, so one is left set even when there
            // are several.
            for (info in infos) {
                if (info.activityInfo.packageName != null && !disabledInApp.contains(info.activityInfo.packageName)) {
                    countLoop++
                    telegram.setPackage(info.activityInfo.packageName)
                }
            }
        }

        // Only a single match keeps the explicit package; zero or several clears it and leaves the
        // choice to the system.
        if (countLoop != 1) {
            telegram.setPackage(null)
        }
        // Starts only if some activity resolves, so having no handler does nothing instead of
        // throwing.
        if (telegram.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(telegram)
        }
    }
}
