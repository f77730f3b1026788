/*
 * Activity that has the user choose a six-digit app pin in two passes and registers it with the
 * server. The confirm and pintrx fields hold the state between passes: the first completed entry
 * is stored, and the second must match it. A match leads to securExecute, which posts the pin and
 * access token as JSON through a lazily created Volley queue. The reply must report no error and
 * echo the same pin. Only then is the lock status saved, stored preferences cleared and the app
 * restarted at SplashScreen.
 */
package com.brinobex.ppob

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.andrognito.pinlockview.IndicatorDots
import com.andrognito.pinlockview.PinLockListener
import com.andrognito.pinlockview.PinLockView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.util.DialogLoader

import es.dmoral.toasty.Toasty

import org.json.JSONObject

class SetPinLock : AppCompatActivity() {
    private lateinit var mPinLockView: PinLockView
    private lateinit var mIndicatorDots: IndicatorDots
    var dialogLoader: DialogLoader? = null
    private var mRequestQueue: RequestQueue? = null
    /**
     * Null means the next completed pin is the first pass, and "yes" means the next one is the
     * confirmation. It is reset to null when the two entries differ.
     */
    var confirm: String?= null
    /**
     * First-pass pin, kept only to compare against the confirmation entry.
     */
    var pintrx: String?= null
    private lateinit var context: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context =this
        dialogLoader = DialogLoader(context)
        setContentView(R.layout.set_pin_lock)

        // A missing "act" extra falls through to the default setup text.
        if(intent.getStringExtra("act") == "edit_pin"){
            findViewById<TextView>(R.id.desc).text = "Silahkan ketik 6 digit pin app baru Anda, pin hanya bisa berupa angka silahkan tentukan sekarang."
        }else{
            findViewById<TextView>(R.id.desc).text = "Untuk meningkatkan keamanan akun Anda, mohon untuk membuat 6 digit pin aplikasi sekarang juga."
        }

        // The listener is built before mPinLockView and mIndicatorDots are assigned at 108-109.
        // That works because it reads them only inside callbacks, which fire after the views are
        // wired up.
        val mPinLockListener = object : PinLockListener {
            override fun onComplete(pin: String) {
                Log.d(TAG, "Pin complete")

                try {
                    // Example: entering 123456 and then 123456 goes to securExecute. Entering
                    // 123456 and then 654321 goes to the failure dialog and restarts from the
                    // first pass.
                    if (confirm == null) {
                        // First entry: remember the pin and ask for confirmation
                        pintrx = pin
                        confirm = "yes"
                        mIndicatorDots.setIndicatorType(IndicatorDots.IndicatorType.FIXED)
                        // Clears the typed digits so the same view can take the confirmation
                        // entry.
                        mPinLockView.resetPinLockView()

                        findViewById<TextView>(R.id.desc).text = "Konfirmasi pin!! Silahkan ketik ulang pin yang sudah Anda ketik tadi"
                        findViewById<TextView>(R.id.desc).setTextColor(Color.parseColor("#FDF403"))
                    }else{
                        if (pintrx == pin) {
                            // The progress dialog opened here is hidden on every path out of
                            // securExecute.
                            dialogLoader!!.showProgressDialog()
                            securExecute(pin)
                        }else {
                            // Clearing both fields sends the next onComplete back into the
                            // first-pass branch.
                            pintrx = null
                            confirm = null
                            var builder = AlertDialog.Builder(context)
                            builder.setMessage("Gagal membuat pin app Anda. Konfirmasi pin tidak sama dengan yang pertama.")
                                .setCancelable(false)
                                .setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, id ->
                                    dialog.cancel()

                                })
                            var alert = builder.create()
                            alert.show()
                            mPinLockView.resetPinLockView()

                            findViewById<TextView>(R.id.desc).text = "Untuk meningkatkan keamanan akun Anda, mohon untuk membuat 6 digit pin aplikasi sekarang juga."

                        }
                    }
                } catch (e: Resources.NotFoundException) {
                    e.printStackTrace()
                }
            }

            override fun onEmpty() {
                Log.d(TAG, "Pin empty")
            }

            override fun onPinChange(pinLength: Int, intermediatePin: String) {
                Log.d(TAG, "Pin changed, new length $pinLength")

            }
        }

        mPinLockView = findViewById(R.id.pin_lock_view)
        mIndicatorDots = findViewById(R.id.indicator_dots)
        mPinLockView.attachIndicatorDots(mIndicatorDots)
        mPinLockView.setPinLockListener(mPinLockListener)
        // With a length of 6, onComplete fires as soon as the sixth digit is entered.
        mPinLockView.pinLength = 6
        mPinLockView.textColor = ContextCompat.getColor(context, R.color.white)

        mIndicatorDots.setIndicatorType(IndicatorDots.IndicatorType.FILL_WITH_ANIMATION)

    }

    private fun securExecute(pin:String?){
        val method = Constants.METHOD_SET_PIN_SECURITYT
        // When there is no connection, no request is built and the else branch hides the dialog.
        if (CheckConnectivity(baseContext).isConnected) {
            val json_req = JSONObject()
            json_req.put("cmd", "create_pin")
            json_req.put("pin", pin)
            json_req.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))

            val jsonObjectRequest = JsonObjectRequest(
                com.android.volley.Request.Method.POST, method, json_req,
                Response.Listener { response ->
                    try {
                        dialogLoader!!.hideProgressDialog()
                        // A missing "error" key defaults to "true" and is treated as failure. Any
                        // other value, such as "false", takes the success branch.
                        val error = response.optString("error", "true")
                        // This local shadows the pintrx field and holds the pin echoed by the
                        // server, which is compared with the pin argument sent.
                        val pintrx = response.optString("pintrx", "")
                        val message = response.optString("message", "Terjadi kesalahan")

                        if (error == "true") {
                            Toasty.error(applicationContext, message, Toast.LENGTH_SHORT, true).show()

                        } else {
                            // Server echoes the stored pin back as confirmation
                            if (pintrx == pin){

                                // status_lock is written only after both the error check and the
                                // echo check pass.
                                SharedPreferencesUtility(baseContext).save("status_lock", "yes")
                                AlertDialog.Builder(context).setMessage("Selamat! PIN aplikasi Anda berhasil dibuat. Mohon dicatat agar tidak lupa.")
                                    .setCancelable(false).setPositiveButton("Ok", DialogInterface.OnClickListener { dialog, id ->
                                        Toasty.success(baseContext,"Silakan login kembali.." , Toast.LENGTH_SHORT, true).show()
                                        SharedPreferencesUtility(baseContext).clearSharedPreference()

                                        // isFirstRun is written to the separate "PREFERENCE" file,
                                        // not through SharedPreferencesUtility.
                                        getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("isFirstRun", true).apply()
                                        startActivity(Intent(context, SplashScreen::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                                        dialog.cancel()
                                        finish()
                                    }).show()


                            }else{
                                Toasty.warning(baseContext,"Konfirmasi server tidak cocok!", Toast.LENGTH_LONG , true).show()
                            }
                        }
                    } catch (e: Exception) {
                        dialogLoader!!.hideProgressDialog()
                        Log.e("PIN_ERROR", "Error: ${e.message}")
                        Toasty.error(baseContext, "Respon server tidak valid.", Toast.LENGTH_LONG).show()
                    }
                },
                Response.ErrorListener { error ->
                    dialogLoader!!.hideProgressDialog()
                    Toast.makeText(baseContext, "Tidak bisa memproses data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
                })

            // The timeout is 30000 ms per attempt, and Volley retries DEFAULT_MAX_RETRIES times
            // with its default backoff multiplier.
            val socketTimeout = 30000//30 seconds
            val policy = DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

            jsonObjectRequest.retryPolicy = policy
            addToRequestQueue(jsonObjectRequest)

        } else {
            dialogLoader!!.hideProgressDialog()
            Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        }
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        // Tagging with TAG lets the queue cancel these requests as a group through cancelAll(TAG).
        req.tag = TAG
        requestQueue?.add(req)
    }

    /**
     * The queue is created on first access using applicationContext, so it does not hold the
     * activity. After that the same instance is returned, which means it is non-null once read.
     */
    val requestQueue: RequestQueue?
        get() {
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(applicationContext)
            }
            return mRequestQueue
        }

    companion object {
        /**
         * The same value serves as the log tag and as the Volley request tag.
         */
        const val TAG = "PinLockView"
    }
}
