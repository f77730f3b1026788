/*
 * Shows one deposit transaction's details and keeps them current. Views are filled first from
 * intent extras, then from the server's reply to dataTrxDeposit. That reply overwrites the fields,
 * shows a QR image when the bank is qris, and toggles the time box. It may also write the
 * remaining minutes into the sisa_waktu EditText, whose delayed watcher starts the CountDownTimer.
 * When the timer ends, a "cancel" request is sent. A broadcast whose message starts with "p"
 * triggers a "refresh" request, and a success dialog if the text contains "sukses". Requests go
 * through a lazily built Volley queue tagged with TAG, and onDestroy cancels them, stops the timer
 * and unregisters the receiver.
 */
package com.brinobex.ppob

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.Html
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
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
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.customfonts.MyTextView_Roboto_Medium
import com.brinobex.ppob.customfonts.MyTextView_Roboto_Regular
import com.brinobex.ppob.model.DelayedTextWatcher
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.util.Tools

import es.dmoral.toasty.Toasty

import java.util.Locale
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

class DetailTransaksiDeposit : AppCompatActivity() {

    /**
     * Used as the Volley tag on every request, so onDestroy can drop all of this screen's pending
     * requests with cancelAll(TAG).
     */
    val TAG = "DetailTransaksiDeposit"

    /**
     * The view fields are looked up in onCreate before the first request is sent, so the reply
     * handler's !! accesses find them already set.
     */
    private var ref_id: MyTextView_Roboto_Regular? = null
    private var account_number: MyTextView_Roboto_Regular? = null
    private var account_holder: MyTextView_Roboto_Regular? = null
    private var bank_name: MyTextView_Roboto_Regular? = null
    private var amounts: MyTextView_Roboto_Medium? = null
    private var status: MyTextView_Roboto_Regular? = null
    private var message: MyTextView_Roboto_Regular? = null
    private var date_trx: MyTextView_Roboto_Regular? = null
    private var batas_waktu: MyTextView_Roboto_Regular? = null
    private var logo: ImageView? = null
    private var qris: ImageView? = null

    private var caratransfer: TextView? = null
    var txt: TextView? = null
    var backButton: ImageView? = null
    var swiperefresh: SwipeRefreshLayout? = null
    /**
     * modepembayaran and ref_id_y are set in onCreate from extras, with "" when missing. The !!
     * uses in the receiver, the refresh listener and the timer rely on onCreate having run first.
     */
    var modepembayaran: String? = null
    var ref_id_y: String? = null

    /**
     * Plain status from the latest reply, compared in lower case against "success" and "cancel" to
     * choose the time-box visibility and whether to send a cancel.
     */
    var status_no_html: String? = null
    private var sisa_waktu: EditText? = null
    /**
     * Whole minutes of the last countdown value, truncated by toInt: "2.5" gives 2.
     */
    private var time = 0


    /**
     * The "message" extra carries a one-character marker followed by text, and only marker "p" is
     * acted on. Example: "pTopup sukses" splits into "p" and "Topup sukses". The lowercased text
     * contains "sukses", so the dialog opens, then a toast shows and a "refresh" request is sent.
     */
    private val mHandleMessageReceiver2: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val b = intent.extras
            if (b != null) {
                val message = b.getString("message")
                if (message != null) {
                    // Returning on an empty string keeps message[0] from throwing.
                    if (message.isEmpty()) {
                        return
                    }
                    val huruf1sub = message[0].toString()
                    // This local shadows both the outer string and the message TextView field
                    // inside this block.
                    val message = message.substring(1)
                    if (huruf1sub.contains("p")) {
                        try {
                            if ((message.lowercase(Locale.ROOT)).contains(Regex("sukses"))) {
                                showCustomDialog()
                            }

                            Toasty.success(this@DetailTransaksiDeposit, "Reload data..", Toast.LENGTH_SHORT, true).show()
                            // "refresh" updates the views but never restarts the timer or sends a
                            // cancel.
                            dataTrxDeposit(ref_id_y!!,modepembayaran!!,"refresh")
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transaction_deposit_details)

        // Missing extras become "", so these fields are never null after this point.
        ref_id_y = intent.getStringExtra("ref_id") ?: ""
        modepembayaran = intent.getStringExtra("modepembayaran") ?: ""

        ref_id = findViewById<View>(R.id.ref_id) as MyTextView_Roboto_Regular
        ref_id!!.text = ref_id_y
        account_number = findViewById<View>(R.id.account_number) as MyTextView_Roboto_Regular
        account_number!!.text = intent.getStringExtra("account_number") ?: ""
        account_holder = findViewById<View>(R.id.account_holder) as MyTextView_Roboto_Regular
        account_holder!!.text = intent.getStringExtra("recipient_name") ?: ""
        bank_name = findViewById<View>(R.id.bank_name) as MyTextView_Roboto_Regular
        // Placeholder text until the reply replaces it with the server's bank_name.
        bank_name!!.text = Html.fromHtml(modepembayaran!!.uppercase())
        status = findViewById<View>(R.id.status) as MyTextView_Roboto_Regular
        status!!.text = Html.fromHtml(intent.getStringExtra("status") ?: "")
        logo = findViewById<View>(R.id.logo) as ImageView?
        qris = findViewById<View>(R.id.qris) as ImageView
        // Stays hidden until a reply names the bank "qris".
        qris!!.visibility = View.GONE
        message = findViewById<View>(R.id.message) as MyTextView_Roboto_Regular
        message!!.text = intent.getStringExtra("message") ?: ""
        date_trx = findViewById<View>(R.id.tgl_trx) as MyTextView_Roboto_Regular
        date_trx!!.text = intent.getStringExtra("timestamp") ?: ""
        amounts = findViewById<View>(R.id.amounts) as MyTextView_Roboto_Medium
        amounts!!.text = intent.getStringExtra("amounts") ?: ""
        txt = findViewById<View>(R.id.txt) as TextView
        txt!!.text = intent.getStringExtra("titlebar") ?: ""

        backButton = findViewById<View>(R.id.backButton) as ImageView

        backButton!!.setOnClickListener { finish() }

        swiperefresh = findViewById<View>(R.id.swiperefresh) as SwipeRefreshLayout

        // Pull-to-refresh uses act "refresh", so the countdown is left alone. Every reply path,
        // error path and offline path turns the spinner off.
        swiperefresh!!.setOnRefreshListener { dataTrxDeposit(ref_id_y!!,modepembayaran!!,"refresh") }

        // First load with act "". Besides "cancel", this is the only act that can start the
        // countdown or trigger an automatic cancel.
        dataTrxDeposit(ref_id_y!!,modepembayaran!!,"")


        // Each copy handler keeps the extras value captured here, not the values a later reply
        // writes into the views.
        setupClipboard(R.id.ref_id, "ref_id", ref_id_y!!, "Ref_ID Berhasil di copy!")
        setupClipboard(R.id.account_number, "rekening", intent.getStringExtra("account_number") ?: "", "Rekening Berhasil di copy!")
        setupClipboard(R.id.copy, "rekening", intent.getStringExtra("account_number") ?: "", "Rekening Berhasil di copy!")
        setupClipboard(R.id.amounts, "amountsy", intent.getStringExtra("amounts") ?: "", "Jumlah Transfer Deposit Berhasil di copy!")



        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver. It is
        // unregistered in onDestroy.
        registerReceiver(mHandleMessageReceiver2, IntentFilter("com.bantenmedia.amanah.DISPLAY_MESSAGE"),
            RECEIVER_NOT_EXPORTED)

        // Must run before a countdown starts, so onTick has textViewTime and progressBarCircle to
        // update. Both are used with ?. there.
        initViews()


        val mNumberTxt = findViewById<View>(R.id.sisa_waktu) as EditText
        // Kept in a field so the reply handler can setText the remaining minutes into it.
        sisa_waktu = mNumberTxt
        // The server value reaches the countdown through this EditText. The text is read one
        // second after it last changes, as minutes, which may be fractional; toDouble() throws on
        // anything else. With 15, 15 * 60000 gives 900000 ms.
        mNumberTxt.addTextChangedListener(object : DelayedTextWatcher(1000L) {
            override fun afterTextChangedDelayed(s: Editable?) {

                val sisawaktu = sisa_waktu!!.text.toString()
                if (sisawaktu.isNotEmpty()) {
                    val condition = sisawaktu

                    // Example: "2.5" sets time to 2 and timeCountInMilliSeconds to 150000.
                    time = condition.toDouble().toInt()
                    timeCountInMilliSeconds = (condition.toDouble() * 60000).toLong()
                    startCountDownTimer()
                }
            }
        })

    }

    /**
     * Binds a click on one view to copying a fixed text under the given ClipData label, then shows
     * the given toast.
     */
    private fun setupClipboard(viewId: Int, label: String, text: String, toastMsg: String) {
        findViewById<View>(viewId).setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(label, text)
            clipboard.setPrimaryClip(clip)
            Toasty.success(this, toastMsg, Toast.LENGTH_SHORT, true).show()
        }
    }

    /**
     * act is "" on first load, "refresh" for pull-to-refresh or a broadcast, and "cancel" from the
     * timer or the zero-time rule below. The POST body carries the account id and access token
     * from preferences along with the reference, act and payment mode. When offline, no request is
     * sent; the spinner stops and a warning shows.
     */
    fun dataTrxDeposit(ref_id: String, modepembayaran: String, act: String) {
        val url = Constants.METHOD_GET_CEK_TRX_DEPOSIT

        val cConnectivity = CheckConnectivity(this)
        if (cConnectivity.isConnected) {

            val params = JSONObject()
            params.put("accountId", SharedPreferencesUtility(baseContext).getValueString("accountid"))
            params.put("ref_id", ref_id)
            params.put("act", act)
            params.put("modepembayaran", modepembayaran)
            params.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
            val jsArrayRequest = JsonObjectRequest(Request.Method.POST, url, params, Response.Listener { response ->
                if (!this@DetailTransaksiDeposit.isDestroyed && !this@DetailTransaksiDeposit.isFinishing) {

                    try {
                        // getString throws JSONException when status_no_html, status, bank_name,
                        // message, keterangan or link_img is missing. The catch then stops the
                        // spinner, and the rest of this update is skipped while views already set
                        // keep their new text.
                        status_no_html = (response as JSONObject).getString("status_no_html")
                        val status = response.getString("status")
                        val bank_name1 = response.getString("bank_name")
                        val pesan = response.getString("message")

                        // Defaults to "0", which the block below treats as no time left.
                        val sisaWaktu = response.optString("sisa_waktu", "0")

                        bank_name!!.text = Html.fromHtml(bank_name1)
                        this@DetailTransaksiDeposit.status!!.text = Html.fromHtml(status)
                        message!!.text = Html.fromHtml(pesan)

                        batas_waktu = findViewById<View>(R.id.batas_waktu) as MyTextView_Roboto_Regular
                        val kodepembayarannya = response.optString("account_number", "")
                        val jumlahnya = response.optString("amount", "")
                        batas_waktu!!.text = response.optString("batas_waktu", "")

                        caratransfer = findViewById<View>(R.id.caratransfer) as TextView
                        // The literal words "kodepembayarannya" and "jumlahnya" in the
                        // instructions are placeholders. Example: "Transfer jumlahnya ke
                        // kodepembayarannya" with amount "50.000" and account "123" becomes
                        // "Transfer 50.000 ke 123".
                        val keterangan = response.getString("keterangan").replace("kodepembayarannya", kodepembayarannya).replace("jumlahnya", jumlahnya)
                        caratransfer!!.text = Html.fromHtml(keterangan)

                        amounts!!.text = Html.fromHtml(response.optString("amount", ""))
                        account_number!!.text = Html.fromHtml(response.optString("account_number", ""))
                        account_holder!!.text = Html.fromHtml(response.optString("recipient_name", ""))

                        val link_img = response.getString("link_img")

                        Tools.displayImageOriginalCache(baseContext, logo, link_img)

                        // For qris, account_number holds an image URL, not a number. The image is
                        // shown, and the text number and its copy button are hidden.
                        if (bank_name1.lowercase() == "qris") {
                            findViewById<View>(R.id.infosaveqr).visibility = View.VISIBLE
                            qris!!.visibility = View.VISIBLE
                            account_number!!.visibility = View.GONE
                            findViewById<View>(R.id.copy).visibility = View.GONE
                            val img = response.optString("account_number", "")

                            Tools.displayImageOriginal(baseContext, qris, img)

                            // Atur listener untuk gambar setelah gambar dipasang
                            qris!!.setOnClickListener {
                                // Tapping the QR image saves that same URL's image to the gallery.
                                saveImageToGallery(this@DetailTransaksiDeposit, img)
                            }
                        }

                        // The time box is hidden only for "success", in any letter case. Any other
                        // value, including null or "cancel", shows it.
                        when (status_no_html?.lowercase(Locale.ROOT)) {
                            "success" -> {
                                findViewById<LinearLayout>(R.id.box_time).visibility = View.GONE
                            }
                            else -> {
                                findViewById<LinearLayout>(R.id.box_time).visibility = View.VISIBLE
                            }
                        }

                        // Only the first load (act "") and the "cancel" reply get here; "refresh"
                        // replies never restart the timer or send a cancel. If there is time left,
                        // it goes into sisa_waktu, which starts the countdown through the text
                        // watcher. Zero, a missing value or a non-numeric value sends act "cancel"
                        // unless the status is already "cancel" or "success". That reply passes
                        // through this block again and sends no further cancel.
                        if (act != "refresh") {
                            if ((sisaWaktu.toDoubleOrNull() ?: 0.0) > 0) {
                                sisa_waktu!!.setText(sisaWaktu)
                            } else {
                                when (status_no_html?.lowercase(Locale.ROOT)) {
                                    "cancel", "success" -> {
                                    }
                                    else -> {
                                        if (act != "cancel") {
                                            // Passes the non-null parameter rather than the field.
                                            // Because this reply has act "cancel", it cannot start
                                            // another cancel.
                                            dataTrxDeposit(ref_id_y!!, modepembayaran,"cancel")
                                        }
                                    }
                                }
                            }
                        }

                        swiperefresh?.isRefreshing = false
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        swiperefresh?.isRefreshing = false
                    }
                }
            }, Response.ErrorListener { _ ->
                if (!this@DetailTransaksiDeposit.isDestroyed && !this@DetailTransaksiDeposit.isFinishing) {
                    swiperefresh?.isRefreshing = false
                    Toasty.warning(this@DetailTransaksiDeposit, "Tidak bisa memuat data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
                }
            })
            // Each attempt may take 30000 ms, with Volley's default retry count and backoff
            // multiplier.
            jsArrayRequest.retryPolicy = DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            // Adding request to request queue
            addToRequestQueue(jsArrayRequest)

        } else {
            swiperefresh?.isRefreshing = false
            Toasty.warning(this, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        }


    }

    private var mRequestQueue: RequestQueue? = null

    /**
     * The queue is built on first use from the application context, so it does not hold this
     * activity. The tag lets onDestroy cancel every request from this screen.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        }
        mRequestQueue?.add(req)
    }

    private fun goToDashboard() {
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and clears the activities
        // above it. The "issplash" extra is passed as true.
        startActivity((Intent(this, MainActivity::class.java)).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("issplash", true))
        finish()
    }

    /**
     * Does nothing if the activity is closing. The close button returns to the dashboard.
     */
    private fun showCustomDialog() {
        if (!this@DetailTransaksiDeposit.isDestroyed && !this@DetailTransaksiDeposit.isFinishing) {
            val dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_success_deposit)
            dialog.setCancelable(true)
            val lWindowParams = WindowManager.LayoutParams()
            // The attributes are copied before show and applied after it, along with the
            // transparent background, so the dialog wraps its content.
            lWindowParams.copyFrom(dialog.window!!.attributes)
            lWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT
            lWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT

            val btclose = dialog.findViewById<View>(R.id.bt_close) as AppCompatButton
            btclose.setOnClickListener {
                goToDashboard()
                dialog.dismiss()
            }
            dialog.show()
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window?.attributes = lWindowParams
        }
    }

    private var textViewTime: TextView? = null
    private var progressBarCircle: ProgressBar? = null
    private var countDownTimer: CountDownTimer? = null
    /**
     * Set by the sisa_waktu watcher before startCountDownTimer runs; setProgressBarValues and the
     * timer both read it.
     */
    private var timeCountInMilliSeconds: Long = 0

    private fun initViews() {
        progressBarCircle = findViewById(R.id.progressBarCircle)
        textViewTime = findViewById(R.id.textViewTime)
    }


    /**
     * Cancels any earlier timer first, so a new value never leaves two countdowns running and two
     * cancels pending.
     */
    fun startCountDownTimer() {

        stopCountDownTimer()

        setProgressBarValues()

        // Ticks every 1000 ms. With 150000 ms the bar's max is 150, and a tick at 149500 ms sets
        // progress to 149 through integer division.
        countDownTimer = object : CountDownTimer(timeCountInMilliSeconds, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                textViewTime?.text = hmsTimeFormatter(millisUntilFinished)
                progressBarCircle?.progress = (millisUntilFinished / 1000).toInt()
            }

            override fun onFinish() {
                // Sends "cancel" when time runs out, then shows zero. The guard keeps a timer that
                // outlives the screen from making calls.
                if (!this@DetailTransaksiDeposit.isDestroyed && !this@DetailTransaksiDeposit.isFinishing) {
                    // call webservice dongs
                    dataTrxDeposit(ref_id_y!!,modepembayaran!!,"cancel")

                    Toasty.warning(this@DetailTransaksiDeposit, "Waktu transfer sudah habis.", Toast.LENGTH_LONG).show()
                    textViewTime?.text = "00:00:00"
                    progressBarCircle?.progress = 0
                }
            }
        }.start()
    }

    private fun stopCountDownTimer() {
        countDownTimer?.cancel()
    }

    private fun setProgressBarValues() {
        // Sets max and progress to the same whole-second count, so the bar starts full.
        val seconds = (timeCountInMilliSeconds / 1000).toInt()
        progressBarCircle?.max = seconds
        progressBarCircle?.progress = seconds
    }

    /**
     * Splits milliseconds into hours, minutes within the hour and seconds within the minute.
     * Example: 3725000 ms gives 1, 62 - 60 = 2 and 3725 - 3720 = 5, so "01:02:05". Hours are not
     * capped at 24.
     */
    private fun hmsTimeFormatter(milliSeconds: Long): String {
        return String.format(
            "%02d:%02d:%02d",
            TimeUnit.MILLISECONDS.toHours(milliSeconds),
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
    }

    /**
     * Glide downloads the URL as a Bitmap. onResourceReady then writes it through MediaStore as a
     * JPEG under Pictures.
     */
    fun saveImageToGallery(context: Context, imageUrl: String) {
        Glide.with(context)
            .asBitmap()
            .load(imageUrl)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    // The current-millis suffix gives each save a distinct file name.
                    val imageName = "downloaded_${System.currentTimeMillis()}.jpg"
                    val contentValues = ContentValues().apply {
                        put(MediaStore.Images.Media.DISPLAY_NAME, imageName)
                        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                        put(
                            MediaStore.Images.Media.RELATIVE_PATH,
                            Environment.DIRECTORY_PICTURES
                        )
                        // The pending flag keeps the entry hidden from other apps until the bytes
                        // are written.
                        put(MediaStore.Images.Media.IS_PENDING, 1)
                    }

                    val resolver = context.contentResolver
                    // A null URI from insert leads to the failure toast, and nothing is written.
                    val uri = resolver.insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        contentValues
                    )

                    uri?.let {
                        // Written at quality 100; use closes the stream afterward.
                        resolver.openOutputStream(it)?.use { outputStream ->
                            resource.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                        }

                        // Cleared so the update changes only IS_PENDING, which makes the image
                        // visible.
                        contentValues.clear()
                        contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
                        resolver.update(it, contentValues, null, null)

                        Toast.makeText(
                            context,
                            "Gambar berhasil disimpan ke galeri",
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    } ?: Toast.makeText(context, "Gagal menyimpan gambar", Toast.LENGTH_SHORT)
                        .show()
                }

                // Nothing to release, since the bitmap is used only inside onResourceReady.
                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }


    override fun onDestroy() {
        super.onDestroy()
        // Stopping the timer keeps onFinish from sending a late cancel.
        stopCountDownTimer()
        // Drops pending responses, so no callback runs after destroy.
        mRequestQueue?.cancelAll(TAG)
        mRequestQueue?.stop()
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, hence the catch.
            unregisterReceiver(mHandleMessageReceiver2)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

}
