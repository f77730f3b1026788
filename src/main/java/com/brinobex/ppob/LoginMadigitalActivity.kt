/*
 * Collects a username and password, checks that both are non-empty and that the device is online,
 * then shows a modal progress dialog and sends an sso_login sign-in request through
 * RestApiService. The callback hides the dialog. On success it writes the returned token and
 * account fields through SharedPreferencesUtility, clears the first-run flag and restarts
 * SplashScreen. On failure it shows the server's error_description or a fallback message. The
 * dialog must be created in onCreate before any show or hide call, and the forgot-password link
 * opens in a Custom Tab with an in-app WebviewFix fallback.
 */
package com.brinobex.ppob

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat

import com.brinobex.ppob.api.RestApiService
import com.brinobex.ppob.api.UserSignInfo
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.webviews.WebviewFix

import es.dmoral.toasty.Toasty

class LoginMadigitalActivity : AppCompatActivity() {

    /**
     * Nullable so that showpDialog and hidepDialog can skip safely if initpDialog has not run; it
     * is assigned once in onCreate.
     */
    private var pDialog: ProgressDialog? = null

    private lateinit var madigitalUsername: EditText
    private lateinit var madigitalPassword: EditText
    private lateinit var submitBtn: Button
    private lateinit var backBtn: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_madigital)
        
        // Status bar drawn in the primary colour
        val window = getWindow()
        // setStatusBarColor only takes effect when the window draws its own system bar
        // backgrounds, so this flag is set first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary))

        // Must run before the submit listener can fire, otherwise showpDialog finds null and
        // silently shows nothing.
        initpDialog()

        madigitalUsername = findViewById<View>(R.id.madigitalUsername) as EditText
        madigitalPassword = findViewById<View>(R.id.madigitalPassword) as EditText
        submitBtn = findViewById<View>(R.id.submitMadigitalBtn) as Button
        backBtn = findViewById<View>(R.id.backButton) as ImageButton

        findViewById<View>(R.id.actionForgotMadigital).setOnClickListener {
            browser("https://portalku.example/lupa-password", "Lupa Password")
        }

        backBtn.setOnClickListener {
            finish()
        }

        submitBtn.setOnClickListener {
            val username = madigitalUsername.text.toString()
            val password = madigitalPassword.text.toString()

            // Checks run in order: username, then password, then connectivity, and the first
            // failing one shows its own warning toast with no request sent; whitespace-only input
            // counts as non-empty.
            if (username.isNotEmpty()) {
                if (password.isNotEmpty()) {
                    if (CheckConnectivity(this).isConnected) {
                        // The dialog is not cancelable, so it blocks the screen until the SignUser
                        // callback calls hidepDialog.
                        showpDialog()
                        prosesLoginSSO(username, password)
                    } else {
                        Toasty.warning(this, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
                    }
                } else {
                    Toasty.warning(this, "Password Portalku tidak boleh kosong!", Toast.LENGTH_SHORT, true).show()
                }
            } else {
                Toasty.warning(this, "Nomor HP Portalku tidak boleh kosong!", Toast.LENGTH_SHORT, true).show()
            }
        }
    }

    private fun initpDialog() {
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog?.setMessage(getString(R.string.msg_loading))
        pDialog?.setCancelable(false)
    }

    private fun showpDialog() {
        // The isShowing check makes a second call a no-op instead of showing the dialog again.
        if (pDialog != null && !pDialog!!.isShowing) {
            pDialog?.show()
        }
    }

    private fun hidepDialog() {
        if (pDialog != null && pDialog!!.isShowing) {
            pDialog?.dismiss()
        }
    }

    /**
     * The credentials go both to the RestApiService constructor and into the UserSignInfo body,
     * with the constant arguments passed as they stand.
     */
    private fun prosesLoginSSO(user: String, pass: String) {
        // FCM token, empty when none is stored yet
        val fcm = SharedPreferencesUtility(this).getValueString("token_fcm") ?: ""
        val restApiService = RestApiService(this, user, pass)
        val request = UserSignInfo(fcm, user, pass, "1", "", "sso_login")

        // The dialog is hidden before branching, so both the success and failure paths leave the
        // screen usable again.
        restApiService.SignUser(request) { data ->
            hidepDialog()
            // Comparing with false means a null error flag is treated as failure, the same as a
            // null response.
            if (data != null && data.error == false) {
                val utility = SharedPreferencesUtility(this)
                
                utility.save("password", pass)
                // The same accountId is stored under two keys, and a missing value is saved as an
                // empty string rather than skipped.
                utility.save("user_id_y", data.accountId ?: "")
                utility.save("accesstoken", data.accessToken ?: "")
                utility.save("accountid", data.accountId ?: "")

                // Only the first account entry is used; with an empty or missing list the typed
                // username is stored so the username key is still written.
                val accountUser = data.account?.firstOrNull()
                if (accountUser != null) {
                    utility.save("username", accountUser.username ?: user)
                    utility.save("fullname", accountUser.fullname ?: "")
                    utility.save("referral_id", accountUser.referral_id ?: "")
                    utility.save("masteradmin", accountUser.masteradmin ?: "")
                } else {
                    utility.save("username", user)
                }

                getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
                    .putBoolean("isFirstRun", false).apply()

                Toasty.success(this, "Login Berhasil!", Toast.LENGTH_SHORT, true).show()

                // CLEAR_TOP together with finish() keeps this login screen off the back stack; the
                // activity extra is passed as true.
                startActivity(Intent(this, SplashScreen::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("activity", true))
                finish()
            } else {
                // Falls back to a fixed message when the response is null or carries no
                // error_description.
                val errorMsg = data?.error_description ?: "Kredensial salah atau koneksi bermasalah."
                Toasty.error(this, errorMsg, Toast.LENGTH_LONG, true).show()
            }
        }
    }

    private fun browser(urlWeb: String, title: String) {
        try {
            val urls = if (!urlWeb.startsWith("http://") && !urlWeb.startsWith("https://")) "https://$urlWeb" else urlWeb
            val builder = CustomTabsIntent.Builder()
            val colorInt: Int = ContextCompat.getColor(this, R.color.colorPrimary)
            val defaultColors = CustomTabColorSchemeParams.Builder()
                .setToolbarColor(colorInt)
                .build()
            builder.setDefaultColorSchemeParams(defaultColors)
            builder.setShowTitle(true)
            val customTabsIntent: CustomTabsIntent = builder.build()
            // launchUrl starts an activity and can throw when nothing can handle it; any exception
            // falls through to the in-app web view.
            customTabsIntent.launchUrl(this, Uri.parse(urls))
        } catch (e: Exception) {
            val intentDefault = Intent(this, WebviewFix::class.java)
            intentDefault.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intentDefault.putExtra("titlebar", title)
            // The web view receives the original urlWeb, not the https-prefixed form built above.
            intentDefault.putExtra("link_url", urlWeb)
            startActivity(intentDefault)
        }
    }
}
