/*
 * Downloads the bank list and caches it in SharedPreferencesUtility under data_bank_json. When
 * connected, the constructor posts {act: databank} through a queue obtained from
 * SharedRequestQueue. The success listener stores the data field as text. Failures are only
 * logged, so any earlier cached value stays.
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

class LoadDataBank(val context: Context) {

    val TAG = ""


    private var mRequestQueue: RequestQueue? = null

    init {
        val url = Constants.METHOD_GET_DATA_BANK
        if (CheckConnectivity(context).isConnected()) {
            val jsonParams = JSONObject()
            jsonParams.put("act","databank")

            val request = JsonObjectRequest(Request.Method.POST, url, jsonParams,
                    Response.Listener<JSONObject> { response ->

                        try {
                            // getString returns the data value as text even when it is a JSON
                            // array. A missing key throws, and the save is skipped.
                            val data_api_array_string = response.getString("data")
                            SharedPreferencesUtility(context).save("data_bank_json", "" + data_api_array_string)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    },
                    Response.ErrorListener { error ->
                        Log.e("DataBank", "Malformed JSON: \"" + error.message + "\"")
                    })
            // Adding request to request queue
            request.setRetryPolicy(DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
            addToRequestQueue(request)
        }

    }

    /**
     * Obtained from SharedRequestQueue.get on first access and kept in mRequestQueue for this
     * instance. This class never stops it.
     */
    val requestQueue: RequestQueue?
        get() {
            if (mRequestQueue == null) {
                mRequestQueue = SharedRequestQueue.get(context)
            }

            return mRequestQueue
        }

    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        requestQueue?.add(req)
    }


}
