/*
 * Posts a session key together with stored session fields to the server as soon as an instance is
 * constructed. Any reply that Volley accepts shows the same success toast, and the response body
 * is not read. Network errors show a warning, and when offline nothing is sent and nothing is
 * shown.
 */
package com.brinobex.ppob.app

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

import es.dmoral.toasty.Toasty

import org.json.JSONException
import org.json.JSONObject

/**
 * There is no progress dialog or callback, so the caller cannot tell when the request has
 * finished.
 */
class postDataSession(  val context: Context, var key: String) {

    private var mRequestQueue: RequestQueue? = null
    val TAG = "EDIT_PROFILE"

    init {

        val method_POST_NEW_SESSION = Constants.METHOD_POST_NEW_SESSION

        if (CheckConnectivity(context).isConnected) {
            val json = JSONObject()
            json.put("username", SharedPreferencesUtility(context).getValueString("username"))
            json.put("accesstoken", SharedPreferencesUtility(context).getValueString("accesstoken"))
            json.put("password", SharedPreferencesUtility(context).getValueString("password"))
            // key is sent exactly as passed; it is the only body value not taken from preferences.
            json.put("key", key)

            val volleyRequest = JsonObjectRequest(Request.Method.POST, method_POST_NEW_SESSION, json, Response.Listener { response ->
                try {
                    // Runs for any 2xx reply that parses as JSON, even one whose body reports an
                    // error.
                    Toasty.success(context, "Silahkan tunggu proses login...", Toast.LENGTH_LONG).show()
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }, Response.ErrorListener { error ->
                Toasty.warning(context, "Koneksi GAGAL!! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
                Log.e("DataUser", "Malformed JSON: \"" + error.message + "\"")
            })
            // Same policy as the other posts: 30000 ms, then one retry at 60000 ms.
            volleyRequest.retryPolicy = DefaultRetryPolicy(
                    30000,
                    1,
                    1.0f)

            addToRequestQueue(volleyRequest)
        }
    }

    /**
     * A null queue from getRequestQueue means the request is dropped without any toast.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)
    }

    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = SharedRequestQueue.get(context)
        }
        return mRequestQueue
    }
}
