/*
 * Shows one deposit transfer from values passed in the launching Intent, then fetches its current
 * status from a server and rewrites the status, message and direction logo from the JSON reply.
 * Fetches start in onCreate, on swipe-to-refresh and when a broadcast arrives whose message starts
 * with "p". All three go through dataProduk, which queues its POST on a Volley queue that the
 * activity creates on first use. A reply whose plain status is "success", in any letter case,
 * opens a dismissable dialog. onCreate registers the receiver and onDestroy unregisters it, so the
 * two calls must stay paired.
 */
package com.brinobex.ppob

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
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.customfonts.MyTextView_Roboto_Medium
import com.brinobex.ppob.customfonts.MyTextView_Roboto_Regular
import com.brinobex.ppob.util.CheckConnectivity

import es.dmoral.toasty.Toasty

import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

class DetailTransferDeposit : AppCompatActivity() {

    private var status: MyTextView_Roboto_Regular?=null
    private var ref_id: MyTextView_Roboto_Regular?=null
    private var message: MyTextView_Roboto_Regular?=null
    private var amounts: MyTextView_Roboto_Medium?=null
    private var account_number: MyTextView_Roboto_Regular?=null
    private var account_holder: MyTextView_Roboto_Regular?=null
    private var date_trx: MyTextView_Roboto_Regular?=null
    var backButton: ImageView?=null
    var txt: TextView?=null
    /**
     * Reference id from the launching Intent, used for every fetch so that all refreshes query the
     * same transaction. onCreate sets it before the first dataProduk call, and the non-null
     * assertions at each use depend on that.
     */
    var ref_id_y: String?=null
    /**
     * Plain-text status from the latest reply. It stays null until a reply arrives, and then the
     * lowercase check gives null, so no dialog opens.
     */
    var status_no_html: String?=null

    /**
     * Set from the reply. Only "debit" or "credit" changes the logo; any other value leaves the
     * current image.
     */
    var type_trf: String?=null
    private var batas_waktu: MyTextView_Roboto_Regular?=null

    var swiperefresh: SwipeRefreshLayout?=null

    /**
     * Created by getRequestQueue on the first request, and cancelled and stopped in onDestroy.
     */
    private var mRequestQueue: RequestQueue? = null
    private var pDialog: ProgressDialog? = null
    private var logo: ImageView?=null
    val TAG = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transfer_deposit_details)

        ref_id = findViewById(R.id.ref_id)
        ref_id?.setText(intent.getStringExtra("ref_id").toString())
        account_number = findViewById(R.id.account_number)
        account_number?.setText(intent.getStringExtra("account_number").toString())
        account_holder = findViewById(R.id.account_holder)
        account_holder?.setText(intent.getStringExtra("recipient_name").toString())
        ref_id_y = intent.getStringExtra("ref_id").toString()
        status = findViewById(R.id.status)
        // The status extra may carry HTML markup, so it is rendered through Html.fromHtml, as the
        // refreshed status is later.
        status?.setText(Html.fromHtml(intent.getStringExtra("status").toString()))
        message = findViewById(R.id.message)
        message?.setText(intent.getStringExtra("message").toString())
        date_trx = findViewById(R.id.tgl_trx)
        date_trx?.setText(intent.getStringExtra("timestamp").toString())
        amounts = findViewById(R.id.amounts)
        amounts?.setText(intent.getStringExtra("amounts").toString())
        txt = findViewById(R.id.txt)
        txt?.setText(intent.getStringExtra("titlebar").toString())


        backButton = findViewById<View>(R.id.backButton) as ImageView
        backButton!!.setOnClickListener {
            finish()
        }

        swiperefresh = findViewById(R.id.swiperefresh)
        swiperefresh?.setOnRefreshListener {
            // Passes "refresh" as act, while the first load passes an empty string. The spinner is
            // cleared in dataProduk's success, error and offline branches.
            dataProduk(ref_id_y!!,"refresh")

        }


        // First load. Until the reply arrives, the screen shows only the Intent's values.
        dataProduk(ref_id_y!!,"")
        val clp = findViewById<ImageView>(R.id.copy_ref)
        clp.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies the original Intent extra, not the TextView's current text.
            val clip = ClipData.newPlainText("ref_id", intent.getStringExtra("ref_id").toString())
            clipboard.setPrimaryClip(clip)
            Toasty.success(baseContext,"Ref_ID Berhasil di copy!",Toast.LENGTH_SHORT,true).show()
        }


        val clprk = findViewById<MyTextView_Roboto_Regular>(R.id.account_number)
        clprk.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("rekening", intent.getStringExtra("account_number").toString())
            clipboard.setPrimaryClip(clip)
            Toasty.success(baseContext,"Rekening Berhasil di copy!",Toast.LENGTH_SHORT,true).show()
        }

        val cljml = findViewById<MyTextView_Roboto_Medium>(R.id.amounts)
        cljml.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("amountsy", intent.getStringExtra("amounts").toString())
            clipboard.setPrimaryClip(clip)
            Toasty.success(baseContext,"Jumlah Transfer Deposit Berhasil di copy!",Toast.LENGTH_SHORT,true).show()
        }


        // Because the receiver is not exported, broadcasts sent by other apps do not reach it.
        // onDestroy unregisters it.
        registerReceiver(mHandleMessageReceiver2, IntentFilter("com.bantenmedia.amanah.DISPLAY_MESSAGE"), RECEIVER_NOT_EXPORTED)

    }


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
     * Builds a JSON body with the account id and access token from shared preferences plus the
     * given ref_id and act. It POSTs the body, and on reply updates the views and may open the
     * success dialog. When the device is offline it sends nothing, shows a warning and stops the
     * spinner.
     */
    fun dataProduk(ref_id: String, act: String) {

        val METHOD_GET_CEK_TRX_TRANSFER_DEPOSIT: String = Constants.METHOD_GET_CEK_TRX_TRANSFER_DEPOSIT


        val baseurl: Context = baseContext

        val isInternetPresent: Boolean
        val cd = CheckConnectivity(baseContext)
        // Connectivity is checked before any request is built. When it reports no connection, the
        // else branch runs instead.
        isInternetPresent = cd.isConnected()

        if (isInternetPresent) {

            val spu = SharedPreferencesUtility(baseurl)

            val jsonBody = JSONObject()
            jsonBody.put("accountId", spu.getValueString("accountid"))
            jsonBody.put("ref_id", ref_id)
            jsonBody.put("act", act)
            jsonBody.put("accesstoken", spu.getValueString("accesstoken"))

            // Volley delivers both listeners on the main thread, so they can touch views directly.
            val request: JsonObjectRequest =
                JsonObjectRequest(Request.Method.POST, METHOD_GET_CEK_TRX_TRANSFER_DEPOSIT, jsonBody,
                    Response.Listener { response ->
                        try {

                                // getString throws JSONException when a key is missing, which
                                // skips the rest of the block. Views after that point keep their
                                // previous values.
                                status_no_html = response.getString("status_no_html")
                                val status = response.getString("status")
                                val message = response.getString("message")
                                type_trf = response.getString("type_trf")

                                this.status = findViewById<MyTextView_Roboto_Regular>(R.id.status);
                                this.status?.setText(Html.fromHtml(status.toString()))
                                this.message = findViewById<MyTextView_Roboto_Regular>(R.id.message);
                                this.message?.setText(Html.fromHtml(message.toString()))


                                // Lowercasing makes "SUCCESS" and "Success" match too. A null
                                // status gives null, and equals then returns false.
                                val stats = status_no_html?.lowercase()
                                if (stats.equals("success")) {
                                    showCustomDialog()
                                }

                                logo= findViewById<ImageView>(R.id.logo)
                                if(type_trf.equals("debit")){
                                    logo!!.setImageResource(R.drawable.debit)
                                }
                                if(type_trf.equals("credit")){
                                    logo!!.setImageResource(R.drawable.credit)
                                }

                                swiperefresh?.isRefreshing = false



                        } catch (e: JSONException) {
                            e.printStackTrace()


                        }

                    },
                    Response.ErrorListener { error ->

                        swiperefresh?.isRefreshing = false

                        Toasty.warning(baseContext,"Tidak bisa memuat data! Silahkan coba beberapa saat lagi.",Toast.LENGTH_LONG).show()

                    })

            // Each attempt may wait 30,000 ms before it times out. Retries and backoff use
            // Volley's defaults.
            request.retryPolicy = DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )

            addToRequestQueue(request)

        } else {


                swiperefresh?.isRefreshing = false

                Toasty.warning(
                    baseContext,
                    "Periksa koneksi internet Anda!",
                    Toast.LENGTH_SHORT,
                    true
                ).show()



        }
    }


    /**
     * Every request gets the same tag, so onDestroy can cancel all pending ones with
     * cancelAll(TAG).
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)
    }

    /**
     * The queue is created lazily with the application context and then reused for the activity's
     * lifetime.
     */
    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        }
        return mRequestQueue
    }

    /**
     * Opens a titleless, cancelable dialog whose close button dismisses it.
     */
    private fun showCustomDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_success_transfer_deposit)
        dialog.setCancelable(true)
        val lp = WindowManager.LayoutParams()
        // Layout params are copied from the window before show() and applied after it at 274, so
        // the wrap-content size sets the window of the dialog as shown.
        lp.copyFrom(dialog.getWindow()!!.attributes)
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        val btnOk: AppCompatButton = dialog.findViewById(R.id.bt_close)

        btnOk.setOnClickListener{
            dialog.dismiss()
        }
        dialog.show()
        // A transparent window background leaves only the layout's own drawing visible.
        dialog.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow()!!.attributes = lp
    }


    /**
     * Reacts to in-app broadcasts that carry a "message" extra. A null or empty message returns at
     * once.
     */
    private val mHandleMessageReceiver2 = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            val newMessage = intent.extras?.getString("message")
            if (newMessage.isNullOrEmpty()) return
            // First character as a String. Only messages starting with "p" lead to a refresh.
            val trg = newMessage[0] + ""
            val m = newMessage
            val deletee = m.substring(1)

            // a message starting with "p" refreshes the transfer status
            if (trg.contains("p")) {
                try {

                    // jika status = sukses
                    val stats = status_no_html?.lowercase()
                    // This checks the status kept from the previous reply, before dataProduk
                    // fetches a new one. The new reply then runs its own success check in
                    // dataProduk.
                    if (stats.equals("success")) {
                        showCustomDialog()
                    }


                    // update status dan pesan
                    dataProduk(ref_id_y!!,"refresh")

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        }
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
        // The receiver is unregistered first. Pending requests are then cancelled, so their
        // listeners do not run against a destroyed activity, and the queue's threads stop before
        // super.onDestroy.
        unregisterReceiver(mHandleMessageReceiver2)
        mRequestQueue?.cancelAll(TAG)
        mRequestQueue?.stop()
        super.onDestroy()
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, taking the whole larger units out at
     * each step. For example, 3,723,000 ms gives 1 hour, 62−60=2 minutes and 3723−3720=3 seconds,
     * so "01:02:03". Hours do not wrap at 24, so 90,000,000 ms gives "25:00:00".
     */
    private fun hmsTimeFormatter(milliSeconds: Long): String {
        val hms = String.format(
            "%02d:%02d:%02d",
            TimeUnit.MILLISECONDS.toHours(milliSeconds),
            TimeUnit.MILLISECONDS.toMinutes(milliSeconds) -
                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliSeconds)),
            TimeUnit.MILLISECONDS.toSeconds(milliSeconds) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliSeconds))
        )
        return hms

    }

}
