/*
 * Fetches a transaction summary and writes its totals into the supplied TextViews. All work starts
 * in the constructor. When the device is connected, it builds a JSON body from stored preference
 * values and posts it with Volley. If the response's error field is not the string "true", it
 * copies twelve response strings into twelve views. The queue is created on first add and stopped
 * once the response or error is handled, so each instance serves one request.
 */
package com.brinobex.ppob.app

import android.content.Context
import android.util.Log
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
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

/**
 * Twelve view parameters are dereferenced with !! on the success path, so callers must pass
 * non-null views for them. Only swiperefresh is null-checked.
 */
class LaporanTransaksi(val context: Context,
                       var tbonus: TextView?,
                       var pasca: TextView?,
                       var prepaid: TextView?,
                       var saldodigi: TextView?,
                       var tsaldousers: TextView?,
                       var usersTextView: TextView?,
                       var bonusHarianTextView: TextView?,
                       var tbpasca: TextView?,
                       var pending: TextView?,
                       var berhasil: TextView?,
                       var gagal: TextView?,
                       var jtotal: TextView?,
                       var swiperefresh: SwipeRefreshLayout?) {
    val TAG = ""

    private var mRequestQueue: RequestQueue? = null

    /**
     * Runs at construction. When offline, nothing is sent and the views keep their current text.
     */
    init {
        val url = Constants.METHOD_GET_DATA_TRANSAKSI
        if (CheckConnectivity(context).isConnected()) {
            val jsonParams = JSONObject()
            // Each value is read by key from SharedPreferencesUtility, so date_from and date_to
            // must be stored before this class is constructed to set the period.
            jsonParams.put("token_fcm",SharedPreferencesUtility(context).getValueString("token_fcm"))
            jsonParams.put("username",SharedPreferencesUtility(context).getValueString("username"))
            jsonParams.put("accesstoken",SharedPreferencesUtility(context).getValueString("accesstoken"))
            jsonParams.put("password",SharedPreferencesUtility(context).getValueString("password"))
            jsonParams.put("date_from",SharedPreferencesUtility(context).getValueString("date_from"))
            jsonParams.put("date_to",SharedPreferencesUtility(context).getValueString("date_to"))

            val request = JsonObjectRequest(Request.Method.POST, url, jsonParams,
                    Response.Listener<JSONObject> { response ->

                        try {
                            // error is compared as a string, so any value other than "true" counts
                            // as success. A missing key makes getString throw JSONException,
                            // leaving that view and all later ones unchanged.
                            if (response.getString("error") != "true") {
                                bonusHarianTextView!!.text = response.getString("total_bonus_harian")
                                tbpasca!!.text = response.getString("total_bonus_harian_pasca")
                                usersTextView!!.text = response.getString("total_member")
                                tsaldousers!!.text = response.getString("total_saldo_member")
                                pending!!.text = response.getString("total_pending")
                                berhasil!!.text = response.getString("total_sukses")
                                gagal!!.text = response.getString("total_gagal")
                                jtotal!!.text = response.getString("total_trx")
                                saldodigi!!.text =response.getString("saldo_digiflazz")
                                tbonus!!.text = response.getString("total_bonus")
                                pasca!!.text = response.getString("total_trx_pasca")
                                prepaid!!.text = response.getString("total_trx_prepaid")
                                // The refresh indicator is cleared only on this path, after all
                                // twelve views are filled.
                                if(swiperefresh!=null){
                                    swiperefresh?.isRefreshing = false
                                }

                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } finally {
                            // Runs whether parsing succeeded or threw, so this instance's queue
                            // handles no further requests.
                            mRequestQueue?.stop()
                        }
                    },
                    Response.ErrorListener { error ->
                        Log.e("DataUser", "Malformed JSON: \"" + error.message + "\"")
                        // A network or HTTP failure also stops the queue, and the views are left
                        // as they were.
                        mRequestQueue?.stop()
                    })
            // Adding request to request queue
            request.setRetryPolicy(DefaultRetryPolicy(
                    30000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
            // The 30000 ms timeout, with default retry count and backoff, is set before queuing
            // because the queue reads the policy when it dispatches.
            addToRequestQueue(request)
        }

    }

    /**
     * The first access creates the queue with Volley.newRequestQueue, which also starts it. Later
     * accesses return the same queue.
     */
    val requestQueue: RequestQueue?
        get() {
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(context)
            }

            return mRequestQueue
        }

    /**
     * Tags the request so it can be cancelled by tag through the queue, then adds it, and dispatch
     * begins at once.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        requestQueue?.add(req)
    }

}
