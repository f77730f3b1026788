/*
 * Asks the server for the number of prepaid and postpaid products and writes both counts into the
 * two TextViews given to the constructor. As in the other loaders, the request is built and sent
 * from init. This class builds its own Volley queue and stops it once either listener has run, so
 * each instance handles a single request.
 */
package com.brinobex.ppob.app

import android.content.Context
import android.util.Log
import android.widget.TextView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.brinobex.ppob.SharedPreferencesUtility
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.util.CheckConnectivity
import org.json.JSONException
import org.json.JSONObject

class LoadJumlahProdukDigiflaz(val context: Context,
                               var totalprodukprepaid: TextView,
                               var totalprodukpasca: TextView) {

    /**
     * Set by getRequestQueue during init before any listener can run, so the stop() calls in both
     * listeners find it set.
     */
    private var mRequestQueue: RequestQueue? = null
    val TAG: String = ""
    init {
        val url = Constants.METHOD_GET_DATA_STATISTIK
        var cCon = CheckConnectivity(context)
        if (cCon.isConnected){
            val jsonBody = JSONObject()

            jsonBody.put("act", "statistikproduk")
            jsonBody.put("username", SharedPreferencesUtility(context).getValueString("username"))
            jsonBody.put("accesstoken", SharedPreferencesUtility(context).getValueString("accesstoken"))
            jsonBody.put("password", SharedPreferencesUtility(context).getValueString("password"))
            val postRequest: JsonObjectRequest = JsonObjectRequest(
                Request.Method.POST, url, jsonBody,
                Response.Listener { response ->
                    try {
                        // getString also returns numeric JSON values as text. If the prepaid key
                        // is missing, the exception skips both setText calls and both views keep
                        // their old text.
                        totalprodukprepaid.setText(response.getString("jumlah_produk_prepaid").toString())
                        totalprodukpasca.setText(response.getString("jumlah_produk_pasca").toString())



                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    // Stops this instance's private queue once its one request is answered, so the
                    // queue's dispatcher threads do not keep running.
                    mRequestQueue?.stop()
                }, Response.ErrorListener { error ->
                    Log.e("DataBank", "Malformed JSON: \"" + error.message + "\"")
                    mRequestQueue?.stop()
                }
            )
            postRequest.retryPolicy = DefaultRetryPolicy(
                30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )

            addToRequestQueue(postRequest)
        }
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)
    }

    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            // Built from the application context rather than the passed context, so the queue
            // holds no reference to the calling activity.
            mRequestQueue = Volley.newRequestQueue(context.applicationContext)
        }
        return mRequestQueue
    }

}
