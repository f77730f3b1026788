/*
 * Posts a "prepaid" command with no token when constructed and stores the returned "data" field
 * under "price_json_produk_lainnya". init does all the work, and only if CheckConnectivity reports
 * a connection, routing the request through addToRequestQueue and the cached queue. The reply
 * arrives asynchronously, so the stored key is updated only some time after construction returns.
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

class LoadDataPriceProdukLainnya (val context: Context) {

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
     * Placed after mRequestQueue and TAG, so both are initialised by the time addToRequestQueue
     * runs.
     */
    init {
        val priceProdukLainnya = Constants.METHOD_GET_DATA_HARGA_PRODUK_LAINNYA // URL Method Data Harga Produk Lainnya
        if (CheckConnectivity(context).isConnected) {
            val jsonObject = JSONObject()
            jsonObject.put("cmd", "prepaid")
            val stringRequest = JsonObjectRequest(Request.Method.POST, priceProdukLainnya, jsonObject, Response.Listener { response ->
                try {
                    val result = response.getString("data")
                    SharedPreferencesUtility(context).save("price_json_produk_lainnya", ""+result) // Localstorage -> Price Json Produk Lainnya
                } catch (ae: JSONException) {
                    ae.printStackTrace()
                }
            }, Response.ErrorListener { error ->
                Log.e("DataPrice", "Malformed JSON: \"${error.message}\"")
            })

            // Sets a 30000 ms timeout and one retry, so there are at most two attempts; multiplier
            // 1 doubles the retry's timeout to 60000 ms.
            val retryPolicy = DefaultRetryPolicy(30000, 1, 1f)
            stringRequest.retryPolicy = retryPolicy
            addToRequestQueue(stringRequest)
        }
    }
}
