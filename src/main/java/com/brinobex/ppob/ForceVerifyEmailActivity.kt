/*
 * Runs the email verification step: the user asks the server to email a one-time code, then enters
 * it to verify. Both buttons go through prosesAPI, which posts a JSON body holding a cmd of
 * request_otp or verify_otp, the email, the code and the stored access token, then acts on the
 * reply. A successful request_otp reveals the code field, and a successful verify_otp opens
 * MainActivity and closes this screen. One Volley queue is created on first use and stopped in
 * onDestroy.
 */
package com.brinobex.ppob

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.util.DialogLoader
import com.brinobex.ppob.util.Keys
import es.dmoral.toasty.Toasty
import org.json.JSONObject
import java.util.HashMap

class ForceVerifyEmailActivity : AppCompatActivity() {

    private lateinit var dialogLoader: DialogLoader
    private lateinit var inputEmail: EditText
    private lateinit var inputOtp: EditText
    private lateinit var btnKirimOtp: Button
    private lateinit var btnVerifikasi: Button
    private lateinit var layoutOtp: LinearLayout
    private var requestQueue: RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_force_verify_email)

        dialogLoader = DialogLoader(this)
        inputEmail = findViewById(R.id.inputEmail)
        inputOtp = findViewById(R.id.inputOtp)
        btnKirimOtp = findViewById(R.id.btnKirimOtp)
        btnVerifikasi = findViewById(R.id.btnVerifikasi)
        layoutOtp = findViewById(R.id.layoutOtp)

        // Pre-fills the email passed in the intent, or leaves the field empty when none was given.
        val emailRegistrasi = intent.getStringExtra("email") ?: ""
        inputEmail.setText(emailRegistrasi)

        btnKirimOtp.setOnClickListener {
            val email = inputEmail.text.toString().trim()
            if (email.isNotEmpty()) {
                prosesAPI("request_otp", email, "")
            } else {
                Toasty.warning(this, "Email tidak boleh kosong!", Toast.LENGTH_SHORT).show()
            }
        }

        btnVerifikasi.setOnClickListener {
            val email = inputEmail.text.toString().trim()
            val otp = inputOtp.text.toString().trim()
            // Only the trimmed code length gates this call; the email field is not checked on this
            // path.
            if (otp.length == 6) {
                prosesAPI("verify_otp", email, otp)
            } else {
                Toasty.warning(this, "OTP harus 6 digit!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun prosesAPI(cmd: String, email: String, otp: String) {
        dialogLoader.showProgressDialog()
        val url = Constants.METHOD_GET_VERIFY_EMAIL

        val params = JSONObject()
        params.put("cmd", cmd)
        params.put("email", email)
        params.put("otp", otp)
        params.put("accesstoken", SharedPreferencesUtility(this).getValueString("accesstoken"))

        val req = object : JsonObjectRequest(Request.Method.POST, url, params,
            Response.Listener { response ->
                dialogLoader.hideProgressDialog()
                // A missing error key counts as failure; optString also turns a boolean true into
                // the string "true", so a reply of {"error":false} takes the success branch.
                val error = response.optString("error", "true")
                val message = response.optString("message")

                if (error == "true") {
                    Toasty.error(this, message, Toast.LENGTH_LONG, true).show()
                } else {
                    Toasty.success(this, message, Toast.LENGTH_LONG, true).show()
                    // After a sent code the OTP field appears and the button switches to a resend
                    // label; after a verified code the screen finishes, so back does not return to
                    // it.
                    if (cmd == "request_otp") {
                        layoutOtp.visibility = View.VISIBLE
                        btnKirimOtp.text = "Kirim Ulang OTP"
                    } else if (cmd == "verify_otp") {
                        // Langsung lempar ke Dashboard
                        startActivity(Intent(this, MainActivity::class.java))
                        finish()
                    }
                }
            },
            Response.ErrorListener {
                // Any Volley failure, timeouts and HTTP errors included, ends here with one
                // generic message.
                dialogLoader.hideProgressDialog()
                Toasty.error(this, "Gagal terhubung ke server.", Toast.LENGTH_SHORT, true).show()
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Content-Type"] = "application/json"
                headers["x-api-key"] = Keys.apiKey
                return headers
            }
        }
        // 15 s timeout, one retry, multiplier 1: on retry Volley adds the timeout times the
        // multiplier, so the retry waits up to 30 s.
        req.retryPolicy = DefaultRetryPolicy(15000, 1, 1f)
        // Reuses the queue held in requestQueue and creates it only on the first call.
        val queue = requestQueue ?: Volley.newRequestQueue(this).also { requestQueue = it }
        queue.add(req)
    }

    override fun onDestroy() {
        // Stops the queue's dispatcher threads and drops the reference, so a later call would
        // build a fresh queue.
        requestQueue?.stop()
        requestQueue = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        // super runs first and closes the screen as usual, and the warning toast appears as it
        // leaves.
        super.onBackPressed()
        Toasty.warning(this, "Silakan verifikasi email Anda terlebih dahulu.", Toast.LENGTH_SHORT).show()
    }
}
