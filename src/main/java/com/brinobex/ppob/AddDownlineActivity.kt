/*
 * Screen where a logged-in user registers a new downline account. It pre-fills the referral field
 * from a stored "referral_id" value and validates the form on button press. If the device reports
 * a connection, it sends the details through RestApiService and shows a blocking progress dialog.
 * The sign-up callback dismisses the dialog, then either closes the screen on success or shows the
 * server's error text or a timeout message. initpDialog must run before showpDialog or
 * hidepDialog, since both dereference pDialog.
 */
package com.brinobex.ppob

import android.app.ProgressDialog
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.brinobex.ppob.api.RestApiService
import com.brinobex.ppob.api.UserSignUpInfo
import com.brinobex.ppob.util.CheckConnectivity

import es.dmoral.toasty.Toasty

class AddDownlineActivity : AppCompatActivity() {

    var signUpBtn: Button? = null
    var fullname: String? = null
    var email: String? = null
    var username: String? = null
    var password: String? = null
    var referral: String? = null
    private var pDialog: ProgressDialog? = null
    var signinUsername: EditText? = null
    var signupFullname: EditText? = null
    var signupEmail: EditText? = null
    var signupPassword: EditText? = null
    private var TAG = "SignupActivity"
    var backButton: ImageView? = null
    var referral_id: String? = null
    var referral_id_y: EditText? = null
    var txt: TextView? = null

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_downline)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        txt = findViewById<TextView>(R.id.txt)
        txt!!.setText("Tambah Downline")
        setSupportActionBar(toolbar)
        initpDialog()

        backButton = findViewById(R.id.backButton)
        backButton!!.setOnClickListener(View.OnClickListener { finish() })

        signinUsername = findViewById(R.id.signupUsername)
        signupFullname = findViewById(R.id.signupFullname)
        signupEmail = findViewById<EditText>(R.id.signupEmail)
        signupPassword = findViewById<EditText>(R.id.signupPassword)
        referral_id_y = findViewById<EditText>(R.id.referral_id)
        // The referral field starts with the current user's stored referral_id, so a new downline
        // is linked to this account unless the field is edited.
        referral_id_y!!.setText(SharedPreferencesUtility(baseContext).getValueString("referral_id"))

        signUpBtn = findViewById(R.id.signupJoinBtn)
        signUpBtn!!.setOnClickListener(View.OnClickListener {
            username = signinUsername!!.getText().toString()
            referral_id = referral_id_y!!.getText().toString()
            fullname = signupFullname!!.getText().toString()
            email = signupEmail!!.getText().toString()
            password = signupPassword!!.getText().toString()
            referral = referral_id_y!!.getText().toString()

            // Email is the only optional field. The fields are read with toString, so they are
            // never null here and only empty text fails. For example, a blank password shows the
            // warning and sends nothing.
            val validationError = (username?.length == 0) || (fullname?.length == 0) || (password?.length == 0) || (referral?.length == 0)

            if (validationError) {
                Toasty.warning(baseContext, "Nomor handphone, nama lengkap, dan password wajib di isi!", Toast.LENGTH_SHORT, true).show()

            } else {
                // Without a connection no request is made. The hidepDialog call only dismisses a
                // dialog that is already showing.
                if (CheckConnectivity(baseContext).isConnected()) {
                    signup()
                    showpDialog()
                } else {
                    hidepDialog()
                    Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
                }

            }
        })

    }

    protected fun initpDialog() {
        // Not cancelable, so the user cannot dismiss the loading dialog while a sign-up request is
        // pending; only hidepDialog closes it.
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


    fun signup() {

        // The device's ANDROID_ID is sent with the sign-up data as part of UserSignUpInfo.
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        var service = RestApiService(baseContext, "xxxxxxxxxx", "012345678910")

        // The arguments are positional: username, fullname, email, two nulls, password, "1", the
        // device id and the referral code read from the form.
        service.SignUpUser(UserSignUpInfo(username, fullname, email, null, null, password, "1", androidId, referral_id)) { user ->

            if (user?.error == false) {
                hidepDialog()
                Toasty.success(baseContext, "Selamat Pendaftaran downline Anda Berhasil!", Toast.LENGTH_SHORT, true).show()
                finish()

            } else {
                hidepDialog()
                // A true error flag shows the server's error_description. A null response falls
                // through to the generic timeout message.
                if (user?.error == true) {
                    Toasty.warning(baseContext, user?.error_description!!, Toast.LENGTH_SHORT, true).show()
                } else Toasty.warning(baseContext, "Time Out! Kami sulit untuk terhubung ke server dan silahkan coba beberapa saat lagi.", Toast.LENGTH_SHORT, true).show()
            }

        }
    }


}
