/*
 * Verifies a one-time code for the phone number passed in the intent and signs the user in through
 * RestApiService with the stored password. Sign-in starts either when the typed code reaches six
 * characters or when the sign-in button is pressed. Both paths show the shared progress dialog,
 * which the API callback hides. A three-minute countdown keeps the resend button disabled;
 * resending asks the API for a new code, clears the field and restarts the countdown. On success
 * the session fields are saved, the first-run flag is cleared and the app returns to SplashScreen.
 */
package com.brinobex.ppob

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.telephony.TelephonyManager
import android.text.Editable
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputEditText
import com.brinobex.ppob.api.ResponseUserSignInInfo
import com.brinobex.ppob.api.RestApiService
import com.brinobex.ppob.api.UserSignInfo
import com.brinobex.ppob.model.DelayedTextWatcher
import es.dmoral.toasty.Toasty
import java.util.Locale
import java.util.concurrent.TimeUnit

class OtpActivity : AppCompatActivity() {
    private var phone: TextInputEditText? = null
    var kode_otp: TextInputEditText? = null
    private var signin: AppCompatButton? = null
    private var relogin: AppCompatButton? = null
    private var countDownTimer: CountDownTimer? = null
    private var pDialog: ProgressDialog? = null
    private var tv_coundown: TextView? = null
    var username: String? = null
    var password: String? = null
    var c_otp: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)
        initToolbar()
        initpDialog()
        phone = findViewById(R.id.phone)
        kode_otp = findViewById(R.id.kode_otp)

        // The prefill runs before the text watcher is attached below, so setting "123456" here
        // does not itself trigger an automatic sign-in.
        val manager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        if (manager.networkCountryIso != "id") {
            kode_otp!!.setText("123456")
        }
        kode_otp!!.addTextChangedListener(object : DelayedTextWatcher(500) {
            override fun afterTextChangedDelayed(editable: Editable?) {
                // A length above 5 means six or more characters: typing the sixth digit calls
                // signin and shows the dialog without a button press.
                if (editable!!.length > 5) {
                    signin(kode_otp!!.text.toString())
                    showpDialog()
                }
            }
        })

        // When the "phone" extra is missing, getStringExtra gives null and Kotlin's toString()
        // turns it into the text "null", which then becomes the username.
        phone!!.setText(intent.getStringExtra("phone").toString())
        username =  intent.getStringExtra("phone").toString()
        // Both API calls dereference password with !!, so a password must already be stored before
        // this screen opens, or those calls throw.
        password =  SharedPreferencesUtility(baseContext).getValueString("password")
        tv_coundown = findViewById<TextView>(R.id.tv_coundown)

        signin = findViewById<View>(R.id.signin) as AppCompatButton
        signin!!.setOnClickListener {
            signin(kode_otp!!.text.toString())
            showpDialog()
        }

        relogin = findViewById<View>(R.id.relogin) as AppCompatButton
        relogin!!.setOnClickListener {
            // Request OTP Baru ke API
            resendOtp()
        }

        // Starting the countdown also disables the resend button until it finishes.
        countDownTimer()
    }

    private fun resendOtp() {
        showpDialog()
        val apiService = RestApiService(this, username!!, password!!)
        
        // The FCM token is sent along with the request; the action string "get_otp" and an empty
        // code ask for a new code instead of a login.
        val token = SharedPreferencesUtility(this).getValueString("token_fcm")
        
        // Memanggil get_otp
        apiService.SignUser(UserSignInfo(
            token, username, password, "1", "", "get_otp"
        )) { rs ->
            hidepDialog()
            if (rs != null && rs.error == false) {
                Toasty.success(this, "OTP baru telah dikirim ke Email Anda!", Toast.LENGTH_SHORT, true).show()
                // Reset input field agar siap untuk OTP baru
                kode_otp!!.setText("")
                // Reset Hitung Mundur
                countDownTimer?.cancel()
                countDownTimer()
            } else {
                // Used both when the response is null and when the server gives no description.
                val msg = rs?.error_description ?: "Gagal mengirim ulang OTP. Silakan coba lagi."
                Toasty.warning(this, msg, Toast.LENGTH_SHORT, true).show()
            }
        }
    }

    private fun initToolbar() {
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        // A null title leaves only the up arrow on the toolbar.
        supportActionBar!!.title = null
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun countDownTimer() {
        relogin!!.isEnabled = false
        // Runs for 180000 ms (three minutes) with a tick every 1000 ms.
        countDownTimer = object : CountDownTimer(180000, 1000) {
            override fun onTick(l: Long) {
                // For example, l = 125000 gives toMinutes 2 and toSeconds 125 % 60 = 5, so the
                // label shows "02:05".
                val f = String.format(
                    Locale.getDefault(), "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(l) % 60,
                    TimeUnit.MILLISECONDS.toSeconds(l) % 60
                )
                tv_coundown!!.text = f
            }

            override fun onFinish() {
                // Set explicitly because the last tick does not necessarily land on zero.
                tv_coundown!!.text = "00:00"
                relogin!!.isEnabled = true
            }
        }
        countDownTimer!!.start()
    }

    override fun onDestroy() {
        // Cancelling stops later ticks from writing to views after the activity is gone.
        countDownTimer?.cancel()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
        } else {
            Toast.makeText(applicationContext, item.title, Toast.LENGTH_SHORT).show()
        }
        return super.onOptionsItemSelected(item)
    }

    protected fun initpDialog() {
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog!!.setMessage(getString(R.string.msg_loading))
        // Not cancelable, so the user cannot dismiss it while a request is still running.
        pDialog!!.setCancelable(false)
    }

    protected fun showpDialog() {
        // The check allows the watcher and the button to both call this without stacking dialogs.
        if (!pDialog!!.isShowing) pDialog!!.show()
    }

    protected fun hidepDialog() {
        if (pDialog!!.isShowing) pDialog!!.dismiss()
    }

    fun signin(kode_otp: String) {
        // Panggil API via RestApiService
        val apiService = RestApiService(this, username!!, password!!)
        // The callback has three outcomes: success saves the session, an error response shows the
        // server message, and a null response is reported as a connection timeout.
        val callback: (ResponseUserSignInInfo?) -> Unit = { rs ->
            hidepDialog()
            if (rs != null && rs.error == false) {
                // Berhasil login, simpan token dan lanjut
                val prefs = SharedPreferencesUtility(this)
                // The same accountId is stored under both "user_id_y" and "accountid"; missing
                // fields are saved as empty strings.
                prefs.save("user_id_y", rs.accountId ?: "")
                prefs.save("accesstoken", rs.accessToken ?: "")
                prefs.save("accountid", rs.accountId ?: "")

                rs.account?.let {
                    // Only the first entry of the account list is used; an empty list skips these
                    // keys.
                    val account = it.firstOrNull()
                    if (account != null) {
                        prefs.save("username", account.username ?: "")
                        prefs.save("fullname", account.fullname ?: "")
                        prefs.save("referral_id", account.referral_id ?: "")
                        prefs.save("masteradmin", account.masteradmin ?: "")
                    }
                }
                
                // Simpan status login berhasil untuk hilangkan flag isFirstRun
                val preferences = getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
                // This flag lives in the separate "PREFERENCE" file, not in the store used by
                // SharedPreferencesUtility.
                preferences.edit().putBoolean("isFirstRun", false).apply()

                Toasty.success(this, "Login Berhasil!", Toast.LENGTH_SHORT, true).show()
                // FLAG_ACTIVITY_CLEAR_TOP together with finish() drops this screen from the back
                // stack, so Back does not return to code entry.
                startActivity(Intent(this, SplashScreen::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("activity", true))
                finish()
            } else if (rs != null && rs.error == true) {
                val msg = rs.error_description ?: "OTP Salah atau Kadaluarsa"
                Toasty.warning(this, msg, Toast.LENGTH_SHORT, true).show()
            } else {
                Toasty.warning(this, "Time Out! Kami sulit terhubung ke server. Silakan coba lagi.", Toast.LENGTH_SHORT, true).show()
            }
        }

        val token = SharedPreferencesUtility(this).getValueString("token_fcm")
        
        // Panggil signIn method
        apiService.SignUser(UserSignInfo(
            token,
            username,
            password,
            "1",
            kode_otp,
            "signin"
        ), callback)

    }
}
