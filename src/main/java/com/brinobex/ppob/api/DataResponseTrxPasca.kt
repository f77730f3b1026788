/*
 * Holds one transaction reply parsed by Gson, with the same keys and property types as
 * DataResponseTrxBelanja, so both read identically shaped JSON. The Expose marks only take effect
 * when Gson is built to skip fields without that annotation.
 */
package com.brinobex.ppob.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * All properties are mutable and null by default, so a reply missing any key, even price or
 * buyer_last_saldo, still deserializes. Callers must null-check each value before using it.
 */
data class DataResponseTrxPasca (

        @Expose
        @SerializedName("ref_id")
        var ref_id : String? = null,

        @Expose
        @SerializedName("customer_no")
        var customer_no : String? = null,

        @Expose
        @SerializedName("buyer_sku_code")
        var buyer_sku_code : String? = null,

        @Expose
        @SerializedName("message")
        var message : String? = null,

        @Expose
        @SerializedName("status")
        var status : String? = null,

        @Expose
        @SerializedName("rc")
        var rc : String? = null,

        @Expose
        @SerializedName("sn")
        var sn : String? = null,

        @Expose
        @SerializedName("buyer_last_saldo")
        var buyer_last_saldo : Float? = null,

        @Expose
        @SerializedName("price")
        var price : Int? = null,

        @Expose
        @SerializedName("tele")
        var tele : String? = null,

        @Expose
        @SerializedName("wa")
        var wa : String? = null

    )
