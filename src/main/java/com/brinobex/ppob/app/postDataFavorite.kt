/*
 * Saves a favorite number entry to the server as a JSON POST as soon as an instance is
 * constructed. The server's keterangan text is shown as an error or success toast. The init block
 * combines stored session fields with the category, nomor, brand and keterangan arguments. There
 * is no progress dialog, and when offline nothing is sent and no message appears.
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

class postDataFavorite(val context: Context,
                       category: String,
                       nomor: String,
                       keterangan : String,
                       brand : String
) {
    var brand: String? = null
    var keterangan: String? = null
    private var mRequestQueue: RequestQueue? = null
    val TAG = ""

    init {
        val method_POST_SIMPAN_DATA_FAVORITE = Constants.METHOD_POST_SIMPAN_DATA_FAVORITE

        if (CheckConnectivity(context).isConnected) {
            val json = JSONObject()
            json.put("username", SharedPreferencesUtility(context).getValueString("username"))
            json.put("accesstoken", SharedPreferencesUtility(context).getValueString("accesstoken"))
            json.put("password", SharedPreferencesUtility(context).getValueString("password"))
            json.put("category", category)
            json.put("nomor",  nomor)
            // Inside init, brand and keterangan resolve to the constructor parameters, which
            // shadow the nullable properties of the same names.
            json.put("brand",  brand)
            json.put("keterangan",  keterangan)
            val volleyRequest = JsonObjectRequest(Request.Method.POST, method_POST_SIMPAN_DATA_FAVORITE, json, Response.Listener { response ->
                try {
                    // getString throws JSONException when error or keterangan is missing; the
                    // catch below only prints the trace, so such a response produces no toast.
                    if (response.getString("error")=="true"){
                        // Prefixing with an empty string only forces the toast text into a String.
                        Toasty.error(context, ""+response.getString("keterangan") , Toast.LENGTH_SHORT, true).show()
                    }else{
                        Toasty.success(context, ""+response.getString("keterangan") , Toast.LENGTH_SHORT, true).show()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }, Response.ErrorListener { error ->
                Log.e("DataUser", "Malformed JSON: \"" + error.message + "\"")
                // Network failures, timeouts and non-2xx replies all end here with a fixed
                // message; the server's text is not shown.
                Toasty.error(context, "Gagal menyimpan data favorit", Toast.LENGTH_SHORT, true).show()
            })
            // The first attempt times out at 30000 ms and the single retry at 60000 ms after
            // Volley's backoff, about 90 s in all before failure.
            volleyRequest.retryPolicy = DefaultRetryPolicy(
                    30000,
                    1,
                    1.0f)

            addToRequestQueue(volleyRequest)
        }
    }

    /**
     * If the shared queue is null, the request is skipped silently.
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
