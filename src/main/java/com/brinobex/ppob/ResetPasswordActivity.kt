/*
 * Runs a two-step password reset screen. Tapping kirimotp sends the account to requestOtp with cmd
 * request_otp. A successful reply carrying key_reset_password hides the request box, reveals the
 * OTP and password fields, stores the key in tempKeyReset and starts a 5-minute countdown. Tapping
 * updatepassword checks the inputs, then requestUpdate posts cmd update_password to the same URL
 * with the OTP, new password and stored key, and on success returns to SplashScreen. Both calls go
 * through one lazily made Volley queue tagged RESET_PASS and share a blocking progress dialog that
 * every callback hides, and onDestroy cancels the timer and pending requests.
 */
package com.brinobex.ppob

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.Volley
import com.google.android.material.textfield.TextInputEditText
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.util.CheckConnectivity

import es.dmoral.toasty.Toasty

import java.util.Locale
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

class ResetPasswordActivity : AppCompatActivity() {

    /**
     * Created once in onCreate and not cancelable, so it stays up until a request callback calls
     * hidepDialog.
     */
    private var pDialog: ProgressDialog? = null
    /**
     * Stays null until requestQueue first builds it, and the null-safe calls in onDestroy skip it
     * in that case.
     */
    private var mRequestQueue: RequestQueue? = null

    // Menyimpan key sesi lupa password sementara di memori
    private var tempKeyReset = ""

    private lateinit var inputAccount: TextInputEditText
    private lateinit var kirimotp: Button
    /**
     * Public and nullable but assigned in onCreate before any click can happen, which the !! reads
     * in the update handler depend on.
     */
    var kode_otp: TextInputEditText? = null
    var newpass: TextInputEditText? = null
    var repass: TextInputEditText? = null
    private lateinit var tv_coundown: TextView
    private lateinit var updatepassword: AppCompatButton

    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)

        initToolbar()
        initpDialog()

        inputAccount = findViewById(R.id.input_account)
        kode_otp = findViewById(R.id.kode_otp)
        newpass = findViewById(R.id.newpass)
        repass = findViewById(R.id.repass)
        tv_coundown = findViewById(R.id.tv_coundown)

        // The account field is read again at the update step, so the account sent there is
        // whatever the field holds at that tap.
        inputAccount.setText("")
        // The 5-minute countdown starts when the OTP arrives, not when the screen opens.

        kirimotp = findViewById(R.id.kirimotp)
        kirimotp.setOnClickListener {
            val account = inputAccount.text.toString().trim()
            // A blank trimmed account only shows a warning, so no request is sent and no dialog
            // appears.
            if (account.isNotEmpty()) {
                requestOtp(account)
                // Volley delivers the response later on the main thread, so the dialog shown here
                // is still hidden by the callback afterwards.
                showpDialog()
            } else {
                Toasty.warning(this, "Masukan Nomor HP atau Email Anda!", Toast.LENGTH_SHORT).show()
            }
        }

        updatepassword = findViewById(R.id.updatepassword)
        updatepassword.setOnClickListener {
            val otp = kode_otp!!.text.toString().trim()
            val newPassVal = newpass!!.text.toString()
            val rePassVal = repass!!.text.toString()
            val account = inputAccount.text.toString().trim()

            // Only the first failing rule is reported. With OTP 123456, new password abc and
            // repeat abd, the length rule fires before the mismatch rule. The password is not
            // trimmed, so spaces count toward the 6-character minimum.
            when {
                otp.isEmpty() -> Toasty.warning(this, "Kode OTP tidak boleh kosong!", Toast.LENGTH_SHORT, true).show()
                newPassVal.length < 6 -> Toasty.warning(this, "Password minimal 6 karakter!", Toast.LENGTH_SHORT, true).show()
                newPassVal != rePassVal -> Toasty.warning(this, "OPS!! Ulang password tidak sama.", Toast.LENGTH_SHORT, true).show()
                else -> {
                    requestUpdate(account, otp, rePassVal)
                    showpDialog()
                }
            }
        }
    }

    private fun initToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.title = null
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun countDownTimer() {
        // 300000 ms in total with a tick every 1000 ms, so the label changes about once a second.
        val timerMillis = 5 * 60 * 1000L // 5 Menit
        countDownTimer = object : CountDownTimer(timerMillis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // For 185000 ms left this gives 3 minutes and 185 % 60 = 5 seconds, shown as
                // 03:05.
                val formatMSS = String.format(
                    Locale.getDefault(), "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60,
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60
                )
                tv_coundown.text = formatMSS
            }

            override fun onFinish() {
                // onTick is never called with zero remaining, so 00:00 is set here at the end.
                tv_coundown.text = "00:00"
            }
        }.start()
    }

    override fun onDestroy() {
        // Cancelling the timer stops onTick from writing to the view after the activity is gone.
        // Cancelling the RESET_PASS tag keeps Volley from delivering responses that would touch
        // views or start SplashScreen.
        countDownTimer?.cancel()
        mRequestQueue?.cancelAll("RESET_PASS")
        mRequestQueue?.stop()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        // The up arrow finishes the screen, but the event still reaches the superclass and its
        // result is returned.
        return super.onOptionsItemSelected(item)
    }

    private fun initpDialog() {
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog?.setMessage(getString(R.string.msg_loading))
        pDialog?.setCancelable(false)
    }

    private fun showpDialog() {
        if (pDialog != null && pDialog?.isShowing == false) pDialog?.show()
    }

    private fun hidepDialog() {
        if (pDialog != null && pDialog?.isShowing == true) pDialog?.dismiss()
    }

    // 1. TAHAP PERTAMA: MINTA KODE OTP
    fun requestOtp(accountInput: String) {
        // The account goes to the server under the phone key, whether it is a number or an email.
        // Without connectivity only a warning is shown.
        val url = Constants.METHOD_REQUEST_OTP
        if (CheckConnectivity(this).isConnected) {
            val dataObject = JSONObject().apply {
                put("cmd", "request_otp")
                put("phone", accountInput)
            }

            val jsonObjectRequest = RequestOtpJsonRequest(url, dataObject, Response.Listener { response ->
                try {
                    hidepDialog()
                    // A missing error field defaults to true and counts as failure. Any other
                    // value, such as a boolean false read as the string false, takes the success
                    // branch.
                    val error = response.optString("error", "true")
                    if (error == "true") {
                        Toasty.error(this, response.optString("message"), Toast.LENGTH_SHORT, true).show()
                    } else {
                        // A success reply without key_reset_password leaves the form as it was,
                        // apart from hiding the dialog.
                        if (response.has("key_reset_password")) {
                            findViewById<LinearLayout>(R.id.box_request).visibility = View.GONE

                            // Munculkan form OTP dan Password
                            findViewById<LinearLayout>(R.id.box_newpass).visibility = View.VISIBLE
                            findViewById<LinearLayout>(R.id.box_repass).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.title_otp).visibility = View.VISIBLE
                            findViewById<TextInputEditText>(R.id.kode_otp).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tv_coundown).visibility = View.VISIBLE
                            findViewById<AppCompatButton>(R.id.updatepassword).visibility = View.VISIBLE

                            // Simpan key buat tahap 2
                            tempKeyReset = response.getString("key_reset_password")
                            // The key is saved here so that a later requestUpdate can send it as
                            // key_pass.
                            countDownTimer()
                            Toasty.success(this, response.optString("message", "OTP Terkirim"), Toast.LENGTH_LONG, true).show()
                        }
                    }
                } catch (e: JSONException) {
                    hidepDialog()
                    Toasty.error(this, "Gagal memproses data dari server.", Toast.LENGTH_SHORT).show()
                }
            }, Response.ErrorListener {
                hidepDialog()
                Toasty.error(this, "Koneksi gagal atau ditolak server.", Toast.LENGTH_SHORT).show()
            })

            // A 30000 ms timeout with 0 retries means one attempt only, so a slow server is never
            // asked twice for an OTP, and the ErrorListener runs once the time runs out.
            jsonObjectRequest.retryPolicy = DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            addToRequestQueue(jsonObjectRequest)
        } else {
            Toasty.warning(this, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        }
    }

    // 2. TAHAP KEDUA: UPDATE PASSWORD BARU DENGAN OTP
    fun requestUpdate(accountInput: String, otp: String, newpass: String) {
        // Sends the account as read at tap time, the trimmed OTP, the new password and the key
        // stored by requestOtp.
        val url = Constants.METHOD_REQUEST_OTP // URL yang sama, bedain lewat "cmd"
        if (CheckConnectivity(this).isConnected) {
            val dataObject = JSONObject().apply {
                put("cmd", "update_password")
                put("phone", accountInput)
                put("otp", otp)
                put("newpass", newpass)
                put("key_pass", tempKeyReset) // Kirim key sesi lupa password
            }

            val jsonObjectRequest = RequestUpdateJsonRequest(url, dataObject, Response.Listener { response ->
                try {
                    hidepDialog()
                    // Uses the same error convention as requestOtp, where a missing error field
                    // counts as failure.
                    val error = response.optString("error", "true")
                    if (error == "true") {
                        Toasty.error(this, response.optString("message"), Toast.LENGTH_SHORT, true).show()
                    } else {
                        tempKeyReset = "" // Bersihkan sesi sementara setelah sukses
                        Toasty.success(this, "Update password berhasil, Silahkan login.", Toast.LENGTH_SHORT, true).show()
                        // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing SplashScreen
                        // in the task, and the loginactivity extra is passed on for SplashScreen
                        // to read. finish then closes this screen.
                        startActivity(Intent(this, SplashScreen::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("loginactivity", true))
                        finish()
                    }
                } catch (e: JSONException) {
                    hidepDialog()
                    Toasty.error(this, "Gagal memproses data.", Toast.LENGTH_SHORT).show()
                }
            }, Response.ErrorListener {
                hidepDialog()
                Toasty.error(this, "Gagal mengupdate password.", Toast.LENGTH_SHORT).show()
            })

            jsonObjectRequest.retryPolicy = DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            addToRequestQueue(jsonObjectRequest)
        } else {
            Toasty.warning(this, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        }
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        // Every request from this screen gets this tag, so onDestroy can cancel them together.
        req.tag = "RESET_PASS"
        requestQueue?.add(req)
    }

    val requestQueue: RequestQueue?
        get() {
            // Built from applicationContext so the queue does not hold this activity. It is
            // created on the first request and reused after that.
            if (mRequestQueue == null) mRequestQueue = Volley.newRequestQueue(applicationContext)
            return mRequestQueue
        }
}
