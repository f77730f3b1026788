/*
 * Collects registration details from a form, fills the referral field from saved preferences or an
 * incoming dynamic link, checks the input and sends a sign-up request through RestApiService.
 * onCreate binds the views, pre-fills the referral code and attaches the button listener. The
 * listener copies trimmed text into the activity's fields, which signup() then packs into a
 * UserSignUpInfo. A progress dialog stays up while the request runs and is hidden in the callback.
 * On success the returned token and account details go into SharedPreferencesUtility, both saved
 * referral sources are cleared, and SetPinLock starts before this activity finishes.
 */
package com.brinobex.ppob

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.util.Patterns
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.brinobex.ppob.api.RestApiService
import com.brinobex.ppob.api.UserSignUpInfo
import com.brinobex.ppob.util.CheckConnectivity
import es.dmoral.toasty.Toasty

class SignupActivity : AppCompatActivity() {

    /**
     * Created once in initpDialog, which must run before showpDialog or hidepDialog because both
     * dereference it with !!.
     */
    private var pDialog: ProgressDialog? = null

    /**
     * Filled by the button listener from the form and read by signup() when it builds the request;
     * each stays null until the first tap.
     */
    var username : String?=null
    var fullname : String?=null
    var email : String?=null
    var address : String?=null
    var city : String?=null
    var password : String?=null
    private var TAG = "SignupActivity"
    var referral_id : String?=null

    /**
     * Bound in onCreate; the later !! accesses rely on these ids existing in activity_sign_up.
     */
    var signupFullname : EditText? = null
    var signupEmail : EditText? = null
    var signupCity : EditText? = null
    var signupAddress : EditText? = null
    var signupPassword : EditText? = null
    var referral_id_y : EditText? = null
    var signUpBtn : Button? = null
    var signinUsername : EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimary)

        initpDialog()

        signinUsername = findViewById(R.id.signupUsername) as EditText
        signupFullname = findViewById(R.id.signupFullname) as EditText
        signupEmail = findViewById(R.id.signupEmail) as EditText
        signupAddress = findViewById(R.id.address) as EditText
        signupCity = findViewById(R.id.city) as EditText
        signupPassword = findViewById(R.id.signupPassword) as EditText
        referral_id_y = findViewById(R.id.referral_id) as EditText
        signUpBtn = findViewById(R.id.signupJoinBtn) as Button

        // A code saved under this key wins over one taken from a stored deep link.
        var kode_referral_otomatis = SharedPreferencesUtility(baseContext).getValueString("kode_referral_otomatis")
        if(kode_referral_otomatis != null && kode_referral_otomatis.isNotEmpty()){
            referral_id_y!!.setText(kode_referral_otomatis)
        } else {
            // Fall back to the referral code stored from an earlier deep link
            var get_deep_link = SharedPreferencesUtility(baseContext).getValueString("get_deep_link")
            if(get_deep_link != null && get_deep_link.isNotEmpty() && get_deep_link.contains("ref=")){
                try {
                    // The text after the first "ref=" up to the next "&" becomes the code, so a
                    // link ending in "?ref=AB12" fills in "AB12".
                    var ref_kode = get_deep_link?.split("ref=")
                    if(ref_kode!!.size > 1) {
                        referral_id_y!!.setText(ref_kode[1].substringBefore("&"))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // Runs asynchronously after the stored values are applied, so a code from the link that
        // opened the activity overwrites whatever was pre-filled. That link is also saved for
        // later launches.
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                .addOnSuccessListener(this) { pendingDynamicLinkData ->
                    if (pendingDynamicLinkData != null) {
                        var deepLink = pendingDynamicLinkData.link
                        var get_deep_link = deepLink.toString();
                        if(get_deep_link != null && get_deep_link.isNotEmpty() && get_deep_link.contains("ref=")){
                            try {
                                // For "...?ref=XY9&utm=a" the split gives "XY9&utm=a" at index 1,
                                // and substringBefore yields "XY9"; the contains check ensures
                                // index 1 exists.
                                var ref_kode: String =
                                    get_deep_link.split("ref=").get(1).substringBefore("&")
                                    referral_id_y!!.setText(ref_kode)
                                SharedPreferencesUtility(baseContext).save("get_deep_link", get_deep_link)

                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
        }
        .addOnFailureListener(this) { e -> Log.w(TAG, "getDynamicLink:onFailure", e) }

        // Checks run in order: phone, name and password first, then email presence, then email
        // format. Only the first failing check shows a toast, and nothing is sent.
        signUpBtn!!.setOnClickListener {

            // Every field is trimmed, so input made only of spaces counts as empty in the checks
            // below.
            username = signinUsername!!.text.toString().trim()
            referral_id = referral_id_y!!.text.toString().trim()
            fullname = signupFullname!!.text.toString().trim()
            email = signupEmail!!.text.toString().trim()
            address = signupAddress!!.text.toString().trim()
            city = signupCity!!.text.toString().trim()
            password = signupPassword!!.text.toString().trim()

            var pattern = Patterns.EMAIL_ADDRESS

            if(username.isNullOrEmpty()|| fullname.isNullOrEmpty() || password.isNullOrEmpty()){
                Toasty.warning(baseContext, "Nomor handphone, nama lengkap, dan password wajib diisi!", Toast.LENGTH_SHORT, true).show()
            }else if(email.isNullOrEmpty()){
                Toasty.warning(baseContext, "Email wajib diisi untuk keamanan akun!", Toast.LENGTH_SHORT, true).show()
            }else if(!pattern.matcher(email!!).matches()){
                Toasty.error(baseContext, "Format email tidak valid! Contoh: user@gmail.com", Toast.LENGTH_SHORT, true).show()
            }
            else{
                // The request is sent only when a connection is reported.
                if(CheckConnectivity(baseContext).isConnected) {
                    signup()
                    showpDialog()
                }else{
                    hidepDialog()
                    Toasty.warning(baseContext, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
                }
            }
        }

    }

    protected fun initpDialog() {
        // Non-cancellable, so the user cannot dismiss it while the request is still pending.
        pDialog = ProgressDialog(this, R.style.ProgressDialogStyle)
        pDialog!!.setMessage(getString(R.string.msg_loading))
        pDialog!!.setCancelable(false)

    }

    protected fun showpDialog() {
        // The isShowing checks make repeated show or hide calls harmless.
        if (!pDialog!!.isShowing) pDialog!!.show()
    }

    protected fun hidepDialog() {
        if (pDialog!!.isShowing) pDialog!!.dismiss()
    }


    fun signup(){

        var deviceId = ""

        // Device ID as credential
        deviceId = Settings.Secure.getString(contentResolver,
            Settings.Secure.ANDROID_ID)
        // End Device ID as credential

        val rs = RestApiService(baseContext, "xxxxxxxxxx", "012345678910")

        // Arguments are positional, so their order must match UserSignUpInfo's constructor. The
        // callback may receive null, which is handled below as a failure with no server message.
        rs.SignUpUser(UserSignUpInfo(username,
                                     fullname,
                                     email,
                                     address,
                                     city,
                                     password,
                                     "1",
                                     deviceId,
                                     referral_id)){
            // Success needs a non-null response whose error flag is exactly false, so a null flag
            // counts as failure.
            val rc:Boolean = it != null && it.error == false
            if(rc){
                hidepDialog()

                // Stores the session and the first account entry's details. Each as String cast
                // needs its value to be present.
                SharedPreferencesUtility(baseContext).save("accesstoken", it?.accessToken as String)
                SharedPreferencesUtility(baseContext).save("accountid", it?.accountId as String)
                SharedPreferencesUtility(baseContext).save("username", it?.account?.get(0)?.username as String)
                SharedPreferencesUtility(baseContext).save("fullname", it?.account?.get(0)?.fullname as String)
                SharedPreferencesUtility(baseContext).save("referral_id", it?.account?.get(0)?.referral_id as String)
                // Clearing both referral keys keeps a later sign-up on this device from
                // pre-filling the code just used.
                SharedPreferencesUtility(baseContext).save("kode_referral_otomatis", "")
                SharedPreferencesUtility(baseContext).save("get_deep_link", "")

                Toasty.success(baseContext, "Selamat Pendaftaran Anda Berhasil!", Toast.LENGTH_SHORT, true).show()

                val pinActivity = Intent(baseContext, SetPinLock::class.java)
                // finish() below removes the sign-up screen, so pressing back from the PIN screen
                // does not return to it.
                pinActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                pinActivity.putExtra("pinapp", true);
                startActivity(pinActivity)
                this@SignupActivity.finish()

            }else{
                hidepDialog()
                // A response flagged as an error shows the server's error_description. Anything
                // else, such as a null response or a missing flag, gets the generic time-out
                // message.
                if(it != null && it.error == true) {
                    Toasty.warning(baseContext, it.error_description!!, Toast.LENGTH_SHORT, true).show()
                }else{
                    Toasty.warning(baseContext, "Time Out! Kami sulit untuk terhubung ke server dan silahkan coba beberapa saat lagi.", Toast.LENGTH_SHORT, true).show()
                }
            }
        }
    }

}
