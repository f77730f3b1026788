/*
 * Request body for processing a deposit, with one field per JSON key.
 */
package com.brinobex.ppob.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ParamProsesTrxDeposit(
        @Expose @SerializedName("accountId")
        var accountId : String? = null,
        @Expose @SerializedName("accesstoken")
        var accesstoken : String? = null,
        @Expose @SerializedName("username")
        var username : String? = null,
        @Expose @SerializedName("password")
        var password : String? = null,
        @Expose @SerializedName("clientId")
        var clientId : String? = null,
        @Expose @SerializedName("modepembayaran")
        var modepembayaran : String? = null,
        @Expose @SerializedName("jumlah")
        var jumlah : Int? = 0,
        @Expose @SerializedName("fee")
        var fee : Double? = 0.0,
        @Expose @SerializedName("kode_produk")
        var kode_produk : String? = null,
        @Expose @SerializedName("mode")
        var mode : String? = null
        ) {

}
