/*
 * Gson maps the server's JSON reply to a deposit transaction into this class: an error flag, code
 * and description, then the account, bank, reference, status and amount details.
 */
package com.brinobex.ppob.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable with a null default, so any key missing from the JSON stays null.
 * Kotlin also generates a no-argument constructor for it.
 */
data class ResponseProsesTrxDepositKeServer(
        @field:SerializedName("error")
        @field:Expose
        var error: Boolean? = null,
        @field:SerializedName("error_code")
        @field:Expose
        var error_code: Int? = null,
        @field:SerializedName("timestamp")
        @field:Expose
        var timestamp: String? = null,
        @field:SerializedName("account_id")
        @field:Expose
        var account_id: String? = null,
        @field:SerializedName("error_description")
        @field:Expose
        var error_description: String? = null,
        @field:SerializedName("ref_id")
        @field:Expose
        var ref_id: String? = null,
        @field:SerializedName("account_number")
        @field:Expose
        var account_number: String? = null,
        @field:SerializedName("bank_code")
        @field:Expose
        var bank_code: String? = null,
        @field:SerializedName("account_name")
        @field:Expose
        var account_name: String? = null,
        @field:SerializedName("status")
        @field:Expose
        var status: String? = null,
        @field:SerializedName("amount")
        @field:Expose
        var amount: Int? = null
)
