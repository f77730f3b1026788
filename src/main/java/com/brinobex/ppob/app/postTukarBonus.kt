/*
 * Submits a bonus exchange for the logged-in user as soon as the class is constructed, and closes
 * the caller's progress dialog on every outcome. The init block checks connectivity, then posts
 * the stored username, access token and password as JSON through the shared Volley queue. It
 * reports the result both as a toast and through VoiceAssistant.speak. Server replies, transport
 * errors and the offline case each dismiss pDialog before showing their message. The offline case
 * runs inside the constructor, so the caller must show the dialog before constructing this class
 * or it will stay open.
 */
package com.brinobex.ppob.app

import android.app.ProgressDialog
import android.content.Context

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.brinobex.ppob.SharedPreferencesUtility
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.util.CheckConnectivity
import com.brinobex.ppob.util.VoiceAssistant

import es.dmoral.toasty.Toasty

import org.json.JSONException
import org.json.JSONObject

class postTukarBonus(val context: Context, private var pDialog: ProgressDialog) {

    private var mRequestQueue: RequestQueue? = null
    /**
     * Declared above init so it is set when init tags the request, since initializers run in
     * source order. The tag also lets these requests be cancelled as a group with the queue's
     * cancelAll(TAG).
     */
    val TAG = "TUKAR_BONUS"

    init {
        val urlServer = Constants.METHOD_POST_TUKAR_BONUS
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

            val sendData = JsonObjectRequest(
                Request.Method.POST, urlServer, hashMap,
                Response.Listener { response ->
                    // display response
                    try {
                        // Dismissed before any parsing, so the dialog closes even when a missing
                        // key makes getString throw.
                        if (pDialog.isShowing) {
                            pDialog.dismiss()
                        }

                        // Only the exact string "false" is success. "true", "0" or anything else
                        // takes the warning branch with the server's own message.
                        if (response.getString("error") == "false") {
                            VoiceAssistant.speak(context, response.getString("keterangan"))
                            Toasty
                                .success(
                                    context,
                                    response.getString("keterangan"),
                                    Toasty.LENGTH_LONG,
                                    true
                                )
                                .show()
                        } else {
                            VoiceAssistant.speak(context, response.getString("keterangan"))
                            Toasty
                                .warning(
                                    context,
                                    response.getString("keterangan"),
                                    Toasty.LENGTH_LONG,
                                    true
                                )
                                .show()

                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener { error ->
                    if (pDialog.isShowing) {
                        pDialog.dismiss()
                    }

                    // Transport failures, including a timeout after the retry, get a fixed message
                    // instead of server text because there may be no usable response body.
                    VoiceAssistant.speak(context, "Tukar Bonus GAGAL!! Silahkan coba beberapa saat lagi.")
                    Toasty
                        .warning(
                            context,
                            "Tukar Bonus GAGAL!! Silahkan coba beberapa saat lagi.",
                            Toasty.LENGTH_LONG
                        ).show()

                })
            // Same policy as above: 30000 ms, then one retry at 60000 ms, so the dialog can stay
            // up about 90 s before the error branch runs.
            sendData.retryPolicy = DefaultRetryPolicy(30000, 1, 1.0f)
            addToRequestQueue(sendData)
        } else {
            // Dismissed synchronously inside the constructor because no Volley callback will run
            // on this path.
            if (pDialog.isShowing) {
                pDialog.dismiss()
            }
            Toasty.warning(context, "Periksa koneksi internet Anda!", Toasty.LENGTH_SHORT, true).show()
        }
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)
    }

    /**
     * Resolved once per instance and cached. A null result means addToRequestQueue silently drops
     * the request.
     */
    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = SharedRequestQueue.get(context)
        }
        return mRequestQueue
    }
}
