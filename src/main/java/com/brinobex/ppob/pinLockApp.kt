/*
 * Runs a lock screen that unlocks the app with a six-digit PIN checked by a server, or with a
 * biometric prompt when fingerprint login is enabled in shared preferences. Both paths save
 * status_lock_app as "no" and then open either SetPinLock or MainActivity, depending on whether
 * the activity was started with the act extra "edit_pin". PIN checks and PIN resets both go
 * through securExecute, which posts a JSON command on a Volley queue that is created lazily. All
 * requests carry the tag that onDestroy cancels.
 */
package com.brinobex.ppob

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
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

/**
 * The launching intent's "act" extra is read again after the PIN or biometric check succeeds, so
 * it must stay unchanged for the life of the activity.
 */
class pinLockApp : AppCompatActivity() {
    /**
     * Set to this in onCreate before any other use; the later !! dereferences rely on that order.
     */
    private var context: Context? = null

    private var btnFingerprintManual: ImageView? = null
    private var mPinLockView: PinLockView? = null
    private var mIndicatorDots: IndicatorDots? = null
    private var lupapin: TextView? = null
    private var mRequestQueue: RequestQueue? = null
    /**
     * Shown in onComplete and in the reset dialog before securExecute runs, and hidden on every
     * path through securExecute.
     */
    var dialogLoader: DialogLoader? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        context = this
        dialogLoader = DialogLoader(context!!)
        setContentView(R.layout.pin_lock)

        val desc = findViewById<TextView>(R.id.desc)
        if (intent.getStringExtra("act") == "edit_pin") {
            desc.text = "Untuk dapat melakukan edit pin app, mohon untuk masukan pin app Anda sebelumnya."
        } else {
            desc.text = "App ${SharedPreferencesUtility(baseContext).getValueString("nama_perusahaan")} Anda terkunci, silahkan masukan pin transaksi aplikasi dengan benar."
        }

        lupapin = findViewById<TextView>(R.id.lupapin)
        lupapin!!.setOnClickListener {
            resetPin()
        }

        // A safe cast, so a layout without this view just leaves the button absent and every later
        // use is skipped.
        btnFingerprintManual = findViewById<View>(R.id.btnFingerprintManual) as? ImageView
        btnFingerprintManual?.setOnClickListener {
            tampilkanBiometrikLock()
        }


        val pinLockListener: PinLockListener = object : PinLockListener {
            override fun onComplete(pin: String) {
                Log.d(TAG, "Pin complete")
                try {
                    dialogLoader!!.showProgressDialog()
                    // Only Resources.NotFoundException is caught here; network and response errors
                    // are handled inside securExecute's listeners.
                    securExecute(pin, "cek_pin")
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

        mPinLockView = findViewById(com.brinobex.ppob.R.id.pin_lock_view)
        mIndicatorDots = findViewById(com.brinobex.ppob.R.id.indicator_dots)
        mPinLockView!!.attachIndicatorDots(mIndicatorDots)
        mPinLockView!!.setPinLockListener(pinLockListener)
        // Six entered digits trigger onComplete, which sends the PIN to the server.
        mPinLockView!!.setPinLength(6)
        mPinLockView!!.textColor = ContextCompat.getColor(context!!, com.brinobex.ppob.R.color.white)
        mIndicatorDots!!.setIndicatorType(IndicatorDots.IndicatorType.FILL_WITH_ANIMATION)

        // Called last, after the keypad is wired, so the keypad stays usable behind the biometric
        // prompt and after it is dismissed.
        cekAutoLoginFingerprint()
    }

    private fun cekAutoLoginFingerprint()
    {
        if (SharedPreferencesUtility(baseContext).getValueString("fingerprint_login") == "aktif") {
            btnFingerprintManual?.visibility = View.VISIBLE

            val biometricManager = BiometricManager.from(this)
            // Only BIOMETRIC_SUCCESS opens the prompt on its own. Any other result, such as no
            // enrolled fingerprint, still leaves the manual button visible, and tapping it shows
            // the prompt anyway.
            when (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
                BiometricManager.BIOMETRIC_SUCCESS -> {
                    tampilkanBiometrikLock()
                }
            }
        } else {
            btnFingerprintManual?.visibility = View.GONE
        }
    }

    private fun tampilkanBiometrikLock()
    {
        val executor = ContextCompat.getMainExecutor(this)
        val biometricPrompt = BiometricPrompt(this, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                // Nothing is added beyond the base call. Cancelling or pressing the "Gunakan PIN"
                // negative button just closes the prompt and returns to the PIN keypad.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    SharedPreferencesUtility(baseContext).save("status_lock_app", "no")
                    if (intent.getStringExtra("act") == "edit_pin") {
                        // Unlike the PIN path in securExecute, the biometric path adds
                        // FLAG_ACTIVITY_CLEAR_TOP to both targets.
                        startActivity(Intent(context, SetPinLock::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("set_pin", true).putExtra("act", "edit_pin"))
                    } else {
                        startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("issplash", true))
                    }
                    finish()
                }

                // Called for a single unrecognised finger while the prompt stays open, so the user
                // can try again.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    Toast.makeText(applicationContext, "Sidik jari tidak dikenali", Toast.LENGTH_SHORT).show()
                }
            })

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Kunci Aplikasi")
            .setSubtitle("Gunakan sidik jari Anda untuk membuka aplikasi")
            .setNegativeButtonText("Gunakan PIN")
            .build()

        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * Needs the user's confirmation first. Cancelling calls no network method.
     */
    fun resetPin() {
        val builder = AlertDialog.Builder(context!!)
        builder.setMessage("Anda yakin ingin melakukan reset pin app? Jika ya maka system akan mengirim pesan whatsapp dan email berisi pin app baru ke nomor handphone atau email yang sudah terdaftar di system kami.")
            .setCancelable(false)
            .setPositiveButton("Ya") { _, _ ->
                try {
                    dialogLoader!!.showProgressDialog()
                    // An empty PIN is sent, so the server acts on the reset command and the access
                    // token only.
                    securExecute("", "reset_pin")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            .setNegativeButton("Tidak") { dialog, _ ->
                dialog.cancel()
            }

        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Takes one of two commands: "cek_pin" with the entered digits, or "reset_pin" with an empty
     * string. If the device is offline, the loader is hidden and a warning is shown instead.
     */
    private fun securExecute(pin: String, act: String)
    {
        val url = Constants.METHOD_SET_PIN_SECURITYT
        if (CheckConnectivity(baseContext).isConnected) {
            val jsonObject = JSONObject()
            jsonObject.put("cmd", act)
            jsonObject.put("pin", pin)
            // The token is read from shared preferences on every call, so a token refreshed
            // elsewhere is picked up.
            jsonObject.put("accesstoken", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))

            val jsonArrayRequest = JsonObjectRequest(Request.Method.POST, url, jsonObject, Response.Listener<JSONObject> { response ->
                try {
                    dialogLoader!!.hideProgressDialog()
                    // A missing "error" key defaults to "true", so a reply without it counts as a
                    // failure and clears the entered digits.
                    var status = response.optString("error", "true")
                    var message = response.optString("message", "Terjadi kesalahan")
                    var pintransaksi = response.optString("pintrx", "")
                    if (status == "true") {
                        mPinLockView!!.resetPinLockView()
                        Toasty.error(applicationContext, message, Toast.LENGTH_SHORT, true).show()
                    } else {
                        if (act == "cek_pin") {
                            // The unlock happens only when the server reports no error and its
                            // "pintrx" value equals the entered PIN exactly. For example, pintrx
                            // "123456" with entry "123456" unlocks; any other pair resets the
                            // keypad.
                            if (pintransaksi == pin) {
                                SharedPreferencesUtility(baseContext).save("status_lock_app", "no")
                                if (intent.getStringExtra("act") == "edit_pin") {
                                    // This local val shadows the activity's intent only inside
                                    // this branch; the check above still reads the launching
                                    // intent.
                                    val intent = Intent(context, SetPinLock::class.java)
                                    intent.putExtra("set_pin", true)
                                    intent.putExtra("act", "edit_pin")
                                    startActivity(intent)
                                } else {
                                    val intent = Intent(context, MainActivity::class.java)
                                    intent.putExtra("issplash", true)
                                    startActivity(intent)
                                }
                                finish()
                            } else {
                                mPinLockView!!.resetPinLockView()
                                Toasty.warning(baseContext, "PIN tidak cocok!", Toast.LENGTH_SHORT, true).show()
                            }
                        } else if (act == "reset_pin") {
                            // If reset_pin succeeds but pintrx is anything other than "true", the
                            // loader is hidden and no message is shown.
                            if (pintransaksi == "true") {
                                mPinLockView!!.resetPinLockView()
                                Toasty.success(baseContext, "PIN baru telah dikirim via WhatsApp", Toast.LENGTH_LONG, true).show()
                            }
                        }
                    }
                } catch (e: java.lang.Exception) {
                    // Catches exceptions thrown while handling the reply, so the loader never
                    // stays on screen.
                    dialogLoader!!.hideProgressDialog()
                    mPinLockView!!.resetPinLockView()
                    Log.e("PIN_ERROR", e.message.toString())
                }
            }, Response.ErrorListener { volleyError ->
                dialogLoader!!.hideProgressDialog()
                mPinLockView!!.resetPinLockView()
                Toast.makeText(baseContext, "Tidak bisa memproses data! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
            })
            // 30000 ms timeout, one retry, backoff multiplier 1.0. The retry also waits up to
            // 30000 ms, so a failure can take about 60 s to reach the error listener.
            jsonArrayRequest.retryPolicy = DefaultRetryPolicy(30000, 1,1.0f)
            addToRequestQueue(jsonArrayRequest)
            return
        }
        // Reached only when there is no connection, since the connected branch returns early.
        dialogLoader!!.hideProgressDialog()
        Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
    }



    fun <T> addToRequestQueue(req: Request<T>)
    {
        // This tag equals TAG, which is what lets onDestroy cancel these requests.
        req.tag = "PinLockView"
        val requestQueue = getRequestQueue()
        if (requestQueue != null) {
            requestQueue.add(req)
        }
    }

    /**
     * Builds the queue once on the application context and returns the same instance on later
     * calls until the activity is destroyed.
     */
    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        }
        return mRequestQueue
    }

    /**
     * Cancelling by tag before stopping keeps reply listeners from touching the PIN view or the
     * loader after the activity is gone.
     */
    override fun onDestroy() {
        mRequestQueue?.cancelAll(TAG)
        mRequestQueue?.stop()
        super.onDestroy()
    }

    companion object {
        const val TAG = "PinLockView"
    }

}
