/*
 * Posts one configuration entry, given as name, label and value, together with the stored
 * credentials, and shows a toast with the result. Like LoadDataUsers, the request is built and
 * queued entirely from init, so constructing the object is the call. The constructor arguments are
 * not kept as properties.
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
import org.json.JSONException
import org.json.JSONObject

class postDataConfig(val context: Context, name: String, label: String, value: String) {

    private var mRequestQueue: RequestQueue? = null
    val TAG: String = ""
    init {
        val url = Constants.METHOD_POST_EDIT_CONFIG
        var cCon = CheckConnectivity(context)
        // Offline, init does nothing and shows no message.
        if (cCon.isConnected){
            val jsonBody = JSONObject()
            jsonBody.put("username", SharedPreferencesUtility(context).getValueString("username"))
            jsonBody.put("accesstoken", SharedPreferencesUtility(context).getValueString("accesstoken"))
            jsonBody.put("password", SharedPreferencesUtility(context).getValueString("password"))
            jsonBody.put("name", name)
            jsonBody.put("value", value)
            jsonBody.put("label", label)
            val postRequest: JsonObjectRequest = JsonObjectRequest(
                Request.Method.POST, url, jsonBody,
                Response.Listener { response ->
                    try {
                        // The check compares text, so both a JSON boolean true and the string
                        // "true" count as an error. Any other value, such as false or "1", takes
                        // the success branch.
                        if (response.getString("error") == "true") {
                            Toast.makeText(context, response.getString("message"), Toast.LENGTH_LONG).show()
                        } else {
                            // The success toast uses fixed text and does not read the server's
                            // message.
                            Toast.makeText(context,"Update berhasil..", Toast.LENGTH_LONG).show()
                        }
                    } catch (e: JSONException) {
                        // A missing "error" key ends here with only a stack trace and no toast.
                        e.printStackTrace()
                    }
                }, Response.ErrorListener { error ->
                    Log.e("DataUser", "Malformed JSON: \"" + error.message + "\"")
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
            mRequestQueue = SharedRequestQueue.get(context)
        }
        return mRequestQueue
    }

}
