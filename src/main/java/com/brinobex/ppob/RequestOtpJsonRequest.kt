/*
 * Builds the POST request that asks the server for an OTP. It sends the given JSON body with a
 * JSON Content-Type and the x-api-key header from Keys, and passes results to the supplied
 * listeners.
 */
package com.brinobex.ppob

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.brinobex.ppob.util.Keys

import java.util.HashMap

import org.json.JSONObject

internal class RequestOtpJsonRequest(url: String?, jsonRequest: JSONObject?,
                                     listener: Response.Listener<JSONObject>?,
                                     errorListener: Response.ErrorListener?
) : JsonObjectRequest(Method.POST, url,
    jsonRequest, listener, errorListener
) {
    /**
     * Replaces Request's default empty header map, and a new map is built each time Volley asks
     * for headers.
     */
    override fun getHeaders(): Map<String, String> {

        val headers: MutableMap<String, String> = HashMap()
        headers["Content-Type"] = "application/json"
        headers["x-api-key"] = Keys.apiKey
        return headers
    }
}
