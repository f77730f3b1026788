/*
 * Submits the account-upgrade (KYC) form, with three image strings and the identity fields, as one
 * JSON POST when an instance is constructed. The init block checks connectivity, merges stored
 * session fields into the body and queues the request. Both listeners dismiss the caller's
 * progress dialog. A successful reply saves upgrade as "2" and opens UpgradeProsesActivity.
 */
package com.brinobex.ppob.app

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.brinobex.ppob.SharedPreferencesUtility
import com.brinobex.ppob.UpgradeProsesActivity
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.util.CheckConnectivity

import es.dmoral.toasty.Toasty

import org.json.JSONException
import org.json.JSONObject

/**
 * Construction performs the submission; pDialog should already be showing, and init dismisses it
 * only if it is.
 */
class postDataKyc(  val context: Context,
                    private var pDialog: ProgressDialog,
                    var decodedselfie: String,
                    var decodedktp: String,
                    var decodedselfiektp : String,
                    var namatoko : String,
                    var namaktp : String,
                    var ibukandung : String,
                    var provinsi : String,
                    var kabupaten : String,
                    var kecamatan : String,
                    var kelurahan : String,
                    var alamatktp : String,
                    var tgllahir : String,
                    var jeniskelamin: String
) {
    private var mRequestQueue: RequestQueue? = null
    val TAG = "KYC_UPGRADE"

    init {
        val method_POST_KYC = Constants.METHOD_POST_KYC

        if (CheckConnectivity(context).isConnected) {
            val json = JSONObject()
            json.put("username", SharedPreferencesUtility(context).getValueString("username"))
            json.put("accesstoken", SharedPreferencesUtility(context).getValueString("accesstoken"))
            json.put("password", SharedPreferencesUtility(context).getValueString("password"))

            // The image arguments go into the body exactly as given; the response handler later
            // compares them to the literal string "null".
            json.put("decodedselfie", decodedselfie)
            json.put("decodedktp", decodedktp)
            json.put("decodedselfiektp",  decodedselfiektp)

            json.put("namatoko", namatoko)
            json.put("namaktp", namaktp)
            json.put("ibukandung", ibukandung)
            json.put("provinsi", provinsi)
            json.put("kabupaten", kabupaten)
            json.put("kecamatan", kecamatan)
            json.put("kelurahan", kelurahan)
            json.put("alamatktp", alamatktp)
            json.put("tgllahir", tgllahir)
            json.put("jeniskelamin", jeniskelamin)


            val volleyRequest = JsonObjectRequest(Request.Method.POST, method_POST_KYC, json, Response.Listener { response ->
                try {

                    // Get JSON & Hide progress dialog
                    if (pDialog.isShowing)
                        pDialog.dismiss()

                    //data berhasil di kirim
                    if (decodedselfie == "null" && decodedktp == "null" && decodedselfiektp == "null") {
                        // getString throws JSONException if error or keterangan is absent; the
                        // catch only prints the trace, so the user sees nothing.
                        if (response.getString("error") == "true") {
                            Toast.makeText(context, response.getString("keterangan"), Toast.LENGTH_LONG).show()

                        } else {
                            Toast.makeText(context, "Data upgrade berhasil dikirim..", Toast.LENGTH_LONG).show()
                            // Written before startActivity, so the value is already stored when
                            // UpgradeProsesActivity is launched.
                            SharedPreferencesUtility(context).save("upgrade", "2")
                            // CLEAR_TOP removes any activities above an existing
                            // UpgradeProsesActivity in the task, and SINGLE_TOP then delivers the
                            // intent to that instance instead of creating a new one.
                            context.startActivity(Intent(context, UpgradeProsesActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))


                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }, Response.ErrorListener { error ->
                // Hide progress dialog
                if (pDialog.isShowing)
                    pDialog.dismiss()

                // Covers network errors, timeouts after the retry and non-2xx replies; the body of
                // a server error is not read.
                Toasty.warning(context, "Update data GAGAL!! Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()

                Log.e("DataUser", "Malformed JSON: \"" + error.message + "\"")
            })
            // One retry: 30000 ms for the first attempt, then 60000 ms after Volley's backoff with
            // multiplier 1.0.
            volleyRequest.retryPolicy = DefaultRetryPolicy(
                    30000,
                    1,
                    1.0f)

            addToRequestQueue(volleyRequest)
        } else {
            // When offline no request is built; the dialog is closed and a long warning shown.
            if (pDialog.isShowing)
                pDialog.dismiss()

            Toasty.warning(context, "Tidak ada koneksi internet. Silahkan coba beberapa saat lagi.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * TAG "KYC_UPGRADE" lets this submission be cancelled from the queue by tag; if the queue is
     * null, the request is never sent.
     */
    fun <T> addToRequestQueue(req: Request<T>) {
        req.tag = TAG
        getRequestQueue()?.add(req)
    }

    /**
     * Lazily caches the shared queue; a null result is not cached and is requested again next
     * time.
     */
    fun getRequestQueue(): RequestQueue? {
        if (mRequestQueue == null) {
            mRequestQueue = SharedRequestQueue.get(context)
        }
        return mRequestQueue
    }
}
