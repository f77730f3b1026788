/*
 * Gson model for the request body that processes a shopping transaction. It bundles account
 * credentials, the product code, courier details, a reference id, a status and an action string.
 */
package com.brinobex.ppob.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ParamProsesTrxBelanja(
        @SerializedName("accountId")
        @Expose
        var accountId: String? = null,

        @SerializedName("token")
        @Expose
        var token: String? = null,

        @SerializedName("username")
        @Expose
        var username: String? = null,

        @SerializedName("password")
        @Expose
        var password: String? = null,

        @SerializedName("clientId")
        @Expose
        var clientId: String? = null,

        @SerializedName("kodeproduk")
        @Expose
        var kodeproduk: String? = null,

        @SerializedName("ongkir")
        @Expose
        var ongkir: String? = null,

        @SerializedName("namaekspedisi")
        @Expose
        var namaekspedisi: String? = null,

        @SerializedName("kodeekspedisi")
        @Expose
        var kodeekspedisi: String? = null,

        @SerializedName("ref_id")
        @Expose
        var ref_id: String? = null,

        @SerializedName("status")
        @Expose
        var status: String? = null,

        @SerializedName("act")
        @Expose
        var act: String? = null
)
