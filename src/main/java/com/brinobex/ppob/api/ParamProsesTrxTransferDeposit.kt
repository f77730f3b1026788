/*
 * Carries one deposit transfer request with the same Gson key mapping as the bank transfer
 * parameters, but sends its credential under the key token.
 */
package com.brinobex.ppob.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * jumlah defaults to 0 rather than null, so an unset amount is sent as 0 while unset strings stay
 * null.
 */
data class ParamProsesTrxTransferDeposit(
        @Expose @SerializedName("accountId")
        var accountId : String? = null,
        @Expose @SerializedName("token")
        var token : String? = null,
        @Expose @SerializedName("username")
        var username : String? = null,
        @Expose @SerializedName("password")
        var password : String? = null,
        @Expose @SerializedName("clientId")
        var clientId : String? = null,
        @Expose @SerializedName("nomortujuan")
        var nomortujuan : String? = null,
        @Expose @SerializedName("keterangan")
        var keterangan : String? = null,
        @Expose @SerializedName("jumlah")
        var jumlah : Int? = 0
        ) {

}
