/*
 * Sends one POST that removes the favorite entry with the given id, and it does so as soon as the
 * class is constructed. The init block checks connectivity, then builds a JSON body from the
 * stored username, access token and password plus the id. It hands the request to the shared
 * Volley queue through addToRequestQueue and getRequestQueue. The server's keterangan text is
 * shown as an error or success toast. Transport failures are only logged, and when offline nothing
 * is sent or shown.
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

import es.dmoral.toasty.Toasty

import org.json.JSONException
import org.json.JSONObject

class postDeleteFavorite(val context: Context, id: String) {

    private var mRequestQueue: RequestQueue? = null
    /**
     * Declared above init so it is already set when init calls addToRequestQueue, since Kotlin
     * runs property initializers and init blocks in source order.
     */
    val TAG = ""

    init {
        val urlServer = Constants.METHOD_POST_DELETE_DATA_FAVORITE
        if (CheckConnectivity(context).isConnected) {
            val hashMap = JSONObject()
            hashMap.put(
                "username",
                SharedPreferencesUtility(context).getValueString("username")
            )
            hashMap.put(
                "accesstoken",
                SharedPreferencesUtility(context).getValueString("accesstoken")
            )
            hashMap.put(
                "password",
                SharedPreferencesUtility(context).getValueString("password")
            )
            hashMap.put("id", id)

            val sendData = JsonObjectRequest(
                Request.Method.POST, urlServer, hashMap,
                Response.Listener { response ->
                    // display response
                    try {
                        // Only the exact string "true" counts as failure, so "false", "1" or any
                        // other value shows the success toast. A missing error or keterangan key
                        // throws JSONException, which is caught below, and then no toast appears.
                        if (response.getString("error") == "true") {

                            Toasty
                                .error(
                                    context,
                                    "" + response.getString("keterangan"),
                                    Toasty.LENGTH_SHORT,
                                    true
                                )
                                .show()
                        } else {
                            Toasty
                                .success(
                                    context,
                                    "" + response.getString("keterangan"),
                                    Toasty.LENGTH_SHORT,
                                    true
                                )
                                .show()
                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener { error ->
                    Log.e("DataUser", "Malformed JSON: \"" + error.message + "\"")
                })
            // Volley retry policy with a 30000 ms first timeout, one retry and a multiplier of
            // 1.0, so the retry waits 30000 + 30000 × 1.0 = 60000 ms.
            sendData.retryPolicy = DefaultRetryPolicy(30000, 1, 1.0f)
            addToRequestQueue(sendData)
        }
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        // If the shared queue comes back null, the ?. call skips add and the request is silently
        // never sent.
        getRequestQueue()?.add(req)
    }

    fun getRequestQueue(): RequestQueue? {
        // Looked up once per instance and cached in mRequestQueue for later calls.
        if (mRequestQueue == null) {
            mRequestQueue = SharedRequestQueue.get(context)
        }
        return mRequestQueue
    }
}
