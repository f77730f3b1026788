/*
 * Shows one bank transfer transaction from the values passed in the launching intent, then asks
 * the server for its current state and shows that instead. onCreate fills the views from the
 * intent extras and starts a load through dataProduk. dataProduk posts the transaction ids through
 * a Volley queue that is created on first use. The response rewrites the views and stores receipt
 * fields, which the print button and the success dialog pass on to StrukActivity. Loads are
 * started on create, by swipe, by print before any receipt data exists, and by an in-app
 * broadcast; onDestroy unregisters the receiver and cancels and stops the queue.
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
import android.util.Log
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

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

class DetailTransaksiTransferBank : AppCompatActivity()
{

    /**
     * Set as the tag of every request sent through addToRequestQueue, so that onDestroy can cancel
     * them all with cancelAll(TAG).
     */
    val TAG = ""
    var swiperefresh: SwipeRefreshLayout? = null
    lateinit var backButton: ImageView
    lateinit var txt: TextView
    private lateinit var logo: ImageView
    /**
     * Copied from the intent in onCreate; it is used to build the logo URL and is sent again on
     * broadcast-driven reloads.
     */
    private lateinit var bank_code: String
    /**
     * Kept as a field because the broadcast receiver reloads with it after onCreate has finished.
     */
    private lateinit var flip_id: String
    lateinit var print: LinearLayout

    /**
     * Receipt values stay null until a response parses this far, and are then forwarded unchanged
     * to StrukActivity; tanggal doubles as the marker that receipt data has arrived.
     */
    var text_cetak_struk: String? = null
    var tanggal: String? = null
    var referensi: String? = null
    var nama_bank: String? = null
    var rekening: String? = null
    var atas_nama: String? = null
    var nominal_trf: String? = null
    var admin_bank: String? = null
    var serial_number: String? = null
    var harga: String? = null
    var h2h_name: String? = null
    /**
     * Must be created by initpDialog before showpDialog or hidepDialog run, since both dereference
     * it with !!.
     */
    private var pDialog: ProgressDialog? = null

    /**
     * Backing value for the lazy requestQueue getter; it stays null until the first request is
     * queued.
     */
    private var mRequestQueue: RequestQueue? = null
    private lateinit var product_name: MyTextView_Roboto_Regular
    private lateinit var account_number: MyTextView_Roboto_Regular
    private lateinit var account_name: MyTextView_Roboto_Regular
    private lateinit var status: MyTextView_Roboto_Regular
    private lateinit var message: MyTextView_Roboto_Regular
    private lateinit var ref_id: MyTextView_Roboto_Regular
    private lateinit var date_trx: MyTextView_Roboto_Regular
    private lateinit var amounts: MyTextView_Roboto_Medium
    /**
     * Plain-text status from the last response; it is set first, before any other key is read.
     */
    var status_no_html: String? = null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_transaction_transfer_bank_details)

        ref_id = findViewById(R.id.ref_id)
        // Every caller passes these extras; flip_id only some of them, so a missing one is read as "".
        ref_id.setText(intent.getStringExtra("ref_id").toString())

        account_number = findViewById(R.id.account_number)
        account_number.setText(intent.getStringExtra("account_number").toString())

        account_name = findViewById(R.id.account_name)
        account_name.setText(intent.getStringExtra("account_name").toString())

        product_name = findViewById(R.id.product_name)
        product_name.setText(Html.fromHtml(intent.getStringExtra("namabank").toString().uppercase(Locale.getDefault())))
        bank_code = intent.getStringExtra("bank_code").toString()
        flip_id = intent.getStringExtra("flip_id") ?: ""

        status = findViewById(R.id.status)
        status.setText(Html.fromHtml(intent.getStringExtra("status").toString()))

        logo = findViewById(R.id.logo)
        // The logo URL is LINK_LOGO_BANK plus the bank code lowercased, with spaces turned to
        // underscores and colons and slashes removed, then ".png"; for example "BCA Syariah/X"
        // becomes "bca_syariahx.png".
        Tools.displayImageOriginal(
            baseContext,
            logo,
            Constants.LINK_LOGO_BANK + bank_code.lowercase(Locale.getDefault())
                .replace(" ", "_")
                .replace(":", "")
                .replace("/", "") + ".png"
        )

        message = findViewById(R.id.message)
        message.setText(intent.getStringExtra("message").toString())

        date_trx = findViewById(R.id.tgl_trx)
        date_trx.setText(intent.getStringExtra("timestamp").toString())

        amounts = findViewById(R.id.amounts)
        amounts.setText(intent.getStringExtra("amounts").toString())

        txt = findViewById(R.id.txt)
        txt.setText(intent.getStringExtra("titlebar").toString())

        backButton = findViewById(R.id.backButton)
        backButton.setOnClickListener(View.OnClickListener { finish() })

        swiperefresh = findViewById(R.id.swiperefresh)
        // Pull-to-refresh reloads with the original intent values, not with whatever the views
        // show now.
        swiperefresh!!.setOnRefreshListener {
            dataProduk(
                intent.getStringExtra("ref_id").toString(),
                flip_id.toString(),
                intent.getStringExtra("account_number").toString(),
                intent.getStringExtra("bank_code").toString()
            )
        }

        dataProduk(
            intent.getStringExtra("ref_id").toString(),
            flip_id.toString(),
            intent.getStringExtra("account_number").toString(),
            intent.getStringExtra("bank_code").toString()
        )

        val btn_copy = findViewById<ImageView>(R.id.copy_ref)
        btn_copy.setOnClickListener {

            // Copies the ref_id from the intent, not from the view, so the copied value is always
            // the one the activity was opened with.
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("ref_id", intent.getStringExtra("ref_id").toString())
            clipboard.setPrimaryClip(clip)
            Toasty.success(baseContext, "Ref_ID Berhasil di copy!", Toast.LENGTH_SHORT, true).show()
        }

        print = findViewById(R.id.print)
        print.setOnClickListener {
            // No receipt has loaded yet, so the button starts another load instead of opening a
            // receipt with null fields; the user has to press it again after the response arrives.
            if (tanggal == null || tanggal!!.isEmpty()) {
                dataProduk(
                    intent.getStringExtra("ref_id").toString(),
                    flip_id.toString(),
                    intent.getStringExtra("account_number").toString(),
                    intent.getStringExtra("bank_code").toString()
                )
            } else {
                // CLEAR_TOP with extras built from the last response; the same extras are built in
                // showCustomDialog, so a change to the receipt keys must be made in both places.
                startActivity(
                    Intent(
                        baseContext,
                        StrukActivity::class.java
                    ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("tanggal", tanggal)
                        .putExtra("referensi", referensi)
                        .putExtra("nama_bank", nama_bank)
                        .putExtra("rekening", rekening)
                        .putExtra("atas_nama", atas_nama)
                        .putExtra("nominal_trf", nominal_trf)
                        .putExtra("admin_bank", admin_bank)
                        .putExtra("serial_number", serial_number)
                        .putExtra("harga", harga)
                        .putExtra("h2h_name", h2h_name)
                        .putExtra("text_cetak_struk", text_cetak_struk)
                        .putExtra("bank_code", intent.getStringExtra("bank_code").toString())
                        .putExtra("cmd", "bank")
                )
            }
        }

        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from within the app; the
        // matching unregisterReceiver call is in onDestroy.
        registerReceiver(
            mHandleMessageReceiver2,
            IntentFilter("com.bantenmedia.amanah.DISPLAY_MESSAGE"),
            Context.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Builds a non-cancelable loading dialog but does not show it.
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
     * Posts the account id and access token from shared preferences, together with the four
     * transaction ids, as one JSON body. The response updates the views and the receipt fields; an
     * error response or a missing connection shows a warning toast instead. Each path clears the
     * swipe spinner, except a JSON parse failure.
     */
    fun dataProduk(ref_id: String, flip_id: String, account_number: String, bank_code: String) {
        val method = Constants.METHOD_GET_CEK_TRX_TRANSFER_BANK
        // When there is no connection, nothing is queued and only the spinner is cleared.
        if (CheckConnectivity(baseContext).isConnected) {
            val json = JSONObject()
            json.put("accountId", SharedPreferencesUtility(baseContext).getValueString("accountid"))
            json.put("ref_id", ref_id)
            json.put("flip_id", flip_id)
            json.put("account_number", account_number)
            json.put("bank_code", bank_code)
            json.put(
                "accesstoken",
                SharedPreferencesUtility(baseContext).getValueString("accesstoken")
            )
            val jsonObjReq = JsonObjectRequest(
                Request.Method.POST, method, json,
                Response.Listener { response ->
                    try {
                        status_no_html = response.getString("status_no_html")
                        val statusText = response.getString("status")
                        val namaBank = response.getString("bank_name")
                        val atasNama = response.getString("atas_nama")
                        val messageText = response.getString("message")
                        // The match ignores case, so "Sukses" or "SUKSES" also reveal the print
                        // button; nothing in this code hides it again.
                        if (response.getString("status_no_html")
                                .toString().lowercase(Locale.getDefault()) == "sukses"
                        ) {
                            print.setVisibility(View.VISIBLE)
                        }

                        this@DetailTransaksiTransferBank.tanggal = response.getString("tanggal")
                        this@DetailTransaksiTransferBank.referensi = response.getString("referensi")
                        this@DetailTransaksiTransferBank.nama_bank = namaBank
                        this@DetailTransaksiTransferBank.rekening = response.getString("rekening")
                        this@DetailTransaksiTransferBank.atas_nama = atasNama
                        this@DetailTransaksiTransferBank.nominal_trf =
                            response.getString("nominal_trf")
                        this@DetailTransaksiTransferBank.admin_bank =
                            response.getString("admin_bank")
                        this@DetailTransaksiTransferBank.serial_number =
                            response.getString("serial_number")
                        this@DetailTransaksiTransferBank.harga = response.getString("harga")
                        this@DetailTransaksiTransferBank.h2h_name = response.getString("h2h_name")
                        // text_cetak_struk is optional; when it is absent, the previous value is
                        // kept (null on the first load).
                        if (response.has("text_cetak_struk")) {
                            this@DetailTransaksiTransferBank.text_cetak_struk =
                                response.getString("text_cetak_struk")
                        }

                        // Looks the views up again and reassigns the same fields before writing
                        // the server values over the ones taken from the intent.
                        account_name = findViewById(R.id.account_name)
                        account_name.setText(atasNama)

                        product_name = findViewById(R.id.product_name)
                        product_name.setText(Html.fromHtml(namaBank))

                        status = findViewById(R.id.status)
                        status.setText(Html.fromHtml(statusText.toString()))

                        message = findViewById(R.id.message)
                        message.setText(Html.fromHtml(messageText.toString()))

                        swiperefresh?.setRefreshing(false)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }, Response.ErrorListener { error ->
                    swiperefresh?.setRefreshing(false)
                    Log.e("VOLLEY_ERROR", "Error API: ${error.message}")
                    // networkResponse is null when no HTTP reply arrived, for example on a
                    // timeout, so only server replies log a status code and body.
                    if (error.networkResponse != null) {
                        val statusCode = error.networkResponse?.statusCode
                        val errorResponse = error.networkResponse?.data ?: ByteArray(0)
                        // The body bytes are decoded with the platform default charset.
                        val responseString = String(errorResponse)
                        Log.e("VOLLEY_ERROR", "Status Code: $statusCode")
                        Log.e("VOLLEY_ERROR", "Isi Respons Server: $responseString")
                    }
                    Toasty.warning(
                        baseContext,
                        "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.",
                        Toast.LENGTH_LONG
                    ).show();
                }
            )
            // 30 s timeout with one retry; Volley adds timeout times multiplier on each retry, so
            // the retry waits 60 s, about 90 s in the worst case.
            jsonObjReq.retryPolicy = DefaultRetryPolicy(
                30000,
                1,
                1.0f
            )
            addToRequestQueue(jsonObjReq)
        } else {
            swiperefresh?.setRefreshing(false)
            Toasty.warning(
                baseContext,
                "Periksa koneksi internet Anda!",
                Toast.LENGTH_SHORT,
                true
            ).show();
        }
    }

    /**
     * Each request carries TAG so the bulk cancel in onDestroy can find it.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        requestQueue?.add(req)
    }

    /**
     * Created once per activity instance on the application context, so the queue does not hold a
     * reference to the activity itself.
     */
    val requestQueue: RequestQueue?
        get() {
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(applicationContext)
            }
            return mRequestQueue
        }

    /**
     * Success popup shown from the broadcast receiver. Closing it with its button opens the
     * receipt; dismissing it with back or an outside touch does not, since it is cancelable.
     */
    private fun showCustomDialog()
    {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_success)
        dialog.setCancelable(true)
        val lp = WindowManager.LayoutParams()
        // Window attributes are copied before the size is changed, and applied only after show(),
        // once the dialog window has been laid out.
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        val bt_close: AppCompatButton = dialog.findViewById(R.id.bt_close)
        bt_close.setOnClickListener {
            // Uses whatever receipt fields are loaded at that moment; the reload started right
            // after the dialog may not have finished yet.
            startActivity(
                Intent(
                    baseContext,
                    StrukActivity::class.java
                ).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("tanggal", tanggal)
                    .putExtra("referensi", referensi)
                    .putExtra("nama_bank", nama_bank)
                    .putExtra("rekening", rekening)
                    .putExtra("atas_nama", atas_nama)
                    .putExtra("nominal_trf", nominal_trf)
                    .putExtra("admin_bank", admin_bank)
                    .putExtra("serial_number", serial_number)
                    .putExtra("harga", harga)
                    .putExtra("h2h_name", h2h_name)
                    .putExtra("text_cetak_struk", text_cetak_struk)
                    .putExtra("bank_code", intent.getStringExtra("bank_code").toString())
                    .putExtra("cmd", "bank")
            )
            dialog.dismiss()
        }
        dialog.show()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.attributes = lp
    }

    private val mHandleMessageReceiver2: BroadcastReceiver = object : BroadcastReceiver()
    {
        // The broadcast is acted on only when the first character is 'p'. For "psukses", m is "p"
        // and status is "sukses", so the dialog opens and a reload starts. For "pgagal", only the
        // reload starts, and "xsukses" is ignored.
        override fun onReceive(context: Context, intent: Intent)
        {
            // The first character marks the message type, the rest is the message text
            val text = intent.extras?.getString("message")
            if (text.isNullOrEmpty()) return
            val m = "" + text[0]
            // This local status shadows the status TextView field inside onReceive.
            val status =
                text.substring(1)
            val target = "p"
            run {
                if (m.contains(target)) {
                    try {
                        if (status.lowercase(Locale.getDefault()).contains("sukses")) {
                            showCustomDialog()
                        }
                        Toasty.success(baseContext, "Reload data..", Toast.LENGTH_SHORT, true).show()
                        // ref_id and account_number come from the view texts, which still hold the
                        // intent values unless a response changed them; flip_id and bank_code come
                        // from the fields.
                        dataProduk(ref_id.text.toString(), flip_id, account_number.text.toString(), bank_code);
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    override fun onResume()
    {
        super.onResume()
    }

    override fun onStart()
    {
        super.onStart()
    }

    override fun onPause()
    {
        super.onPause()
    }

    override fun onStop()
    {
        super.onStop()
    }

    /**
     * Unregisters before super, then cancels tagged requests so their listeners are not called on
     * a destroyed activity; stop() ends the queue's worker threads.
     */
    override fun onDestroy()
    {
        unregisterReceiver(mHandleMessageReceiver2)
        mRequestQueue?.cancelAll(TAG)
        mRequestQueue?.stop()
        super.onDestroy()
    }

}
