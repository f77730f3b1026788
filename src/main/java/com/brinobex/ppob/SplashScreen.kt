/*
 * Shows a splash screen, fetches the menu feature data from the server, then routes the user to
 * the next screen. onCreate applies a stored background colour and shows the version and company
 * name. It starts two background jobs that store the FCM token and the install referrer into
 * preferences, then calls dataFitur. dataFitur posts a request, caches the JSON response and calls
 * checkFirstOpen; on error or with no connectivity it tries again after 5 seconds, guarded by
 * isApiCalled. checkFirstOpen picks intro, login, PIN setup or the promo check, and each route
 * that starts another screen also calls finish on the splash.
 */
package com.brinobex.ppob

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.config.FirstLaunchConfig
import com.brinobex.ppob.customfonts.MyTextView
import com.brinobex.ppob.intros.IntroNormal
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.util.VoiceAssistant

import org.json.JSONException
import org.json.JSONObject

class SplashScreen : AppCompatActivity() {

    private var versi: MyTextView? = null
    /**
     * Labels log lines and is set as the tag of every Volley request queued through
     * addToRequestQueueOk.
     */
    private var TAG: String = "SplashScreen"
    /**
     * Created lazily by getRequestQueueOk and reused for both the menu request and the promo
     * request.
     */
    private var mRequestQueue: RequestQueue? = null
    /**
     * Assigned in tangkapKodeReferralOtomatis before startConnection, and read back inside its
     * listener callback.
     */
    private lateinit var referrerClient: InstallReferrerClient

    /**
     * Holds this activity and serves as the Context for every navigation Intent; it is set in
     * onCreate, before any request is queued.
     */
    private var context: Context? = null

    // ✅ Flag untuk mencegah multiple API call
    private var isApiCalled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, because a window feature cannot be requested once
        // content has been set.
        window.requestFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_splash)

        VoiceAssistant.init(this);

        context = this

        val loadingScreen: RelativeLayout = findViewById(R.id.loadingScreen)

        // Only a non-blank value that starts with "#" is tried. A malformed value such as "#12"
        // makes Color.parseColor throw, and the catch below then leaves the layout's default
        // background.
        var splashBgColor =
            SharedPreferencesUtility(baseContext).getValueString("splash_bg")

        // Without this flag the statusBarColor assignment below would not take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        if (!splashBgColor.isNullOrBlank() && splashBgColor!!.startsWith("#")) {
            try {
                val colorToApply = Color.parseColor(splashBgColor)
                loadingScreen.setBackgroundColor(colorToApply)
                window.statusBarColor = colorToApply
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        try {
            val logo_splash: ImageView = findViewById(R.id.logo_splash)
            val logoUrl = SharedPreferencesUtility(baseContext).getValueString("logo")
        } catch (e: Exception) {
            e.printStackTrace()
            android.util.Log.e(TAG, "Gagal memuat logo dinamis: ${e.message}")
        }

        val pInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
        val version = pInfo.versionName
        val valNmPerusahaan =
            SharedPreferencesUtility(baseContext).getValueString("nama_perusahaan") ?: ""

        val valWebURL = SharedPreferencesUtility(baseContext).getValueString("domain")
        versi = findViewById(R.id.versi)
        // Reads, for example, "Versi 1.2.0" followed by the company name; with no stored name the
        // second line is empty because of the ?: "" fallback above.
        versi!!.text = "Versi $version\n$valNmPerusahaan"

        // Both calls are asynchronous and only write preferences. Neither is awaited, so
        // navigation can happen before they complete.
        getFirebaseToken()
        tangkapKodeReferralOtomatis()

        dataFitur("")
    }

    /**
     * Stores the registration token under "token_fcm". A failed task or a blank token leaves any
     * previously stored value unchanged.
     */
    private fun getFirebaseToken() {
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(OnCompleteListener<InstanceIdResult>() { task ->
                if (!task.isSuccessful) {
                    return@OnCompleteListener
                } else {
                    val token = task.result?.token ?: ""
                    if (token.isNotBlank()) {
                        val pref = SharedPreferencesUtility(baseContext)
                        pref.save("token_fcm", token)
                    }
                }
            })
    }

    /**
     * Connects to the Play install referrer service and, on OK, saves the raw referrer string as
     * the automatic referral code; an empty string is ignored.
     */
    private fun tangkapKodeReferralOtomatis() {
        referrerClient = InstallReferrerClient.newBuilder(this).build()
        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        try {
                            val response: ReferrerDetails = referrerClient.installReferrer
                            val referrerUrl = response.installReferrer
                            Log.d(TAG, "Kode Referral Didapat: $referrerUrl")

                            // Lewati referrer yang berisi utm_source
                            if (referrerUrl.isNotEmpty() && !referrerUrl.contains("utm_source")) {
                                val pref = SharedPreferencesUtility(baseContext)
                                pref.save("kode_referral_otomatis", referrerUrl)
                            }
                            // The connection is closed only on this path. If reading
                            // installReferrer throws, control jumps to the catch and this line is
                            // skipped.
                            referrerClient.endConnection()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    else -> {
                        // Covers every response code other than OK; nothing is stored in that
                        // case.
                        Log.d(TAG, "Referrer tidak didukung / tidak tersedia")
                    }
                }
            }

            override fun onInstallReferrerServiceDisconnected() {
                Log.d(TAG, "Service Referrer Terputus")
            }
        })
    }

    companion object {
        // Loads the 'native-lib' library when the class is initialized.
        init {
            System.loadLibrary("native-lib")
        }
    }

    /**
     * Posts cmd "get_menu" with the stored access token. isApiCalled stays true from queuing until
     * an error clears it, so a pending retry timer that fires while a request is in flight returns
     * at once. With no connection the flag is never set, and the method reschedules itself every 5
     * seconds until a connection appears or the activity finishes.
     */
    fun dataFitur(search: String) {
        // ✅ Cegah API dipanggil berkali-kali
        if (isApiCalled) return

        var url = Constants.METHOD_GET_DATA_MENU_FITUR

        if (CheckConnectivity(this).isConnected) {
            // Set before queuing so that a second call, for example from a delayed retry, cannot
            // queue a duplicate request.
            isApiCalled = true

            val parameters = JSONObject()
            parameters.put("cmd", "get_menu")
            parameters.put(
                "accesstoken",
                SharedPreferencesUtility(this).getValueString("accesstoken")
            )

            val jsObjRequest = JsonObjectRequest(Request.Method.POST, url, parameters, Response.Listener<JSONObject> { response ->
                // ✅ Guard: Cek apakah Activity masih hidup sebelum update UI
                if (isDestroyed || isFinishing) return@Listener

                try {
                    // Saved as raw text with no check of its content, then routing continues.
                    SharedPreferencesUtility(this).save("data_fitur_json", response.toString())
                    checkFirstOpen()
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                    isApiCalled = false
                }
            }, Response.ErrorListener { error ->
                // ✅ Guard: Cek apakah Activity masih hidup
                if (isDestroyed || isFinishing) return@ErrorListener

                // Cleared before the retry is scheduled; otherwise the guard at the top of
                // dataFitur would block the delayed call.
                isApiCalled = false
                Toast.makeText(
                    this,
                    "Gagal memuat jaringan! Mencoba kembali...",
                    Toast.LENGTH_SHORT
                ).show()

                // ✅ Coba lagi setelah 5 detik jika Activity masih hidup
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!isDestroyed && !isFinishing) {
                        dataFitur("")
                    }
                }, 5000)
            })

            // Allows one retry with multiplier 1. Volley adds timeout times multiplier before
            // retrying, so the first attempt waits 30 s and the second 60 s before the error
            // listener runs.
            jsObjRequest.retryPolicy = DefaultRetryPolicy(30000, 1, 1f)
            addToRequestQueueOk(jsObjRequest)
        } else {
            Toast.makeText(
                this,
                "Jaringan tidak tersedia mohon cek kembali.",
                Toast.LENGTH_SHORT
            ).show()

            Handler(Looper.getMainLooper()).postDelayed({
                if (!isDestroyed && !isFinishing) {
                    dataFitur("")
                }
            }, 5000)
        }
    }

    /**
     * Gives every request from this screen the same tag in the shared queue.
     */
    fun <T> addToRequestQueueOk(req: Request<T>) {
        req.tag = TAG
        getRequestQueueOk()?.add(req)
    }

    /**
     * Uses applicationContext so the queue holds no reference to this activity. The queue is
     * created on first use and then reused.
     */
    fun getRequestQueueOk(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(applicationContext)
        }
        return mRequestQueue
    }

    /**
     * On first run, meaning "isFirstRun" is missing or true in the "PREFERENCE" file, the user
     * goes to IntroNormal or LoginActivity depending on FirstLaunchConfig. Otherwise a blank
     * username or token leads to LoginActivity, a status_lock of "no" leads to SetPinLock, and any
     * other status_lock value, null included, leads to the promo check. This method does not write
     * isFirstRun.
     */
    private fun checkFirstOpen() {
        val valSharedPreferences = getSharedPreferences("PREFERENCE", MODE_PRIVATE)
        val valIsFirstRun = valSharedPreferences.getBoolean("isFirstRun", true)

        if (!valIsFirstRun) {
            val valUsername =
                SharedPreferencesUtility(baseContext).getValueString("username")
            val valAccessToken =
                SharedPreferencesUtility(baseContext).getValueString("accesstoken")

            if (!valUsername.isNullOrBlank() && !valAccessToken.isNullOrBlank()) {
                val statusLock =
                    SharedPreferencesUtility(baseContext).getValueString("status_lock")
                if (statusLock == "no") {
                    startActivity(
                        Intent(context, SetPinLock::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra("issplash", true)
                    )
                    finish()
                } else {
                    cekPromoFullscreen()
                }
            } else {
                startActivity(
                    Intent(context, LoginActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("issplash", true)
                )
                finish()
            }
        } else {
            // Comparing with != true sends any value other than true straight to login. Only the
            // IntroNormal route starts without the issplash extra and the flags.
            if(FirstLaunchConfig.ENABLE_FIRST_LAUNCH_INTRO_NORMAL != true) {
                startActivity(Intent(context, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                finish()
            } else {
                startActivity(Intent(context, IntroNormal::class.java))
                finish()
            }
        }
    }

    /**
     * Posts cmd "get_promo_popup". No connection, a network error, a non-success status, missing
     * data, bad JSON or an empty list each lead to lompatKeMainActivity, so a promo problem does
     * not stop the user from reaching MainActivity.
     */
    private fun cekPromoFullscreen() {
        val url = Constants.METHOD_GET_PROMO_FULLSCREEN
        if (CheckConnectivity(this).isConnected) {
            val parameters = JSONObject()
            parameters.put("cmd", "get_promo_popup")
            parameters.put(
                "accesstoken",
                SharedPreferencesUtility(this).getValueString("accesstoken")
            )

            val jsObjRequest = JsonObjectRequest(Request.Method.POST, url, parameters, Response.Listener<JSONObject> { response ->
                // ✅ Guard: Cek apakah Activity masih hidup
                if (isDestroyed || isFinishing) return@Listener

                try {
                    val status = response.getString("status")
                    // For example,
                    // {"status":"success","data":[{"image_url":"a"},{"image_url":"b"}]} yields
                    // ["a","b"] as PROMO_URLS. An item without image_url throws JSONException, and
                    // the whole promo is skipped.
                    if (status == "success" && response.has("data")) {
                        val dataArray = response.getJSONArray("data")
                        val urlsList = ArrayList<String>()

                        for (i in 0 until dataArray.length()) {
                            val obj = dataArray.getJSONObject(i)
                            urlsList.add(obj.getString("image_url"))
                        }

                        if (urlsList.isNotEmpty()) {
                            val intent = Intent(context, PromoFullscreenActivity::class.java)
                            intent.putStringArrayListExtra("PROMO_URLS", urlsList)
                            startActivity(intent)
                            finish()
                        } else {
                            lompatKeMainActivity()
                        }
                    } else {
                        lompatKeMainActivity()
                    }
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                    lompatKeMainActivity()
                }
            }, Response.ErrorListener { error ->
                // ✅ Guard: Cek apakah Activity masih hidup
                if (isDestroyed || isFinishing) return@ErrorListener

                lompatKeMainActivity()
            })

            // A single 10 s attempt with zero retries keeps the promo check shorter than the menu
            // request.
            jsObjRequest.retryPolicy = DefaultRetryPolicy(10000, 0, 1f)
            addToRequestQueueOk(jsObjRequest)
        } else {
            lompatKeMainActivity()
        }
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already in the task instead of
     * stacking a new one, and finish then removes the splash.
     */
    private fun lompatKeMainActivity() {
        startActivity(
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("issplash", true)
        )
        finish()
    }
}
