/*
 * Holds the reply to a transfer request sent to the server, decoded from JSON by Gson into
 * nullable fields. Each property keeps the JSON key as its name, and both the error flag and the
 * transfer details live in one object.
 */
package com.brinobex.ppob.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every parameter defaults to null, so Kotlin generates a no-arg constructor and any key missing
 * from the JSON stays null. Callers must null-check even the error flag. The amount and fee values
 * must be whole numbers within Int range for Gson to read them.
 */
data class ResponseProsesTrxTransferKeServer(

    @Expose
    @SerializedName("error")
    var error: Boolean? = null,

    @Expose
    @SerializedName("error_code")
    var error_code: Int? = null,

    @Expose
    @SerializedName("timestamp")
    var timestamp: String? = null,

    @Expose
    @SerializedName("account_id")
    var account_id: String? = null,

    @Expose
    @SerializedName("message")
    var message: String? = null,

    @Expose
    @SerializedName("flip_id")
    var flip_id: String? = null,

    @Expose
    @SerializedName("ref_id")
    var ref_id: String? = null,

    @Expose
    @SerializedName("account_number")
    var account_number: String? = null,

    @Expose
    @SerializedName("account_name")
    var account_name: String? = null,

    @Expose
    @SerializedName("bank_code")
    var bank_code: String? = null,

    @Expose
    @SerializedName("status")
    var status: String? = null,

    @Expose
    @SerializedName("amount")
    var amount: Int? = null,

    @Expose
    @SerializedName("fee")
    var fee: Int? = null


)
