/*
 * Carries one bank transfer request as a Gson-mapped object; each property is written under the
 * JSON key in its SerializedName, and Expose keeps it when Gson serializes only exposed fields.
 */
package com.brinobex.ppob.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * All properties have defaults, null or 0 for jumlahtrf, so an empty instance can be built and
 * then filled field by field.
 */
data class ParamProsesTrxTransferBank(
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
        @Expose @SerializedName("kodebank")
        var kodebank : String? = null,
        @Expose @SerializedName("jumlahtrf")
        var jumlahtrf : Int? = 0,
        @Expose @SerializedName("nomortujuan")
        var nomortujuan : String? = null,
        @Expose @SerializedName("atasnama")
        var atasnama : String? = null,
        @Expose @SerializedName("namabank")
        var namabank : String? = null,
        @Expose @SerializedName("id_transaksi_inq")
        var id_transaksi_inq : String? = null


        ) {

}
