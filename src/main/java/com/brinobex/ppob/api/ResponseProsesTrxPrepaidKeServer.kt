/*
 * Gson maps the server's JSON reply to a Prepaid transaction into this class: an error flag, code
 * and description, the date and account id, and DataResponsePrepaid entries.
 */
package com.brinobex.ppob.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Only response lacks a default, so direct construction must pass it. It is still nullable, so
 * check it before iterating.
 */
data class ResponseProsesTrxPrepaidKeServer(
        @field:SerializedName("error")
        @field:Expose
        var error: Boolean? = null,
        @field:SerializedName("error_code")
        @field:Expose
        var error_code: Int? = null,
        @field:SerializedName("date_trx")
        @field:Expose
        var date_trx: String? = null,
        @field:SerializedName("accountId")
        @field:Expose
        var accountId: String? = null,
        @field:SerializedName("error_description")
        @field:Expose
        var error_description: String? = null,
        @field:SerializedName("response")
        @field:Expose
        var response: List<DataResponsePrepaid>?
)
