/*
 * Runs a voucher login for a Wi-Fi hotspot. onCreate checks the entered username and password,
 * internet connectivity and the device's Wi-Fi IP prefix before it calls prosesLogin. prosesLogin
 * posts the device details and voucher credentials as JSON through a lazily built Volley queue,
 * behind a non-cancelable progress dialog. A success reply stores the returned voucher credentials
 * and opens StatusLoginWifi. Any failure hides the dialog and shows a toast. initpDialog must run
 * before showpDialog or hidepDialog, because both dereference pDialog with !!.
 */
package com.brinobex.ppob

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.text.format.Formatter
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.config.Config
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.webviews.StatusLoginWifi
import es.dmoral.toasty.Toasty
import java.net.NetworkInterface
import java.text.DecimalFormat
import java.util.Collections
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class LoginHotspotActivity : AppCompatActivity(){

    val TAG = ""
    private var inviteFriendsText: TextView? = null
    var backButton: ImageButton? = null
    private var usernames: EditText?= null
    private var passwords: EditText?= null
    private var buttonMasukHotspot: Button? = null
    private var pDialog: ProgressDialog? = null
    private var mRequestQueue: RequestQueue? = null
    var username: String? = null
    var password: String? = null

    companion object {

        /**
         * Finds the interface named wlan0 and renders its hardware bytes as uppercase hex pairs.
         * For example, bytes 0x0A and 0x1B become "0A:1B:", and the trailing colon is then
         * removed. Returns an empty string if wlan0 has no hardware address. Returns the fixed
         * fallback if no wlan0 exists or enumeration throws.
         */
        fun getMacAddrOk():String {
            try {
                val all: List<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces())
                for (nif in all) {
                    if (!nif.name.equals("wlan0", ignoreCase = true)) continue
                    val macBytes: ByteArray = nif.hardwareAddress ?: return ""
                    val res1 = StringBuilder()
                    for (b in macBytes) {
                        res1.append(String.format("%02X:", b))
                    }
                    if (res1.isNotEmpty()) {
                        res1.deleteCharAt(res1.length - 1)
                    }
                    return res1.toString()
                }
            } catch (ex: Exception) {
            }
            return "02:00:00:00:00:00"
        }

        /**
         * Groups thousands with the default-locale separator and drops the fraction, so 1500000.0
         * becomes "1,500,000" under an English locale.
         */
        private fun formatRupiah(number: Double): String {
            val decimalFormat = DecimalFormat("#,###")
            return decimalFormat.format(number)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_hotspot)

        val formatter = DecimalFormat("#,###")
        val savedPreferences = SharedPreferencesUtility(baseContext)
        // The stored bonus balance is read as an Int and widened to Long only for formatting in
        // the label below.
        val saldo_bnskm = savedPreferences.getValueInt("bonus")

        //Pg Dialog
        this.initpDialog()

        inviteFriendsText = findViewById<TextView>(R.id.inviteFriendsText)
        inviteFriendsText!!.text= "BONUS Rp "+formatter.format(saldo_bnskm.toLong())

        buttonMasukHotspot= findViewById<Button>(R.id.buttonMasukHotspot)

        backButton = findViewById(R.id.backButton)
        backButton!!.setOnClickListener {
            finish()
        }

        usernames= findViewById<EditText>(R.id.username)
        passwords= findViewById<EditText>(R.id.password)

        // The checks run in order and at most one warning appears: empty username, then empty
        // password, then connectivity, then IP prefix.
        buttonMasukHotspot!!.setOnClickListener {
            username = usernames!!.text.toString()
            password = passwords!!.text.toString()

            if (username!=null && username!!.length == 0) {
                Toasty.warning(baseContext,"Username tidak boleh kosong!",Toast.LENGTH_SHORT,true).show()
            } else if (password!=null && password!!.length == 0) {
                Toasty.warning(baseContext,"Password tidak boleh kosong!",Toast.LENGTH_SHORT,true).show()
            } else {
                if (CheckConnectivity(
                        baseContext
                    ).isConnected()
                ) {
                    val manager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    // WifiManager returns the IPv4 address as an int, which
                    // Formatter.formatIpAddress turns into dotted text.
                    val ipAddress = manager.connectionInfo.ipAddress

                    val ip = Formatter.formatIpAddress(ipAddress)
                    if(ip!="0.0.0.0"){
                        val etIp = ip.substring(0,6)
                        if (etIp==Config.PREFIX_IP) {
                            prosesLogin(username!!,password!!)
                        } else {
                            // Any other network prefix means the device is on the wrong Wi-Fi, so
                            // the user is offered a shortcut to Wi-Fi settings.
                            showCustomDialogWarning()
                        }
                    }
                } else {
                    Toasty.warning(
                        baseContext,
                        "Periksa koneksi internet Anda!",
                        Toast.LENGTH_SHORT,
                        true
                    ).show()
                }
            }
        }
    }

    //ADD DIALOG DISINI
    private fun showCustomDialogWarning() {
        val dialog = Dialog(this)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setContentView(R.layout.dialog_warning_2)
        dialog!!.setCancelable(true)

        // The window attributes are copied first so that only the width and height change.
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog!!.getWindow()!!.getAttributes())
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        val dialogButton = dialog!!.findViewById(R.id.bt_close_2) as AppCompatButton

        // Dismissing before starting the settings screen keeps the dialog from staying attached to
        // this activity while the user is away.
        dialogButton.setOnClickListener {
            dialog!!.dismiss()

            startActivity(Intent(android.provider.Settings.ACTION_WIFI_SETTINGS))
        }
        dialog!!.show()
        // The wrap-content size is applied after show(), once the dialog window is displayed.
        dialog!!.getWindow()!!.setAttributes(lp)
    }

    //METHOD PROGRESS DIALOG
    protected fun initpDialog() {
        pDialog =
            ProgressDialog(this@LoginHotspotActivity, R.style.ProgressDialogStyle)
        pDialog!!.setMessage(getString(R.string.msg_loading))
        // Non-cancelable, so the user cannot dismiss it while a login request is still in flight.
        pDialog!!.setCancelable(false)
    }

    protected fun showpDialog() {
        // The isShowing guards make repeated show or hide calls harmless.
        if (!pDialog!!.isShowing) pDialog!!.show()
    }

    protected fun hidepDialog() {
        if (pDialog!!.isShowing) pDialog!!.dismiss()
    }


    fun prosesLogin(v_username: String, v_password: String){
        // The progress dialog is shown before the connectivity check, so it is also raised when
        // the device turns out to be offline.
        showpDialog()
        val url = Config.BACKEND_URL+"login_voucher"

        if (CheckConnectivity(
                baseContext
            ).isConnected()) {
            val manager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val ipAddress = manager.connectionInfo.ipAddress
            val ip = Formatter.formatIpAddress(ipAddress)
            // The MAC address, IP address, stored target address and device model identify this
            // device to the backend along with the voucher.
            val mac = getMacAddrOk()

            val deviceName =  Build.MODEL
            val deviceMan =  Build.MANUFACTURER

            val body = JSONObject()
            body.put("mac_address", mac)
            body.put("ip_address", ip)
            body.put("to_address",SharedPreferencesUtility(baseContext).getValueString("to_ip"))
            body.put("deviceName",deviceName)
            body.put("deviceMan",deviceMan)
            // Voucher credentials are lowercased with the default locale before sending.
            body.put("v_username",v_username.lowercase(Locale.getDefault()))
            body.put("v_password",v_password.lowercase(Locale.getDefault()))
            // The app account's username and access token from preferences go alongside the
            // voucher credentials.
            body.put("username",SharedPreferencesUtility(baseContext).getValueString("username"))
            body.put("accesstoken",SharedPreferencesUtility(baseContext).getValueString("accesstoken"))
            val jr = JsonObjectRequest(
                Request.Method.POST, url, body,
                { response ->
                    try {
                        // The backend reports its outcome in the "error" field as a string, and
                        // only the exact value "false" counts as success.
                        val status = response.getString("error")
                        // status "false" berarti server tidak mengalami masalah

                        if (status == "false") {
                            hidepDialog()
                            val v_username = response.getString("v_username").toString()
                            val v_password = response.getString("v_password").toString()

                            // The credentials returned by the server, not the typed ones, are
                            // saved for later use.
                            SharedPreferencesUtility(baseContext).save("v_username",v_username)
                            SharedPreferencesUtility(baseContext).save("v_password",v_password)

                            Toasty.success(baseContext,response.getString("keterangan").toString(),Toast.LENGTH_LONG).show()
                            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing StatusLoginWifi in the
                            // task rather than stacking a new one, and finish() removes this login
                            // screen.
                            startActivity(Intent(baseContext,StatusLoginWifi::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                            finish()
                        } else {
                            hidepDialog()
                            Toasty.error(baseContext,response.getString("keterangan").toString(),Toast.LENGTH_LONG).show()
                        }
                    } catch (e: JSONException) {
                        hidepDialog()
                        Toasty.error(baseContext,"Silahkan coba beberapa saat lagi!.",Toast.LENGTH_LONG).show()
                        e.printStackTrace()
                    }
                },
                {
                    //If server is in trouble collect this error
                    hidepDialog()
                    Toasty.error(baseContext,"Silahkan coba beberapa saat lagi!.",Toast.LENGTH_LONG).show()
                })

            // Each attempt waits up to 30000 ms, with Volley's default retry count and backoff
            // multiplier.
            jr.retryPolicy = DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            addToRequestQueue(jr)
        }
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        // Every request gets the same tag, so all of this activity's requests can be addressed
        // together through the queue.
        req.tag = TAG
        val mRequestQueue = requestQueue
        mRequestQueue?.add(req)
    }

    /**
     * The queue is created on first access using the application context, then reused for every
     * later request from this activity instance.
     */
    val requestQueue: RequestQueue?
        get() {
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(applicationContext)
            }
            return mRequestQueue
        }
}
