/*
 * Sends the user's edited profile to the server as a JSON POST as soon as an instance is
 * constructed, and reports the result with toasts. The init block checks connectivity, builds the
 * body from the constructor values plus fields stored in SharedPreferencesUtility, and queues a
 * request. Both listeners dismiss the caller's progress dialog. On success the returned photo and
 * the new full name are written back to preferences before LoadDataUsers is called; the queue is
 * fetched lazily through getRequestQueue.
 */
package com.brinobex.ppob.app

import android.app.ProgressDialog
import android.content.Context
import android.util.Log
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.brinobex.ppob.SharedPreferencesUtility
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.util.Keys

import es.dmoral.toasty.Toasty

import org.json.JSONException
import org.json.JSONObject

/**
 * Constructing the object is the whole operation; pDialog is expected to be showing already, and
 * every branch of init dismisses it only if it still is.
 */
class postDataEditProfile(  val context: Context,
                           private var pDialog: ProgressDialog,
                           var fullname: String,
                           var email: String,
                           var address: String,
                           var foto: String
) {

    /**
     * Caches the queue obtained from SharedRequestQueue so later calls reuse it; stays null until
     * getRequestQueue first runs.
     */
    private var mRequestQueue: RequestQueue? = null
    val TAG = "EDIT_PROFILE"

    init {
        val method_POST_EDIT_PROFILE = Constants.METHOD_POST_EDIT_PROFILE

        if (CheckConnectivity(context).isConnected) {
            val json = JSONObject()
            // Session fields are not constructor arguments; they are whatever the preferences hold
            // when the object is constructed.
            json.put("username", SharedPreferencesUtility(context).getValueString("username"))
            json.put("accesstoken", SharedPreferencesUtility(context).getValueString("accesstoken"))
            json.put("password", SharedPreferencesUtility(context).getValueString("password"))
            json.put("fullname", fullname)
            json.put("email", email)
            json.put("foto", foto)
            // The location label and id are copied from preferences as-is, not taken from the edit
            // form.
            json.put("label_lokasi_rajaongkir", SharedPreferencesUtility(context).getValueString("label_lokasi_rajaongkir"))
            json.put("id_lokasi_rajaongkir", SharedPreferencesUtility(context).getValueString("id_lokasi_rajaongkir"))
            json.put("address", address)

            val jsonObjectRequest = object : JsonObjectRequest(Request.Method.POST, method_POST_EDIT_PROFILE, json, Response.Listener { response ->
                try {

                    // Get JSON & Hide progress dialog
                    if (pDialog.isShowing)
                        pDialog.dismiss()

                    //data berhasil di kirim

                    if (response.optString("error", "true") == "true") {
                        Toasty.error(context, response.optString("message", "Gagal update profil"), Toast.LENGTH_SHORT, true).show()
                    } else {
                        // An absent foto_profile yields the fallback "null"; the stored photo is
                        // replaced only when the value is neither "null" nor empty.
                        val foto = response.optString("foto_profile", "null")
                        if (foto != "null") {
                            if (foto.isNotEmpty())
                                SharedPreferencesUtility(context).save("foto_profile", foto)
                        }

                        // The saved full name is the one that was sent, not a value read from the
                        // response.
                        SharedPreferencesUtility(context).save("fullname", fullname)

                        Toasty.success(context, "Update profile berhasil..", Toast.LENGTH_LONG, true).show()

                        // Runs after both preference writes, so LoadDataUsers is called with the
                        // new name and photo already stored.
                        LoadDataUsers(context)
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }, Response.ErrorListener { error ->
                // Hide progress dialog
                if (pDialog.isShowing)
                    pDialog.dismiss()

                // Any Volley failure ends here, including timeouts after the retry and non-2xx
                // replies, so the server's error body is never parsed.
                Toasty.warning(context, "Update profile GAGAL!! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG, true).show()

                Log.e("DataUser", "Volley Error: " + error.message)
            }) {

                /**
                 * Passing some request headers
                 */
                override fun getHeaders(): Map<String, String> {
                    // Replaces the default empty header map; x-api-key carries the key from Keys
                    // on every edit-profile call.
                    val headers = HashMap<String, String>()
                    headers["Content-Type"] = "application/json"
                    headers["x-api-key"] = Keys.apiKey
                    return headers
                }
            }

            // Allows one retry: the first attempt times out at 30000 ms, and with multiplier 1.0
            // Volley raises the timeout to 60000 ms for the retry, so an unresponsive server takes
            // about 90 s to reach the error listener.
            jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
                    30000,
                    1,
                    1.0f)

            // Tagging with TAG lets this request be cancelled from the queue by tag.
            addToRequestQueue(jsonObjectRequest)
        }else{
            // Hide progress dialog
            if (pDialog.isShowing)
                pDialog.dismiss()

            // When offline nothing is sent; the dialog is closed and a short warning shown.
            Toasty.warning(context, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        }
    }

    /**
     * If getRequestQueue returns null, the request is dropped silently and no listener is ever
     * called.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)
    }

    /**
     * Only a non-null queue is cached, so a null from SharedRequestQueue.get is requested again on
     * the next call.
     */
    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = SharedRequestQueue.get(context)
        }
        return mRequestQueue
    }
}
