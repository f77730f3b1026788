/*
 * Posts the stored username, access token and password on construction and saves the server's
 * "data" field under the "promo" key. The init block checks CheckConnectivity, builds the body and
 * hands the request to addToRequestQueue, which obtains the queue on first use. A failure only
 * produces a log line or a printed stack trace, so the stored promo keeps its previous value.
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

import org.json.JSONException
import org.json.JSONObject

class LoadDataPromo(val context: Context) {

    private var mRequestQueue: RequestQueue? = null
    val TAG = ""

    val requestQueue: RequestQueue?
        get() {
            if (mRequestQueue == null)
                mRequestQueue = SharedRequestQueue.get(context)

            return mRequestQueue
        }

    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        requestQueue?.add(req)
    }

    /**
     * Declared after mRequestQueue and TAG, so both are initialised when this block enqueues the
     * request.
     */
    init {
        val dataPromo = Constants.METHOD_GET_DATA_PROMO // URL Method Data Promo
        if (CheckConnectivity(context).isConnected) {
            val jsonObject = JSONObject()
            jsonObject.put("username", SharedPreferencesUtility(context).getValueString("username"))
            jsonObject.put("accesstoken",
                    SharedPreferencesUtility(context).getValueString("accesstoken"))
            jsonObject.put("password", SharedPreferencesUtility(context).getValueString("password"))
            val stringRequest = JsonObjectRequest(Request.Method.POST, dataPromo, jsonObject, Response.Listener { response ->
                try {
                    // getString turns any JSON value under "data" into text; a missing key throws
                    // and is caught below.
                    val result = response.getString("data")
                    SharedPreferencesUtility(context).save("promo", ""+result) // Localstorage -> Data Promo
                } catch (ae: JSONException) {
                    ae.printStackTrace()
                }
            }, Response.ErrorListener { error ->
                Log.e("DataPromo", "Malformed JSON: \"${error.message}\"")
            })

            val retryPolicy = DefaultRetryPolicy(30000, 1, 1f)
            stringRequest.retryPolicy = retryPolicy
            addToRequestQueue(stringRequest)
        }
    }
}
