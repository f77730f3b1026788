/*
 * Fetches the signed-in user's profile and app settings from the server and caches each returned
 * field in SharedPreferencesUtility, so other screens can read them later by key. All the work
 * starts in init: constructing an instance reads the stored credentials, posts them as JSON and
 * hands the request to the queue from getRequestQueue. Nothing is returned to the caller; the only
 * output is the saved values, written when the response listener runs. Offline, no request is made
 * and the stored values stay as they were.
 */
package com.brinobex.ppob.app

import android.content.Context
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.brinobex.ppob.SharedPreferencesUtility
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.util.CheckConnectivity
import java.text.DecimalFormat
import java.text.NumberFormat
import org.json.JSONException
import org.json.JSONObject

/**
 * The context is kept as a property because the listener and getRequestQueue still use it after
 * init has returned.
 */
class LoadDataUsers(val context: Context) {

    /**
     * Filled on first use by getRequestQueue; it stays null if the device was offline during init.
     */
    private var mRequestQueue: RequestQueue? = null
    /**
     * Set as the tag of every request added through addToRequestQueue, so this class's requests
     * can be matched by tag on the queue.
     */
    val TAG: String = ""

    init {
        val url = Constants.METHOD_GET_DATA_USER
        var cCon = CheckConnectivity(context)
        if (cCon.isConnected){
            val jsonBody = JSONObject()
            // Each value is read from preferences at construction time, so the request carries
            // whatever credentials and FCM token were saved last.
            jsonBody.put("token_fcm",SharedPreferencesUtility(context).getValueString("token_fcm"))
            jsonBody.put("username", SharedPreferencesUtility(context).getValueString("username"))
            jsonBody.put("accesstoken", SharedPreferencesUtility(context).getValueString("accesstoken"))
            jsonBody.put("password",SharedPreferencesUtility(context).getValueString("password"))
            val postRequest: JsonObjectRequest = JsonObjectRequest(
                Request.Method.POST, url, jsonBody,
                Response.Listener { response ->
                    try {

                        // Every read below throws JSONException when its key is absent, and all
                        // reads share one try block, so the first missing key stops the rest. For
                        // example, if "email" is missing, the keys saved before it, up to
                        // "address", are already updated, while "status_lock" and every key after
                        // it keep their old values.
                        val bisset = response.getString("bisasetinglabadownline")
                        val saldo = response.getInt("saldo")
                        val bonus = response.getInt("bonus")

                        //info cek update aplikasi
                        val versiapp = response.getString("versiapp")
                        // The update fields are saved before the profile fields, so they are kept
                        // even if a later read fails.
                        SharedPreferencesUtility(context).save("versiapp", versiapp)
                        val infoupdateapp = response.getString("infoupdateapp")
                        SharedPreferencesUtility(context).save("infoupdateapp", infoupdateapp)
                        val linkupdateapp = response.getString("linkupdateapp")
                        SharedPreferencesUtility(context).save("linkupdateapp", linkupdateapp)


                        val formatter: NumberFormat = DecimalFormat("#,###")
                        SharedPreferencesUtility(context).save("bisasetinglabadownline", bisset)
                        SharedPreferencesUtility(context).save("saldo", response.getInt("saldo"))
                        val status_member = response.getString("status")
                        SharedPreferencesUtility(context).save("status_member", status_member)
                        val fullname = response.getString("fullname")
                        SharedPreferencesUtility(context).save("fullname", fullname)
                        val foto_profile = response.getString("foto_profile")
                        SharedPreferencesUtility(context).save("foto_profile", foto_profile)
                        val address = response.getString("address")
                        SharedPreferencesUtility(context).save("address", address)
                        val email = response.getString("email")
                        SharedPreferencesUtility(context).save("email", email)
                        val status_lock = response.getString("status_lock")
                        SharedPreferencesUtility(context).save("status_lock", status_lock)
                        val total_downline = response.getString("total_downline")
                        SharedPreferencesUtility(context).save("total_downline", total_downline)
                        val cek_masteradmin = response.getString("masteradmin")
                        SharedPreferencesUtility(context).save("masteradmin", cek_masteradmin)
                        val upgrade = response.getString("upgrade")
                        SharedPreferencesUtility(context).save("upgrade", upgrade)
                        val cs_wa = response.getString("cswa")
                        SharedPreferencesUtility(context).save("cswa", cs_wa)
                        val cs_tele = response.getString("cstele")
                        SharedPreferencesUtility(context).save("cstele", cs_tele)
                        val cs_komplainnwa = response.getString("cskomplainnwa")
                        SharedPreferencesUtility(context).save("cskomplainnwa", cs_komplainnwa)
                        val link_api_wa_gateway = response.getString("link_api_wa_gateway")
                        SharedPreferencesUtility(context).save("link_api_wa_gateway", link_api_wa_gateway)
                        val session_api_wa = response.getString("session_api_wa")
                        SharedPreferencesUtility(context).save("session_api_wa", session_api_wa)
                        val nama_perusahaan = response.getString("nama_perusahaan")
                        SharedPreferencesUtility(context).save("nama_perusahaan", nama_perusahaan)
                        val domain = response.getString("domain")
                        SharedPreferencesUtility(context).save("domain", domain)
                        val nama_konter = response.getString("nama_konter")
                        SharedPreferencesUtility(context).save("nama_konter", nama_konter)
                        val kode_referral = response.getString("awalankodereferral")
                        SharedPreferencesUtility(context).save("awalankodereferral", kode_referral)
                        val infoupgrade = response.getString("infoupgrade")
                        SharedPreferencesUtility(context).save("infoupgrade", infoupgrade)
                        val idlokasi_rajaongkir = response.getString("id_lokasi_rajaongkir")
                        SharedPreferencesUtility(context).save("id_lokasi_rajaongkir", idlokasi_rajaongkir)
                        val label_lokasi_rajaongkir = response.getString("label_lokasi_rajaongkir")
                        SharedPreferencesUtility(context).save("label_lokasi_rajaongkir", label_lokasi_rajaongkir)

                    } catch (e: JSONException) {
                        // A parse failure is only printed; the user sees no message and keys
                        // already saved are not rolled back.
                        e.printStackTrace()
                    }
                }, Response.ErrorListener { error ->
                    Log.e("DataUser", "Malformed JSON: \"" + error.message + "\"")
                }
            )
            // Each attempt may take up to 30000 ms before timing out, with Volley's default retry
            // count and backoff multiplier.
            postRequest.retryPolicy = DefaultRetryPolicy(
                30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )

            // Adding the request starts it; the listener runs later, after init has returned.
            addToRequestQueue(postRequest)
        }
    }


    /**
     * The ?. call skips the add if getRequestQueue returns no queue.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)
    }

    /**
     * Asks SharedRequestQueue.get only on the first call, then returns the same reference for
     * later calls on this instance.
     */
    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = SharedRequestQueue.get(context)
        }
        return mRequestQueue
    }
}
