/*
 * Runs a two-step password change for the stored account. First, the current password is posted
 * with the saved account id, token and phone. If the server accepts it, it returns a reset key,
 * which is kept in tempKeyReset, and the new-password fields are shown. Next, requestUpdate posts
 * the old password, the new password and that key. On success it saves the new password locally
 * and restarts the app at SplashScreen. Both calls share one lazily created Volley queue and one
 * progress dialog: each click shows the dialog and each callback path hides it.
 */
package com.brinobex.ppob

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.textfield.TextInputEditText
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.util.Keys

import es.dmoral.toasty.Toasty

import org.json.JSONException
import org.json.JSONObject

class UpdatePasswordActivity : AppCompatActivity() {

    private lateinit var selanjutnya: Button
    private var pDialog: ProgressDialog? = null
    private var mRequestQueue: RequestQueue? = null
    private lateinit var passwordLama: TextInputEditText
    var newpass: TextInputEditText? = null
    var repass: TextInputEditText? = null
    private lateinit var updatepassword: AppCompatButton
    private var desc: TextView? = null
    /**
     * Reset key from the last successful verification. It is sent as key_pass by requestUpdate and
     * cleared once an update succeeds.
     */
    private var tempKeyReset = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_password)
        initToolbar()
        initpDialog()
        passwordLama    = findViewById(R.id.passwordlama)
        newpass         = findViewById(R.id.newpass)
        repass          = findViewById(R.id.repass)
        desc            = findViewById(R.id.desc)
        passwordLama.setText("")

        selanjutnya = findViewById(R.id.selanjutnya)
        // The old password is trimmed before use, so an input of only spaces gets the warning and
        // sends no request. The dialog is shown before the call because the offline branch and
        // both callbacks hide it.
        selanjutnya.setOnClickListener {
            val getPassLama: String = passwordLama.text.toString().trim()
            if (getPassLama.isNotEmpty()) {
                showpDialog()
                verifyPasswordLama(getPassLama)
            } else {
                Toasty.warning(this, "Masukan Password Lama Anda!", Toast.LENGTH_SHORT).show()
            }
        }

        updatepassword = findViewById(R.id.updatepassword)
        updatepassword.setOnClickListener {
            val getNewPass: String = newpass!!.text.toString()
            val getRePass: String = repass!!.text.toString()
            val getPassLama: String = passwordLama.text.toString().trim()

            // Length is checked before the match, so "abc" against "abd" gets the length warning.
            // The new password is not trimmed, so "12345 " counts as 6 characters and passes.
            if (getNewPass.length < 6) {
                Toasty.warning(this, "Password minimal 6 karakter!", Toast.LENGTH_SHORT, true).show()
            } else if (getNewPass != getRePass) {
                Toasty.warning(this, "OPS!! Ulang password tidak sama.", Toast.LENGTH_SHORT, true).show()
            } else {
                showpDialog()
                // getRePass equals getNewPass at this point, so either value could be passed as
                // the new password.
                requestUpdate(getPassLama, getRePass)
            }
        }
    }

    private fun initToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = null
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initpDialog() {
        // The dialog cannot be cancelled, so it stays up until a request callback or the offline
        // check hides it.
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle).apply {
            setMessage(getString(R.string.msg_loading))
            setCancelable(false)
        }
    }

    /**
     * The isShowing checks let show and hide be called repeatedly without stacking or failing.
     */
    private fun showpDialog() {
        if (pDialog != null && !pDialog!!.isShowing) pDialog!!.show()
    }

    private fun hidepDialog() {
        if (pDialog != null && pDialog!!.isShowing) pDialog!!.dismiss()
    }

    fun verifyPasswordLama(accountInput: String) {
        val url: String = Constants.METHOD_VERIFY_PASSWORD
        // When offline, this hides the dialog the click handler opened and returns without
        // queueing anything.
        if (!CheckConnectivity(this).isConnected) {
            hidepDialog()
            Toasty.warning(this, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
            return
        }
        val params = JSONObject()
        params.put("cmd", "verifypasswordlama")
        params.put("accountId", SharedPreferencesUtility(baseContext).getValueString("accountid"))
        params.put("token", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
        params.put("phone", SharedPreferencesUtility(baseContext).getValueString("username"))
        params.put("password", accountInput)

        val listener = Response.Listener<JSONObject> { res ->
            try {
                // Hide progress dialog
                hidepDialog()
                // Because optString defaults to "true", a reply with no error field counts as a
                // failure. Only a value whose string form differs from "true", such as a boolean
                // false, reaches the success branch.
                if (res.optString("error", "true") == "true") {
                    Toasty.error(this@UpdatePasswordActivity, res.optString("message"), Toast.LENGTH_SHORT, true).show()
                } else {
                    // A success reply without key_reset_password only closes the dialog, so the
                    // form stays at the old-password step.
                    if (res.has("key_reset_password")) {
                        // Hides the old-password box and reveals the new and repeat fields and the
                        // update button, moving the screen to the second step.
                        findViewById<LinearLayout>(R.id.box_request).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.box_newpass).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.box_repass).visibility = View.VISIBLE
                        findViewById<AppCompatButton>(R.id.updatepassword).visibility = View.VISIBLE
                        desc?.text = "Perbarui password Anda di sini. Pastikan Anda menggunakan password yang mudah diingat namun sulit ditebak oleh orang lain."
                        tempKeyReset = res.getString("key_reset_password")
                        Toasty.success(this@UpdatePasswordActivity, res.optString("message", "Silahkan Masukan Password Baru Anda."),Toast.LENGTH_LONG, true).show()
                    }
                }
            } catch (e: JSONException) {
                hidepDialog()
                Toasty.error(this@UpdatePasswordActivity, "Gagal memproses data dari server.", Toast.LENGTH_SHORT).show()
            }
        }

        val errorListener = Response.ErrorListener { res ->
            // Hide progress dialog
            hidepDialog()
            Toasty.error(this@UpdatePasswordActivity, "Koneksi gagal atau ditolak server.", Toast.LENGTH_SHORT).show()
        }
        // Overriding getHeaders sends the JSON content type together with the API key on this
        // request.
        val jsonObjectRequest: JsonObjectRequest = object : JsonObjectRequest(Method.POST, url, params, listener, errorListener) {
            override fun getHeaders(): MutableMap<String, String> {
                val headsMap: MutableMap<String, String> = HashMap()
                headsMap["Content-Type"] = "application/json"
                headsMap["x-api-key"] = Keys.apiKey
                return headsMap
            }
        }
        // Sets a 30-second timeout with zero retries, so a slow POST fails once instead of being
        // sent again.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(30 * 1000, 0, 1f)
        addToRequestQueue(jsonObjectRequest)
    }

    /**
     * Uses the same endpoint constant as verification, and the server tells the two apart by the
     * cmd field. The old password goes out again alongside the reset key from the first step.
     */
    fun requestUpdate(passwordLama: String, newpass: String) {
        val url: String = Constants.METHOD_VERIFY_PASSWORD
        if (!CheckConnectivity(this).isConnected) {
            hidepDialog()
            Toasty.warning(this, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
            return
        }
        val params = JSONObject()
        params.put("cmd", "update_password")
        params.put("phone", SharedPreferencesUtility(baseContext).getValueString("username"))
        params.put("password", passwordLama)
        params.put("accountId", SharedPreferencesUtility(baseContext).getValueString("accountid"))
        params.put("token", SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
        params.put("newpass", newpass)
        params.put("key_pass", tempKeyReset)

        val listener = Response.Listener<JSONObject> { res ->
            try {
                hidepDialog()
                // Applies the same error convention as verification: a missing field or the string
                // "true" counts as failure.
                if (res.optString("error", "true") == "true") {
                    Toasty.error(this@UpdatePasswordActivity, res.optString("message"), Toast.LENGTH_SHORT, true).show()
                } else {
                    // Bersihkan key sementara
                    tempKeyReset = ""
                    // Simpan password baru
                    SharedPreferencesUtility(this@UpdatePasswordActivity).save("password", newpass)

                    Toasty.success(this@UpdatePasswordActivity, "Update password berhasil.", Toast.LENGTH_SHORT, true).show()
                    // Opens SplashScreen with FLAG_ACTIVITY_CLEAR_TOP and the loginactivity extra,
                    // then finishes this screen so Back does not return to the form.
                    startActivity(Intent(this@UpdatePasswordActivity, SplashScreen::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("loginactivity", true))
                    finish()
                }
            } catch (e: JSONException) {
                hidepDialog()
                Toasty.error(this@UpdatePasswordActivity, "Gagal memproses data.", Toast.LENGTH_SHORT).show()
            }
        }

        // Any network or HTTP failure ends up here, and the Volley error itself is ignored apart
        // from hiding the dialog.
        val errorListener = Response.ErrorListener { res ->
            hidepDialog()
            Toasty.error(this@UpdatePasswordActivity, "Gagal mengupdate password.", Toast.LENGTH_SHORT).show()
        }
        val jsonObjectRequest: JsonObjectRequest = object : JsonObjectRequest(Method.POST, url, params, listener, errorListener) {
            override fun getHeaders(): MutableMap<String, String> {
                val headsMap: MutableMap<String, String> = HashMap()
                headsMap["Content-Type"] = "application/json"
                headsMap["x-api-key"] = Keys.apiKey
                return headsMap
            }
        }
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(30 * 1000, 0, 1f)
        addToRequestQueue(jsonObjectRequest)
    }

    /**
     * Tags every request from this screen with "RESET_PASS" so the group can be matched by tag.
     * The null check never skips a request, because the requestQueue getter always creates a queue
     * when none exists.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        val tag = "RESET_PASS"
        req.tag = tag
        val requestQueue = this.requestQueue
        if (requestQueue != null) {
            requestQueue.add(req)
        }
    }

    /**
     * Creates the queue once, on first access, from the application context, then returns the same
     * instance on later calls.
     */
    val requestQueue: RequestQueue? get() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        }
        return mRequestQueue
    }
}
