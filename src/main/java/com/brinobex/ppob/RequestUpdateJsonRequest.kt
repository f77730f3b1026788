/*
 * Public POST request for the password update step, sending the given JSON body with the same
 * Content-Type and x-api-key headers that RequestOtpJsonRequest uses.
 */
package com.brinobex.ppob

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.brinobex.ppob.util.Keys

import java.util.HashMap

import org.json.JSONObject

class RequestUpdateJsonRequest(
    url: String?,
    jsonRequest: JSONObject?,
    listener: Response.Listener<JSONObject>?,
    errorListener: Response.ErrorListener?
) : JsonObjectRequest(Method.POST, url, jsonRequest, listener, errorListener) {
    /**
     * Returns a new mutable map holding just these two headers on every call.
     */
    override fun getHeaders(): MutableMap<String, String> {
        val headers = HashMap<String, String>()
        headers["Content-Type"] = "application/json"
        headers["x-api-key"] = Keys.apiKey
        return headers
    }
}
