/*
 * Sends a markup change for one product category and type to the server and reports the outcome
 * with Toasty messages. It checks connectivity first, then builds a JSON body from the stored
 * access token and the three arguments. It posts the request on the queue from
 * SharedRequestQueue.get. onSuccess is the caller's hook to refresh after a confirmed change.
 */
package com.brinobex.ppob.app

import android.content.Context
import android.widget.Toast
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.brinobex.ppob.SharedPreferencesUtility
import com.brinobex.ppob.api.Constants
import com.brinobex.ppob.util.CheckConnectivity
import es.dmoral.toasty.Toasty
import org.json.JSONException
import org.json.JSONObject

/**
 * Mengirim data markup produk ke server API.
 *
 * @param context Context dari Activity atau Fragment.
 * @param category Kategori produk.
 * @param type Tipe produk.
 * @param markup Jumlah markup yang diinputkan.
 * @param onSuccess Callback yang dipanggil jika server tidak mengembalikan error.
 */
fun postDataMarkupProduk(
    context: Context,
    category: String,
    type: String,
    markup: String,
    onSuccess: () -> Unit
) {
    val cCon = CheckConnectivity(context)
    // Offline calls show a warning and return without sending anything or invoking onSuccess.
    if (!cCon.isConnected) {
        Toasty.warning(context, "Periksa koneksi internet Anda!", Toast.LENGTH_SHORT, true).show()
        return
    }

    val url = Constants.METHOD_POST_EDIT_MARKUP_DOWNLINE
    val jsonBody = JSONObject().apply {

        put("accesstoken", SharedPreferencesUtility(context).getValueString("accesstoken"))
        put("category", category)
        put("type", type)
        // The markup is forwarded as the caller's string, with no parsing or checking here.
        put("markup_amount", markup)
    }

    val postRequest = JsonObjectRequest(
        Request.Method.POST, url, jsonBody,
        { response ->
            try {
                // getBoolean also accepts the strings "true" and "false". A missing key or any
                // other value throws and ends in the catch below.
                if (response.getBoolean("error")) {
                    Toasty.error(context, response.getString("message"), Toast.LENGTH_LONG, true).show()
                } else {
                    Toasty.success(context, response.getString("message"), Toast.LENGTH_SHORT, true).show()
                    // Runs only after the success toast has been built from "message", so a
                    // missing message throws first and onSuccess is skipped.
                    onSuccess()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                Toasty.error(context, "Gagal memproses respons server.", Toast.LENGTH_SHORT, true).show()
            }
        },
        { error ->
            error.printStackTrace()
            Toasty.error(context, "Terjadi gangguan pada server.", Toast.LENGTH_LONG, true).show()
        }
    )

    postRequest.retryPolicy = DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
    SharedRequestQueue.get(context).add(postRequest)
}
