/*
 * Fetches the signed-in user's profile as soon as an instance is constructed, stores the returned
 * fields in shared preferences and shows the balances in the views it was given. The init block
 * builds a JSON body from stored credentials and posts it through a Volley queue that
 * addToRequestQueue creates on demand. The response and error listeners then stop that queue and
 * drop it. On success it also shows a welcome dialog at most once per fragment manager, sets the
 * inbox count and badge when a badge view is given, and wipes the session when the returned status
 * is "0". Any other response blanks the stored login fields.
 */
package com.brinobex.ppob.app

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.MainActivity
import com.brinobex.ppob.SharedPreferencesUtility
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.dialog.WelcomeDialog
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.util.Keys
import com.brinobex.ppob.util.ProjectURls
import com.lib.ekyc.presentation.utils.invisible
import es.dmoral.toasty.Toasty
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * All work runs in init, so constructing an instance sends the request. The success path
 * force-unwraps saldoutama, bonus and poin, so those must not be null, while swiperefresh and
 * centangbiru may be null.
 */
class LoadDataUser(val context: Context, var saldoutama: TextView?, var bonus: TextView?, var poin: TextView?, var swiperefresh: SwipeRefreshLayout?, var centangbiru: ImageView?) {

    val TAG = ""
    /**
     * Backing field for requestQueue. It is created on first use, and both listeners stop it and
     * reset it to null, so every request ends by releasing its queue.
     */
    private var mRequestQueue: RequestQueue? = null

    init {
        val urlku = Constants.METHOD_GET_DATA_USER
        val cd = CheckConnectivity(context)
        // With no connection no request is sent, and only the refresh spinner is cleared and a
        // toast shown.
        if (cd.isConnected) {
            val jsusername = JSONObject()
            // The body carries four stored values, and each read builds its own
            // SharedPreferencesUtility instance.
            jsusername.put("token_fcm", SharedPreferencesUtility(context).getValueString("token_fcm"))
            jsusername.put("username", SharedPreferencesUtility(context).getValueString("username"))
            jsusername.put("accesstoken", SharedPreferencesUtility(context).getValueString("accesstoken"))
            jsusername.put("password", SharedPreferencesUtility(context).getValueString("password"))
            // Volley calls both listeners on the main thread, which is why they update views
            // directly.
            val postRequest: JsonObjectRequest = object : JsonObjectRequest(Method.POST, urlku, jsusername, Response.Listener { response ->
                mRequestQueue?.stop()
                // Resetting to null lets a later addToRequestQueue call build a fresh queue
                // through the requestQueue getter.
                mRequestQueue = null
                try {
                    // The success branch needs an "error" key whose string is not "true". A
                    // missing key or "true" falls to the else branch.
                    if (response.has("error") && response.getString("error") != "true") {
                        // Any absent key, or a non-integer value read with getInt, throws
                        // JSONException and aborts the rest of this block.
                        val bisasetinglabadownline = response.getString("bisasetinglabadownline")
                        val poinx = response.getInt("poin")
                        val saldoutamax = response.getInt("saldo")
                        val bonusx = response.getInt("bonus")
                        // These saves run before any view update, so a JSONException on a later
                        // key leaves the earlier keys saved and the views unchanged.
                        SharedPreferencesUtility(context).save("versiapp", response.getString("versiapp"))
                        SharedPreferencesUtility(context).save("infoupdateapp", response.getString("infoupdateapp"))
                        SharedPreferencesUtility(context).save("linkupdateapp", response.getString("linkupdateapp"))
                        SharedPreferencesUtility(context).save("bisasetinglabadownline", bisasetinglabadownline)
                        SharedPreferencesUtility(context).save("poin", response.getInt("poin"))
                        SharedPreferencesUtility(context).save("saldo", response.getInt("saldo"))
                        SharedPreferencesUtility(context).save("status_member", response.getString("status"))
                        SharedPreferencesUtility(context).save("bonus", response.getInt("bonus"))
                        SharedPreferencesUtility(context).save("fullname", response.getString("fullname"))
                        SharedPreferencesUtility(context).save("foto_profile", response.getString("foto_profile"))
                        SharedPreferencesUtility(context).save("address", response.getString("address"))
                        SharedPreferencesUtility(context).save("email", response.getString("email"))
                        SharedPreferencesUtility(context).save("status_lock", response.getString("status_lock"))
                        SharedPreferencesUtility(context).save("total_downline", response.getString("total_downline"))
                        SharedPreferencesUtility(context).save("masteradmin", response.getString("masteradmin"))
                        SharedPreferencesUtility(context).save("level_user", response.getString("level_user"))
                        SharedPreferencesUtility(context).save("upgrade", response.getString("upgrade"))
                        SharedPreferencesUtility(context).save("cswa", response.getString("cswa"))
                        SharedPreferencesUtility(context).save("cstele", response.getString("cstele"))
                        SharedPreferencesUtility(context).save("cskomplainnwa", response.getString("cskomplainnwa"))
                        SharedPreferencesUtility(context).save("link_api_wa_gateway", response.getString("link_api_wa_gateway"))
                        SharedPreferencesUtility(context).save("session_api_wa", response.getString("session_api_wa"))
                        SharedPreferencesUtility(context).save("nama_perusahaan", response.getString("nama_perusahaan"))
                        SharedPreferencesUtility(context).save("domain", response.getString("domain"))
                        SharedPreferencesUtility(context).save("nama_konter", response.getString("nama_konter"))
                        SharedPreferencesUtility(context).save("awalankodereferral", response.getString("awalankodereferral"))
                        SharedPreferencesUtility(context).save("infoupgrade", response.getString("infoupgrade"))
                        SharedPreferencesUtility(context).save("package_id", response.getString("package_id"))
                        SharedPreferencesUtility(context).save("group_wa", response.getString("group_wa"))
                        SharedPreferencesUtility(context).save("saluran_wa", response.getString("saluran_wa"))
                        SharedPreferencesUtility(context).save("logo", response.getString("logo"))
                        SharedPreferencesUtility(context).save("biaya_layanan", response.getString("biaya_layanan"))
                        SharedPreferencesUtility(context).save("cashback_biaya_layanan", response.getString("cashback_biaya_layanan"))
                        SharedPreferencesUtility(context).save("splash_bg", response.getString("splash_bg"))

                        response.getString("package_id")
                        // This runs before the rajaongkir keys are saved, and the dialog only
                        // appears when the context is an AppCompatActivity.
                        showWelcomeDialog()

                        SharedPreferencesUtility(context).save("id_lokasi_rajaongkir", response.getString("id_lokasi_rajaongkir"))
                        SharedPreferencesUtility(context).save("label_lokasi_rajaongkir", response.getString("label_lokasi_rajaongkir"))

                        // Passing a badge view requires a MainActivity context, because the cast
                        // on the next line is unchecked.
                        if (centangbiru != null) {
                            (context as MainActivity).setNotifCount(response.getString("jumlah_inbox").toInt())
                            // The badge shows only when "upgrade" is exactly "1"; any other value
                            // hides it with the imported invisible helper.
                            if (response.getString("upgrade") == "1") {
                                centangbiru!!.visibility = View.VISIBLE
                            } else {
                                centangbiru!!.invisible()
                            }
                        }
                        // The Indonesian locale groups thousands with dots, so a saldo of 1500000
                        // becomes "Rp1.500.000".
                        val localeID = Locale("id", "ID")
                        val fmt = NumberFormat.getInstance(localeID)
                        val saldoutamaku = "Rp" + fmt.format(saldoutamax)
                        val spannsaldoutamaku = SpannableString(saldoutamaku)
                        // The span covers characters 0 to 2, the "Rp" prefix, and draws it at 80%
                        // of the text size.
                        spannsaldoutamaku.setSpan(RelativeSizeSpan(.80f), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        saldoutama!!.text = spannsaldoutamaku
                        val bonusku = "Rp" + fmt.format(bonusx)
                        val spannbonusku = SpannableString(bonusku)
                        spannbonusku.setSpan(RelativeSizeSpan(.80f), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        bonus!!.text = spannbonusku
                        // Points use the same grouping with no currency prefix, and only a
                        // MainActivity context appends " Poin".
                        val poinku = fmt.format(poinx)
                        if (context is MainActivity) {
                            val poinxxx = "$poinku Poin"
                            val spannsaldopoin = SpannableString(poinxxx)
                            poin!!.text = spannsaldopoin
                        } else {
                            poin!!.text = poinku
                        }
                        // The spinner stops only after all three views are filled. The status
                        // check below runs after the views already show the fresh values.
                        swiperefresh?.setRefreshing(false)
                        // Status "0" clears the whole default preference store. It then sets
                        // isFirstRun to true in the separate "PREFERENCE" file, so that flag
                        // survives the clear.
                        if (response.getString("status") == "0") {
                            Toasty.warning(context, "Session habis! Status Anda nonaktif.", Toast.LENGTH_SHORT, true).show()
                            SharedPreferencesUtility(context).clearSharedPreference()
                            val preferences = ProjectURls.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
                            val editor = preferences.edit()
                            editor.putBoolean("isFirstRun", true)
                            editor.apply()
                        }
                    } else {
                        // Only these seven keys are blanked here, and the rest of the cached
                        // profile stays in place.
                        SharedPreferencesUtility(context).save("accesstoken", "")
                        SharedPreferencesUtility(context).save("accountid", "")
                        SharedPreferencesUtility(context).save("username", "")
                        SharedPreferencesUtility(context).save("password", "")
                        SharedPreferencesUtility(context).save("fullname", "")
                        SharedPreferencesUtility(context).save("referral_id", "")
                        SharedPreferencesUtility(context).save("level_user", "")
                        Toasty.warning(context, "Session habis! Mohon untuk login ulang.", Toast.LENGTH_SHORT, true).show()
                    }
                } catch (e: JSONException) {
                    // Keys saved before the failing one stay saved, and only the spinner is reset.
                    e.printStackTrace()
                    swiperefresh?.setRefreshing(false)
                }
            }, Response.ErrorListener { error ->
                mRequestQueue?.stop()
                mRequestQueue = null
                // On a network or HTTP failure the error is logged and the spinner stopped. No
                // toast is shown and nothing is saved.
                Log.e("DataUser", "Volley Error: \"" + error.message + "\"")
                swiperefresh?.setRefreshing(false)
            }) {
                // Volley calls this for each attempt, so every attempt, including the retry,
                // carries the API key and JSON content type.
                @Throws(AuthFailureError::class)
                override fun getHeaders(): Map<String, String> {
                    val params: MutableMap<String, String> = HashMap()
                    params["x-api-key"] = Keys.getApiKey()
                    params["Content-Type"] = "application/json; charset=utf-8"
                    return params
                }
            }
            // Thirty-second timeout with one retry. A backoff multiplier of 1 makes Volley double
            // the timeout, so the retry gets 60 s and the error listener may fire only after about
            // 90 s.
            postRequest.retryPolicy = DefaultRetryPolicy(30000, 1, 1f)
            addToRequestQueue(postRequest)
        } else {
            swiperefresh?.setRefreshing(false)
            Toasty.error(context, "Tidak ada koneksi internet!", Toast.LENGTH_SHORT, true).show()
        }
    }


    /**
     * Tags the request and adds it through the requestQueue getter, which creates the queue if the
     * listeners have released it.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.setTag(TAG)
        requestQueue?.add(req)
    }

    /**
     * The getter builds a new queue on the first access after each reset to null.
     */
    val requestQueue: RequestQueue?
        get() {
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(context)
            }
            return mRequestQueue
        }

    // Method pembantu untuk menampilkan dialog dengan aman
    private fun showWelcomeDialog() {
        // Contexts that are not an AppCompatActivity have no supportFragmentManager, so the dialog
        // is skipped silently.
        if (context is AppCompatActivity) {
            val activity = context as AppCompatActivity
            // Cek apakah activity sedang tidak dalam keadaan "selesai" atau "hancur"
            if (!activity.isFinishing && !activity.isDestroyed) {
                val fragmentManager = activity.supportFragmentManager
                // Cek apakah dialog belum pernah ditampilkan
                if (fragmentManager.findFragmentByTag("WelcomeDialog") == null) {
                    val dialog = WelcomeDialog()
                    dialog.isCancelable = true
                    dialog.show(fragmentManager, "WelcomeDialog")
                }
            }
        }
    }


    // Method pembantu untuk menutup dialog
    private fun dismissWelcomeDialog() {
        // Looks up the same "WelcomeDialog" tag and dismisses only a DialogFragment. It does
        // nothing when nothing is found, and unlike showWelcomeDialog it does not check whether
        // the activity is finishing.
        if (context is AppCompatActivity) {
            val activity = context as AppCompatActivity
            val fragmentManager = activity.supportFragmentManager
            // Cek apakah fragment yang diberikan adalah instance dari DialogFragment
            val fragment = fragmentManager.findFragmentByTag("WelcomeDialog")
            if (fragment is DialogFragment) {
                fragment.dismiss()
            }
        }
    }



}
