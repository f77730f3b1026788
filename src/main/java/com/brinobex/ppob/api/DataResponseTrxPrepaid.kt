/*
 * Gson model for the JSON reply to a prepaid transaction. It carries the reference id, customer
 * number, SKU code, status fields, serial number, remaining balance, price and two contact
 * strings.
 */
package com.brinobex.ppob.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so a key missing from the reply stays null
 * rather than failing the parse. Callers must null-check each field before use. price is an Int,
 * so a fractional value such as 1500.5 makes Gson throw, while buyer_last_saldo is a Float and
 * accepts one.
 */
data class DataResponseTrxPrepaid(
        @SerializedName("ref_id")
        @Expose
        var ref_id: String? = null,

        @SerializedName("customer_no")
        @Expose
        var customer_no: String? = null,

        @SerializedName("buyer_sku_code")
        @Expose
        var buyer_sku_code: String? = null,

        @SerializedName("message")
        @Expose
        var message: String? = null,

        @SerializedName("status")
        @Expose
        var status: String? = null,

        @SerializedName("rc")
        @Expose
        var rc: String? = null,

        @SerializedName("sn")
        @Expose
        var sn: String? = null,

        @SerializedName("buyer_last_saldo")
        @Expose
        var buyer_last_saldo: Float? = null,

        @SerializedName("price")
        @Expose
        var price: Int? = null,

        @SerializedName("tele")
        @Expose
        var tele: String? = null,

        @SerializedName("wa")
        @Expose
        var wa: String? = null
)
