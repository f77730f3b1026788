/*
 * Drives the sign-in screen, where the phone number and password come either from the text fields
 * or from values saved earlier and unlocked by a biometric prompt. They are sent through
 * RestApiService as a get_otp request, and a successful reply leads to OtpActivity. The username
 * and password fields carry the values from the click handler or biometric callback into signin(),
 * so they must be set before it runs. Each resume stores the Firebase instance token under
 * token_fcm, which signin() reads, and checks whether fingerprint login should start by itself.
 * The forgot-password and sign-up links open in a custom tab.
 */
package com.brinobex.ppob

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.brinobex.ppob.api.RestApiService
import com.brinobex.ppob.api.UserSignInfo
import com.brinobex.ppob.customfonts.MyTextView
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.webviews.WebviewFix
import es.dmoral.toasty.Toasty

class LoginActivity : AppCompatActivity() {
    /**
     * Created once in onCreate by initpDialog, shown before a sign-in request and hidden first
     * thing in the response callback.
     */
    private var pDialog: ProgressDialog? = null
    var signUpBtn: Button? = null
    var actionForgot: MyTextView? = null
    var signinBtn: Button? = null
    var signinMadigitalBtn: Button? = null
    var btnFingerprintManual: ImageView? = null
    var signinUsername: EditText? = null
    var signinPassword: EditText? = null
    /**
     * Filled from the text fields or from saved preferences just before signin(), which reads them
     * and turns null into an empty string.
     */
    var username: String? = null
    var password: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Colour the status bar with the primary colour
        val window = window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)
        initpDialog()

        actionForgot = findViewById<View>(R.id.actionForgot) as MyTextView
        signinUsername = findViewById<View>(R.id.signinUsername) as EditText
        signinPassword = findViewById<View>(R.id.signinPassword) as EditText

        // The as? cast leaves this field null when the layout lacks the view, and every later use
        // goes through ?. so the fingerprint button is then skipped.
        btnFingerprintManual = findViewById<View>(R.id.btnFingerprintManual) as? ImageView

        val manager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Outside Indonesia the fields are prefilled with a demo account
        if (manager.networkCountryIso != "id") {
            signinUsername!!.setText("0987654321")
            signinPassword!!.setText("123456")
        }

        signinBtn = findViewById<View>(R.id.signinBtn) as Button
        signUpBtn = findViewById<View>(R.id.signupBtn) as Button
        signinMadigitalBtn = findViewById<View>(R.id.signinMadigitalBtn) as Button

        actionForgot!!.setOnClickListener {
            val url = "https://portal.example/lupa-password"
            val title = "Lupa Password"
            browser(url, title)
        }

        signinBtn!!.setOnClickListener {
            // getText() gives a non-null string, so the null checks below only satisfy the
            // nullable field type, and an empty field gets a warning toast instead of a request.
            username = signinUsername!!.getText().toString()
            password = signinPassword!!.getText().toString()
            if (username == null || username!!.length == 0) {
                Toasty.warning(
                    this,
                    "Nomor handphone tidak boleh kosong!", Toast.LENGTH_SHORT, true
                ).show()
            } else if (password == null || password!!.length == 0) {
                Toasty.warning(this, "Password tidak boleh kosong!", Toast.LENGTH_SHORT, true)
                    .show()
            } else if (CheckConnectivity(this).isConnected) {
                showpDialog()
                signin()
            } else {
                Toasty.warning(
                    this,
                    "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true
                ).show()
            }
        }

        signinMadigitalBtn!!.setOnClickListener {
            startActivity(Intent(this, LoginMadigitalActivity::class.java))
        }

        btnFingerprintManual?.setOnClickListener {
            prosesKlikTombolFingerprint()
        }

        signUpBtn!!.setOnClickListener {
            val url = "https://portal.example/daftar-anggota"
            val title = "Daftar Anggota"
            browser(url, title)
        }

    }

    private fun browser(mUrl: String, mTitle: String) {
        try {
            var newUrl = mUrl
            if (!mUrl.startsWith("http://") && !mUrl.startsWith("https://"))
                newUrl = "https://$mUrl"

            val builder = CustomTabsIntent.Builder()
            val params = CustomTabColorSchemeParams.Builder()
                .setToolbarColor(ContextCompat.getColor(this@LoginActivity, R.color.colorPrimary))
                .build()
            builder.setDefaultColorSchemeParams(params)
            builder.setShowTitle(true)
            val customTabsIntent = builder.build()

            customTabsIntent.launchUrl(this@LoginActivity, Uri.parse(newUrl))
        } catch (e: Exception) {
            // Fall back to the in-app web view when custom tabs are unavailable
            val intent = Intent(this, WebviewFix::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra("titlebar", mTitle)
            // The fallback passes the original mUrl, not the prefixed newUrl.
            intent.putExtra("link_url", mUrl)
            startActivity(intent)
        }
    }

    /**
     * onResume always follows onRestart, so after a restart the token is requested twice.
     */
    override fun onRestart() {
        super.onRestart()
        getFirebaseToken()
    }

    override fun onResume() {
        super.onResume()
        getFirebaseToken()
        // Runs on every resume, so the biometric prompt appears each time the screen comes back to
        // the foreground while fingerprint login is active.
        cekAutoLoginFingerprint()
    }

    /**
     * The request is asynchronous, and the token is saved only when the task succeeds with a
     * non-blank value, so a failed fetch keeps any earlier token_fcm.
     */
    private fun getFirebaseToken() {
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(OnCompleteListener<InstanceIdResult> { task ->
                if (task.isSuccessful) {
                    val deviceToken = task.result?.token
                    if (deviceToken != null && deviceToken.isNotBlank()) {
                        SharedPreferencesUtility(this@LoginActivity).save(
                            "token_fcm", deviceToken!!
                        )
                    }
                }
            })
    }

    /**
     * Must run before showpDialog or hidepDialog, which do nothing while pDialog is null. The
     * dialog cannot be cancelled, so it stays up until the sign-in callback hides it.
     */
    protected fun initpDialog() {
        pDialog = ProgressDialog(
            this,
            R.style.ProgressDialogStyle
        )
        pDialog!!.setMessage(getString(R.string.msg_loading))
        pDialog!!.setCancelable(false)
    }

    protected fun showpDialog() {
        if (pDialog != null && !pDialog!!.isShowing) pDialog!!.show()
    }

    protected fun hidepDialog() {
        if (pDialog != null && pDialog!!.isShowing) pDialog!!.dismiss()
    }

    /**
     * Sends the get_otp request with the stored FCM token. The callback hides the dialog first. It
     * then either saves the credentials and opens OtpActivity, or shows the server's
     * error_description, or a default timeout message when info is null.
     */
    fun signin() {
        val username = this.username ?: ""
        val password = this.password ?: ""
        RestApiService(this, username, password).SignUser(
            UserSignInfo(
                SharedPreferencesUtility(this).getValueString("token_fcm"),
                username, password, "1", "", "get_otp"
            )
        ) { info ->
            hidepDialog()
            // error is compared with false, so a null error flag counts as a failure.
            if (info != null && info.error == false) {
                Toasty.success(this@LoginActivity, "Send OTP...", Toast.LENGTH_SHORT, true).show()
                SharedPreferencesUtility(this).save("password", password)
                SharedPreferencesUtility(this).save("username", username)
                // The phone passed on is the first account's username in the reply, and it falls
                // back to the entered username when the account list is null or empty.
                val phone = info.account?.firstOrNull()?.username ?: username
                startActivity(
                    Intent(this, OtpActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("otp_activity", true)
                        .putExtra("phone", phone)
                        .putExtra("password", password)
                        .putExtra("act", "otp")
                )
                // Closing the login screen means Back from OtpActivity does not return here.
                finish()
            } else {
                val error_description = info?.error_description
                    ?: "Time Out atau Data Corrupt! Silakan coba lagi."
                Toasty.warning(
                    this, error_description,
                    Toast.LENGTH_LONG, true
                ).show()
            }
        }
    }

    /**
     * Fingerprint login needs fingerprint_login to equal "aktif" and a non-empty saved username
     * and password, which signin() saves only after a successful reply. In every other case, or
     * when weak biometrics cannot authenticate, the manual button is hidden.
     */
    private fun cekAutoLoginFingerprint() {
        val cek = SharedPreferencesUtility(this)
        val optiAktifFingerprint = cek.getValueString("fingerprint_login") == "aktif"
        val savedUsername = cek.getValueString("username")
        val savedPassword = cek.getValueString("password")

        if (optiAktifFingerprint && !savedUsername.isNullOrEmpty() && !savedPassword.isNullOrEmpty()) {
            // Auto login via fingerprint
            val biometricManager = BiometricManager.from(this)
            if (biometricManager.canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK
                ) == BiometricManager.BIOMETRIC_SUCCESS
            ) {
                btnFingerprintManual?.visibility = View.VISIBLE
                tampilkanBiometrikLogin()
            } else {
                btnFingerprintManual?.visibility = View.GONE
            }

        } else {
            btnFingerprintManual?.visibility = View.GONE
        }
    }

    /**
     * Checks availability again on each click, because the sensor state can change after the
     * button was made visible.
     */
    private fun prosesKlikTombolFingerprint() {
        val biometricManager = BiometricManager.from(this)
        if (biometricManager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_WEAK
            ) == BiometricManager.BIOMETRIC_SUCCESS
        ) {
            tampilkanBiometrikLogin()
        } else {
            Toasty.warning(this, "Sensor sidik jari sedang tidak tersedia.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun tampilkanBiometrikLogin() {
        // The main executor runs the callbacks on the UI thread, so they can touch views and the
        // dialog directly.
        val executor = ContextCompat.getMainExecutor(this)
        val biometricPrompt = BiometricPrompt(this, executor,
            object : BiometricPrompt.AuthenticationCallback() {

                // Errors, including a tap on the negative "Gunakan Password" button, only close
                // the prompt and leave the password form in use.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    val cek = SharedPreferencesUtility(this@LoginActivity)
                    val slogUsernameBody = cek.getValueString("username") ?: ""
                    val slogPasswordBody = cek.getValueString("password") ?: ""

                    signinUsername?.setText(slogUsernameBody)
                    // The field shows only a mask, while the real saved password goes into the
                    // password field below, and signin() reads those fields rather than the views.
                    signinPassword?.setText("********")

                    username = slogUsernameBody
                    password = slogPasswordBody

                    if (CheckConnectivity(this@LoginActivity).isConnected) {
                        showpDialog()
                        signin()
                    } else {
                        Toasty.warning(this@LoginActivity, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
                    }
                }

                // Called for each finger that is not recognised, and the prompt stays open for
                // another try.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    Toast.makeText(applicationContext, "Sidik jari tidak dikenali", Toast.LENGTH_SHORT).show()
                }
            })

        // The negative button text is required here because the prompt does not allow the device
        // credential as an alternative.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Login")
            .setSubtitle("Gunakan sidik jari Anda untuk masuk")
            .setNegativeButtonText("Gunakan Password")
            .build()

        biometricPrompt.authenticate(promptInfo)
    }

}
